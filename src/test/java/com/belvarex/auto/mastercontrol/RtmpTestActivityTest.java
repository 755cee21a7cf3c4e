package com.belvarex.auto.mastercontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.Button;

import org.junit.Test;
import com.belvarex.auto.mastercontrol.video.VideoDef;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class RtmpTestActivityTest extends AppTestBase {

    @Test
    public void aStartButtonPushesItsCameraToThePublishUrlOnce() throws Exception {
        plugCameras();
        Map<String, String> ports = ReflectionHelpers.getStaticField(RtmpTestActivity.class, "USB_BUS_EVENT");
        ports.putAll(VideoDef.USB_BUS_EVENT);
        try (ServerSocket rtmp = new ServerSocket(0)) {
            List<Socket> connections = new CopyOnWriteArrayList<>();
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
            await("connected", () -> connections.size() == 1);
            assertFalse(start.isEnabled());

            start.performClick();
            awaitRequests("GET /live/publish-url/B", 2);
            Thread.sleep(300);
            assertEquals(1, connections.size());
            activity.finish();
        }
    }
}
