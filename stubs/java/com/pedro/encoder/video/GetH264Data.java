/*
 * Stand-in for the H.264 encoder library's GetH264Data: what an encoder hands on.
 */
package com.pedro.encoder.video;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface GetH264Data {
    void onSPSandPPS(ByteBuffer sps, ByteBuffer pps);

    void getH264Data(ByteBuffer h264Buffer, MediaCodec.BufferInfo info);

    void onVideoFormat(MediaFormat mediaFormat);
}
