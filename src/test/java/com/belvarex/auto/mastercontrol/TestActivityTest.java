/*
 * Builds TestActivity after a full app start and clicks its buttons, checking each effect. A seek
 * bar set to 55 goes out as the electricity of a status upload. The charging button puts the
 * device helper into its working state, and the reboot button writes a bare 0x05 request frame.
 */
package com.belvarex.auto.mastercontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;

import com.belvarex.auto.mastercontrol.device.DeviceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class TestActivityTest extends AppTestBase {

    @Test
    public void buttonsDriveTheAppsPaths() throws Exception {
        startApp();
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();

        ((SeekBar) activity.findViewById(R.id.seek_bar)).setProgress(55);
        activity.findViewById(R.id.send_button).performClick();
        idle(Duration.ofMillis(100));
        assertTrue(awaitRequest("POST /devices/status").getBody().readUtf8().contains("\"electricity\":55"));

        activity.findViewById(R.id.charging_button).performClick();
        assertTrue(DeviceHelper.getInstance().isWorking());

        activity.findViewById(R.id.reboot_button).performClick();
        // The expected frame reuses the sent frame's own sequence byte (index 3), so everything
        // except the sequence number is checked.
        assertArrayEquals(frame(false, lastWritten(0x05)[3], 0x05), lastWritten(0x05));
    }
}
