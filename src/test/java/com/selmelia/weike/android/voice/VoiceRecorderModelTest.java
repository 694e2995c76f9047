/*
 * These tests drive VoiceRecorderModel only through touch events on a Button. signInWithRecorder
 * attaches the model to button and top and records each finished clip in finished as (voiceId,
 * time, resourceId). touch sets the clip length that the Microphone shadow will write, and record
 * waits for a new row in finished. Setting the notice state "enable" to false switches uploads
 * from the /upload/study path to /upload/site/sound.
 */
package com.selmelia.weike.android.voice;

import android.app.Application;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmelia.weike.android.AppTestBase;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.util.DateUtils;
import com.selmelia.weike.android.util.FileUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Hold to record, release to upload; a too-short clip and the 60-second limit. */
@Config(shadows = VoiceRecorderModelTest.Microphone.class)
public class VoiceRecorderModelTest extends AppTestBase {

    /** The microphone: when recording stops, the clip is in the output file as the device writes it. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Static because Robolectric creates the shadow instances; every touch sets it before the
         * event that may stop recording.
         */
        static long durationMs;

        @Implementation
        @Override
        protected void stop() {
            // The base recorder stops first; the clip is written only afterwards.
            super.stop();
            // The clip content is "#!AMR " plus the length, e.g. 3500 gives the stored bytes
            // "#!AMR 3500\n" that the tests expect.
            FileUtils.logToFile("#!AMR " + durationMs, getOutputPath());
            // Registers the duration under the output path, so a MediaMetadataRetriever reading
            // that file reports durationMs.
            ShadowMediaMetadataRetriever.addMetadata(getOutputPath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
                    String.valueOf(durationMs));
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String[]> finished = new ArrayList<String[]>();
    /**
     * The model places its panel inside this layout; the short-clip test reads it as top's first
     * child.
     */
    private final RelativeLayout top = new RelativeLayout(app);
    private final Button button = new Button(app);

    private LoginedUser signInWithRecorder() {
        LoginedUser user = signIn("parent01", "123456");
        // The idle label; record expects the button to return to it after each clip.
        button.setText("按住    说话");
        // Each finished clip becomes a string row, with its time as text.
        new VoiceRecorderModel(app, user, top, button).initVoiceButton(new MediaPlayer(),
                (voiceId, time, resourceId) -> finished.add(new String[] {voiceId, String.valueOf(time), resourceId}), true);
        return user;
    }

    private void touch(int action, long durationMs) {
        Microphone.durationMs = durationMs;
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, at (10, 10) with no meta state.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    private String[] record(long durationMs) throws Exception {
        int before = finished.size();
        touch(MotionEvent.ACTION_DOWN, durationMs);
        // While the button is held, the label reads "release to finish".
        assertEquals("松开    结束", button.getText().toString());
        touch(MotionEvent.ACTION_UP, durationMs);
        assertTrue(waitFor(() -> finished.size() > before, 10000));
        assertEquals("按住    说话", button.getText().toString());
        // Returns the first row added by this recording.
        return finished.get(before);
    }

    @Test
    public void releaseUploadsToTheCloudOrTheSite() throws Exception {
        LoginedUser user = signInWithRecorder();
        String[] cloud = record(3500);
        assertEquals("3500", cloud[1]);
        // A cloud upload's resource path is "/upload/study/" + index name + voiceId + ".amr".
        assertEquals("/upload/study/" + DateUtils.getIndexName() + cloud[0] + ".amr", cloud[2]);
        // The stored upload holds exactly what Microphone wrote for 3500 ms.
        assertEquals("#!AMR 3500\n", new String(backend.file(cloud[2]), "UTF-8"));

        // With "enable" false, the next clip goes to the site path.
        new NoticeDB(app, user.getUserId()).setNoticeState("enable", false);
        String[] site = record(2000);
        assertEquals("2000", site[1]);
        assertTrue(site[2], site[2].startsWith("/upload/site/sound/"));
        assertEquals("#!AMR 2000\n", new String(backend.file(site[2]), "UTF-8"));
    }

    @Test
    public void tooShortIsDroppedAndSixtySecondsIsTheLimit() throws Exception {
        new NoticeDB(app, signInWithRecorder().getUserId()).setNoticeState("enable", false);
        touch(MotionEvent.ACTION_DOWN, 500);
        touch(MotionEvent.ACTION_UP, 500);
        // The hint text is the third child of the panel nested in top.
        ViewGroup panel = (ViewGroup) ((ViewGroup) top.getChildAt(0)).getChildAt(0);
        // The hint means "speaking time too short".
        assertEquals("说话时间太短", ((TextView) panel.getChildAt(2)).getText().toString());
        // Running 100 ms of pending main-thread work still adds no row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(finished.isEmpty());
        // getVoiceFile("x") is used only to find the voice folder; no file there may still hold
        // the 500 ms clip.
        for (File f : new File(FileUtils.getVoiceFile("x")).getParentFile().listFiles()) {
            assertNotEquals("#!AMR 500\n", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        }

        touch(MotionEvent.ACTION_DOWN, 61000);
        // Holding for 61 simulated seconds makes the model stop on its own, with a toast saying
        // the limit is 60 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("亲，录音时长最多60秒哦", ShadowToast.getTextOfLatestToast());
        assertTrue(waitFor(() -> !finished.isEmpty(), 10000));
        // The reported time is 60000 even though the metadata says 61000.
        assertEquals("60000", finished.get(0)[1]);
        touch(MotionEvent.ACTION_UP, 61000);
        // Lifting the finger after the automatic stop adds no second row.
        assertEquals(1, finished.size());

        // the network drops while the button is held: lifting the finger still ends the recording
        touch(MotionEvent.ACTION_DOWN, 500);
        // The network goes away while the button is still held.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        touch(MotionEvent.ACTION_UP, 500);
        assertEquals("按住    说话", button.getText().toString());
    }
}
