/*
 * Runs one camera position from start to finish. connect opens the UVC camera from a USB control
 * block, shows its preview on the bound texture view, and feeds capture into a VideoEncoder
 * through the encoder's input surface. The encoder calls back here: onVideoFormat stores the
 * format and starts the recorder, onSPSandPPS hands the parameter sets to the pusher, and
 * getH264Data passes each encoded buffer to whichever sinks are active. disconnect releases
 * everything, and it also runs when the preview texture is destroyed.
 */
package com.belvarex.auto.mastercontrol.video;

import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.pedro.encoder.video.FormatVideoEncoder;
import com.pedro.encoder.video.GetH264Data;
import com.pedro.encoder.video.VideoEncoder;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.belvarex.auto.mastercontrol.video.pusher.IPusher;
import com.belvarex.auto.mastercontrol.video.pusher.StreamPush;
import com.belvarex.auto.mastercontrol.video.recorder.IRecorder;
import com.belvarex.auto.mastercontrol.video.recorder.Recorder;
import com.belvarex.auto.mastercontrol.widget.SimpleUVCCameraTextureView;

import java.nio.ByteBuffer;

/**
 * 从UVC摄像头获取视频，编码后写入文件并推流
 */
public class VideoProcess implements GetH264Data {
    private static final String TAG = "Recorder";

    private String mType;    // 位置
    private UsbDevice mUsbDevice;   // 摄像头硬件设备号
    private UVCCamera mUVCCamera;   // 摄像头
    private SimpleUVCCameraTextureView mTextureView; // 预览
    private Surface mPreviewSurface;// 视频数据

    private IRecorder recorder; // 视频写入
    private IPusher pusher; // 视频推流
    private VideoEncoder encoder;   // 视频数据编码

    /**
     * Set by onVideoFormat and cleared by disconnect, so getMediaFormat returns null until the
     * current connection's encoder has reported a format.
     */
    private MediaFormat mediaFormat = null;


    /**
     * The listener is attached once, here, so destroying the view's texture disconnects this
     * position in any state.
     */
    public VideoProcess(String type, SimpleUVCCameraTextureView textureView) {
        this.mType = type;
        this.mTextureView = textureView;
        this.mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        this.mTextureView.setAspectRatio((float) VideoDef.DEFAULT_PREVIEW_WIDTH / VideoDef.DEFAULT_PREVIEW_HEIGHT);    // 4:3
    }

    /**
     * Stops any encoder, pusher and recorder from an earlier connection before building new ones.
     * The encoder is prepared for SURFACE input, which is why connect captures into
     * encoder.getInputSurface().
     */
    private void init() {
        if (encoder != null) {  // 编码器
            encoder.stop();
        }
        if (pusher != null) {
            pusher.stopLive();
        }
        if (recorder != null) {
            recorder.stopRecord();
        }

        // bit rate: "bit per second"   "1 byte = 8 bit"
        encoder = new VideoEncoder(this);
        encoder.prepareVideoEncoder(VideoDef.DEFAULT_PREVIEW_WIDTH, VideoDef.DEFAULT_PREVIEW_HEIGHT, 10, 100000, 0, false, 4, FormatVideoEncoder.SURFACE);
        recorder = new Recorder(this);
        pusher = new StreamPush(this);
    }

