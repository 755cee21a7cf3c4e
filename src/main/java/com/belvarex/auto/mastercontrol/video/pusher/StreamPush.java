/*
 * Pushes encoded video from a VideoProcess to an RTMP server through an SrsFlvMuxer, and reports
 * start results and live-state changes as local broadcasts. startLive marks the pusher as
 * starting, then builds and starts the muxer on the main activity's UI thread; the connection
 * callbacks either request an encoder reset or tear everything down through stopLive. The push
 * counts as live only once onSPSandPPS arrives while starting, hands the headers to the muxer and
 * clears the starting flag. A 30-second keep-alive timer, renewed by keepAlived, calls stopLive
 * when it runs out, and stopLive clears both flags and releases the timer and muxer.
 */
package com.belvarex.auto.mastercontrol.video.pusher;

import android.content.Intent;
import android.media.MediaCodec;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.belvarex.auto.mastercontrol.App;
import com.belvarex.auto.mastercontrol.MainActivity;
import com.belvarex.auto.mastercontrol.utilitys.BroadcastReceiverActions;
import com.belvarex.auto.mastercontrol.utilitys.StringUtil;
import com.belvarex.auto.mastercontrol.video.VideoDef;
import com.belvarex.auto.mastercontrol.video.VideoProcess;

import java.nio.ByteBuffer;

import net.ossrs.rtmp.ConnectCheckerRtmp;
import net.ossrs.rtmp.SrsFlvMuxer;

public class StreamPush implements IPusher {
    private static final String TAG = "StreamPush";

    private Handler keepLiveHandler;

