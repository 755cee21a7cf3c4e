/*
 * Exercises CommanderHelper's serial protocol. Frames the helper wrote are read back through
 * written() and lastWritten(code), and receive() feeds bytes in as if they came from the port.
 * Requests are refused until an init request gets a reply with result 0. Each later request is
 * framed with a sequence byte at index 3 and its code at index 4, and it completes when a reply
 * with the same code arrives. One shared callback records successes and failures in two lists.
 */
package com.belvarex.auto.mastercontrol.cmd.local;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import android.serialport.SerialPort;

import com.belvarex.auto.mastercontrol.AppTestBase;
import com.belvarex.auto.mastercontrol.cmd.local.model.CodeResult;
import com.belvarex.auto.mastercontrol.cmd.local.model.StatusResult;
import com.belvarex.auto.mastercontrol.utilitys.BroadcastReceiverActions;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public class CommanderHelperTest extends AppTestBase {
    /**
     * JUnit creates a new instance for each test, so both lists start empty every time.
     */
    private final List<Object> results = new ArrayList<>();
    private final List<Throwable> failures = new ArrayList<>();
    private final CmdCallback<Object> callback = new CmdCallback<Object>() {
        @Override
        public void onSuccess(Object result) {
            results.add(result);
        }

        @Override
        public void onFailure(Throwable e) {
            failures.add(e);
        }
    };

    private static CommanderHelper commander() {
        return CommanderHelper.getInstance();
    }

    /**
     * Brings the helper into its initialised state. It sends init and answers with result 0, the
     * only result the first test shows setting the flag.
     */
    private static void initialise() {
        commander().initial();
        receive(reply(0x00, 0));
    }

    @Test
    public void initSetsTheFlagAndBroadcastsOnResultOkOnly() {
        AtomicInteger initialised = countBroadcasts(BroadcastReceiverActions.DEVICE_INITIALISED);

        commander().initial();
        byte[] init = written().get(0);
        // The expected frame copies the sequence byte and the four time bytes from the sent frame.
        // This pins the framing, code 0x00 and version 0x01, while the clock-dependent part is
        // checked on the next line.
        assertArrayEquals(frame(false, init[3], 0x00, 0x01, init[6], init[7], init[8], init[9]), init);
        assertEquals(System.currentTimeMillis() / 1000L, ByteBuffer.wrap(init, 6, 4).getInt() & 0xffffffffL, 5);
        // A reply with result 1 leaves the helper uninitialised. A second init answered with 0
        // sets the flag, and idling the main looper delivers exactly one broadcast.
        receive(reply(0x00, 1));
        assertFalse(commander().isInitialed());

        commander().initial();
        receive(reply(0x00, 0));
        idle(Duration.ZERO);
        assertTrue(commander().isInitialed());
        assertEquals(1, initialised.get());
    }

    @Test
    public void queryStatusParsesTheStatusReply() {
        initialise();
        commander().exec(CmdCodes.QUERY_STATUS_CODE, null, callback);
        byte[] query = lastWritten(0x10);
        assertArrayEquals(frame(false, query[3], 0x10), query);

        // The payload starts with result 0 in two bytes, followed by the fields asserted below.
        // The trailing -12 shows that the interior temperature byte is read as signed.
        receive(frame(true, query[3], 0x10, 0, 0, 80, 1, 0, 1, 0, 0, 1, 25, -12));
        StatusResult status = (StatusResult) results.get(0);
        assertEquals(0, status.getResultCode());
        assertEquals(80, status.getElectricity());
        assertEquals(1, status.getChargingStatus());
        assertEquals(0, status.getDrivingStatus());
        assertEquals(1, status.getFanStatus());
        assertEquals(1, status.getLocationStatus());
        assertEquals(25, status.getSeatTemperature());
        assertEquals(-12, status.getInteriorTemperature());
    }

    /** Fan on/off, purify start/stop, brake light, buzzer and reboot: framed, matched by code. */
    @Test
    public void requestsAreFramedAndTheirRepliesMatchedByCode() {
        initialise();
        // Each pair is {code, value}, with -1 marking a request sent without parameters. A value
        // goes out as two big-endian bytes, for example 600 as 0x02, 0x58.
        int[][] requests = {{0x20, 600}, {0x21, -1}, {0x30, 300}, {0x31, -1}, {0x50, 3}, {0x51, 10}, {0x05, -1}};
        for (int i = 0; i < requests.length; i++) {
            int code = requests[i][0];
            int value = requests[i][1];
            commander().exec((byte) code, value < 0 ? null : Collections.singletonMap("value", (Object) value), callback);
            byte[] sent = lastWritten(code);
            byte[] expected = value < 0 ? frame(false, sent[3], code) : frame(false, sent[3], code, value >> 8, value & 0xff);
            assertArrayEquals("request " + code, expected, sent);

            // Each reply carries the loop index as its result code. So results.get(i) matching i
            // proves that the i-th reply reached the i-th request's callback.
            receive(reply(code, i));
            assertEquals("reply " + code, i, ((CodeResult) results.get(i)).getResultCode());
        }
        assertTrue(failures.isEmpty());
    }

    @Test
    public void framesWithABadCrcOrMarkerAreDropped() {
        initialise();
        commander().exec(CmdCodes.OPEN_FAN_CODE, Collections.singletonMap("value", (Object) 60), callback);
        // Flipping one bit breaks the CRC, and replacing the last byte breaks the end marker. The
        // two stray bytes that follow are not a frame.
        byte[] badCrc = reply(0x20, 0);
        badCrc[7] ^= 0x01;
        receive(badCrc);
        byte[] badMarker = reply(0x20, 0);
        badMarker[badMarker.length - 1] = (byte) 0xed;
        receive(badMarker);
        receive(new byte[]{(byte) 0xed, (byte) 0xed});
        // None of the three malformed inputs may complete the pending request, and they must not
        // stop the following valid reply from being matched.
        assertTrue(results.isEmpty());

        receive(reply(0x20, 0));
        assertEquals(1, results.size());
    }

    @Test
    public void requestsBeforeInitAreRefused() {
        // Without init, exec fails the callback at once and writes nothing to the port.
        commander().exec(CmdCodes.OPEN_FAN_CODE, Collections.singletonMap("value", (Object) 60), callback);
        assertEquals(1, failures.size());
        assertTrue(written().isEmpty());
    }

    @Test
    public void aSecondRequestWithTheSameCodeFailsTheFirst() {
        initialise();
        List<Object> first = new ArrayList<>();
        commander().exec(CmdCodes.REBOOT_CODE, null, new CmdCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                first.add(result);
            }

            @Override
            public void onFailure(Throwable e) {
                first.add(e);
            }
        });
        // A second REBOOT while the first is still pending fails the first callback immediately.
        // The single reply then completes only the second, so the first sees exactly one call.
        commander().exec(CmdCodes.REBOOT_CODE, null, callback);
        assertTrue(first.get(0) instanceof Exception);

        receive(reply(0x05, 0));
        assertEquals(1, first.size());
        assertEquals(1, results.size());
    }

    @Test
    public void aRequestWithoutReplyTimesOutAfterFiveSeconds() {
        initialise();
        commander().exec(CmdCodes.BRAKE_LIGHT_ON_CODE, Collections.singletonMap("value", (Object) 3), callback);
        // At 4990 ms the request is still pending, and the next 10 ms reach the five-second limit,
        // which fails it with a TimeoutException. A reply arriving afterwards is ignored.
        idle(Duration.ofMillis(4990));
        assertTrue(failures.isEmpty());
        idle(Duration.ofMillis(10));
        assertTrue(failures.get(0) instanceof TimeoutException);

        receive(reply(0x50, 0));
        assertTrue(results.isEmpty());
    }

    /** A read that fails ends the reader; the next request opens the port and reads again. */
    @Test
    public void aFailedReadIsRecoveredByTheNextRequest() throws Exception {
        initialise();
        // Closing the port under the reader makes its read fail. The join waits up to two seconds
        // for that thread to end, so the next exec has to start a fresh reader before it writes.
        Thread reader = ReflectionHelpers.getField(commander(), "readThread");
        ((SerialPort) ReflectionHelpers.getField(commander(), "serialPort")).close();
        reader.join(2000);

        commander().exec(CmdCodes.REBOOT_CODE, null, callback);
        assertTrue(((Thread) ReflectionHelpers.getField(commander(), "readThread")).isAlive());
        assertArrayEquals(frame(false, lastWritten(0x05)[3], 0x05), lastWritten(0x05));
    }

    @Test
    public void notificationsAreAnsweredOnlyOnceTheDeviceIsReady() throws Exception {
        // Before startApp, a 0xc1 notification gets no answer. After startApp, the answer echoes
        // the sequence with a two-byte result of 0. The final count of one 0xc1 frame shows that
        // the early notification was never answered late.
        receive(frame(false, 0x21, 0xc1, 1));
        assertNull(lastWritten(0xc1));

        startApp();
        receive(frame(false, 0x22, 0xc1, 1));
        assertArrayEquals(frame(true, 0x22, 0xc1, 0, 0), lastWritten(0xc1));
        assertEquals(1, written().stream().filter(f -> f[4] == (byte) 0xc1).count());
    }
}