    /**
     * connect to a UVC camera
     *
     * @param ctrlBlock
     */
    public void connect(final USBMonitor.UsbControlBlock ctrlBlock) {
        // Any previous encoder, pusher, recorder and camera are stopped and replaced before the
        // camera opens. If the open then fails, the new encoder exists but mUVCCamera is null.
        init();
        if (this.mUVCCamera != null) {
            this.mUVCCamera.close();
            this.mUVCCamera = null;
        }
        final UVCCamera camera = new UVCCamera();
        try {
            camera.open(ctrlBlock);
        } catch (final Exception e) {
            e.printStackTrace();
            return;
        }
        // The previous preview surface is released only after the new camera has opened, so a
        // failed open keeps the old surface.
        if (mPreviewSurface != null) {
            mPreviewSurface.release();
            mPreviewSurface = null;
        }
        try {
            Log.i(TAG, String.format("Camera (%s) Supported Size: %s ", camera.getDeviceName(), camera.getSupportedSize()));
            // A camera that rejects 640x480 MJPEG throws IllegalArgumentException and is
            // destroyed. mUVCCamera stays null, so isRunning stays false and the UVCDevices guard
            // retries.
            camera.setPreviewSize(VideoDef.DEFAULT_PREVIEW_WIDTH, VideoDef.DEFAULT_PREVIEW_HEIGHT, UVCCamera.FRAME_FORMAT_MJPEG, VideoDef.BANDWIDTH_FACTORS[0]);
        } catch (final IllegalArgumentException e) {
            e.printStackTrace();
            camera.destroy();
            return;
        }
        // If the view's texture is not ready, there is no preview, but capture into the encoder
        // still starts.
        final SurfaceTexture st = mTextureView.getSurfaceTexture();
        if (st != null) {
            mPreviewSurface = new Surface(st);
            camera.setPreviewDisplay(mPreviewSurface);
            camera.startPreview();
        }
        camera.startCapture(encoder.getInputSurface());
        encoder.start();
        // Assigned last, so isRunning reports false until capture and the encoder have both
        // started.
        this.mUVCCamera = camera;
    }


    public void resetEncoder() {
        // An encoder exists without a camera when the camera failed to open.
        if (encoder == null || mUVCCamera == null) {
            return;
        }
        // Capture is stopped around the reset so no frames go to the old input surface.
        mUVCCamera.stopCapture();
        encoder.reset();
        mUVCCamera.startCapture(encoder.getInputSurface());
    }

    /**
     * close the UVC camera
     */
    public void disconnect() {
        // Each part is nulled after it is stopped, so a second call does nothing and resetEncoder
        // returns early.
        mediaFormat = null;
        if (mUVCCamera != null) {
            mUVCCamera.close();
            mUVCCamera = null;
        }
        if (mPreviewSurface != null) {
            mPreviewSurface.release();
            mPreviewSurface = null;
        }
        if (encoder != null) {  // 编码器
            encoder.stop();
            encoder = null;
        }
        if (recorder != null) {
            recorder.stopRecord();
            recorder = null;
        }
        if (pusher != null) {
            pusher.stopLive();
            pusher = null;
        }
    }

    public IPusher getPusher() {
        return pusher;
    }

    public String getType() {
        return mType;
    }

    public UsbDevice getUsbDevice() {
        return mUsbDevice;
    }

    public void setUsbDevice(UsbDevice usbDevice) {
        this.mUsbDevice = usbDevice;
    }

    /**
     * False while no camera is open, including after a failed open or a disconnect.
     * UVCDevices.start and its guard use this to decide what to reopen.
     */
    public boolean isRunning() {
        return mUVCCamera != null && mUVCCamera.isRunning();
    }

    public MediaFormat getMediaFormat() {
        return mediaFormat;
    }

    /******************
     * 摄像头预览
     ******************/

    private final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
        }

        @Override
        public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
            // Returning true tells TextureView it may release the SurfaceTexture. The camera is
            // disconnected first so nothing keeps drawing into it.
            disconnect();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(final SurfaceTexture surface) {
        }
    };

    /******************
     * 视频编码处理
     ******************/

    @Override
    public void onSPSandPPS(ByteBuffer sps, ByteBuffer pps) {
        pusher.onSPSandPPS(sps, pps);    //of h264
    }

    @Override
    public void getH264Data(ByteBuffer h264Buffer, MediaCodec.BufferInfo info) {
        // The two sinks are checked separately, so recording and pushing can run together or
        // either can be off.
        if (recorder != null && recorder.isRecording()) {
            recorder.onVideoData(h264Buffer, info);
        }
        if (pusher != null && pusher.isLiveIn()) {
            pusher.onVideoData(h264Buffer, info);
        }

    }

    @Override
    public void onVideoFormat(MediaFormat mediaFormat) {
        this.mediaFormat = mediaFormat;
        // Recording starts on the first format report after connect, since init made a recorder
        // that is not yet recording. Later reports are ignored while it records.
        if (!recorder.isRecording()) {
            recorder.startRecord(VideoDef.recordDir(getType()));
        }
    }
}
