/*
 * Records an event and then uploads the camera videos recorded around it. makeEvent() stamps the
 * current time, waits for a location fix and reports the event to the server. From the returned
 * event code it builds a list of videos for four recording types. The list covers the event's
 * minute, plus the neighbouring minute when the event falls near a minute's edge. Lists wait in a
 * map keyed by event code. A 30-second polling loop takes one event at a time and uploads its
 * videos one after another, telling the server each stored key. currentEvent keeps two events from
 * uploading at the same time.
 */
package com.belvarex.auto.mastercontrol.event;

import android.os.Handler;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.belvarex.auto.mastercontrol.api.ApiCallback;
import com.belvarex.auto.mastercontrol.api.ServiceUtil;
import com.belvarex.auto.mastercontrol.api.models.OperationResult;
import com.belvarex.auto.mastercontrol.api.models.event.EventParameter;
import com.belvarex.auto.mastercontrol.api.models.event.UpdateEventVideoParameter;
import com.belvarex.auto.mastercontrol.storage.StorageHelper;
import com.belvarex.auto.mastercontrol.storage.UploadHandler;
import com.belvarex.auto.mastercontrol.video.VideoDef;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EventCollection {

    private static final String TAG = "EventCollection";

    private static EventCollection instance;

    // 上传任务集合
    private Map<String, List<UploadVideoModel>> uploadTasks = new HashMap<>();

    // 当前正在执行的事件，如果为 null，则表示当前没有运行中的任务
    private String currentEvent = null;

    /**
     * Created by the first tryStartTask() and never set back to null here, so once started the
     * polling loop keeps rescheduling itself.
     */
    private Handler taskHandler = null;

    private Runnable taskRunnable = new Runnable() {
        @Override
        public void run() {
            // An event is picked up only after the previous one has finished, so at most one
            // upload chain runs; otherwise the loop just waits another 30 seconds.
            if (currentEvent == null && uploadTasks.size() > 0) {
                // 当前没有执行任务，开始新的任务
                String eventCode = null;
                // HashMap iteration order is unspecified, so the event taken is not necessarily
                // the oldest.
                Iterator<String> it = uploadTasks.keySet().iterator();
                while (it.hasNext()) {
                    eventCode = it.next();
                    break;
                }
                currentEvent = eventCode;
                // startUpload() keeps its own reference to the list, so removing the key right
                // after does not affect the running upload.
                startUpload(uploadTasks.get(eventCode));
                uploadTasks.remove(eventCode);
            }
            taskHandler.postDelayed(taskRunnable, 30 * 1000);
        }
    };

    public static EventCollection getInstance() {
        if (instance == null) {
            synchronized (EventCollection.class) {
                if (instance == null) {
                    instance = new EventCollection();
                }
            }
        }
        return instance;
    }

    private EventCollection() {
    }

    // 定位后上报事件，上报成功后生成对应视频的上传任务
    public void makeEvent(String code) {
        // The time is taken before locating, so the chosen videos match when makeEvent() was
        // called, not when the fix or the server reply arrived.
        final Date eventDate = new Date();
        final EventParameter parameter = new EventParameter();
        parameter.setEventDate(eventDate);

        LocationHelper.getInstance().startLocation(new LocationHelper.OnLocationListener() {
            @Override
            public void onLocation(Throwable throwable, BDLocation location) {
                if (throwable != null) throwable.printStackTrace();

                // A failed or timed-out fix still reports the event, only without coordinates or
                // address.
                if (location != null) {
                    parameter.setLat(location.getLatitude());
                    parameter.setLng(location.getLongitude());
                    parameter.setLocation(location.getAddrStr());
                }

                // 上报事件
                ServiceUtil.apiService().makeEvent(code, parameter).enqueue(ApiCallback.callback(new Callback<OperationResult>() {
                    @Override
                    public void onResponse(Call<OperationResult> call, Response<OperationResult> response) {
                        OperationResult result = response.body();

                        if (result.isSuccess()) {
                            try {
                                // A missing data map, a missing eventCode or a non-string
                                // eventCode throws here and is caught, so no upload task is made
                                // for that event.
                                String eventCode = ((String) response.body().getData().get("eventCode")).toString();
                                makeUploadTask(eventCode, eventDate);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<OperationResult> call, Throwable t) {
                        Log.e(TAG, "上报事件失败");
                    }
                }));

            }
        });
    }

    // 事件时间不晚于 xx:xx:15 时还需上传上一分钟的视频，不早于 xx:xx:50 时还需上传下一分钟的视频
    private void makeUploadTask(String event, Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        List<String> videoNames = new ArrayList<>();
        videoNames.add(VideoDef.videoName(date));

        // An event at 10:20:08 also queues the video for one minute earlier, and one at 10:20:55
        // the video for one minute later. One at 10:20:30 queues only its own minute. Each event
        // therefore gets 4 or 8 entries across types A to D.
        if (calendar.get(Calendar.SECOND) <= 15) {
            videoNames.add(VideoDef.videoName(new Date(date.getTime() - 60 * 1000)));
        } else if (calendar.get(Calendar.SECOND) >= 50) {
            videoNames.add(VideoDef.videoName(new Date(date.getTime() + 60 * 1000)));
        }

        List<UploadVideoModel> uploadList = new ArrayList<>();

        uploadList.addAll(videoModelListByType("A", videoNames));
        uploadList.addAll(videoModelListByType("B", videoNames));
        uploadList.addAll(videoModelListByType("C", videoNames));
        uploadList.addAll(videoModelListByType("D", videoNames));

        Log.d(TAG, "===== 事件: " + event + " 需要上传的视频 =====");
        for (UploadVideoModel model : uploadList) {
            Log.d(TAG, model.getType() + "/" + model.getName());
        }

        uploadTasks.put(event, uploadList);

        tryStartTask();
    }

    private List<UploadVideoModel> videoModelListByType(String type, List<String> videoNames) {
        List<UploadVideoModel> list = new ArrayList<>();

        for (String name : videoNames) {
            UploadVideoModel model = new UploadVideoModel();
            model.setType(type);
            model.setName(name);
            model.setLoaded(false);

            list.add(model);
        }

        return list;
    }

    private void tryStartTask() {
        if (taskHandler == null) {
            taskHandler = new Handler();

            // post() runs the first poll at once instead of after 30 seconds.
            taskHandler.post(taskRunnable);
        } else {
            Log.d(TAG, "上传任务正在运行中");
        }
    }

    private void startUpload(final List<UploadVideoModel> uploadList) {
        // An empty list ends the event and frees currentEvent, so the next poll can start another
        // event.
        if (uploadList.size() <= 0) {
            Log.i(TAG, "任务: " + currentEvent + "执行完毕");
            currentEvent = null;
            return;
        }

        UploadVideoModel video = getUploadableOne(uploadList);

        // None of the remaining names sorts before the current time's name yet, as with the
        // following-minute video of an event at second 50 or later. The same list is checked again
        // every 5 seconds until one does.
        if (video == null) {
            // 还不能上传，5秒后重试
            Log.d(TAG, "还不能上传");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startUpload(uploadList);
                }
            }, 5 * 1000);
            return;
        }

        // Removed before uploading, so each video is attempted once; a failed upload is not put
        // back in the list.
        uploadList.remove(video);
        final File file = new File(VideoDef.recordDir(video.getType()), video.getName());
        if (!file.exists()) {
            Log.e(TAG, "要上传的文件不存在，可能已被清理。  ===> " + file.getAbsolutePath());
            // A missing file is skipped and the next video is tried straight away.
            startUpload(uploadList);
            return;
        }

        String key = StorageHelper.getInstance().videoKey(video.getType(), video.getName());
        StorageHelper.getInstance().put(file, key, new UploadHandler() {
            @Override
            public void onSuccess(String key, boolean deleteWhenFinished) {
                // 告诉服务器上传成功
                UpdateEventVideoParameter parameter = new UpdateEventVideoParameter();
                parameter.setVideo(key);
                // currentEvent still names this event here, because no other event starts until
                // this list is empty. The server's reply is ignored, and the next upload does not
                // wait for it.
                ServiceUtil.apiService().updateEventVideo(currentEvent, parameter).enqueue(ApiCallback.callback(new Callback<OperationResult>() {
                    @Override
                    public void onResponse(Call<OperationResult> call, Response<OperationResult> response) {

                    }

                    @Override
                    public void onFailure(Call<OperationResult> call, Throwable t) {

                    }
                }));
                // 继续上传任务
                startUpload(uploadList);
            }

            @Override
            public void onError(Throwable throwable) {
                Log.e(TAG, "上传文件失败: " + throwable.getMessage());
                throwable.printStackTrace();
                startUpload(uploadList);
            }
        }, null);
    }

    // 获取一个可以上传的视频
    private UploadVideoModel getUploadableOne(List<UploadVideoModel> videoList) {
        // Names are compared as strings with the name VideoDef gives for this moment. The first
        // entry in list order that sorts strictly before it is returned, and null if none does.
        String timestamp = VideoDef.videoName(new Date());

        for (UploadVideoModel v : videoList) {
            if (v.getName().compareTo(timestamp) < 0) {
                return v;
            }
        }

        return null;
    }

}
