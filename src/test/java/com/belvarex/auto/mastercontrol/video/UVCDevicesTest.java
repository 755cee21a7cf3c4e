/*
 * Exercises UVCDevices end to end on the started app: cameras are bound to USB ports named in
 * uevent files, each camera records a per-minute file that is renamed to .mp4 when finished, and
 * recording for an event runs a minute from its last start. Low free space makes the app delete
 * the oldest videos from crowded folders. A live stream started twice while it connects makes one
 * connection. Folder contents are read with names, which sorts them, and the zero-padded date
 * names make that oldest first.
 */
package com.belvarex.auto.mastercontrol.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;

import com.belvarex.auto.mastercontrol.App;
import com.belvarex.auto.mastercontrol.AppTestBase;
import com.belvarex.auto.mastercontrol.MainActivity;
import com.belvarex.auto.mastercontrol.utilitys.BroadcastReceiverActions;
import com.belvarex.auto.mastercontrol.video.pusher.IPusher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class UVCDevicesTest extends AppTestBase {

    @Test
    public void camerasAttachToThePortsTheirUeventNames() throws Exception {
        plugCameras();
        // The DEVNAME line names the port camera D must be on; the app matches it with a /dev/
        // prefix.
        try (FileWriter writer = new FileWriter(VideoDef.USB_BUS_EVENT.get(VideoDef.TYPE_D))) {
            writer.write("DEVNAME=bus/usb/002/009\n");
        }
        AtomicInteger attached = countBroadcasts(BroadcastReceiverActions.USB_ATTACHED);
        Robolectric.buildActivity(MainActivity.class).setup();
        idle(Duration.ZERO);
        // With no USB device at D's port yet, the cameras are not all attached and no attach
        // broadcast is sent, though C is already found at its port.
        assertFalse(UVCDevices.getInstance().isAttached());
        assertEquals("/dev/bus/usb/001/003", UVCDevices.getInstance().getUsbDevice(VideoDef.TYPE_C).getDeviceName());
        assertEquals(0, attached.get());

        UsbDevice camera = usbDevice("/dev/bus/usb/002/009");
        UsbManager manager = (UsbManager) App.getInstance().getSystemService(Context.USB_SERVICE);
        // The device must be known to the UsbManager shadow as well as broadcast, so the app can
        // look it up.
        shadowOf(manager).addOrUpdateUsbDevice(camera, true);
        App.getInstance().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, camera));
        idle(Duration.ZERO);
        assertTrue(UVCDevices.getInstance().isAttached());
        assertEquals(camera.getDeviceName(), UVCDevices.getInstance().getUsbDevice(VideoDef.TYPE_D).getDeviceName());
        assertEquals(1, attached.get());

        // Unplugged and plugged back in, the camera comes back under a new name.
        App.getInstance().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, camera));
        // After the unplug the recorder for D takes the device under its new name, and a second
        // attach broadcast follows.
        UsbDevice again = plug(VideoDef.USB_BUS_EVENT.get(VideoDef.TYPE_D), "bus/usb/002/010");
        assertEquals(again.getDeviceName(), UVCDevices.getInstance().recorderMap.get(VideoDef.TYPE_D).getUsbDevice().getDeviceName());
        assertEquals(2, attached.get());
    }

    private static String[] names(String type) {
        String[] names = new File(VideoDef.recordDir(type)).list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void eachCameraRecordsToAFileOfTheMinuteFinishedAsMp4() throws Exception {
        startApp();
        // Names taken on both sides of the one-second idle allow for the minute changing in
        // between.
        String before = VideoDef.videoName(new Date()).replace(".mp4", "");
        UVCDevices.getInstance().start();
        idle(Duration.ofSeconds(1));
        String after = VideoDef.videoName(new Date()).replace(".mp4", "");
        assertTrue(UVCDevices.getInstance().isStarting());
        for (String type : new String[]{"A", "B", "C", "D"}) {
            String name = names(type)[0];
            assertTrue(name, name.equals(before + ".recording") || name.equals(after + ".recording"));
        }

        // Stopping renames each open .recording file to .mp4, leaving one finished file per
        // camera.
        UVCDevices.getInstance().stop();
        assertFalse(UVCDevices.getInstance().isStarting());
        for (String type : new String[]{"A", "B", "C", "D"}) {
            assertEquals(1, names(type).length);
            assertTrue(names(type)[0].endsWith(".mp4"));
        }
    }

    @Test
    public void recordingForAnEventStopsAfterAMinuteUnlessStartedAgain() throws Exception {
        startApp();
        UVCDevices.getInstance().start4event();
        // The second start4event at 50 seconds moves the end to 110. So recording is still on at
        // 100 seconds and off at 110.
        idle(Duration.ofSeconds(50));
        assertTrue(UVCDevices.getInstance().isStarting());
        UVCDevices.getInstance().start4event();
        idle(Duration.ofSeconds(50));
        assertTrue(UVCDevices.getInstance().isStarting());
        idle(Duration.ofSeconds(10));
        assertFalse(UVCDevices.getInstance().isStarting());
    }

    private static void oldVideos(String type, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            new File(VideoDef.recordDir(type), String.format("2020-01-01-00-%02d.mp4", i)).createNewFile();
        }
    }

    /**
     * With little free space, folders with more than eight files lose their oldest files, eight in
     * all, shared in proportion: A (30 + 1 recording) loses 6, B (10 + 1) loses 2, C (5 + 1) none.
     * The next pass takes 6 from A, and from B only the one file above the eight that it keeps.
     */
    @Test
    public void diskCleanupDeletesTheOldestFilesInProportionWhenSpaceIsShort() throws Exception {
        startApp();
        oldVideos("A", 30);
        oldVideos("B", 10);
        oldVideos("C", 5);
        File storage = Environment.getExternalStorageDirectory();
        // Of 1,000,000 blocks 300,000 are free, enough that the first 90 seconds delete nothing: A
        // still has its 30 old files plus the recording.
        ShadowStatFs.registerStats(storage, 1000000, 300000, 300000);
        UVCDevices.getInstance().start();
        idle(Duration.ofSeconds(90));
        assertEquals(31, names("A").length);

        // Only 1,000 blocks free starts the cleanup on the next pass.
        ShadowStatFs.registerStats(storage, 1000000, 1000, 1000);
        idle(Duration.ofSeconds(60));
        // Eight shared by 31 and 11 files in proportion comes to about 5.9 and 2.1, so A loses 6
        // and B 2, and each now starts at its next-oldest file.
        assertEquals(25, names("A").length);
        assertEquals("2020-01-01-00-06.mp4", names("A")[0]);
        assertEquals(9, names("B").length);
        assertEquals("2020-01-01-00-02.mp4", names("B")[0]);
        assertEquals(6, names("C").length);
        // C has no more than eight files, so even its oldest stays.
        assertArrayEquals(new String[]{"2020-01-01-00-00.mp4"}, Arrays.copyOf(names("C"), 1));

        idle(Duration.ofSeconds(60));
        assertEquals(19, names("A").length);
        // In the second pass A again loses 6 (25 to 19), and B drops to the eight it keeps.
        assertEquals(8, names("B").length);
    }

    /** A live stream started again while it connects keeps its first connection. */
    @Test
    public void aLiveStreamStartsOnceWhileItConnects() throws Exception {
        startApp();
        UVCDevices.getInstance().start();
        idle(Duration.ofSeconds(1));
        AtomicInteger ready = countBroadcasts(BroadcastReceiverActions.getLiveReadyResult(VideoDef.TYPE_A));
        IPusher pusher = UVCDevices.getInstance().recorderMap.get(VideoDef.TYPE_A).getPusher();
        // The second start comes before the first connection is ready.
        pusher.startLive("rtmp://localhost:" + server.getPort() + "/live/a");
        pusher.startLive("rtmp://localhost:" + server.getPort() + "/live/a");
        await("connected", () -> ready.get() > 0);
        // The sleep and idle leave time for a second ready broadcast to arrive; there must be only
        // one.
        Thread.sleep(300);
        idle(Duration.ZERO);
        assertEquals(1, ready.get());
        assertTrue(pusher.isLiveIn());
    }
}
