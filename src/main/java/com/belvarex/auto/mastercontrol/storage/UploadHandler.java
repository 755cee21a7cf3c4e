/*
 * Outcome of StorageHelper.put: the key and delete flag on success, or the failure.
 */
package com.belvarex.auto.mastercontrol.storage;

public interface UploadHandler {
    void onSuccess(String key, boolean deleteWhenFinished);

    void onError(Throwable throwable);
}
