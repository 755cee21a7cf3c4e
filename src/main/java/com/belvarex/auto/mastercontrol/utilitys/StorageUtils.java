package com.belvarex.auto.mastercontrol.utilitys;

import android.os.Environment;
import android.os.StatFs;

public class StorageUtils {

    /**
     * Bytes free for the app on external storage.
     */
    public static long getAvailableExternalMemorySize() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Block count times block size; both are long, so large volumes don't overflow the
        // product.
        return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
    }
}
