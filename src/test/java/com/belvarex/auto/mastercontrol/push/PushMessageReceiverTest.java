/*
 * Delivers push commands as app broadcasts with cmd and data extras and checks both the frames
 * written for them and the result posted to /devices/cmd/result/<cmd>. A command's 16-bit value
 * goes out as a high and a low byte, and the device's reply status decides success: 0 succeeds,
 * and any other status tried here fails. StartPurify and TurnOnFan also post to the server after
 * the reply, then write a 0x10 frame with no payload to collect the status. SwitchVideoMode
 * changes the saved mode and which previews the main screen shows, and any unknown command is
 * answered with a failure.
 */
package com.belvarex.auto.mastercontrol.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.belvarex.auto.mastercontrol.App;
import com.belvarex.auto.mastercontrol.AppTestBase;
import com.belvarex.auto.mastercontrol.MainActivity;
import com.belvarex.auto.mastercontrol.R;
import com.belvarex.auto.mastercontrol.consts.VideoModeEnum;
import com.belvarex.auto.mastercontrol.utilitys.SettingUtils;

import org.junit.Before;
import org.junit.Test;

/** Push messages as the push service delivers them, and the results reported to the server. */
public class PushMessageReceiverTest extends AppTestBase {
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // The activity is kept so the video-mode test can read the visibility of its preview
        // views.
        activity = startApp().get();
    }

    private static void push(String cmd, String data) {
        App.getInstance().sendBroadcast(new Intent("com.belvarex.auto.push.message").putExtra("cmd", cmd).putExtra("data", data));
        // Running the main looper's queue lets the receiver handle the broadcast before push
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String result(String cmd, int n) {
        // Waits for the n-th result of that command and returns its body, so each later push is
        // checked against its own report.
        return awaitRequests("POST /devices/cmd/result/" + cmd, n).getBody().readUtf8();
    }

    private static void assertSent(int code, int value) {
        byte[] sent = lastWritten(code);
        // Byte 3, the sequence, is copied from the sent frame, so only the code and payload are
        // compared; 600 splits into 2 and 88 (2 × 256 + 88).
        assertArrayEquals(frame(false, sent[3], code, value >> 8, value & 0xff), sent);
    }

    @Test
    public void buzzerSoundsForItsValueAndReportsTheOutcome() {
        push("Buzzer", "{\"value\":10}");
        assertSent(0x51, 10);
        receive(reply(0x51, 0));
        assertTrue(result("Buzzer", 1).contains("\"success\":true"));

        push("Buzzer", "{\"value\":10}");
        // Reply status 2 makes the second buzzer command fail.
        receive(reply(0x51, 2));
        assertTrue(result("Buzzer", 2).contains("\"success\":false"));

        push("Buzzer", "{}");
        // Without a value, the command is reported as failed before anything is written.
        assertTrue(result("Buzzer", 3).contains("\"success\":false"));
        // Only the two buzzer commands that had a value wrote a 0x51 frame.
        assertEquals(2, written().stream().filter(f -> f[4] == 0x51).count());
    }

    @Test
    public void startPurifyDefaultsToTenMinutesTellsTheServerAndCollectsTheStatus() {
        push("StartPurify", "{}");
        // With no value given, the purifier runs for 600, that is ten minutes counted in seconds.
        assertSent(0x30, 600);
        receive(reply(0x30, 0));
        awaitRequest("POST /devices/purify");
        assertTrue(result("StartPurify", 1).contains("\"success\":true"));
        assertArrayEquals(frame(false, lastWritten(0x10)[3], 0x10), lastWritten(0x10));
    }

    @Test
    public void turnOnFanRunsForItsValueAndReportsTheServersAnswer() {
        // The server turns the fan request down, and that answer is what the command result
        // reports.
        answer("POST /devices/fan/on", REJECTED);
        push("TurnOnFan", "{\"value\":120}");
        assertSent(0x20, 120);
        receive(reply(0x20, 0));
        awaitRequest("POST /devices/fan/on");
        String result = result("TurnOnFan", 1);
        // The result body is the assertion message, so a failing run shows what was posted.
        assertTrue(result, result.contains("\"success\":false") && result.contains("rejected"));
        assertArrayEquals(frame(false, lastWritten(0x10)[3], 0x10), lastWritten(0x10));
    }

    @Test
    public void switchVideoModeSavesItAndTheMainScreenShowsItsPreviews() {
        View back = activity.findViewById(R.id.preview_c);
        assertEquals(View.GONE, back.getVisibility());
        push("SwitchVideoMode", "{\"videoMode\":\"1\"}");
        // Mode "1" is LEFT_RIGHT_BACK: previews A and C are shown and D is hidden.
        assertEquals(VideoModeEnum.LEFT_RIGHT_BACK, SettingUtils.getVideoMode());
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preview_a).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.preview_d).getVisibility());
        assertTrue(result("SwitchVideoMode", 1).contains("\"success\":true"));

        push("SwitchVideoMode", "{\"videoMode\":\"back\"}");
        // A mode that is not one of the numbered values fails and leaves the saved mode as it was.
        assertTrue(result("SwitchVideoMode", 2).contains("\"success\":false"));
        assertEquals(VideoModeEnum.LEFT_RIGHT_BACK, SettingUtils.getVideoMode());
    }

    @Test
    public void anUnknownCommandIsReportedAsFailed() {
        push("FormatDisk", "{}");
        assertTrue(result("FormatDisk", 1).contains("\"success\":false"));
    }
}
