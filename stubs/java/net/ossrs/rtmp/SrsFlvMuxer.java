/*
 * Stand-in for the RTMP library's SrsFlvMuxer (a streaming server, not had here): start opens a TCP
 * connection to the URL's host and port (1935 when none is given) and reports, on the main looper,
 * whether it could; it sends no video.
 */
package net.ossrs.rtmp;

import android.media.MediaCodec;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;

public class SrsFlvMuxer {
    private static final int CONNECT_TIMEOUT = 3000;

    private final ConnectCheckerRtmp connectChecker;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Socket socket;

    public SrsFlvMuxer(ConnectCheckerRtmp connectChecker) {
        this.connectChecker = connectChecker;
    }

    public void setVideoResolution(int width, int height) {
    }

    public void start(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URI uri = new URI(url);
                    Socket s = new Socket();
                    // Only a TCP connect is made, with no RTMP handshake or publish, so success
                    // means just that the port accepts connections; the auth callbacks are never
                    // raised.
                    s.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 1935 : uri.getPort()), CONNECT_TIMEOUT);
                    socket = s;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            connectChecker.onConnectionSuccessRtmp();
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            connectChecker.onConnectionFailedRtmp(String.valueOf(e.getMessage()));
                        }
                    });
                }
            }
        }).start();
    }

    public void stop() {
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setSpsPPs(ByteBuffer sps, ByteBuffer pps) {
    }

    public void sendVideo(ByteBuffer buffer, MediaCodec.BufferInfo info) {
    }
}
