/*
 * Wraps a Retrofit callback so that only successful responses reach its onResponse. Any other HTTP
 * status, and any transport failure, ends in its onFailure after the stack trace is printed.
 */
package com.belvarex.auto.mastercontrol.api;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApiCallback<T> implements retrofit2.Callback<T> {

    private static final String TAG = "ApiCallback";

    /**
     * Returns a new wrapper around the given callback. Because the constructor is protected, code
     * outside this package and its subclasses must create wrappers through this method.
     */
    public static <T> ApiCallback<T> callback(Callback<T> callback) {
        return new ApiCallback<T>(callback);
    }

    private Callback<T> callback;

    protected ApiCallback(Callback<T> callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // isSuccessful is true for status codes 200 to 299. A 404, for example, goes to onFailure
        // as an Exception whose message is response.message(), so the wrapped callback never
        // receives the error body.
        if (response.isSuccessful()) {
            callback.onResponse(call, response);
        } else {
            Exception exception = new Exception(response.message());
            exception.printStackTrace();
            callback.onFailure(call, exception);
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable throwable) {
        throwable.printStackTrace();
        callback.onFailure(call, throwable);
    }
}
