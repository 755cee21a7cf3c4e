/*
 * Stand-in for the UVC camera library's USBMonitor (the cameras are devices not had here): on
 * register it reports each USB device that Android's UsbManager lists, and later attaches and
 * detaches from Android's broadcasts; a permission request is granted at once and connects.
 */
package com.serenegiant.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Map;

public class USBMonitor {

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    /**
     * The open connection to one device.
     */
    public static class UsbControlBlock {
        /**
         * Only the device is held: unlike the library's control block, which opens a
         * UsbDeviceConnection through UsbManager, this one opens nothing, so there is no
         * connection or interface to use.
         */
        private final UsbDevice device;

        UsbControlBlock(UsbDevice device) {
            this.device = device;
        }

        public UsbDevice getDevice() {
            return device;
        }
    }

    private final Context context;
    private final OnDeviceConnectListener listener;
    private final Map<String, UsbControlBlock> connected = new HashMap<>();
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                listener.onAttach(device);
            } else {
                UsbControlBlock block = connected.remove(device.getDeviceName());
                if (block != null) {
                    listener.onDisconnect(device, block);
                }
                listener.onDettach(device);
            }
        }
    };

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void register() {
        if (registered) {
            return;
        }
        registered = true;
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(receiver, filter);
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : manager.getDeviceList().values()) {
            listener.onAttach(device);
        }
    }

    public void unregister() {
        if (registered) {
            registered = false;
            context.unregisterReceiver(receiver);
        }
    }

    public void destroy() {
        unregister();
        connected.clear();
    }

    public boolean isRegistered() {
        return registered;
    }

    public void requestPermission(UsbDevice device) {
        if (device == null) {
            return;
        }
        boolean createNew = !connected.containsKey(device.getDeviceName());
        UsbControlBlock block = createNew ? new UsbControlBlock(device) : connected.get(device.getDeviceName());
        connected.put(device.getDeviceName(), block);
        listener.onConnect(device, block, createNew);
    }
}
