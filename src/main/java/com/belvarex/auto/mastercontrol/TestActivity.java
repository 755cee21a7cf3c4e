/*
 * A debug screen that drives the command layer by hand: most buttons pass a hard-coded byte frame
 * to CommanderHelper.onReceiver, two run commands through CommanderHelper.exec and show the
 * outcome in a toast, and one opens RtmpTestActivity. The seek bar and six switches are read only
 * when statusData builds a status frame. That method fills a 20-byte template from their current
 * values and then writes a CRC into it. Views must be bound in onCreate before any click, because
 * statusData reads the bound fields.
 */
package com.belvarex.auto.mastercontrol;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.belvarex.auto.mastercontrol.cmd.local.CmdCallback;
import com.belvarex.auto.mastercontrol.cmd.local.CmdCodes;
import com.belvarex.auto.mastercontrol.cmd.local.CommanderHelper;
import com.belvarex.auto.mastercontrol.cmd.local.model.CodeResult;
import com.belvarex.auto.mastercontrol.device.DeviceHelper;
import com.belvarex.auto.mastercontrol.utilitys.Crc16;

import java.util.HashMap;
import java.util.Map;

public class TestActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "TestActivity";

    /**
     * These fields are filled by ButterKnife.bind in onCreate. They are not private because
     * TestActivity_ViewBinding assigns them directly from the same package.
     */
    @BindView(R.id.seek_bar)
    SeekBar seekBar;
    @BindView(R.id.charging_switch) Switch chargingSwitch;
    @BindView(R.id.driving_switch) Switch drivingSwitch;
    @BindView(R.id.fan_switch) Switch fanSwitch;
    @BindView(R.id.purify_switch) Switch purifySwitch;
    @BindView(R.id.alarm_switch) Switch alarmSwitch;
    @BindView(R.id.location_switch) Switch locationSwitch;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        // Must come after setContentView, because binding looks the views up in the inflated
        // layout and fails on any required view it cannot find.
        ButterKnife.bind(this);
        // Every button is wired by id to this one listener and told apart in onClick, so a new
        // button needs both a line here and a matching branch there.
        findViewById(R.id.init_button).setOnClickListener(this);
        findViewById(R.id.open_fan_success_button).setOnClickListener(this);
        findViewById(R.id.open_fan_failed_button).setOnClickListener(this);
        findViewById(R.id.open_purify_success_button).setOnClickListener(this);
        findViewById(R.id.open_purify_failed_button).setOnClickListener(this);
        findViewById(R.id.buzzer_button).setOnClickListener(this);
        findViewById(R.id.rtmp_test_button).setOnClickListener(this);
        findViewById(R.id.low_power_button).setOnClickListener(this);
        findViewById(R.id.close_fan_button).setOnClickListener(this);
        findViewById(R.id.stop_purify_button).setOnClickListener(this);
        findViewById(R.id.charging_button).setOnClickListener(this);
        findViewById(R.id.un_charging_button).setOnClickListener(this);
        findViewById(R.id.scratch_button).setOnClickListener(this);
        findViewById(R.id.collide_button).setOnClickListener(this);
        findViewById(R.id.alarm_button).setOnClickListener(this);
        findViewById(R.id.brake_light_button).setOnClickListener(this);
        findViewById(R.id.status_button).setOnClickListener(this);
        findViewById(R.id.send_button).setOnClickListener(this);
        findViewById(R.id.reboot_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The fixed frames below come in two byte orders: some open with 0xed 0xed and close with
        // 0xbe 0xbe, and the others do the reverse. Nothing here recomputes any byte, so each
        // frame is passed on exactly as written and must be edited byte for byte.
        if (view.getId() == R.id.init_button) {

            CommanderHelper.getInstance().onReceiver(new byte[] {
                    (byte) 0xed, (byte) 0xed, (byte) 0x06, (byte) 0x00,
                    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x0b,
                    (byte) 0xd9, (byte) 0xbe, (byte) 0xbe
            });

        } else if (view.getId() == R.id.open_fan_success_button) {

            CommanderHelper.getInstance().onReceiver(new byte[] {
                    (byte) 0xed, (byte) 0xed, (byte) 0x06, (byte) 0x00,
                    (byte) 0x20, (byte) 0x00, (byte) 0x00, (byte) 0x8d,
                    (byte) 0x1f, (byte) 0xbe, (byte) 0xbe
            });

        } else if (view.getId() == R.id.open_fan_failed_button) {

            CommanderHelper.getInstance().onReceiver(new byte[] {
                    (byte) 0xed, (byte) 0xed, (byte) 0x06, (byte) 0x00,
                    (byte) 0x20, (byte) 0x00, (byte) 0x01, (byte) 0x9d,
                    (byte) 0x3e, (byte) 0xbe, (byte) 0xbe
            });

        } else if (view.getId() == R.id.open_purify_success_button) {

            CommanderHelper.getInstance().onReceiver(new byte[] {
                    (byte) 0xed, (byte) 0xed, (byte) 0x06, (byte) 0x00,
                    (byte) 0x30, (byte) 0x00, (byte) 0x00, (byte) 0xce,
                    (byte) 0x7c, (byte) 0xbe, (byte) 0xbe
            });

        } else if (view.getId() == R.id.open_purify_failed_button) {

            CommanderHelper.getInstance().onReceiver(new byte[] {
                    (byte) 0xed, (byte) 0xed, (byte) 0x06, (byte) 0x00,
                    (byte) 0x30, (byte) 0x00, (byte) 0x01, (byte) 0xde,
                    (byte) 0x5d, (byte) 0xbe, (byte) 0xbe
            });

        } else if (view.getId() == R.id.buzzer_button) {

            CommanderHelper.getInstance().onReceiver(new byte[] {
                    (byte) 0xed, (byte) 0xed, (byte) 0x06, (byte) 0x00,
                    (byte) 0x51, (byte) 0x00, (byte) 0x00, (byte) 0x62,
                    (byte) 0x27, (byte) 0xbe, (byte) 0xbe
            });

        } else if (view.getId() == R.id.reboot_button) {

            Log.d(TAG, "");
            // Runs the reboot command with no parameter map, and the callback reports the outcome
            // as a toast.
            CommanderHelper.getInstance().exec(CmdCodes.REBOOT_CODE, null, new CmdCallback<CodeResult>() {
                @Override
                public void onSuccess(CodeResult result) {
                    // The toast text is empty when the result code equals CmdCodes.RESULT_OK.
                    // Otherwise it is the code appended to an empty string, so a code of, say, 7
                    // that differs from RESULT_OK shows "7".
                    String msg = result.getResultCode() == CmdCodes.RESULT_OK ? ""
                            : "" + result.getResultCode();
                    Toast.makeText(TestActivity.this, msg, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(Throwable e) {
                    // On failure the stack trace is printed and the throwable's message is shown
                    // as the toast text.
                    e.printStackTrace();
                    Toast.makeText(TestActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });

        } else if (view.getId() == R.id.brake_light_button) {

            Log.d(TAG, "");
            Map<String, Object> data = new HashMap<>();
            // The parameter map carries a single entry under the key "value", autoboxed to Integer
            // 3, and is sent with BRAKE_LIGHT_ON_CODE.
            data.put("value", 3);
            CommanderHelper.getInstance().exec(CmdCodes.BRAKE_LIGHT_ON_CODE, data, new CmdCallback<CodeResult>() {
                @Override
                public void onSuccess(CodeResult result) {
                    String msg = result.getResultCode() == CmdCodes.RESULT_OK ? ""
                            : "" + result.getResultCode();
                    Toast.makeText(TestActivity.this, msg, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(Throwable e) {
                    e.printStackTrace();
                    Toast.makeText(TestActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });

        } else if (view.getId() == R.id.rtmp_test_button) {

            startActivity(new Intent(this, RtmpTestActivity.class));

        } else if (view.getId() == R.id.low_power_button) {

            CommanderHelper.getInstance().onReceiver(new byte[] {
                    (byte) 0xbe, (byte) 0xbe, (byte) 0x06, (byte) 0x00,
                    (byte) 0x40, (byte) 0x00, (byte) 0x05, (byte) 0xca,
                    (byte) 0xb0, (byte) 0xed, (byte) 0xed
            });

        } else if (view.getId() == R.id.charging_button) {

            CommanderHelper.getInstance().onReceiver(new byte[] {
                    (byte) 0xbe, (byte) 0xbe, (byte) 0x06, (byte) 0x00,
                    (byte) 0x41, (byte) 0x02, (byte) 0x50, (byte) 0x91,
                    (byte) 0xb2, (byte) 0xed, (byte) 0xed
            });

        } else if (view.getId() == R.id.un_charging_button) {

            CommanderHelper.getInstance().onReceiver(new byte[] {
                    (byte) 0xbe, (byte) 0xbe, (byte) 0x06, (byte) 0x00,
                    (byte) 0x41, (byte) 0x00, (byte) 0x0f, (byte) 0x5c,
                    (byte) 0xca, (byte) 0xed, (byte) 0xed
            });

        } else if (view.getId() == R.id.close_fan_button) {

            CommanderHelper.getInstance().onReceiver(new byte[] {
                    (byte) 0xbe, (byte) 0xbe, (byte) 0x04, (byte) 0x00,
                    (byte) 0x22, (byte) 0x7b, (byte) 0xf1, (byte) 0xed,
                    (byte) 0xed
            });

        } else if (view.getId() == R.id.stop_purify_button) {

            CommanderHelper.getInstance().onReceiver(new byte[] {
                    (byte) 0xbe, (byte) 0xbe, (byte) 0x04, (byte) 0x00,
                    (byte) 0x32, (byte) 0x69, (byte) 0xc0, (byte) 0xed,
                    (byte) 0xed
            });

        } else if (view.getId() == R.id.scratch_button) {

            CommanderHelper.getInstance().onReceiver(new byte[] {
                    (byte) 0xbe, (byte) 0xbe, (byte) 0x04, (byte) 0x00,
                    (byte) 0xa0, (byte) 0xca, (byte) 0x3b, (byte) 0xed,
                    (byte) 0xed
            });

        } else if (view.getId() == R.id.collide_button) {

            CommanderHelper.getInstance().onReceiver(new byte[] {
                    (byte) 0xbe, (byte) 0xbe, (byte) 0x04, (byte) 0x00,
                    (byte) 0xb0, (byte) 0xd8, (byte) 0x0a, (byte) 0xed,
                    (byte) 0xed
            });

        } else if (view.getId() == R.id.alarm_button) {

            CommanderHelper.getInstance().onReceiver(new byte[] {
                    (byte) 0xbe, (byte) 0xbe, (byte) 0x05, (byte) 0x00,
                    (byte) 0xc0, (byte) 0x01, (byte) 0x2e, (byte) 0xb9,
                    (byte) 0xed, (byte) 0xed
            });

        } else if (view.getId() == R.id.send_button) {

            // Starts status collection on DeviceHelper, then builds and passes on a status frame
            // 100 ms later.
            DeviceHelper.getInstance().statusCollection.collection();

            // Handler() with no argument binds to the calling thread's looper, here the UI thread
            // running onClick, so the runnable also runs there and can read the switches. The
            // frame reflects the switch and seek bar states when the runnable runs, not at the
            // moment of the click.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    byte[] data = statusData();
                    CommanderHelper.getInstance().onReceiver(data);
                }
            }, 100);

        } else if (view.getId() == R.id.status_button) {

            // Builds the same frame as the send branch, but passes it on at once, without the
            // collection call or the delay.
            byte[] data = statusData();
            CommanderHelper.getInstance().onReceiver(data);

        }
    }

    /**
     * Builds the 20-byte status frame. Bytes 7 to 15 are overwritten from the controls and two
     * constants, and bytes 16 and 17 receive the CRC. The first seven bytes and the last two are
     * kept unchanged from the template.
     */
    private byte[] statusData() {

        // header, payload, 2-byte CRC, trailer
        byte[] data = new byte[]{
                (byte) 0xed,(byte) 0xed,(byte) 0xf,(byte) 0x0,
                (byte) 0x10,(byte) 0x0,(byte) 0x0,(byte) 10,
                (byte) 0x0,(byte) 0x0,(byte) 0x0,(byte) 0x0,
                (byte) 0x1,(byte)0x0,(byte)0x1f,(byte)0xf4,
                (byte) 0x0,(byte) 0x0,(byte)0xbe,(byte) 0xbe
        };

        // The cast keeps only the low 8 bits of the progress: 200 becomes the byte -56 (0xc8), and
        // any value above 255 wraps, so 300 would become 44.
        data[7] = (byte) seekBar.getProgress();
        // Each switch fills one byte, 1 when checked and 0 when not, in the fixed order charging,
        // driving, fan, purify, alarm and location at indices 8 to 13.
        data[8] = byteBySwitch(chargingSwitch);
        data[9] = byteBySwitch(drivingSwitch);
        data[10] = byteBySwitch(fanSwitch);
        data[11] = byteBySwitch(purifySwitch);
        data[12] = byteBySwitch(alarmSwitch);
        data[13] = byteBySwitch(locationSwitch);

        // These overwrite the template bytes at indices 14 and 15. The value -12 has the same bit
        // pattern as the template's 0xf4, so only index 14 actually changes, from 0x1f to 25.
        data[14] = 25;
        data[15] = -12;

        // The CRC must be computed after every payload byte is set, or it would cover stale
        // template values. crc162 is given the buffer, 0 and the length minus 4, which is 16 for
        // this 20-byte frame, and the mask keeps the low 16 bits.
        int crc16 = Crc16.crc162(data, 0, data.length - 4) & 0xffff;
        // The CRC is stored high byte first: a CRC of 0x1234 puts 0x12 at index 16 and 0x34 at
        // index 17, just before the two trailing bytes.
        data[data.length - 4] = (byte) (crc16 >>> 8);
        data[data.length - 3] = (byte) crc16;

        return data;
    }

    /**
     * Converts a switch's checked state into the byte 1 or 0.
     */
    private byte byteBySwitch(Switch sw) {
        return (byte) (sw.isChecked() ? 1 : 0);
    }
}
