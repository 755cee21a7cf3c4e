/*
 * Drives a device over a serial port. exec frames a command with processData, writes it and parks
 * the callback in callbackMap under its code until a reply, a duplicate request or a five-second
 * timer settles it. A background ReadThread reads chunks and posts them to readHandler, whose
 * onReceiver checks framing and CRC and parses the frame with the class mapped to its code. It
 * then either completes the waiting callback or, for a device notification, runs the mapped
 * processor and answers through replyToDevice. Every code but INIT_CODE is refused until initial()
 * gets RESULT_OK.
 */
package com.belvarex.auto.mastercontrol.cmd.local;

import static com.belvarex.auto.mastercontrol.cmd.local.CmdCodes.TAG;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.serialport.SerialPort;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.belvarex.auto.mastercontrol.App;
import com.belvarex.auto.mastercontrol.cmd.local.model.InitResult;
import com.belvarex.auto.mastercontrol.device.DeviceHelper;
import com.belvarex.auto.mastercontrol.utilitys.BroadcastReceiverActions;
import com.belvarex.auto.mastercontrol.utilitys.Crc16;
import com.belvarex.auto.mastercontrol.utilitys.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

public class CommanderHelper {
    private static final String SERIAL_PATH = "/dev/ttyS4";
    private static final int SERIAL_BAUD_RATE = 115200;

    private static final String SU_PATH = "/system/xbin/su";

    /**
     * Per-command wait in milliseconds, counted from the moment the frame is written.
     */
    private static final int CMD_TIMEOUT = 5 * 1000;

    private static CommanderHelper instance;
    /**
     * Holds at most one pending callback per code; a second exec with the same code fails the
     * first.
     */
    private Map<Byte, CmdCallback> callbackMap = new HashMap<>();
    /**
     * Set only by initial() on RESULT_OK and never cleared in this class.
     */
    private boolean initialed;


    /**
     * The first call also tries to open the port, through the constructor.
     */
    public static CommanderHelper getInstance() {
        if (instance == null) {
            synchronized (CommanderHelper.class) {
                if (instance == null) {
                    instance = new CommanderHelper();
                }
            }
        }
        return instance;
    }

