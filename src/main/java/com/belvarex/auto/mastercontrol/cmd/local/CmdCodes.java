/*
 * Holds the serial protocol table: one-byte codes for commands the app sends and for notifications
 * the device sends, plus three maps from code to handling class. CommanderHelper uses converterMap
 * to build outgoing payloads, parserMap to decode each incoming frame and ntcProcessorMap to act
 * on notifications. Each class is created by reflection on every use, so it needs a no-argument
 * constructor. A code left out of a map silently stops the path that needs it. SEQ is shared
 * mutable state advanced per outgoing command.
 */
package com.belvarex.auto.mastercontrol.cmd.local;

import com.belvarex.auto.mastercontrol.cmd.local.converter.EmptyConverter;
import com.belvarex.auto.mastercontrol.cmd.local.converter.InitConverter;
import com.belvarex.auto.mastercontrol.cmd.local.converter.ShortValueConverter;
import com.belvarex.auto.mastercontrol.cmd.local.parser.ButtonParser;
import com.belvarex.auto.mastercontrol.cmd.local.parser.DrivingParser;
import com.belvarex.auto.mastercontrol.cmd.local.parser.EmptyParser;
import com.belvarex.auto.mastercontrol.cmd.local.parser.InitParser;
import com.belvarex.auto.mastercontrol.cmd.local.parser.PowerParser;
import com.belvarex.auto.mastercontrol.cmd.local.parser.QueryStatusParser;
import com.belvarex.auto.mastercontrol.cmd.local.parser.ResultCodeParser;
import com.belvarex.auto.mastercontrol.cmd.local.processor.AlarmEventProcessor;
import com.belvarex.auto.mastercontrol.cmd.local.processor.DrivingEventProcessor;
import com.belvarex.auto.mastercontrol.cmd.local.processor.EventProcessor;
import com.belvarex.auto.mastercontrol.cmd.local.processor.LocationButtonEventProcessor;
import com.belvarex.auto.mastercontrol.cmd.local.processor.LowPowerProcessor;
import com.belvarex.auto.mastercontrol.cmd.local.processor.StopPurifyProcessor;
import com.belvarex.auto.mastercontrol.cmd.local.processor.TurnOffFanProcessor;

import java.util.HashMap;
import java.util.Map;

public class CmdCodes {
    /**
     * Log tag for the local command layer; CommanderHelper imports it statically.
     */
    public static final String TAG = "LocalCommander";
    public static final byte VERSION_v1 = 1;
    public static final byte VERSION_NEWEST = VERSION_v1;

    /**
     * Codes sent through exec: each needs a converterMap entry or exec fails before writing, and a
     * parserMap entry or the response is dropped and the call ends in a timeout.
     */
    public static final byte INIT_CODE = 0x00;
    public static final byte QUERY_STATUS_CODE = 0x10;
    public static final byte OPEN_FAN_CODE = 0x20;
    public static final byte CLOSE_FAN_CODE = 0x21;
    public static final byte START_PURIFY_CODE = 0x30;
    public static final byte STOP_PURIFY_CODE = 0x31;
    public static final byte BRAKE_LIGHT_ON_CODE = 0x50;
    public static final byte REMOTE_BUZZER = 0x51;


    /**
     * Codes the device sends on its own; each appears in all three maps, with its converter
     * building the reply sent back.
     */
    public static final byte LOW_POWER_NTC_CODE = 0x40;
    public static final byte CHARGE_STATUS_NTC_CODE = 0x41;
    public static final byte DRIVING_STATUS_NTC_CODE = 0x45;
    public static final byte CLOSE_FAN_NTC_CODE = 0x22;
    public static final byte STOP_PURIFY_NTC_CODE = 0x32;
    /**
     * The cast is needed because these values exceed 127; as bytes they are negative (0xa0 becomes
     * -96), but boxed Byte keys still match by value.
     */
    public static final byte SCRATCH_NTC_CODE = (byte) 0xa0;
    public static final byte COLLIDE_NTC_CODE = (byte) 0xb0;
    public static final byte ALARM_NTC_CODE = (byte) 0xc0;
    public static final byte LOCATION_NTC_CODE = (byte) 0xc1;

    /**
     * Sent like a command, with the same converter and parser classes as CLOSE_FAN_CODE.
     */
    public static final byte REBOOT_CODE = 0x05;

