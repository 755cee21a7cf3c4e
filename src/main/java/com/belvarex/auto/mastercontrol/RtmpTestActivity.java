/*
 * Streams up to four USB UVC cameras to RTMP servers, with each camera tied to a fixed USB port
 * slot A to D. An attached device is matched to a slot by comparing its device name with the
 * DEVNAME read from that port's sysfs uevent file, and permission is then requested. On connect,
 * the camera is opened, previewed on the slot's texture view and, if an encoder already exists,
 * captured into it. A start button fetches the slot's RTMP URL, starts an SrsFlvMuxer and, only
 * after the RTMP connection succeeds, creates a surface-input H.264 encoder whose output feeds
 * that muxer. All per-camera state lives in maps keyed by slot letter, so camera and encoder may
 * come up in either order.
 */
package com.belvarex.auto.mastercontrol;

import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pedro.encoder.video.FormatVideoEncoder;
import com.pedro.encoder.video.GetH264Data;
import com.pedro.encoder.video.VideoEncoder;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.belvarex.auto.mastercontrol.api.ApiCallback;
import com.belvarex.auto.mastercontrol.api.ServiceUtil;
import com.belvarex.auto.mastercontrol.api.models.OperationResult;
import com.belvarex.auto.mastercontrol.utilitys.StringUtil;
import com.belvarex.auto.mastercontrol.widget.SimpleUVCCameraTextureView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.ossrs.rtmp.ConnectCheckerRtmp;
import net.ossrs.rtmp.SrsFlvMuxer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RtmpTestActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "RtmpTestActivity";
    public static final int DEFAULT_PREVIEW_WIDTH = 320;
    public static final int DEFAULT_PREVIEW_HEIGHT = 240;
    public static final String TYPE_A = "A";
    public static final String TYPE_B = "B";
    public static final String TYPE_C = "C";
    public static final String TYPE_D = "D";
    /**
     * Only the first factor is used, as the bandwidth argument of setPreviewSize in onConnect.
     */
    private static final float[] BANDWIDTH_FACTORS = {0.25f, 1.0f};
    /**
     * Maps each slot letter, equal to the TYPE_ constants, to the sysfs uevent file of one
     * physical USB port; getUsbDeviceName reads it to learn which device node sits in that port.
     */
    private static final Map<String, String> USB_BUS_EVENT = new HashMap<String, String>() {{
        put("A", "/sys/bus/usb/devices/5-1/uevent");
        put("B", "/sys/bus/usb/devices/1-1.1/uevent");
        put("C", "/sys/bus/usb/devices/1-1.3/uevent");
        put("D", "/sys/bus/usb/devices/1-1.4/uevent");
    }};

    @BindView(R.id.preview_a)
    SimpleUVCCameraTextureView previewA;
    @BindView(R.id.start_button_a)
    Button startButtonA;
    @BindView(R.id.preview_b)
    SimpleUVCCameraTextureView previewB;
    @BindView(R.id.start_button_b)
    Button startButtonB;
    @BindView(R.id.preview_c)
    SimpleUVCCameraTextureView previewC;
    @BindView(R.id.start_button_c)
    Button startButtonC;
    @BindView(R.id.preview_d)
    SimpleUVCCameraTextureView previewD;
    @BindView(R.id.start_button_d)
    Button startButtonD;
    private USBMonitor mUSBMonitor;
    /**
     * Per-slot state keyed by the TYPE_ letters: usbDeviceMap is filled in onAttach, uvcCameraMap
     * and surfaceMap in onConnect, srsFlvMuxerMap in startLive and videoEncoderMap in initEncoder.
     */
    private Map<String, UVCCamera> uvcCameraMap = new HashMap<>();
    private Map<String, UsbDevice> usbDeviceMap = new HashMap<>();
    private Map<String, Surface> surfaceMap = new HashMap<>();
    private Map<String, VideoEncoder> videoEncoderMap = new HashMap<>();
    private Map<String, SrsFlvMuxer> srsFlvMuxerMap = new HashMap<>();
    private Map<String, SimpleUVCCameraTextureView> textureViewMap = new HashMap<>();
    /**
     * idx counts encoded buffers on the slot A path and is used to drop the first ones and to
     * limit hex logging. isFirst stays true until the first key frame on that path is sent. Both
     * are activity fields, but only the slot A branch of the encoder callback reads or changes
     * them.
     */
    int idx = 0;
    boolean isFirst = true;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rtmp_test);
        ButterKnife.bind(this);

        // Lets onConnect find a slot's preview view by its letter.
        textureViewMap.put(TYPE_A, previewA);
        textureViewMap.put(TYPE_B, previewB);
        textureViewMap.put(TYPE_C, previewC);
        textureViewMap.put(TYPE_D, previewD);

        startButtonA.setOnClickListener(this);
        startButtonB.setOnClickListener(this);
        startButtonC.setOnClickListener(this);
        startButtonD.setOnClickListener(this);

        // 获取USBMonitor实例
        mUSBMonitor = new USBMonitor(App.getInstance().getApplicationContext(), mOnDeviceConnectListener);
        // 注册到USB设备管理器
        mUSBMonitor.register();
    }

    /**
     * 获取USB设备系统名称
     *
     * @param type 设备插口类型（A, B, C, D）
     * @return 设备系统名称
     */
    public String getUsbDeviceName(String type) {
        FileInputStream fin = null;
        try {
            // An unknown type gives a null path, which makes the FileInputStream constructor throw
            // NullPointerException. Like a missing or unreadable file, that is caught and yields
            // null.
            fin = new FileInputStream(USB_BUS_EVENT.get(type));
            InputStreamReader is = new InputStreamReader(fin);
            BufferedReader reader = new BufferedReader(is);
            String line = "";
            String deviceName = null;
            while ((line = reader.readLine()) != null) {
                // Upper-casing also lets a lowercase key match. split("=")[1] keeps the text
                // between the first and second '=', so DEVNAME=x gives /dev/x. If no DEVNAME line
                // exists, the loop ends and null is returned.
                if (line.toUpperCase().startsWith("DEVNAME")) {
                    deviceName = "/dev/" + line.split("=")[1];
                    break;
                }
            }
            return deviceName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Tears down every slot in turn: surfaces are released, cameras closed, the USB monitor
        // unregistered, and then encoders and muxers stopped, with each map cleared after its
        // loop.
        super.onDestroy();
        Iterator<Surface> itSurface = surfaceMap.values().iterator();
        while (itSurface.hasNext()) {
            Surface surface = itSurface.next();
            // surfaceMap can hold null for a camera that connected before its texture was
            // available.
            if (surface != null) {
                surface.release();
            }
        }
        surfaceMap.clear();

        Iterator<UVCCamera> itUVC = uvcCameraMap.values().iterator();
        while (itUVC.hasNext()) {
            itUVC.next().close();
        }
        uvcCameraMap.clear();

        if (mUSBMonitor != null) {
            mUSBMonitor.unregister();
            mUSBMonitor = null;
        }

        Iterator<VideoEncoder> itEncoder = videoEncoderMap.values().iterator();
        while (itEncoder.hasNext()) {
            itEncoder.next().stop();
        }
        videoEncoderMap.clear();

        Iterator<SrsFlvMuxer> itPublisher = srsFlvMuxerMap.values().iterator();
        while (itPublisher.hasNext()) {
            itPublisher.next().stop();
        }
        srsFlvMuxerMap.clear();
    }

    // -----------------------------------------------------------------
    // BEGIN: UI Callback
    // -----------------------------------------------------------------
    @Override
    public void onClick(final View view) {
        // type stays null for any other view id, and then no URL is requested.
        String type = null;

        switch (view.getId()) {
            case R.id.start_button_a:
                type = TYPE_A;
                break;
            case R.id.start_button_b:
                type = TYPE_B;
                break;
            case R.id.start_button_c:
                type = TYPE_C;
                break;
            case R.id.start_button_d:
                type = TYPE_D;
                break;
        }

        // The pressed view is disabled before its id is checked, and this class never enables it
        // again, so a second press on the same button sends no second request.
        view.setEnabled(false);

        if (type != null) {
            loadRTMPUrl(type);
        }
    }
    // -----------------------------------------------------------------
    // END: UI Callback
    // -----------------------------------------------------------------

    private void loadRTMPUrl(final String type) {
        // Asks the API for the slot's publish URL; startLive reads the "rtmp" entry of the
        // returned data map. On failure the error is only printed and no stream starts.
        ServiceUtil.apiService().livePublishUrl(type).enqueue(ApiCallback.callback(new Callback<OperationResult>() {
            @Override
            public void onResponse(Call<OperationResult> call, Response<OperationResult> response) {
                final Map<String, String> data = response.body().getData();
                startLive(data, type);
            }

            @Override
            public void onFailure(Call<OperationResult> call, Throwable t) {
                t.printStackTrace();
            }
        }));
    }

    private void startLive(Map<String, String> map, final String type) {
        String url = map.get("rtmp");
        Log.d(TAG, url);

        // Checks videoEncoderMap, not srsFlvMuxerMap: a slot counts as streaming only once its
        // muxer has connected and initEncoder has run.
        if (videoEncoderMap.get(type) != null) {
            Log.i(TAG, "正在推流");
            return;
        }
        SrsFlvMuxer publisher = new SrsFlvMuxer(new ConnectCheckerRtmp() {

            @Override
            public void onConnectionSuccessRtmp() {
                Log.d(TAG, "ConnectCheckerRtmp::onConnectionSuccessRtmp");
                // This is the only caller of initEncoder, so encoded frames start only after the
                // RTMP connection succeeds.
                initEncoder(type);
            }

            @Override
            public void onConnectionFailedRtmp(String reason) {
                // The failure, disconnect and auth callbacks only log; no encoder is created, and
                // the muxer stays in srsFlvMuxerMap.
                Log.d(TAG, "ConnectCheckerRtmp::onConnectionFailedRtmp");
            }

            @Override
            public void onDisconnectRtmp() {
                Log.d(TAG, "ConnectCheckerRtmp::onDisconnectRtmp");
            }

            @Override
            public void onAuthErrorRtmp() {
                Log.d(TAG, "ConnectCheckerRtmp::onAuthErrorRtmp");
            }

            @Override
            public void onAuthSuccessRtmp() {
                Log.d(TAG, "ConnectCheckerRtmp::onAuthSuccessRtmp");
            }
        });
        // The muxer is given the encoder's size.
        publisher.setVideoResolution(DEFAULT_PREVIEW_WIDTH, DEFAULT_PREVIEW_HEIGHT);

        publisher.start(url);
        // Stored after start(url) returns; the encoder callbacks look the muxer up here by slot
        // letter.
        srsFlvMuxerMap.put(type, publisher);
        Log.d(TAG, "publisher.start");
    }

    private void initEncoder(final String type) {
        // A repeated connect success for the same slot does nothing once an encoder exists.
        if (videoEncoderMap.get(type) != null) {
            return;
        }

        VideoEncoder videoEncoder = new VideoEncoder(new GetH264Data() {
            // Copy and info of this encoder's first output buffer, kept so the slot A path can
            // send it just before its first key frame.
            ByteBuffer firstByteBuffer;
            MediaCodec.BufferInfo firstBufferInfo;

            @Override
            public void getH264Data(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
                if (type.equals(TYPE_A)) {
                    // Copies bufferInfo.size bytes out of the encoder buffer, advancing its
                    // position. The copy belongs to this callback, so it stays usable when kept in
                    // firstByteBuffer.
                    byte[] bytes = new byte[bufferInfo.size];
                    byteBuffer.get(bytes);

                    // idx is tested before its increment further down, so buffers 0 to 32, the
                    // first 33, are logged in hex.
                    if (idx < 33) {
                        Log.d(TAG, StringUtil.byte2HexStr(bytes));
                    }
                    if (firstByteBuffer == null) {
                        firstByteBuffer = ByteBuffer.wrap(bytes);
                        firstBufferInfo = bufferInfo;
                    }

                    ByteBuffer buffer = ByteBuffer.wrap(bytes);

                    // 丢弃开头的帧，之后等到关键帧(NAL类型5)再开始发送
                    if (idx++ > 10) {
                        // idx++ > 10 compares the old value, so buffers 0 to 10, the first 11, are
                        // dropped, and the 12th is the first that can be sent.
                        if (isFirst) {
                            // Byte 3 is the NAL header when a buffer starts with a three-byte
                            // start code, and low five bits equal to 5 mark a key frame. Eligible
                            // buffers before the first match are not sent.
                            if ((bytes[3] & 0x1F) == 5) {
                                Log.d(TAG, "写入关键帧");
                                // The saved first buffer goes out once, right before the first key
                                // frame; after that, every buffer is sent as is.
                                srsFlvMuxerMap.get(type).sendVideo(firstByteBuffer, firstBufferInfo);
                                srsFlvMuxerMap.get(type).sendVideo(buffer, bufferInfo);
                                isFirst = false;
                            }
                        } else {
                            srsFlvMuxerMap.get(type).sendVideo(buffer, bufferInfo);
                        }
                    } else {
                        Log.d(TAG, "丢弃");
                    }
                } else {
                    // Slots B to D pass the encoder buffer straight to the muxer, with no dropping
                    // and no key-frame wait.
                    srsFlvMuxerMap.get(type).sendVideo(byteBuffer, bufferInfo);
                }
            }

            @Override
            public void onSPSandPPS(ByteBuffer sps, ByteBuffer pps) {
                // Forwards the codec's SPS and PPS to the slot's muxer, found by letter like the
                // frames.
                srsFlvMuxerMap.get(type).setSpsPPs(sps, pps);
            }

            @Override
            public void onVideoFormat(MediaFormat mediaFormat) {

            }
        });
        // Encodes at the same 320x240 as the camera preview, taking input from a surface;
        // getInputSurface is what a camera captures into.
        videoEncoder.prepareVideoEncoder(DEFAULT_PREVIEW_WIDTH, DEFAULT_PREVIEW_HEIGHT, 15,
                1000000, 0, false, 10,
                FormatVideoEncoder.SURFACE);
        videoEncoderMap.put(type, videoEncoder);

        // A camera that is not connected yet starts capturing into the encoder in onConnect.
        if (uvcCameraMap.get(type) != null) {
            uvcCameraMap.get(type).startCapture(videoEncoder.getInputSurface());
        }
        videoEncoder.start();
    }

    private final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(final UsbDevice device) {
            Log.d(TAG, device.getDeviceName());

            // Each slot is tested on its own and re-reads its uevent file on every attach. A slot
            // that already holds a device is skipped, and a null name from getUsbDeviceName never
            // matches.
            if (usbDeviceMap.get(TYPE_A) == null && device.getDeviceName().equals(getUsbDeviceName(TYPE_A)))  {
                usbDeviceMap.put(TYPE_A, device);
                mUSBMonitor.requestPermission(device);
            }

            if (usbDeviceMap.get(TYPE_B) == null && device.getDeviceName().equals(getUsbDeviceName(TYPE_B))) {
                usbDeviceMap.put(TYPE_B, device);
                mUSBMonitor.requestPermission(device);
            }

            if (usbDeviceMap.get(TYPE_C) == null && device.getDeviceName().equals(getUsbDeviceName(TYPE_C))) {
                usbDeviceMap.put(TYPE_C, device);
                mUSBMonitor.requestPermission(device);
            }

            if (usbDeviceMap.get(TYPE_D) == null && device.getDeviceName().equals(getUsbDeviceName(TYPE_D))) {
                usbDeviceMap.put(TYPE_D, device);
                mUSBMonitor.requestPermission(device);
            }
        }

        @Override
        public void onDettach(final UsbDevice device) {
            // Detach only logs; slot state is released in onDisconnect.
            Log.e(TAG, "设备已弹出: " + device.getDeviceName());
        }

        // Finds the slot by object identity, so only the UsbDevice instance stored in onAttach is
        // recognised; returns null when no slot holds it.
        private String typeByDevice(final UsbDevice device) {
            String type = null;
            Iterator<String> it = usbDeviceMap.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                if (device == usbDeviceMap.get(key)) {
                    type = key;
                    break;
                }
            }
            return type;
        }

        @Override
        public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
            Log.d(TAG, "设备已连接: " + device.getDeviceName());
            // Locks on the class object, as onDisconnect does, so connect and disconnect handling
            // never interleave.
            synchronized (RtmpTestActivity.class) {
                String type = typeByDevice(device);
                if (type == null) {
                    Log.e(TAG, "未知设备");
                    return;
                }
                final UVCCamera camera = new UVCCamera();
                camera.open(ctrlBlock);

                try {
                    // If the preview size is rejected, the camera is destroyed and nothing is
                    // stored, but the device keeps its slot in usbDeviceMap.
                    camera.setPreviewSize(DEFAULT_PREVIEW_WIDTH, DEFAULT_PREVIEW_HEIGHT,
                            UVCCamera.FRAME_FORMAT_MJPEG, BANDWIDTH_FACTORS[0]);
                } catch (final IllegalArgumentException e) {
                    e.printStackTrace();
                    camera.destroy();
                    return;
                }
                Surface surface = null;
                // A texture that is not yet available leaves surface null: the camera is stored
                // without a preview, and null goes into surfaceMap.
                final SurfaceTexture st = textureViewMap.get(type).getSurfaceTexture();
                if (st != null) {
                    surface = new Surface(st);
                    camera.setPreviewDisplay(surface);
                    camera.startPreview();
                }

                uvcCameraMap.put(type, camera);
                surfaceMap.put(type, surface);
                // If the stream started before the camera connected, capture into the existing
                // encoder begins now.
                if (videoEncoderMap.get(type) != null) {
                    camera.startCapture(videoEncoderMap.get(type).getInputSurface());
                }
            }
        }

        @Override
        public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
            Log.d(TAG, "设备已断开连接: " + device.getDeviceName());

            synchronized (RtmpTestActivity.class) {
                String type = typeByDevice(device);
                if (type != null) {
                    // Only a device found by typeByDevice is cleaned up; the close and release
                    // steps each skip a missing entry.
                    if (uvcCameraMap.get(type) != null) {
                        uvcCameraMap.get(type).close();
                    }
                    // The slot is freed for the camera plugged in next. An encoder and muxer
                    // already running are not stopped here; the next camera captures into them.
                    uvcCameraMap.remove(type);
                    usbDeviceMap.remove(type);

                    if (surfaceMap.get(type) != null) {
                        surfaceMap.get(type).release();
                    }
                    surfaceMap.remove(type);
                }
            }
        }

        // onCancel does nothing, so the slot entry made in onAttach is kept.
        @Override
        public void onCancel(UsbDevice device) {

        }
    };
}
