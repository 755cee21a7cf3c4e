/*
 * Uploads a local file under a storage key in three asynchronous steps. It asks the server whether
 * the key already exists, fetches the upload URL and token, and then PUTs the file straight to
 * that URL with its own OkHttp client. The PUT's outcome is moved from OkHttp's thread to the main
 * looper through mainHandler before the handler hears it. Each step starts only from the previous
 * step's callback, so a failure at any step ends the put with onError and skips the later steps.
 */
package com.belvarex.auto.mastercontrol.storage;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belvarex.auto.mastercontrol.api.ApiCallback;
import com.belvarex.auto.mastercontrol.api.ServiceUtil;
import com.belvarex.auto.mastercontrol.api.models.OperationResult;
import com.belvarex.auto.mastercontrol.api.models.StorageConfig;
import com.belvarex.auto.mastercontrol.api.models.storage.StorageKeyExistsParameter;
import com.belvarex.auto.mastercontrol.device.DeviceHelper;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Uploads files to the storage that the server's upload config names, under keys of this device.
 */
public class StorageHelper {
    private static final String TAG = "StorageHelper";

    private static StorageHelper instance;

    /**
     * A plain client without ServiceUtil's interceptor, so the upload carries only the storage
     * token and no device identifier or secret headers.
     */
    private OkHttpClient client = new OkHttpClient();
    /**
     * OkHttp runs enqueue callbacks on its own threads; this handler moves the upload's results
     * onto the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Created on first use; tests reset it by clearing the static field.
     */
    public static StorageHelper getInstance() {
        if (instance == null) {
            synchronized (StorageHelper.class) {
                if (instance == null) {
                    instance = new StorageHelper();
                }
            }
        }
        return instance;
    }

    /**
     * For example, type "front" and name "v1.mp4" on a device whose identifier is "dev1" give
     * "dev1/front/v1.mp4".
     */
    public String videoKey(String type, String name) {
        return DeviceHelper.getInstance().getIdentifier() + "/" + type + "/" + name;
    }

    /**
     * A key that the storage already holds is not uploaded again; the local file is deleted after
     * the upload only when deleteWhenFinished is true. The handler hears back on the main looper.
     */
    public void put(final File file, final String key, final UploadHandler handler, Boolean deleteWhenFinished) {
        // A null flag counts as false, so the file is kept.
        final boolean delete = Boolean.TRUE.equals(deleteWhenFinished);
        StorageKeyExistsParameter parameter = new StorageKeyExistsParameter();
        parameter.setKey(key);
        ServiceUtil.apiService().storageKeyExists(parameter).enqueue(ApiCallback.callback(new Callback<OperationResult>() {
            @Override
            public void onResponse(Call<OperationResult> call, Response<OperationResult> response) {
                // success=true means the key is already stored, so the upload is skipped. The
                // local file is not deleted on this path, but onSuccess still receives the
                // caller's flag.
                if (response.body().isSuccess()) {
                    Log.d(TAG, "文件已存在: " + key);
                    handler.onSuccess(key, delete);
                    return;
                }
                // Any success=false answer leads to the upload.
                upload(file, key, handler, delete);
            }

            @Override
            public void onFailure(Call<OperationResult> call, Throwable t) {
                // A failed existence check ends the put with onError, and no upload is attempted.
                handler.onError(t);
            }
        }));
    }

    private void upload(final File file, final String key, final UploadHandler handler, final boolean delete) {
        ServiceUtil.apiService().storageUploadConfig().enqueue(ApiCallback.callback(new Callback<StorageConfig>() {
            @Override
            public void onResponse(Call<StorageConfig> call, Response<StorageConfig> response) {
                StorageConfig config = response.body();
                // The key is appended to the storage URL as it is, so the URL must end where the
                // key begins. A url ending in '/' plus the key "dev1/front/v1.mp4" gives
                // ".../dev1/front/v1.mp4", while without the slash the two run together.
                Request request = new Request.Builder()
                        .url(config.getUrl() + key)
                        .header("Authorization", config.getToken())
                        .put(RequestBody.create(MediaType.parse("video/mp4"), file))
                        .build();
                client.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(okhttp3.Call call, final IOException e) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onError(e);
                            }
                        });
                    }

                    @Override
                    public void onResponse(okhttp3.Call call, final okhttp3.Response response) {
                        // Status and reason phrase are read and the response closed on OkHttp's
                        // thread before posting, so the connection is released without waiting for
                        // the main thread.
                        final boolean ok = response.isSuccessful();
                        final String message = response.message();
                        response.close();
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Any status outside 200..299, for example 403, becomes an
                                // IOException carrying the HTTP reason phrase.
                                if (!ok) {
                                    handler.onError(new IOException("上传失败: " + message));
                                    return;
                                }
                                Log.d(TAG, "上传成功: " + key);
                                // The file is deleted only after a 2xx answer and only when asked
                                // to; the boolean that delete() returns is ignored.
                                if (delete) {
                                    file.delete();
                                }
                                handler.onSuccess(key, delete);
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure(Call<StorageConfig> call, Throwable t) {
                // If the upload config cannot be fetched, the put ends with onError before any PUT
                // is sent.
                handler.onError(t);
            }
        }));
    }
}
