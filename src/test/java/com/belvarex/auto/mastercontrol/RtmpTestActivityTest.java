/*
 * Drives RtmpTestActivity's per-slot start buttons and its USB camera handling. Each test first
 * copies VideoDef's port-to-slot entries into the activity's static USB_BUS_EVENT map, so that
 * plugged ports resolve to slots. The first test stands up a local TCP listener as the RTMP target
 * and counts the connections it gets. The second test points the publish URL at the mock server
 * and watches the activity's private camera and encoder maps through reflection.
 */
package com.belvarex.auto.mastercontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.Button;

import org.junit.Test;
import com.belvarex.auto.mastercontrol.video.VideoDef;
import com.serenegiant.usb.UVCCamera;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class RtmpTestActivityTest extends AppTestBase {

    @Test
    public void aStartButtonPushesItsCameraToThePublishUrlOnce() throws Exception {
        plugCameras();
        // The field is static, so filling it in place before the activity is built gives the
        // activity the same port-to-slot entries as VideoDef.
        Map<String, String> ports = ReflectionHelpers.getStaticField(RtmpTestActivity.class, "USB_BUS_EVENT");
        ports.putAll(VideoDef.USB_BUS_EVENT);
        // Port 0 lets the system pick a free port, and the publish URL answered below embeds
        // getLocalPort so that slot B streams here. Closing the socket at the end of the try block
        // ends the acceptor.
        try (ServerSocket rtmp = new ServerSocket(0)) {
            List<Socket> connections = new CopyOnWriteArrayList<>();
            // Collects every accepted connection in a thread-safe list until the socket is closed;
            // accept then throws and the loop exits.
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) {
                        connections.add(rtmp.accept());
                    }
                } catch (Exception e) {
                    // closed
                }
            });
            acceptor.start();
            answer("GET /live/publish-url/B", "{\"success\":true,\"data\":{\"rtmp\":\"rtmp://localhost:" + rtmp.getLocalPort() + "/live/b\"}}");
            RtmpTestActivity activity = Robolectric.buildActivity(RtmpTestActivity.class).setup().get();

            Button start = activity.findViewById(R.id.start_button_b);
            start.performClick();
            awaitRequest("GET /live/publish-url/B");
            // One click must produce exactly one connection and leave the button disabled.
            await("connected", () -> connections.size() == 1);
            assertFalse(start.isEnabled());

            // A second click still fetches the publish URL, so two requests are recorded. After a
            // 300 ms grace period there must still be only one connection.
            start.performClick();
            awaitRequests("GET /live/publish-url/B", 2);
            Thread.sleep(300);
            assertEquals(1, connections.size());
            activity.finish();
        }
    }

    /**
     * A camera plugged in after its slot's stream connected feeds it, and so does the one plugged
     * in after it was unplugged.
     */
    @Test
    public void aCameraPluggedInLaterFeedsItsSlotsStream() throws Exception {
        plugCameras();
        Map<String, String> ports = ReflectionHelpers.getStaticField(RtmpTestActivity.class, "USB_BUS_EVENT");
        ports.putAll(VideoDef.USB_BUS_EVENT);
        answer("GET /live/publish-url/C", "{\"success\":true,\"data\":{\"rtmp\":\"rtmp://localhost:" + server.getPort() + "/live/c\"}}");
        // The camera is plugged before the activity exists, so the activity has to pick it up when
        // it starts.
        plug(ports.get("C"), "bus/usb/003/001");
        RtmpTestActivity activity = Robolectric.buildActivity(RtmpTestActivity.class).setup().get();
        Map<String, UVCCamera> cameras = ReflectionHelpers.getField(activity, "uvcCameraMap");
        activity.findViewById(R.id.start_button_c).performClick();
        // Streaming is signalled by slot C appearing in the private videoEncoderMap.
        await("streaming", () -> ReflectionHelpers.<Map<?, ?>>getField(activity, "videoEncoderMap").containsKey("C"));

        // Plugging in after the stream started must get the slot's camera running. The returned
        // device is kept so that the same one can be detached below.
        UsbDevice camera = plug(ports.get("C"), "bus/usb/003/001");
        assertTrue(cameras.get("C").isRunning());
        // Detaching sends the same UsbDevice in the broadcast, and idling the main looper lets the
        // receiver run, after which slot C has no camera entry.
        App.getInstance().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, camera));
        idle(Duration.ZERO);
        assertNull(cameras.get("C"));
        // A new device path on the same port gets slot C's camera running again.
        plug(ports.get("C"), "bus/usb/003/002");
        assertTrue(cameras.get("C").isRunning());
        activity.finish();
    }
}