    private CommanderHelper() {
        // The no-argument Handler binds to the Looper of the thread that first calls getInstance,
        // so onReceiver always runs there and that thread must have a Looper.
        readHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == READ_WHAT) {
                    byte[] buffer = (byte[]) msg.obj;
                    onReceiver(buffer);
                }

            }
        };
        // The reader hands chunks to readHandler, so the Handler exists before the port opens.
        attemptStart();
    }

    private static final int READ_WHAT = 1;
    private Handler readHandler;

    /**
     * Does nothing while both port and reader exist; otherwise it releases leftovers and reopens.
     * On IOException both fields stay null, so isReady stays false and exec reports the failure.
     */
    private void attemptStart() {
        if (isReady()) {
            return;
        }
        // Clears a half-open state, such as an open port whose reader has died, before opening a
        // new port.
        cleanRes();
        try {
            SerialPort.setSuPath(SU_PATH);
            serialPort = new SerialPort(new File(SERIAL_PATH), SERIAL_BAUD_RATE, 0);
            // readThread is written under the class lock, matching the guarded reset in
            // ReadThread's catch block.
            synchronized (CommanderHelper.class) {
                readThread = new ReadThread();
            }
            readThread.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean isReady() {
        return readThread != null && serialPort != null;
    }

    /**
     * Interrupts the reader before closing the port, so a read that returns after the close hits
     * the isInterrupted check and exits quietly.
     */
    private void cleanRes() {
        if (readThread != null) {
            readThread.interrupt();
            synchronized (CommanderHelper.class) {
                readThread = null;
            }
        }
        if (serialPort != null) {
            serialPort.close();
            serialPort = null;
        }
    }

    /**
     * callback must not be null: every failure path calls it. On success it receives whatever the
     * parser mapped to code returns. Failure comes from a missing init, a port that cannot open, a
     * missing converter, a write error or a timeout.
     */
    public void exec(final byte code, Map<String, Object> body, final CmdCallback callback) {
        if (code != CmdCodes.INIT_CODE && !isInitialed()) {
            callback.onFailure(new Exception("设备未初始化完毕"));
            Log.e(TAG, "设备未初始化完毕");
            return;
        }
        // The older request for this code is failed and dropped before the new one is sent, so its
        // reply, if it still comes, goes to the new callback.
        CmdCallback oldCallback = callbackMap.get(code);
        if (oldCallback != null) {
            oldCallback.onFailure(new Exception("重复执行"));
            callbackMap.remove(code);
            Log.d(TAG, "重复执行");
        }
        attemptStart();
        if (!isReady()) {
            callback.onFailure(new Exception("串口设备初始化失败"));
            Log.d(TAG, "初始化失败");
            return;
        }
        final IConverter converter;
        try {
            converter = converterByCode(code);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailure(e);
            return;
        }
        if (converter == null) {
            callback.onFailure(new NoSuchMethodException("没有处理函数"));
            Log.d(TAG, "没有处理函数");
            return;
        }
        byte[] payload = converter.convert(code, body);
        // A new command frame takes the next SEQ value.
        byte[] data = processData(code, payload, false, null);
        try {
            serialPort.getOutputStream().write(data);
        } catch (IOException e) {
            e.printStackTrace();
            callback.onFailure(e);
            return;
        }
        Log.d(TAG, "======= 已发送命令，等待响应。 =======");
        // Stored only after a successful write, so a failed write leaves no pending entry.
        callbackMap.put(code, callback);
        // new Handler() binds to the caller's Looper, so exec must run on a Looper thread.
        // Example: exec for one code at t=0 and again at t=2s fails the first at once; its timer
        // at t=5s finds the second callback and stays silent, and the second times out at t=7s
        // unless answered.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CmdCallback currentCB = callbackMap.get(code);
                // Identity, not equality: only the callback this timer was armed for may be timed
                // out.
                if (currentCB != callback) {
                    // 回调已经被其它地方回调过了
                    Log.d(TAG, "计时器结束，回调已经执行过，不再通知。");
                    return;
                }
                TimeoutException e = new TimeoutException("等待命令响应超时");
                callback.onFailure(e);
                callbackMap.remove(code);
                Log.d(TAG, "等待命令响应超时");
            }
        }, CMD_TIMEOUT);
    }

    /**
     * Gets one chunk from the reader and treats it as a complete frame.
     */
    public void onReceiver(final byte[] data) {
        Log.d(TAG, "收到: " + StringUtil.byte2HexStr(data));
        if (!verificationReceiver(data)) {
            return;
        }
        // Byte 4 holds the code, where processData writes it.
        final byte code = data[4];
        final Object result;
        try {
            IParser parser = parserByCode(code);
            if (parser == null) {
                Log.d(TAG, "没有处理函数");
                return;
            }
            result = parser.parser(code, data);
        } catch (Exception e) {
            e.printStackTrace();
            // A reply that cannot be parsed fails the request waiting for it.
            CmdCallback callback = data[0] == (byte) 0xbe ? null : callbackMap.remove(code);
            if (callback != null) {
                callback.onFailure(e);
            }
            return;
        }
        // A frame starting with 0xbe is one the device started, which needs a reply; the rest are
        // responses to exec, which frames its commands with 0xbe itself.
        if (data[0] == (byte) 0xbe) {
            // 通知
            if (!DeviceHelper.getInstance().isReady()) {
                Log.e(TAG, "设备未准备就绪，不响应命令。");
                return;
            }
            try {
                IProcessor processor = processorByCode(code);
                if (processor == null) {
                    Log.d(TAG, "收到通知，但没有相关处理函程序。");
                    return;
                }
                // The processor replies through this callback, which reuses the incoming frame so
                // the reply echoes its sequence byte.
                processor.process(code, result, new ProcessorCallback() {
                    @Override
                    public void onProcessed(int resultCode, Map<String, Object> body) {
                        replyToDevice(code, resultCode, body, data);
                    }
                });
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        } else {
            //响应
            CmdCallback callback = callbackMap.get(code);
            if (callback != null) {
                callbackMap.remove(code);
                callback.onSuccess(result);
            }
        }
    }

    /**
     * Accepts either frame orientation, 0xbe 0xbe ... 0xed 0xed or 0xed 0xed ... 0xbe 0xbe, then
     * checks the CRC stored in the four bytes before the end.
     */
    private boolean verificationReceiver(byte[] data) {
        String error = null;
        if (data == null || data.length < 5) {
            error = "数据为空";
        } else if ((data[0] == (byte) 0xbe && data[1] == (byte) 0xbe
                && data[data.length - 2] == (byte) 0xed && data[data.length - 1] == (byte) 0xed)
                || (data[0] == (byte) 0xed && data[1] == (byte) 0xed
                && data[data.length - 2] == (byte) 0xbe && data[data.length - 1] == (byte) 0xbe)) {
            // The CRC covers the bytes before the two CRC bytes, the same range processData uses.
            int crc = Crc16.crc162(data, 0, data.length - 4);
            // Masking undoes sign extension: for stored bytes 0x9A 0x3C, 0x9A is -102, shifting
            // gives 0xFFFF9A00, the mask leaves 0x9A00 and OR with 0x3C gives 0x9A3C.
            int originCrc = (data[data.length - 4] << 8) & 0xffff;
            originCrc |= (data[data.length - 3] & 0xff);
            if (crc != originCrc) {
                error = "CRC校验失败";
            }
        } else {
            error = "数据库包不正确";
        }
        if (error != null) {
            Log.e(TAG, error);
            return false;
        }
        return true;
    }

    /**
     * Builds and writes the reply to a notification; errors are only logged, since no caller waits
     * on the reply.
     */
    private void replyToDevice(byte code, int resultCode, Map<String, Object> body, byte[] originData) {
        Log.d(TAG, "回复命令: " + code);
        IConverter converter;
        try {
            converter = converterByCode(code);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (converter == null) {
            Log.d(TAG, "没有处理函数");
            return;
        }
        if (body == null) {
            body = new HashMap<>();
        }
        // The result code goes in under "value", replacing any "value" the processor put in its
        // own map.
        body.put("value", resultCode);
        byte[] payload = converter.convert(code, body);
        // Reply frames use the reversed markers and the device's own sequence byte, not SEQ.
        byte[] data = processData(code, payload, true, originData);
        try {
            serialPort.getOutputStream().write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    private IConverter converterByCode(byte code) throws IllegalAccessException, InstantiationException {
        Class cls = CmdCodes.converterMap.get(code);
        if (cls == null) {
            return null;
        }
        return (IConverter) cls.newInstance();
    }

    @Nullable
    private IParser parserByCode(byte code) throws IllegalAccessException, InstantiationException {
        Class cls = CmdCodes.parserMap.get(code);
        if (cls == null) {
            return null;
        }
        return (IParser) cls.newInstance();
    }

    @Nullable
    private IProcessor processorByCode(byte code) throws IllegalAccessException, InstantiationException {
        Class cls = CmdCodes.ntcProcessorMap.get(code);
        if (cls == null) {
            return null;
        }
        return (IProcessor) cls.newInstance();
    }

    /**
     * Builds a full frame: two start bytes, a length byte, a sequence byte, the code, the payload,
     * two CRC bytes and two end bytes. len is therefore 9 plus the payload: a 2-byte payload gives
     * len 11 and data[2] = 6, and a null payload gives len 9 and data[2] = 4.
     */
    private byte[] processData(byte code, byte[] payload, boolean isNtcReply, byte[] originData) {
        int payloadLen = 0;
        if (payload != null) {
            payloadLen = payload.length;
        }
        int len = 9 + payloadLen;
        byte[] data = new byte[len];
        data[0] = isNtcReply ? (byte) 0xed : (byte) 0xbe;
        data[1] = isNtcReply ? (byte) 0xed : (byte) 0xbe;
        data[2] = (byte) (len - 5);
        // Replies echo the incoming sequence byte, so originData must not be null when
        // isNtcReply is true.
        data[3] = isNtcReply ? originData[3] : CmdCodes.SEQ++;
        data[4] = code;
        if (payload != null) {
            for (int i = 0; i < payload.length; i++) {
                data[i + 5] = payload[i];
            }
        }
        // The CRC is stored high byte first, the order verificationReceiver reads it back.
        int crc = Crc16.crc162(data, 0, data.length - 4);
        data[data.length - 4] = (byte) (crc >>> 8);
        data[data.length - 3] = (byte) crc;
        data[data.length - 2] = isNtcReply ? (byte) 0xbe : (byte) 0xed;
        data[data.length - 1] = isNtcReply ? (byte) 0xbe : (byte) 0xed;
        Log.d(TAG, "处理后的数据: " + StringUtil.byte2HexStr(data));
        return data;
    }

    public boolean isInitialed() {
        return initialed;
    }

    private void setInitialed(boolean initialed) {
        this.initialed = initialed;
    }

    /**
     * Only a RESULT_OK reply sets the flag and broadcasts DEVICE_INITIALISED; a failure is only
     * printed, so initial must be called again to retry.
     */
    public void initial() {
        exec(CmdCodes.INIT_CODE, null, new CmdCallback<InitResult>() {
            @Override
            public void onSuccess(InitResult result) {
                Log.d(TAG, "初始化设备结果: " + result.getResultCode());
                if (result.getResultCode() == CmdCodes.RESULT_OK) {
                    setInitialed(true);
                    LocalBroadcastManager.getInstance(App.getInstance().getApplicationContext())
                            .sendBroadcast(new Intent(BroadcastReceiverActions.DEVICE_INITIALISED));
                }
            }

            @Override
            public void onFailure(Throwable e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Package-private and shared with ReadThread; set by attemptStart and cleared by cleanRes or
     * by the reader itself.
     */
    SerialPort serialPort;
    ReadThread readThread;

    /**
     * Blocking reader: copies each chunk of up to 128 bytes and hands it to readHandler. Any
     * exception ends the loop and the thread and clears readThread, so the next exec restarts it.
     */
    private class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (!isInterrupted()) {
                try {
                    byte[] buffer = new byte[128];
                    if (serialPort == null || serialPort.getInputStream() == null) {
                        Log.d(TAG, "串口未打开");
                        synchronized (CommanderHelper.class) {
                            readThread = null;
                        }
                        return;
                    }
                    int size = serialPort.getInputStream().read(buffer);
                    // If cleanRes interrupted the thread while it was blocked in read, the bytes
                    // just read are discarded.
                    if (isInterrupted()) {
                        return;
                    }
                    Log.d(TAG, "收到数据，长度: " + size);
                    // Only positive sizes are posted; the copy trims the 128-byte buffer to the
                    // bytes actually read.
                    if (size > 0) {
                        byte[] data = Arrays.copyOf(buffer, size);
                        Message msg = new Message();
                        msg.what = READ_WHAT;
                        msg.obj = data;
                        // Hands the copy to the Looper thread that owns readHandler, where
                        // onReceiver runs.
                        readHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    synchronized (CommanderHelper.class) {
                        // Clears the field only if it still points to this thread, so a dying old
                        // reader cannot wipe out a newer one started by attemptStart.
                        if (readThread == this) {
                            readThread = null;
                        }
                    }
                    return;
                }
            }
        }
    }
}
