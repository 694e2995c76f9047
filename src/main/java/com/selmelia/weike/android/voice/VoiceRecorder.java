/*
 * Records microphone audio to an AMR-NB file whose name is a new id created on each start. stop
 * ends recording, releases the recorder and records the stop time; a failing MediaRecorder.stop is
 * logged rather than thrown. getVoiceFileLength prefers the file's duration metadata and otherwise
 * falls back to the time between start and stop. getAmplitude scales the recorder's peak to the
 * range 0 to 1, and deleteVoiceFile removes the file for the latest id.
 */
package com.selmelia.weike.android.voice;

import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.SystemClock;

import com.selmelia.andframe.bigapple.utils.uuid.UUIDUtils;
import com.selmelia.weike.android.util.FileUtils;
import com.selmelia.weike.android.util.LogUtils;

import java.io.File;

/**
 * 录音器：每次开始录音生成新的语音id，以AMR格式录到FileUtils.getVoiceFile(id)
 */
public class VoiceRecorder {
    private static final String TAG = "VoiceRecorder";

    private MediaRecorder mediaRecorder;
    private String voiceFileName;
    private long startTime;
    private long stopTime;

    public VoiceRecorder() {
    }

    public void start() throws Exception {
        // A fresh id per start gives each recording its own file. Only the latest id is kept, so
        // deleteVoiceFile and getVoiceFileLength refer to the most recent recording.
        voiceFileName = UUIDUtils.createId();
        File file = new File(FileUtils.getVoiceFile(voiceFileName));
        // Creates the voice directory so the output file can be written.
        file.getParentFile().mkdirs();
        mediaRecorder = new MediaRecorder();
        // MediaRecorder needs this order: source, output format, encoder, output file, prepare,
        // start. Calling these out of order throws IllegalStateException.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mediaRecorder.setOutputFile(file.getAbsolutePath());
        mediaRecorder.prepare();
        mediaRecorder.start();
        // The clock starts only after recording has begun. Resetting stopTime to 0 marks the
        // recording as still running for getVoiceFileLength.
        startTime = SystemClock.elapsedRealtime();
        stopTime = 0;
    }

    public void stop() {
        if (mediaRecorder == null) {
            return;
        }
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for
            // example on a very short press. The exception is logged so that release still runs.
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            LogUtils.error(TAG, "停止录音失败", e);
        }
        mediaRecorder.release();
        mediaRecorder = null;
        // The stop time is recorded after release and is used by the fallback duration.
        stopTime = SystemClock.elapsedRealtime();
    }

    public void deleteVoiceFile() {
        if (voiceFileName != null) {
            new File(FileUtils.getVoiceFile(voiceFileName)).delete();
        }
    }

    /**
     * 录音时长(毫秒)：取录音文件的时长，读不到时取录音的起止时间差
     */
    public long getVoiceFileLength() {
        if (voiceFileName != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(FileUtils.getVoiceFile(voiceFileName));
                // The duration metadata is a string of milliseconds. A null result or a parse
                // failure falls through to the timestamp fallback.
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (duration != null) {
                    return Long.parseLong(duration);
                }
            } catch (RuntimeException e) {
                LogUtils.error(TAG, "读取录音时长失败", e);
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    LogUtils.error(TAG, "释放失败", e);
                }
            }
        }
        // While recording is still running (stopTime 0), the current time is used instead of the
        // stop time. For example, a start at 10000 and a stop at 12500 give 2500 ms.
        return (stopTime == 0 ? SystemClock.elapsedRealtime() : stopTime) - startTime;
    }

    public String getVoiceFileName() {
        return voiceFileName;
    }

    /** 当前音量，0到1之间 */
    public float getAmplitude() {
        if (mediaRecorder == null) {
            return 0;
        }
        // getMaxAmplitude returns the peak since its previous call, in the range 0 to 32767, so
        // 16384 gives about 0.5. min caps the result at 1.
        return Math.min(1f, mediaRecorder.getMaxAmplitude() / 32767f);
    }
}
