/*
 * Starts the app before each test, then feeds MCU notification frames with chosen sequence
 * numbers. Each test checks the side effect (device state, a server request or a follow-up
 * command) and the reply frame written back. awaitReply waits until the last frame for the code
 * carries the expected sequence byte. It then compares the whole frame, with the result sent as
 * two big-endian bytes.
 */
package com.belvarex.auto.mastercontrol.cmd.local.processor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.belvarex.auto.mastercontrol.AppTestBase;
import com.belvarex.auto.mastercontrol.device.DeviceHelper;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;

/** Each MCU notification: what the app does, and the reply frame it writes back. */
public class NotificationsTest extends AppTestBase {

    @Before
    public void start() throws Exception {
        startApp();
    }

    private static void awaitReply(int seq, int code, int result) {
        // Waiting on the sequence byte matters when one code is answered several times in a test,
        // as 0x22 is below. Without it, an older reply would match.
        await("reply to " + code, () -> lastWritten(code) != null && lastWritten(code)[3] == (byte) seq);
        assertArrayEquals(frame(true, seq, code, result >> 8, result & 0xff), lastWritten(code));
    }

    @Test
    public void lowPowerWhenNotChargingClosesTheSystem() {
        assertTrue(DeviceHelper.getInstance().open());
        // With the system opened first, electricity 5 while not charging must close it and report
        // the power to the server.
        receive(frame(false, 7, 0x40, 0x00, 5));
        assertFalse(DeviceHelper.getInstance().isWorking());
        assertTrue(awaitRequest("POST /devices/power").getBody().readUtf8().contains("\"electricity\":5"));
        awaitReply(7, 0x40, 0);
    }

    @Test
    public void chargingOpensTheSystem() {
        receive(frame(false, 8, 0x41, 0x02, 80));
        assertTrue(DeviceHelper.getInstance().isWorking());
        assertTrue(awaitRequest("POST /devices/power").getBody().readUtf8().contains("\"chargingStatus\":2"));
        awaitReply(8, 0x41, 0);
    }

    @Test
    public void drivingCollectsTheStatus() {
        receive(frame(false, 9, 0x45, 1));
        awaitReply(9, 0x45, 0);
        // A driving notification makes the app send a bare status query (0x10).
        assertArrayEquals(frame(false, lastWritten(0x10)[3], 0x10), lastWritten(0x10));
    }

    @Test
    public void fanClosedIsReportedAndAnsweredByTheServersResult() {
        receive(frame(false, 1, 0x22));
        awaitRequest("POST /devices/fan/off");
        awaitReply(1, 0x22, 0);

        // The server's outcome decides the reply result: success gives 0, a rejection gives 32,
        // and HTTP 500 gives 16.
        answer("POST /devices/fan/off", REJECTED);
        receive(frame(false, 2, 0x22));
        awaitReply(2, 0x22, 32);

        answers.put("POST /devices/fan/off", new MockResponse().setResponseCode(500));
        receive(frame(false, 3, 0x22));
        awaitReply(3, 0x22, 16);
    }

    @Test
    public void purifyDoneIsReportedToTheServer() {
        receive(frame(false, 4, 0x32));
        awaitRequest("POST /devices/purify/complete");
        awaitReply(4, 0x32, 0);

        answer("POST /devices/purify/complete", REJECTED);
        receive(frame(false, 5, 0x32));
        awaitReply(5, 0x32, 32);
    }

    @Test
    public void aPressedAlarmButtonReportsAnAlarmEvent() {
        receive(frame(false, 5, 0xc0, 0));
        awaitReply(5, 0xc0, 0);
        // Twenty-one seconds of looper time is allowed for any alarm report. Payload 0 reports
        // nothing, while payload 1 does.
        idle(Duration.ofSeconds(21));
        assertTrue(received("POST /event/alarm").isEmpty());

        receive(frame(false, 6, 0xc0, 1));
        awaitReply(6, 0xc0, 0);
        idle(Duration.ofSeconds(21));
        awaitRequest("POST /event/alarm");
    }
}
