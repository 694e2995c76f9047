package com.selmelia.weike.android.model;

import android.app.Application;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.widget.ImageButton;

import com.alibaba.fastjson.JSON;
import com.selmelia.base.wpcf.util.SecurityUtils;
import com.selmelia.weike.android.AppTestBase;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.entity.LoginedUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J24: MediaPlayerModel plays a clip from its button, stops it, switches buttons and restores the icon. */
public class MediaPlayerModelTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    private static int background(ImageButton b) {
        return shadowOf(b.getBackground()).getCreatedFromResId();
    }

    @Test
    public void playsDownloadsStopsAndSwitches() throws Exception {
        LoginedUser user = signIn("parent01", "123456");
        File clip = FileUploadModelTest.writeFile("play.amr", "#!AMR\nplay-me");
        String stored = JSON.parseObject(new FileUploadModel().uploadFileToWpSync(
                user.getWebsiteConfig().getEtohUrl() + "/uploadSound.htm", clip)).getString("message");
        final String url = backend.getUrl() + stored;
        final File local = new File(Constants.VOICE_PATH_CLASS + SecurityUtils.encodeByMD5(url) + ".amr");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));

        // the no-argument constructor, TYPE_OLD: an http clip is downloaded once, then played
        final MediaPlayerModel model = new MediaPlayerModel();
        final ImageButton first = new ImageButton(app);
        model.playVoiceByUrl(app, url, first);
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                return model.getMediaPlayer().isPlaying();
            }
        }, 10000));
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(local.toPath()));
        assertEquals(R.drawable.icon_topic_voice_stop, background(first));

        // the same button again stops it
        model.playVoiceByUrl(app, url, first);
        assertFalse(model.getMediaPlayer().isPlaying());
        assertEquals(R.drawable.icon_topic_voice_play, background(first));

        // a local path plays directly; another button stops the first
        model.playVoiceByUrl(app, url, first);
        ImageButton second = new ImageButton(app);
        model.playVoiceByUrl(app, clip.getPath(), second);
        assertEquals(R.drawable.icon_topic_voice_play, background(first));
        assertEquals(R.drawable.icon_topic_voice_stop, background(second));
        assertEquals(DataSource.toDataSource(clip.getPath()), shadowOf(model.getMediaPlayer()).getDataSource());

        // completion restores the icon
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertFalse(model.getMediaPlayer().isPlaying());
        assertEquals(R.drawable.icon_topic_voice_play, background(second));
        assertEquals(1, backend.requests(stored).size());

        // TYPE_NEW: the animation-list plays, completion shows the still icon
        MediaPlayerModel animated = new MediaPlayerModel(app, MediaPlayerModel.TYPE_NEW);
        ImageButton third = new ImageButton(app);
        animated.playVoiceByUrl(app, clip.getPath(), third);
        assertTrue(((AnimationDrawable) third.getDrawable()).isRunning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(R.drawable.icon_voice_playing_three, shadowOf(third.getDrawable()).getCreatedFromResId());
    }
}
