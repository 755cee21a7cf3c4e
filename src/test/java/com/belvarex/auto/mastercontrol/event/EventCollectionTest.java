/*
 * Drives event reports from incoming frames: a 0xa0 (scratch) or 0xb0 (collide) frame is
 * acknowledged, the cameras start, and the event is posted with a place once a fix comes, or
 * without one after locating fails or after a 20-second wait. The scratch test then follows the
 * event's videos as they go up to the storage URL and are registered under the event code from the
 * server. The last test checks that LocationHelper lets a listener sign up again from inside its
 * own callback.
 */
package com.belvarex.auto.mastercontrol.event;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.baidu.location.BDLocation;
import com.belvarex.auto.mastercontrol.AppTestBase;
import com.belvarex.auto.mastercontrol.video.UVCDevices;
import com.belvarex.auto.mastercontrol.video.VideoDef;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.mockwebserver.RecordedRequest;

public class EventCollectionTest extends AppTestBase {

    @Before
    public void start() throws Exception {
        startApp();
        // Points uploads at the mock server's /files/ path with token t.
        answer("GET /storage/upload/config", "{\"url\":\"" + server.url("/files/") + "\",\"token\":\"t\"}");
        // A REJECTED answer means the key is not stored yet, so every video is uploaded instead of
        // skipped.
        answer("POST /storage/exists", REJECTED);
    }

    private static void writeVideo(String type, String name) throws Exception {
        try (FileWriter writer = new FileWriter(new File(VideoDef.recordDir(type), name))) {
            // Writing type plus name as the content lets the PUT body of each file be matched to
            // its file later.
            writer.write(type + name);
        }
    }

    /**
     * An event early in its minute also takes the minute before; a minute's videos upload once it
     * is over. D's video of the minute before is missing; this minute's is the one the cameras
     * record for the event.
     */
    @Test
    public void scratchReportsTheEventWithItsPlaceAndUploadsItsVideos() throws Exception {
        // Polls every 200 ms until the clock shows second 1 to 12, so the event falls early in its
        // minute and the names worked out below are the minutes the app picks.
        while (LocalTime.now().getSecond() < 1 || LocalTime.now().getSecond() > 12) {
            Thread.sleep(200);
        }
        Date now = new Date();
        String thisMinute = VideoDef.videoName(now);
        String before = VideoDef.videoName(new Date(now.getTime() - 60 * 1000));
        Set<String> expected = new HashSet<>();
        // A, B and C have both minutes on disk; with D's current minute that makes seven expected
        // keys.
        for (String type : new String[]{"A", "B", "C"}) {
            writeVideo(type, before);
            writeVideo(type, thisMinute);
            expected.add(identifier() + "/" + type + "/" + before);
            expected.add(identifier() + "/" + type + "/" + thisMinute);
        }
        expected.add(identifier() + "/D/" + thisMinute);
        // The eventCode E7 given here is the path segment of every video registration awaited
        // below.
        answer("POST /event/scratch", "{\"success\":true,\"data\":{\"eventCode\":\"E7\"}}");

        receive(frame(false, 3, 0xa0));
        // The acknowledgement copies the sequence byte 3 and carries the payload 0, 0.
        assertArrayEquals(frame(true, 3, 0xa0, 0, 0), lastWritten(0xa0));
        idle(Duration.ofSeconds(1));
        assertTrue(UVCDevices.getInstance().isStarting());
        // The fix is dated at the event time, and its latitude must show up in the posted report.
        simulateFix(31.2304, 121.4737, 0, now.getTime());
        assertTrue(awaitRequest("POST /event/scratch").getBody().readUtf8().contains("\"lat\":31.23"));

        // Each round advances the app by idle for 5 seconds. The loop gives up after 75 seconds of
        // real time, which lets the current minute end and its videos upload.
        long end = System.currentTimeMillis() + 75000;
        while (received("PUT /event/E7/video").size() < expected.size() && System.currentTimeMillis() < end) {
            idle(Duration.ofSeconds(5));
            Thread.sleep(100);
        }
        Set<String> keys = new HashSet<>();
        for (RecordedRequest request : received("PUT /event/E7/video")) {
            // The regex keeps only the value of the "video" field of each registration body.
            keys.add(request.getBody().readUtf8().replaceAll(".*\"video\":\"([^\"]+)\".*", "$1"));
        }
        assertEquals(expected, keys);
        // The PUT body equals what writeVideo wrote, so the bytes of B's earlier file were sent
        // unchanged.
        assertEquals("B" + before, awaitRequest("PUT /files/" + identifier() + "/B/" + before).getBody().readUtf8());
        // Recording has stopped again by the time all uploads are done.
        assertFalse(UVCDevices.getInstance().isStarting());
    }

    @Test
    public void eventsAreReportedWithoutAPlaceWhenLocatingFailsOrTimesOut() {
        receive(frame(false, 4, 0xb0));
        // At 19 seconds no report has gone out yet, and at 20 it has, so the wait for a fix ends
        // between the two.
        idle(Duration.ofSeconds(19));
        assertTrue(received("POST /event/collide").isEmpty());
        idle(Duration.ofSeconds(1));
        assertFalse(awaitRequest("POST /event/collide").getBody().readUtf8().contains("lat"));

        receive(frame(false, 5, 0xb0));
        BDLocation failed = new BDLocation();
        failed.setLocType(167);
        // Type 167 is a failed fix, so the second collision is posted at once and without a place,
        // as the second collide request.
        LocationHelper.getInstance().onReceiveLocation(failed);
        assertFalse(awaitRequests("POST /event/collide", 2).getBody().readUtf8().contains("lat"));
    }

    @Test
    public void aListenerThatLocatesAgainFromItsCallbackGetsTheNextFix() {
        List<BDLocation> fixes = new ArrayList<>();
        LocationHelper.getInstance().startLocation(new LocationHelper.OnLocationListener() {
            @Override
            public void onLocation(Throwable throwable, BDLocation location) {
                fixes.add(location);
                // Signs up again only on the first call, so the test stops at two fixes.
                if (fixes.size() == 1) {
                    LocationHelper.getInstance().startLocation(this);
                }
            }
        });
        BDLocation fix = new BDLocation();
        fix.setLocType(61);
        LocationHelper.getInstance().onReceiveLocation(fix);
        LocationHelper.getInstance().onReceiveLocation(fix);
        // Passes only if the sign-up made inside the first callback outlives that callback and
        // receives the second fix.
        assertEquals(2, fixes.size());
    }
}
