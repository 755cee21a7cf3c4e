/*
 * Starts the whole app against the mock server and checks its startup chain end to end. The
 * registration request carries the version code and its secret gets stored, and the push alias is
 * registered. The first serial frame is the init request stamped with the current time. Afterwards
 * the commander, the camera devices, the main activity and the device helper all report ready.
 */
package com.belvarex.auto.mastercontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvarex.auto.mastercontrol.cmd.local.CommanderHelper;
import com.belvarex.auto.mastercontrol.device.DeviceHelper;
import com.belvarex.auto.mastercontrol.push.PushUtil;
import com.belvarex.auto.mastercontrol.utilitys.SettingUtils;
import com.belvarex.auto.mastercontrol.video.UVCDevices;

import org.junit.Test;

import java.nio.ByteBuffer;

import okhttp3.mockwebserver.RecordedRequest;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startRegistersInitialisesAndCompletes() throws Exception {
        startApp();

        RecordedRequest register = awaitRequest("POST /devices/register/" + identifier());
        assertTrue(register.getBody().readUtf8().contains("\"versionCode\":323"));
        assertEquals("s3cret", SettingUtils.getSecret());
        assertTrue(PushUtil.isAliasRegistered());
        // the init request: be be, length 9, code 0x00, version 0x01, then the time in seconds
        byte[] init = written().get(0);
        assertEquals(0x00, init[4]);
        assertEquals(0x01, init[5]);
        // The time field is read big-endian from bytes 6 to 9 and masked to an unsigned value; the
        // delta of 5 lets the clock tick between sending and checking.
        assertEquals(System.currentTimeMillis() / 1000L, ByteBuffer.wrap(init, 6, 4).getInt() & 0xffffffffL, 5);
        assertTrue(CommanderHelper.getInstance().isInitialed());
        assertTrue(UVCDevices.getInstance().isAttached());
        assertTrue(MainActivity.getInstance().isStartupCompleted());
        assertTrue(DeviceHelper.getInstance().isReady());
    }
}