    /**
     * Double-brace initialisation makes each map an anonymous HashMap subclass. Values are raw
     * Class objects cast after newInstance, so a class of the wrong kind shows up only as a
     * ClassCastException when its code is first used.
     */
    public static final Map<Byte, Class> converterMap = new HashMap<Byte, Class>() {{
        put(INIT_CODE, InitConverter.class);
        put(REBOOT_CODE, EmptyConverter.class);
        put(QUERY_STATUS_CODE, EmptyConverter.class);

        put(OPEN_FAN_CODE, ShortValueConverter.class);
        put(CLOSE_FAN_CODE, EmptyConverter.class);
        put(START_PURIFY_CODE, ShortValueConverter.class);
        put(STOP_PURIFY_CODE, EmptyConverter.class);
        put(BRAKE_LIGHT_ON_CODE, ShortValueConverter.class);
        put(REMOTE_BUZZER, ShortValueConverter.class);

        put(LOW_POWER_NTC_CODE, ShortValueConverter.class);
        put(CHARGE_STATUS_NTC_CODE, ShortValueConverter.class);
        put(DRIVING_STATUS_NTC_CODE, ShortValueConverter.class);
        put(CLOSE_FAN_NTC_CODE, ShortValueConverter.class);
        put(STOP_PURIFY_NTC_CODE, ShortValueConverter.class);
        put(SCRATCH_NTC_CODE, ShortValueConverter.class);
        put(COLLIDE_NTC_CODE, ShortValueConverter.class);
        put(ALARM_NTC_CODE, ShortValueConverter.class);
        put(LOCATION_NTC_CODE, ShortValueConverter.class);
    }};

    /**
     * Incoming frames are decoded with these; onReceiver drops any frame whose code has no entry,
     * and a waiting command then times out.
     */
    public static final Map<Byte, Class> parserMap = new HashMap<Byte, Class>() {{
        put(INIT_CODE, InitParser.class);
        put(REBOOT_CODE, ResultCodeParser.class);
        put(QUERY_STATUS_CODE, QueryStatusParser.class);
        put(OPEN_FAN_CODE, ResultCodeParser.class);
        put(CLOSE_FAN_CODE, ResultCodeParser.class);
        put(START_PURIFY_CODE, ResultCodeParser.class);
        put(STOP_PURIFY_CODE, ResultCodeParser.class);
        put(BRAKE_LIGHT_ON_CODE, ResultCodeParser.class);
        put(REMOTE_BUZZER, ResultCodeParser.class);

        put(LOW_POWER_NTC_CODE, PowerParser.class);
        put(CHARGE_STATUS_NTC_CODE, PowerParser.class);
        put(DRIVING_STATUS_NTC_CODE, DrivingParser.class);
        put(CLOSE_FAN_NTC_CODE, EmptyParser.class);
        put(STOP_PURIFY_NTC_CODE, EmptyParser.class);
        put(SCRATCH_NTC_CODE, EmptyParser.class);
        put(COLLIDE_NTC_CODE, EmptyParser.class);
        put(ALARM_NTC_CODE, ButtonParser.class);
        put(LOCATION_NTC_CODE, ButtonParser.class);
    }};

    /**
     * Only notification codes are listed; a notification whose code has no processor is logged and
     * gets no reply.
     */
    public static final Map<Byte, Class> ntcProcessorMap = new HashMap<Byte, Class>() {{
        put(LOW_POWER_NTC_CODE, LowPowerProcessor.class);
        put(CHARGE_STATUS_NTC_CODE, LowPowerProcessor.class);
        put(DRIVING_STATUS_NTC_CODE, DrivingEventProcessor.class);
        put(CLOSE_FAN_NTC_CODE, TurnOffFanProcessor.class);
        put(STOP_PURIFY_NTC_CODE, StopPurifyProcessor.class);
        put(SCRATCH_NTC_CODE, EventProcessor.class);
        put(COLLIDE_NTC_CODE, EventProcessor.class);
        put(ALARM_NTC_CODE, AlarmEventProcessor.class);
        put(LOCATION_NTC_CODE, LocationButtonEventProcessor.class);
    }};

    /**
     * RESULT_OK is the value initial() checks for; the error values are separate bits, 1, 16 and
     * 32.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_LOCAL_ERROR = 1;
    public static final int RESULT_NETWORK_ERROR = 1 << 4;
    public static final int RESULT_SERVER_ERROR = 1 << 5;

    /**
     * Post-incremented by CommanderHelper.processData for each outgoing command and written to
     * frame byte 3; it wraps from 127 to -128, while replies to notifications echo the device's
     * byte instead.
     */
    public static byte SEQ = 0x0;
}
