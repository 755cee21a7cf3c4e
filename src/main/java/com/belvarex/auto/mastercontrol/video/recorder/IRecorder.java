/*
 * Contract for a recorder that writes encoded video samples into a directory until stopped.
 */
package com.belvarex.auto.mastercontrol.video.recorder;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public interface IRecorder {
    public void startRecord(String dir);

    public void stopRecord();

    public boolean isRecording();

    public void onVideoData(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo);
}