    private SrsFlvMuxer srsFlvMuxer;
    private VideoProcess videoProcess;
    /**
     * Fires when the keep-alive delay passes without a renewal and ends the push through stopLive.
     */
    private Runnable keepLiveRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "长时间没用户观看，停止推流。");
            stopLive();
        }
    };
    /**
     * True only from onSPSandPPS accepting codec headers until the next stopLive; isLiveIn also
     * requires the video process to be running.
     */
    private boolean liveIn = false;
    /**
     * True from startLive until headers arrive or the start is abandoned; it blocks repeated
     * startLive calls and gates onSPSandPPS.
     */
    private boolean starting = false;

    public StreamPush(VideoProcess videoProcess) {
        this.videoProcess = videoProcess;
    }

    @Override
    public void startLive(String pushUrl) {
        Log.d(TAG, "开始直播");
        // A second call while already live or still starting does nothing; the first start
        // reports the result.
        if (isLiveIn() || isStarting()) return;

        setStarting(true);

        // Without a running video process there is nothing to push, so the requester is told to
        // wait and stopLive clears the starting flag again.
        if (!videoProcess.isRunning()) {
            Log.e(TAG, "未准备完毕");
            replyReadyStatus("设备还未准备完毕，视频启动中。");
            stopLive();
            return;
        }
        // Muxer creation and the first keepAlived run on the UI thread, so on a fresh start the
        // keep-alive Handler is created there and bound to the main looper.
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    srsFlvMuxer =
                            new SrsFlvMuxer(new ConnectCheckerRtmp() {
                                @Override
                                public void onConnectionSuccessRtmp() {
                                    Log.d(TAG, "ConnectCheckerRtmp::onConnectionSuccessRtmp");
                                    // Connecting does not make the push live; that happens only
                                    // when onSPSandPPS later delivers headers while starting is
                                    // still set.
                                    videoProcess.resetEncoder();
                                    replyReadyStatus(null);
                                }

                                @Override
                                public void onConnectionFailedRtmp(String s) {
                                    Log.d(TAG, "ConnectCheckerRtmp::onConnectionFailedRtmp");
                                    replyReadyStatus("无法连接到视频监控服务器上。");
                                    stopLive();
                                }

                                @Override
                                public void onDisconnectRtmp() {
                                    Log.d(TAG, "ConnectCheckerRtmp::onDisconnectRtmp");
                                    stopLive();
                                }

                                // Authentication results are only logged; they neither complete
                                // nor abort the start.
                                @Override
                                public void onAuthErrorRtmp() {
                                    Log.d(TAG, "ConnectCheckerRtmp::onAuthErrorRtmp");
                                }

                                @Override
                                public void onAuthSuccessRtmp() {
                                    Log.d(TAG, "ConnectCheckerRtmp::onAuthSuccessRtmp");
                                }
                            });
                    // The encoder's fixed size; it is not taken from the encoder format.
                    srsFlvMuxer.setVideoResolution(VideoDef.DEFAULT_PREVIEW_WIDTH, VideoDef.DEFAULT_PREVIEW_HEIGHT);
                    srsFlvMuxer.start(pushUrl);
                    // Arms the 30-second timer, so a start that is never renewed stops itself.
                    keepAlived();
                } catch (Exception e) {
                    e.printStackTrace();
                    replyReadyStatus(e.getMessage());
                    stopLive();
                }
            }
        });
    }

    /**
     * Can be called in any state: cleanup skips whatever is already null, and setLiveIn broadcasts
     * a status change every time, even if nothing was live.
     */
    @Override
    public void stopLive() {
        setLiveIn(false);
        setStarting(false);
        cleanup();
        Log.d(TAG, "停止直播");
    }

    /**
     * Cancels the pending keep-alive before stopping the muxer, then nulls both so a later
     * startLive and keepAlived build fresh ones.
     */
    private void cleanup() {
        if (this.keepLiveHandler != null) {
            this.keepLiveHandler.removeCallbacks(this.keepLiveRunnable);
            this.keepLiveHandler = null;
        }

        if (this.srsFlvMuxer != null) {
            this.srsFlvMuxer.stop();
            this.srsFlvMuxer = null;
        }
    }

    /**
     * Each call moves the deadline to 30 seconds after now, e.g. renewals at 0 s and 20 s move the
     * stop from 30 s to 50 s. The Handler is created on the calling thread's looper the first time
     * and reused until cleanup.
     */
    @Override
    public void keepAlived() {
        Log.d(TAG, "保持直播");
        if (this.keepLiveHandler != null) {
            this.keepLiveHandler.removeCallbacks(this.keepLiveRunnable);
        } else {
            this.keepLiveHandler = new Handler();
        }
        // stop pushing if nobody renews the keep-alive within 30 seconds
        this.keepLiveHandler.postDelayed(this.keepLiveRunnable, 1000 * 30);
    }

    /**
     * A stopped video process makes this false whatever the liveIn flag says.
     */
    @Override
    public boolean isLiveIn() {
        return videoProcess.isRunning() && this.liveIn;
    }

    /**
     * Every call, even with an unchanged value, sends LIVE_STATUS_CHANGED so listeners can read
     * isLiveIn again.
     */
    private synchronized void setLiveIn(boolean liveIn) {
        this.liveIn = liveIn;
        Intent intent = new Intent(BroadcastReceiverActions.LIVE_STATUS_CHANGED);
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
    }

    @Override
    public boolean isStarting() {
        return starting;
    }

    /**
     * Passes each encoded frame straight to the muxer; callers must send frames only while a muxer
     * exists.
     */
    @Override
    public void onVideoData(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        this.srsFlvMuxer.sendVideo(buffer, bufferInfo);
    }

    /**
     * Headers are taken only during a start with a muxer present; they switch the state to live
     * and end the starting phase before the muxer gets them, and later headers are ignored.
     */
    @Override
    public void onSPSandPPS(ByteBuffer sps, ByteBuffer pps) {
        if (!isStarting()) return;

        if (srsFlvMuxer != null) {
            setLiveIn(true);
            setStarting(false);
            srsFlvMuxer.setSpsPPs(sps, pps);
        }
    }


    private synchronized void setStarting(boolean starting) {
        this.starting = starting;
    }

    /**
     * A null or empty message means success and is sent with the fixed success text; any other
     * message is a failure carrying that text. The action is keyed by the video process type, so
     * each source's listener gets its own result.
     */
    private void replyReadyStatus(String message) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(App.getInstance());
        Intent intent = new Intent(BroadcastReceiverActions.getLiveReadyResult(videoProcess.getType()));
        intent.putExtra("success", StringUtil.isEmpty(message));
        intent.putExtra("message", StringUtil.isEmpty(message) ? "操作成功" : message);
        localBroadcastManager.sendBroadcast(intent);
    }
}
