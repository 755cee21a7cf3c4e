/*
 * Stand-in for the UVC camera library's UVCCamera (a USB camera, not had here): it opens on a
 * control block and runs from startCapture until stopCapture, close or destroy; it yields no
 * frames.
 */
package com.serenegiant.usb;

import android.view.Surface;

public class UVCCamera {
    public static final int FRAME_FORMAT_MJPEG = 1;

    private USBMonitor.UsbControlBlock ctrlBlock;
    private int width = 640;
    private int height = 480;
    private boolean capturing;

    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
        this.ctrlBlock = ctrlBlock;
    }

    public String getDeviceName() {
        return ctrlBlock == null ? null : ctrlBlock.getDevice().getDeviceName();
    }

    /**
     * This lists only the current preview size. The real camera reports every format and size the
     * device offers.
     */
    public String getSupportedSize() {
        return "{\"formats\":[{\"size\":[\"" + width + "x" + height + "\"]}]}";
    }

    public void setPreviewSize(int width, int height, int frameFormat, float bandwidthFactor) {
        if (ctrlBlock == null || width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Failed to set preview size");
        }
        this.width = width;
        this.height = height;
    }

    public void setPreviewDisplay(Surface surface) {
    }

    public void startPreview() {
    }

    public void startCapture(Surface surface) {
        capturing = ctrlBlock != null;
    }

    public void stopCapture() {
        capturing = false;
    }

    public boolean isRunning() {
        return capturing;
    }

    public void close() {
        capturing = false;
        ctrlBlock = null;
    }

    public void destroy() {
        close();
    }
}
