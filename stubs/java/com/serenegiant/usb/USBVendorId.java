/*
 * Stand-in for the UVC camera library's USBVendorId: names of a few USB camera vendors by id.
 */
package com.serenegiant.usb;

import android.util.SparseArray;

public class USBVendorId {
    private static final SparseArray<String> VENDORS = new SparseArray<>();

    static {
        VENDORS.put(0x046d, "Logitech");
        VENDORS.put(0x045e, "Microsoft");
        VENDORS.put(0x05a3, "ARC International");
        VENDORS.put(0x0c45, "Microdia");
        VENDORS.put(0x1908, "GEMBIRD");
    }

    public static String vendorName(int vendorId) {
        return VENDORS.get(vendorId);
    }
}
