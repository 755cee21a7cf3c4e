/*
 * Live-stream pusher contract: start or stop a push to a URL, report its state, take encoded
 * frames and codec headers, and renew a keep-alive.
 */
package com.belvarex.auto.mastercontrol.video.pusher;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public interface IPusher {

    boolean isLiveIn();

    void startLive(String pushUrl);

    void stopLive();

    boolean isStarting();

    void onVideoData(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo);

    void onSPSandPPS(ByteBuffer sps, ByteBuffer pps);

    void keepAlived();
}
