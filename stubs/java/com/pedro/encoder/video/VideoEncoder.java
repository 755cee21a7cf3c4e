/*
 * Stand-in for the H.264 encoder library's VideoEncoder (a hardware codec, not had here): on start
 * and on reset it reports its output format and its SPS/PPS; it encodes no frames.
 */
package com.pedro.encoder.video;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

public class VideoEncoder {
    private final GetH264Data getH264Data;
    private MediaFormat format;
    private Surface inputSurface;

    public VideoEncoder(GetH264Data getH264Data) {
        this.getH264Data = getH264Data;
    }

    /**
     * Rotation and input format are ignored and true is always returned, whereas the library
     * configures a MediaCodec here and returns false when that fails.
     */
    public boolean prepareVideoEncoder(int width, int height, int fps, int bitRate, int rotation,
                                       boolean hardwareRotation, int iFrameInterval,
                                       FormatVideoEncoder formatVideoEncoder) {
        format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        inputSurface = new Surface(new SurfaceTexture(false));
        return true;
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    public void start() {
        getH264Data.onVideoFormat(format);
        getH264Data.onSPSandPPS(ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1e}),
                ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80}));
    }

    public void reset() {
        stop();
        start();
    }

    public void stop() {
    }
}
