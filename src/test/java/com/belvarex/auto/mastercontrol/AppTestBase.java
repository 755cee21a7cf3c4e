/*
 * Base for Robolectric tests that drive the whole app. Before each test it clears the app's
 * singletons and starts a MockWebServer that answers by method and path, with OK by default, and
 * it points the server URL setting at that server. After each test it clears the singletons again
 * and stops the server. Helpers build serial frames with a valid CRC and feed them to
 * CommanderHelper, and they split what the app wrote to the serial port back into frames. Others
 * simulate GPS fixes and USB cameras and run the main looper until asynchronous work has landed.
 * startApp combines these into the usual boot and leaves the device ready.
 */
package com.belvarex.auto.mastercontrol;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.serialport.SerialPort;
import android.support.v4.content.LocalBroadcastManager;

import com.belvarex.auto.mastercontrol.api.ServiceUtil;
import com.belvarex.auto.mastercontrol.cmd.local.CommanderHelper;
import com.belvarex.auto.mastercontrol.device.DeviceHelper;
import com.belvarex.auto.mastercontrol.event.EventCollection;
import com.belvarex.auto.mastercontrol.event.LocationHelper;
import com.belvarex.auto.mastercontrol.push.PushUtil;
import com.belvarex.auto.mastercontrol.storage.StorageHelper;
import com.belvarex.auto.mastercontrol.utilitys.Crc16;
import com.belvarex.auto.mastercontrol.utilitys.SettingUtils;
import com.belvarex.auto.mastercontrol.video.UVCDevices;
import com.belvarex.auto.mastercontrol.video.VideoDef;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Runs the app under Robolectric against a test server: singletons reset, the server URL setting
 * pointed at the server, serial frames built and read, the four cameras plugged in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Success body that every request without a mapped answer receives; REJECTED is a
     * success=false body that tests can map.
     */
    protected static final String OK = "{\"success\":true,\"message\":\"ok\",\"data\":{}}";
    protected static final String REJECTED = "{\"success\":false,\"message\":\"rejected\"}";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * A new server is started for each test in startServer, so each test gets its own port and
     * base URL.
     */
    protected MockWebServer server;
    /** Answers by "METHOD /path"; anything else gets OK. */
    protected final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    /**
     * Every request the dispatcher sees, in arrival order. It is a concurrent list because the
     * dispatcher runs on MockWebServer's threads while the test reads it on the main thread.
     */
    protected final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws IOException {
        // Sends Robolectric's captured Log output to stdout, so the app's log lines show up in the
        // test output.
        ShadowLog.stream = System.out;
        // Runs before identifier() is called below, so the registration path is built from a fresh
        // DeviceHelper.
        resetSingletons();
        // Maps a registration answer that carries a secret, so the device's register call succeeds
        // on this server.
        answer("POST /devices/register/" + identifier(), "{\"success\":true,\"data\":{\"secret\":\"s3cret\"}}");
        // The travel list is answered with an empty JSON array instead of the OK object.
        answer("GET /travel", "[]");
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                // The key is the exact method and path, and getPath includes any query string, so
                // "GET /travel?x=1" does not match "GET /travel".
                MockResponse response = answers.get(request.getMethod() + " " + request.getPath());
                return response != null ? response : json(OK);
            }
        });
        server.start();
        // server.url("/") ends in '/', which Retrofit requires of a base URL; ServiceUtil builds
        // its next service against this server.
        SettingUtils.setServerUrl(server.url("/").toString());
    }

    @After
    public void stopServer() throws IOException {
        // Resetting here too closes the serial port that the test opened.
        resetSingletons();
        server.shutdown();
    }

    /**
     * Closes CommanderHelper's serial port before dropping it, then nulls each instance so the
     * next getInstance builds a new one.
     */
    private static void resetSingletons() {
        Object commander = ReflectionHelpers.getStaticField(CommanderHelper.class, "instance");
        if (commander != null) {
            // ReflectionHelpers looks fields up by name, so renaming any of these fields makes the
            // reset fail at runtime.
            SerialPort port = ReflectionHelpers.getField(commander, "serialPort");
            if (port != null) {
                port.close();
            }
        }
        for (Class<?> c : new Class<?>[]{CommanderHelper.class, DeviceHelper.class, UVCDevices.class,
                EventCollection.class, LocationHelper.class, StorageHelper.class, MainActivity.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        // Clearing the alias matters because startApp waits on isAliasRegistered, and clearing the
        // secret stops the identifier headers. Clearing apiService forces a rebuild against the
        // next test's server.
        ReflectionHelpers.setStaticField(PushUtil.class, "alias", null);
        ReflectionHelpers.setStaticField(ServiceUtil.class, "secret", null);
        ReflectionHelpers.setStaticField(ServiceUtil.class, "apiService", null);
    }

    protected static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    protected void answer(String methodAndPath, String body) {
        answers.put(methodAndPath, json(body));
    }

    protected static String identifier() {
        return DeviceHelper.getInstance().getIdentifier();
    }

    /** Runs the main looper's tasks due within that time on its clock. */
    protected static void idle(Duration duration) {
        // Advances Robolectric's main-looper clock, so work posted with a delay that falls due
        // within the duration runs; Duration.ZERO runs only work already due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Counts the local broadcasts of that action from now on. */
    protected static AtomicInteger countBroadcasts(String action) {
        AtomicInteger count = new AtomicInteger();
        // Only broadcasts sent after this call are counted. LocalBroadcastManager delivers through
        // the main looper, so the test has to idle before reading the count.
        LocalBroadcastManager.getInstance(App.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                count.incrementAndGet();
            }
        }, new IntentFilter(action));
        return count;
    }

    /** Runs the main looper until the condition holds, failing after 10 s. */
    protected static void await(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time because HTTP calls progress in real time on OkHttp and
        // server threads. Each round idles the looper to deliver their callbacks and checks the
        // condition once more before failing.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                // The short sleep leaves the server and OkHttp threads time to work between idles.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The requests received for "METHOD /path". */
    protected List<RecordedRequest> received(String methodAndPath) {
        // Filters the recorded requests by exact "METHOD /path", keeping their arrival order.
        List<RecordedRequest> list = new ArrayList<>();
        for (RecordedRequest r : requests) {
            if (methodAndPath.equals(r.getMethod() + " " + r.getPath())) {
                list.add(r);
            }
        }
        return list;
    }

    /** Waits for the first request for "METHOD /path" and returns it. */
    protected RecordedRequest awaitRequest(String methodAndPath) {
        return awaitRequests(methodAndPath, 1);
    }

    /**
     * Waits for the n-th request for "METHOD /path", lets the app handle its response and returns
     * it.
     */
    protected RecordedRequest awaitRequests(String methodAndPath, int n) {
        // For example, awaitRequests("POST /x", 2) waits until two such requests have arrived and
        // then returns the second.
        await(n + " x " + methodAndPath, () -> received(methodAndPath).size() >= n);
        // Idles for a further 200 ms, so the response to that request, which arrives on an OkHttp
        // thread and is then posted, is handled before the test checks its effects.
        long end = System.currentTimeMillis() + 200;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return received(methodAndPath).get(n - 1);
    }

    /**
     * A whole frame: be be .. ed ed opens an exchange, ed ed .. be be answers one; the CRC is high
     * byte first.
     */
    public static byte[] frame(boolean answer, int seq, int code, int... payload) {
        // Nine bytes of framing surround the payload: two open bytes, length, sequence, code, two
        // CRC bytes and two close bytes.
        byte[] data = new byte[9 + payload.length];
        byte open = (byte) (answer ? 0xed : 0xbe);
        byte close = (byte) (answer ? 0xbe : 0xed);
        data[0] = open;
        data[1] = open;
        // The length byte counts the payload plus the CRC and close bytes, so a two-byte payload
        // makes an 11-byte frame with length 6; written() adds 5 to recover the frame size.
        data[2] = (byte) (data.length - 5);
        data[3] = (byte) seq;
        // Payload values above 255 keep only their low byte, as do seq and code.
        data[4] = (byte) code;
        for (int i = 0; i < payload.length; i++) {
            data[5 + i] = (byte) payload[i];
        }
        // The CRC covers everything before it, header included, which is data.length - 4 bytes
        // from offset 0.
        int crc = Crc16.crc162(data, 0, data.length - 4);
        data[data.length - 4] = (byte) (crc >>> 8);
        data[data.length - 3] = (byte) crc;
        data[data.length - 2] = close;
        data[data.length - 1] = close;
        return data;
    }

    /** The MCU's reply to a request with that code and result. */
    protected static byte[] reply(int code, int result) {
        // The result goes in as two bytes, high first, where ResultCodeParser reads it back from
        // indexes 5 and 6. For example, reply(0x00, 0) gives ED ED 06 00 00 00 00, the CRC, and BE
        // BE.
        return frame(true, 0, code, result >> 8, result & 0xff);
    }

    /** The frames written to the serial port, in order. */
    protected static List<byte[]> written() {
        // The cast assumes the test port writes to a ByteArrayOutputStream and throws
        // ClassCastException for any other stream.
        SerialPort port = ReflectionHelpers.getField(CommanderHelper.getInstance(), "serialPort");
        byte[] all = ((ByteArrayOutputStream) port.getOutputStream()).toByteArray();
        List<byte[]> frames = new ArrayList<>();
        // Steps from frame to frame using each length byte plus 5. Fewer than three trailing bytes
        // are dropped, and a cut-off last frame is padded with zeros by copyOfRange.
        for (int i = 0; i + 2 < all.length; i += (all[i + 2] & 0xff) + 5) {
            frames.add(Arrays.copyOfRange(all, i, i + (all[i + 2] & 0xff) + 5));
        }
        return frames;
    }

    /** The last frame written with that code. */
    protected static byte[] lastWritten(int code) {
        // Stays null when no frame with that code was written; comparing against (byte) code also
        // matches codes above 127.
        byte[] found = null;
        for (byte[] f : written()) {
            if (f[4] == (byte) code) {
                found = f;
            }
        }
        return found;
    }

    /** A GPS fix as Android reports it, 2 s after the last; speed in km/h. */
    protected static void simulateFix(double lat, double lng, float kmh, long time) {
        // The looper clock is advanced 2 s first, so consecutive fixes are 2 s apart on the
        // elapsed-realtime clock.
        idle(Duration.ofSeconds(2));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Location speed is in m/s, so 36 km/h becomes 10 m/s.
        location.setSpeed(kmh / 3.6f);
        location.setTime(time);
        // Stamped from the simulated clock that was just advanced.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        // Idles so that listeners called through the main looper have the fix before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void receive(byte[] frame) {
        // Passes the frame to CommanderHelper.onReceiver directly, on the test's thread.
        CommanderHelper.getInstance().onReceiver(frame);
    }

    /** Plugs the four cameras into their ports: Android lists them, each port's uevent names one. */
    protected void plugCameras() throws IOException {
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // n numbers both the device node and the uevent MINOR, so cameras A to D get
        // bus/usb/001/001 to 004.
        int n = 1;
        for (String type : new String[]{VideoDef.TYPE_A, VideoDef.TYPE_B, VideoDef.TYPE_C, VideoDef.TYPE_D}) {
            String devName = "bus/usb/001/00" + n;
            File uevent = temp.newFile("uevent-" + type);
            try (FileWriter writer = new FileWriter(uevent)) {
                writer.write("MAJOR=189\nMINOR=" + n + "\nDEVNAME=" + devName + "\nDEVTYPE=usb_device\n");
            }
            // Maps the type to the temp file in VideoDef.USB_BUS_EVENT and replaces any path
            // stored there before.
            VideoDef.USB_BUS_EVENT.put(type, uevent.getPath());
            // The true argument lists the device with permission already granted.
            shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice("/dev/" + devName), true);
            n++;
        }
    }

    protected static UsbDevice usbDevice(String name) {
        // Calls UsbDevice's constructor by reflection with fixed ids and names. The argument types
        // must match that constructor exactly, or the call fails at runtime.
        return ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, name), ClassParameter.from(int.class, 0x046d),
                ClassParameter.from(int.class, 0x0825), ClassParameter.from(int.class, 0xef),
                ClassParameter.from(int.class, 2), ClassParameter.from(int.class, 1),
                ClassParameter.from(String.class, "maker"), ClassParameter.from(String.class, "camera"),
                ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[0]),
                ClassParameter.from(IUsbSerialReader.class, new IUsbSerialReader.Default()),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, true));
    }

    /** Plugs a camera into the port of that uevent file: the file names it, Android reports it attached. */
    protected static UsbDevice plug(String uevent, String devName) throws IOException {
        // Overwrites the uevent file with a single DEVNAME line, so the port now names the new
        // device.
        try (FileWriter writer = new FileWriter(uevent)) {
            writer.write("DEVNAME=" + devName + "\n");
        }
        UsbDevice camera = usbDevice("/dev/" + devName);
        // A global broadcast, as the system sends on attach rather than a local one;
        // idle(Duration.ZERO) then delivers it.
        App.getInstance().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, camera));
        idle(Duration.ZERO);
        return camera;
    }

    /**
     * The start as a device runs it: cameras plugged, MainActivity launched, the device registered
     * and the MCU's init answered, so that the device is ready.
     */
    protected ActivityController<MainActivity> startApp() throws IOException {
        // The cameras are plugged in first, so the monitor that onCreate starts finds all four.
        plugCameras();
        // setup() takes the activity through create, start, resume and visible, so onCreate's
        // registration and MCU initialisation begin here.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Registration counts as finished when the push alias is bound, which MainActivity does on
        // DEVICE_REGISTERED.
        await("registered", PushUtil::isAliasRegistered);
        // Sends a reply with code 0x00 and result 0, and the assertion then requires the device to
        // report ready.
        receive(reply(0x00, 0));
        assertTrue(DeviceHelper.getInstance().isReady());
        return controller;
    }
}
