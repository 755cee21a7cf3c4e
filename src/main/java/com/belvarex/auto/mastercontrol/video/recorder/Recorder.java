/*
 * Records encoded video from a VideoProcess into MP4 files in a given directory, starting a new
 * file whenever the clock's minute changes. Each file is written as name.recording by a MediaMuxer
 * with one track built from the process's media format, and is renamed to name.mp4 once finished.
 * startRecord opens the first file, onVideoData writes samples and rolls files over, and
 * stopRecord finishes the current one.
 */
package com.belvarex.auto.mastercontrol.video.recorder;

import android.media.MediaCodec;
import android.media.MediaMuxer;

import com.belvarex.auto.mastercontrol.video.VideoProcess;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class Recorder implements IRecorder {
    /**
     * Names files to the minute, which matches the per-minute rollover.
     */
    private static final SimpleDateFormat sDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.CHINA);
    private String dir;
    private VideoProcess videoProcess;
    private MediaMuxer mediaMuxer;
    /**
     * Minute of the hour when the current file began; -1 before the first file, and any change
     * starts a new file.
     */
    private int lastMinute = -1;
    /**
     * Track index returned by addTrack for the current muxer, reassigned for each new file.
     */
    private int videoTrack = -1;
    private boolean recording = false;
    private String currentFileName;

    public Recorder(VideoProcess videoProcess) {
        this.videoProcess = videoProcess;
    }

    @Override
    public void startRecord(String dir) {
        if (isRecording()) return;
        this.dir = dir;
        startNewFile();
    }

    @Override
    public void stopRecord() {
        finishRecord();
        recording = false;
    }

    @Override
    public boolean isRecording() {
        // Both must hold: a failed startNewFile can leave recording set but the muxer null, which
        // still reads as not recording and lets startRecord run again.
        return this.recording && this.mediaMuxer != null;
    }

    @Override
    public void onVideoData(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        if (isRecording()) {
            // Any mismatch starts a new file, e.g. a file begun at minute 59 is closed by the
            // first sample seen in minute 0.
            if (lastMinute != Calendar.getInstance().get(Calendar.MINUTE))
                startNewFile();

            // A failed write is printed and that sample dropped; recording goes on.
            try {
                this.mediaMuxer.writeSampleData(this.videoTrack, buffer, bufferInfo);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void finishRecord() {
        try {
            if (this.mediaMuxer != null) {
                // The muxer is released even when stop fails (no sample written); the file is
                // renamed only after a successful stop.
                try {
                    this.mediaMuxer.stop();
                } finally {
                    this.mediaMuxer.release();
                    this.mediaMuxer = null;
                }

                if (this.currentFileName != null) {
                    File recFile = new File(this.dir, this.currentFileName + ".recording");
                    recFile.renameTo(new File(this.dir, this.currentFileName + ".mp4"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Finishes any open file first, then avoids clashing with a finished file from the same minute
     * by appending the current second, e.g. name(37). The track is added before start, as
     * MediaMuxer requires.
     */
    protected void startNewFile() {
        finishRecord();
        lastMinute = Calendar.getInstance().get(Calendar.MINUTE);
        String fileName = getDateTimeString();
        File mp4File = new File(this.dir, fileName + ".mp4");
        if (mp4File.exists()) {
            fileName += "(" + Calendar.getInstance().get(Calendar.SECOND) + ")";
        }
        File newFile = new File(this.dir, fileName + ".recording");
        try {
            this.mediaMuxer = new MediaMuxer(newFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            this.videoTrack = this.mediaMuxer.addTrack(videoProcess.getMediaFormat());
            this.mediaMuxer.start();
            this.recording = true;
            this.currentFileName = fileName;
        } catch (Exception ex) {
            ex.printStackTrace();
            this.mediaMuxer = null;
            this.currentFileName = null;
        }
    }

    private static final String getDateTimeString() {
        GregorianCalendar now = new GregorianCalendar();
        return sDateTimeFormat.format(now.getTime());
    }
}
