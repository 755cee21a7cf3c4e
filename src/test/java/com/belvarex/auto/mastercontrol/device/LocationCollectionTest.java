/*
 * Checks how the started app handles GPS fixes fed in by simulateFix once DeviceHelper is open:
 * which fixes are posted to /location, when a 0x50 brake-light frame is written, and which Baidu
 * location types LocationService passes on as failures. The upload test steps both the fix
 * position and the server's answer, so that a failed post can be seen to leave the next fix at the
 * same place still due for upload.
 */
package com.belvarex.auto.mastercontrol.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.baidu.location.BDLocation;
import com.belvarex.auto.mastercontrol.AppTestBase;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;

public class LocationCollectionTest extends AppTestBase {
    private static final double LAT = 31.2304;
    private static final double LNG = 121.4737;

    @Before
    public void open() throws Exception {
        startApp();
        DeviceHelper.getInstance().open();
    }

    @Test
    public void fixesAreUploadedUnlessWithinHalfAMetreInsideAMinute() throws Exception {
        long t = System.currentTimeMillis();
        simulateFix(LAT, LNG, 0, t);
        assertTrue(awaitRequest("POST /location").getBody().readUtf8().contains("\"lat\":31.23"));

        // about 0.1 m away
        simulateFix(LAT + 0.000001, LNG, 0, t + 2000);
        answers.put("POST /location", new MockResponse().setResponseCode(500));
        // about 11 m away: uploaded, and fails
        simulateFix(LAT + 0.0001, LNG, 0, t + 4000);
        // The 500 answer was set after the 0.1 m fix, so only the 11 m fix meets it; this second
        // request is the failed one.
        awaitRequests("POST /location", 2);
        answer("POST /location", OK);
        // close to the failed one, so uploaded again
        simulateFix(LAT + 0.0001, LNG, 0, t + 6000);
        // The fix at the place of the failed post is sent again, so a failed post is not taken as
        // the place last uploaded.
        awaitRequests("POST /location", 3);
        // Four fixes but exactly three posts: only the 0.1 m move two seconds after the first fix
        // was held back.
        assertEquals(3, received("POST /location").size());
    }

    /**
     * Counts every written frame whose byte at index 4 is 0x50, the code these tests check for the
     * brake light.
     */
    private static long brakeLights() {
        return written().stream().filter(f -> f[4] == 0x50).count();
    }

    @Test
    public void slowingDownAtFortyOrMoreLightsTheBrakeLight() {
        long t = System.currentTimeMillis();
        simulateFix(LAT, LNG, 60, t);
        // A drop from 60 to 45 km/h within one second, ending at or above 40, gives the one
        // brake-light frame.
        simulateFix(LAT, LNG + 0.0002, 45, t + 1000);
        assertEquals(1, brakeLights());
        // Only the length is compared, against a frame built with the same byte 3 and payload 0,
        // 3.
        assertEquals(frame(false, lastWritten(0x50)[3], 0x50, 0, 3).length, lastWritten(0x50).length);
        // Byte 6 holds the last payload byte, 3.
        assertEquals(3, lastWritten(0x50)[6]);

        // speeding up, then slowing below 40
        simulateFix(LAT, LNG + 0.0004, 50, t + 2000);
        // This drop starts at 50 but ends at 30, under 40, so the count stays at 1.
        simulateFix(LAT, LNG + 0.0006, 30, t + 3000);
        assertEquals(1, brakeLights());
    }

    @Test
    public void failureLocationTypesAreDispatchedAsFailures() {
        LocationService service = new LocationService();
        List<String> seen = new ArrayList<>();
        service.registerListener(new LocationService.LocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                seen.add("fix " + location.getLocType());
            }

            @Override
            public void onReceiveLocationFailed() {
                seen.add("failed");
            }
        });
        // Seven failure types come before 61 and 161, so those two must land at indexes 7 and 8 in
        // arrival order.
        for (int type : new int[]{62, 63, 67, 68, 162, 167, 505, 61, 161}) {
            BDLocation location = new BDLocation();
            location.setLocType(type);
            service.onReceiveLocation(location);
        }
        // A type counts as a failure when it arrives through onReceiveLocationFailed, which passes
        // no location.
        assertEquals(7, seen.stream().filter("failed"::equals).count());
        assertEquals("fix 61", seen.get(7));
        assertEquals("fix 161", seen.get(8));
    }
}
