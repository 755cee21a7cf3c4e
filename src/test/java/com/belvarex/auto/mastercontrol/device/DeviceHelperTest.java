/*
 * Covers DeviceHelper's lifecycle against the mock server and the serial frames. Registration is
 * retried until the server accepts, and the returned secret is then sent as a header. Status is
 * polled through the commander and uploaded only when it changed or was not accepted. Opening
 * starts the camera devices and a status query. Closing stops them and turns the fan off before
 * purify. Travels from GET /travel turn the fan on at their minute.
 */
package com.belvarex.auto.mastercontrol.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.belvarex.auto.mastercontrol.AppTestBase;
import com.belvarex.auto.mastercontrol.utilitys.BroadcastReceiverActions;
import com.belvarex.auto.mastercontrol.utilitys.SettingUtils;
import com.belvarex.auto.mastercontrol.video.UVCDevices;

import org.junit.Test;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;

public class DeviceHelperTest extends AppTestBase {

    @Test
    public void registrationIsRetriedEveryFiveSecondsAndItsSecretUsedAfterwards() {
        String register = "POST /devices/register/" + identifier();
        // The first attempt gets HTTP 500 and the second a "busy" failure. Idling 4900 ms shows no
        // retry yet, and the next 100 ms brings the second attempt. The third attempt succeeds,
        // storing the secret and sending one broadcast.
        answers.put(register, new MockResponse().setResponseCode(500));
        AtomicInteger registered = countBroadcasts(BroadcastReceiverActions.DEVICE_REGISTERED);
        DeviceHelper.getInstance().register();
        awaitRequest(register);

        answer(register, "{\"success\":false,\"message\":\"busy\"}");
        idle(Duration.ofMillis(4900));
        assertEquals(1, received(register).size());
        idle(Duration.ofMillis(100));
        awaitRequests(register, 2);

        answer(register, "{\"success\":true,\"data\":{\"secret\":\"abc\"}}");
        idle(Duration.ofSeconds(5));
        awaitRequests(register, 3);
        assertEquals(1, registered.get());
        assertEquals("abc", SettingUtils.getSecret());
        assertTrue(DeviceHelper.getInstance().isRegistered());

        DeviceHelper.getInstance().open();
        // After registration, requests carry the stored secret and the device identifier as
        // headers.
        assertEquals("abc", awaitRequest("GET /travel").getHeader("X-Device-Secret"));
        assertEquals(identifier(), awaitRequest("GET /travel").getHeader("X-Device-Identifier"));
    }

    private static byte[] status(int electricity) {
        // A status reply in which only the electricity varies, so consecutive uploads can differ
        // only there.
        return frame(true, 0, 0x10, 0, 0, electricity, 0, 0, 1, 0, 0, 0, 25, 22);
    }

    @Test
    public void statusIsPolledAndUploadedOnlyWhenChangedOrNotYetAccepted() throws Exception {
        startApp();
        StatusCollection collection = DeviceHelper.getInstance().statusCollection;
        // The first upload is rejected, so the next poll 30 s later uploads the same 70 again.
        // Once it is accepted, another 70 is not uploaded; the 300 ms sleep gives any stray upload
        // time to arrive. A reading of 69 then becomes the third request.
        answer("POST /devices/status", REJECTED);
        collection.start();
        // Idling 500 ms lets the collection send its first query before the reply is fed in.
        idle(Duration.ofMillis(500));
        receive(status(70));
        assertTrue(awaitRequest("POST /devices/status").getBody().readUtf8().contains("\"electricity\":70"));

        answer("POST /devices/status", OK);
        idle(Duration.ofSeconds(30));
        receive(status(70));
        awaitRequests("POST /devices/status", 2);

        idle(Duration.ofSeconds(30));
        receive(status(70));
        Thread.sleep(300);
        idle(Duration.ofSeconds(30));
        receive(status(69));
        assertTrue(awaitRequests("POST /devices/status", 3).getBody().readUtf8().contains("\"electricity\":69"));
    }

    @Test
    public void openNeedsRegistrationStartsTheServicesAndCloseTurnsOffFanThenPurify() throws Exception {
        // Before the app starts and registers, open is refused.
        assertFalse(DeviceHelper.getInstance().open());
        startApp();
        AtomicInteger updates = countBroadcasts(BroadcastReceiverActions.CTL_STATUS_UPDATE);

        assertTrue(DeviceHelper.getInstance().open());
        awaitRequest("GET /travel");
        idle(Duration.ofSeconds(1));
        assertTrue(UVCDevices.getInstance().isStarting());
        assertArrayEquals(frame(false, lastWritten(0x10)[3], 0x10), lastWritten(0x10));

        assertTrue(DeviceHelper.getInstance().close());
        assertFalse(DeviceHelper.getInstance().isWorking());
        assertFalse(UVCDevices.getInstance().isStarting());
        idle(Duration.ZERO);
        // The two CTL_STATUS_UPDATE broadcasts counted here cover the open and the close.
        assertEquals(2, updates.get());
        assertArrayEquals(frame(false, lastWritten(0x21)[3], 0x21), lastWritten(0x21));
        assertNull(lastWritten(0x31));
        // The purify stop (0x31) goes out only after the fan-off reply arrives, even when that
        // reply carries result 1.
        receive(reply(0x21, 1));
        assertArrayEquals(frame(false, lastWritten(0x31)[3], 0x31), lastWritten(0x31));
    }

    /**
     * Repeat 0 fires any day, another repeat Monday to Friday (in a locale whose week starts on
     * Monday too); switched-off entries are skipped.
     */
    @Test
    public void travelsTurnTheFanOnAtTheirMinute() throws Exception {
        Locale.setDefault(Locale.GERMANY);
        startApp();
        // Waits until second 50 or earlier, so the minute does not roll over before open fetches
        // and checks the travels.
        while (LocalDateTime.now().getSecond() > 50) {
            Thread.sleep(200);
        }
        LocalDateTime now = LocalDateTime.now();
        String at = "\"hour\":" + now.getHour() + ",\"minute\":" + now.getMinute();
        // There are four entries: one switched off at this minute, one at the next minute (the %
        // 60 wraps 59 to 0), one for workdays and one daily. Expected is 200 on Monday to Friday
        // (day values 1 to 5) and 300 otherwise, sent as two big-endian bytes; 300 goes out as
        // 0x01, 0x2c.
        answer("GET /travel", "[{\"name\":\"off\"," + at + ",\"repeat\":0,\"isOn\":0,\"turnOnFanTime\":100},"
                + "{\"name\":\"later\",\"hour\":" + now.getHour() + ",\"minute\":" + (now.getMinute() + 1) % 60
                + ",\"repeat\":0,\"isOn\":1,\"turnOnFanTime\":150},"
                + "{\"name\":\"workdays\"," + at + ",\"repeat\":1,\"isOn\":1,\"turnOnFanTime\":200},"
                + "{\"name\":\"daily\"," + at + ",\"repeat\":0,\"isOn\":1,\"turnOnFanTime\":300}]");

        DeviceHelper.getInstance().open();
        await("fan on", () -> lastWritten(0x20) != null);
        int value = now.getDayOfWeek().getValue() <= 5 ? 200 : 300;
        assertArrayEquals(frame(false, lastWritten(0x20)[3], 0x20, value >> 8, value & 0xff), lastWritten(0x20));
        // Only after the fan-on reply with result 0 is the fan-on state reported to the server.
        receive(reply(0x20, 0));
        awaitRequest("POST /devices/fan/on");
    }
}
