/*
 * Tests several app models against the Robolectric application and the test backend: attendance
 * rows and the buka button, uploads to UpYun and to the site, MediaPlayerModel playback, WiFi
 * portal login, chat log lines and area package settings. The helper file() writes a UTF-8 file
 * into the cache directory. The helper resId() reads which drawable resource a Drawable was
 * created from, so icon checks compare resource ids. DevicePlayer is a MediaPlayer shadow that one
 * test swaps in through @Config, making prepare() fail for one chosen data source. Tests that
 * reach the network sign in first.
 */
package com.selmelia.weike.android.model;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.selmelia.andframe.bigapple.asynctask.helper.Result;
import com.selmelia.andframe.bigapple.utils.sharepreference.PreferenceModel;
import com.selmelia.base.wpcf.util.SecurityUtils;
import com.selmelia.weike.android.AppTestBase;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.attendance.Leave;
import com.selmelia.weike.android.entity.log.LogChat;
import com.selmelia.weike.android.model.attendance.AttendanceModel;
import com.selmelia.weike.android.util.AreaPackageConfig;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** AttendanceModel, FileUploadModel, MediaPlayerModel, WIFIAuthentication, LogChat and AreaPackageConfig. */
public class ModelsTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    private File file(String name, String content) throws Exception {
        // Overwrites any earlier file of the same name and returns it, so a test can reuse a name.
        return Files.write(new File(app.getCacheDir(), name).toPath(), content.getBytes("UTF-8")).toFile();
    }

    private static int resId(android.graphics.drawable.Drawable d) {
        // The Robolectric shadow records the resource id that the drawable was loaded from.
        return shadowOf(d).getCreatedFromResId();
    }

    @Test
    public void attendanceRowsAndBukaButton() {
        LinearLayout parent = new LinearLayout(app);
        // A rest entry of type W00 whose remark holds three times, one of them empty.
        Leave rest = JSON.parseObject("{type:'W00',name:'休息',remark:['08:00-12:00','','13:00-17:00']}", Leave.class);
        AttendanceModel.addAbnormalView(LayoutInflater.from(app), parent, rest);
        AttendanceModel.addAbnormalView(LayoutInflater.from(app), parent, new Leave());
        // Together the two calls add four rows. The first row carries the rest icon, and the last
        // carries the leave icon for a default Leave.
        assertEquals(4, parent.getChildCount());
        assertEquals(R.drawable.icon_rest, resId(((ImageView) parent.getChildAt(0).findViewById(R.id.image)).getDrawable()));
        assertEquals(R.drawable.icon_leave, resId(((ImageView) parent.getChildAt(3).findViewById(R.id.image)).getDrawable()));

        FrameLayout button = new FrameLayout(app);
        TextView text = new TextView(app);
        text.setId(R.id.applyStatusText);
        button.addView(text);
        // Status 3 gets the "no" background and a red arrow. Compound drawable index 2 is the
        // right-hand slot.
        AttendanceModel.setBukaButton(button, 3, "已驳回");
        assertEquals(R.drawable.attendance_apply_status_no_btn, resId(button.getBackground()));
        assertEquals(R.drawable.icon_sp_arrow_red, resId(text.getCompoundDrawables()[2]));
        // Status 1 switches the arrow to the orange one.
        AttendanceModel.setBukaButton(button, 1, "审核中");
        assertEquals(R.drawable.icon_sp_arrow_oragen, resId(text.getCompoundDrawables()[2]));
    }

    @Test
    public void uploadsToUpYunAndToTheSite() throws Exception {
        LoginedUser user = signIn("parent01", "123456");
        File clip = file("clip.amr", "#!AMR\nclip-bytes");
        byte[] bytes = "#!AMR\nclip-bytes".getBytes("UTF-8");
        // On success, the value is the remote path the file was stored under, and the backend
        // holds exactly the local bytes there.
        Result<String> up = new FileUploadModel().uploadFileToUpySync(app, clip.getPath(), "/upload/study/t/clip.amr");
        assertEquals("/upload/study/t/clip.amr", up.isSuccess() ? up.getValue() : null);
        assertArrayEquals(bytes, backend.file("/upload/study/t/clip.amr"));

        // The site upload replies with JSON whose message is the path where the backend stored the
        // file.
        String reply = new FileUploadModel().uploadFileToWpSync(user.getWebsiteConfig().getEtohUrl() + "/uploadImage.htm", clip);
        assertArrayEquals(bytes, backend.file(JSON.parseObject(reply).getString("message")));
    }

    /** A wrong UpYun secret is refused; with no network nothing is sent. */
    @Test
    public void failedUploadsGiveAFailedResult() throws Exception {
        signIn("parent01", "123456");
        File clip = file("clip2.amr", "#!AMR\nother");
        // A wrong secret makes the signature fail. The backend answers 403 signature error, which
        // the upload writes to respLog.log under LOG_OUT_PATH.
        new NoticeDB(app, "upYun").setStringValue("apiSecret", "wrong-secret");
        assertFalse(new FileUploadModel().uploadFileToUpySync(app, clip.getPath(), "/upload/study/t/clip2.amr").isSuccess());
        assertNull(backend.file("/upload/study/t/clip2.amr"));
        assertTrue(new String(Files.readAllBytes(Paths.get(Constants.LOG_OUT_PATH + "respLog.log"))).contains("403 signature error"));

        // UpYun requests go under /weikefile/. Counting them before and after shows that with no
        // active network the upload fails before anything is sent.
        int sent = backend.requests("/weikefile/").size();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(new FileUploadModel().uploadFileToUpySync(app, clip.getPath(), "/upload/study/t/clip3.amr").isSuccess());
        assertEquals(sent, backend.requests("/weikefile/").size());
    }

    @Test
    public void mediaPlayerPlaysStopsAndSwitches() throws Exception {
        LoginedUser user = signIn("parent01", "123456");
        File clip = file("play.amr", "#!AMR\nplay-me");
        // Uploads a sound to get a URL that the backend serves.
        String stored = JSON.parseObject(new FileUploadModel().uploadFileToWpSync(
                user.getWebsiteConfig().getEtohUrl() + "/uploadSound.htm", clip)).getString("message");
        String url = backend.getUrl() + stored;
        // The downloaded copy is cached under VOICE_PATH_CLASS with the MD5 of the URL as its
        // name. ShadowMediaPlayer needs media info registered for each data source it plays, here
        // 2000 ms for the download and 3000 ms for the local clip.
        File local = new File(Constants.VOICE_PATH_CLASS + SecurityUtils.encodeByMD5(url) + ".amr");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));

        // no-argument constructor, TYPE_OLD: an http clip is downloaded once and played; the same button stops it
        MediaPlayerModel model = new MediaPlayerModel();
        ImageButton first = new ImageButton(app);
        model.playVoiceByUrl(app, url, first);
        // The download runs in the background, so the test polls until playback starts.
        assertTrue(waitFor(() -> model.getMediaPlayer().isPlaying(), 10000));
        assertEquals(R.drawable.icon_topic_voice_stop, resId(first.getBackground()));
        // Playing the same URL on the same button again stops it.
        model.playVoiceByUrl(app, url, first);
        assertFalse(model.getMediaPlayer().isPlaying());
        assertEquals(R.drawable.icon_topic_voice_play, resId(first.getBackground()));

        // another button stops the first; a local path plays directly; completion restores the icon
        model.playVoiceByUrl(app, url, first);
        ImageButton second = new ImageButton(app);
        // Starting on a second button resets the first button's icon. A local path is played
        // without any download.
        model.playVoiceByUrl(app, clip.getPath(), second);
        assertEquals(R.drawable.icon_topic_voice_play, resId(first.getBackground()));
        assertEquals(R.drawable.icon_topic_voice_stop, resId(second.getBackground()));
        // One request for the stored file across both plays of the URL: the cached copy is reused.
        assertEquals(1, backend.requests(stored).size());
        // 3500 ms is longer than the 3000 ms clip, so completion fires and the play icon comes
        // back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(R.drawable.icon_topic_voice_play, resId(second.getBackground()));

        ImageButton third = new ImageButton(app);
        // TYPE_NEW animates the button's drawable instead of swapping its background, and it ends
        // on icon_voice_playing_three when the clip completes.
        new MediaPlayerModel(app, MediaPlayerModel.TYPE_NEW).playVoiceByUrl(app, clip.getPath(), third);
        assertTrue(((AnimationDrawable) third.getDrawable()).isRunning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(R.drawable.icon_voice_playing_three, resId(third.getDrawable()));
    }

    /** The device's player: a clip it can't decode fails prepare() and leaves it in its error state, which refuses a new clip. */
    @Implements(MediaPlayer.class)
    public static class DevicePlayer extends ShadowMediaPlayer {
        /**
         * Static, so the test sets it before the player is created; it stays set for every player
         * in the run.
         */
        static DataSource undecodable;

        @Implementation
        @Override
        protected void prepare() {
            // EMULATE makes the shadow imitate the platform's handling of calls made in the wrong
            // state instead of asserting.
            setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
            // For the chosen source, the player moves to ERROR and throws the device's message, as
            // a real player does when it cannot decode.
            if (getDataSource().equals(undecodable)) {
                setState(State.ERROR);
                throw new IllegalStateException("prepare failed.: status=0x1");
            }
            super.prepare();
        }
    }

    @Test
    @Config(shadows = DevicePlayer.class)
    public void mediaPlayerPlaysAgainAfterAClipItCannotDecode() throws Exception {
        File broken = file("broken.amr", "#!AMR\npart");
        File clip = file("whole.amr", "#!AMR\nwhole");
        DevicePlayer.undecodable = DataSource.toDataSource(broken.getPath());
        ShadowMediaPlayer.addMediaInfo(DevicePlayer.undecodable, new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));

        // One model and player are reused across both clips, so the second play only works if the
        // player recovers from its error state.
        MediaPlayerModel model = new MediaPlayerModel(app);
        model.playVoiceByLocalUrl(app, broken.getPath(), new ImageButton(app));
        // The failed clip is reported with a toast.
        assertEquals("播放似乎有点问题，请稍后再试！", ShadowToast.getTextOfLatestToast());
        model.playVoiceByLocalUrl(app, clip.getPath(), new ImageButton(app));
        assertTrue(model.getMediaPlayer().isPlaying());
    }

    /** On a listed SSID: a refused portal login, an accepted one, then a probe that no longer leads to the portal. */
    @Test
    public void wifiPortalLogin() throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("weike-campus");
        // The device reports a connection to the SSID weike-campus.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        int fetched = backend.requests("/wifi/ssidConfig.json").size();

        // For parent01b, the portal refuses with 401. The SSID list for area 100 is saved in the
        // ssid.area:100 preference.
        WIFIAuthentication.checkArea(app, signIn("parent01b", "123456"));
        assertTrue(waitFor(() -> ShadowToast.showedToast("认证请求responseCode：401"), 15000));
        assertEquals("weike-campus,weike-guest", PreferenceModel.instance(app).getString("ssid.area:100", ""));

        LoginedUser user = signIn("parent01", "123456");
        WIFIAuthentication.checkArea(app, user);
        assertTrue(waitFor(() -> ShadowToast.showedToast("认证请求responseCode：200"), 15000));
        JSONArray sessions = backend.state().getJSONArray("portalSessions");
        // The accepted login leaves exactly one portal session, under UserName parent01. Any other
        // count makes the assertion print the whole array.
        assertEquals("parent01", sessions.size() == 1 ? sessions.getJSONObject(0).getString("UserName") : sessions);
        // Across both checkArea calls, the SSID config was fetched only once, so the second call
        // used the saved list.
        assertEquals(fetched + 1, backend.requests("/wifi/ssidConfig.json").size());

        WIFIAuthentication.start(app, user);
        // The follow-up probe reports that the returned address could not be resolved, and AC.log
        // is written under LOG_OUT_PATH.
        assertTrue(waitFor(() -> ShadowToast.showedToast("连接百度返回地址解析失败"), 15000));
        assertTrue(new File(Constants.LOG_OUT_PATH + "AC.log").exists());
    }

    @Test
    public void chatLogAppendsOneRecordPerSend() throws Exception {
        // Deleted first because log() appends to the file.
        new File(LogChat.getFullFilePath("p1001")).delete();
        LogChat first = new LogChat("p1001", "m1", 1, 1000L, "wifi");
        first.setRespTime(1200L);
        first.setIsSuccess(1);
        first.setCostTime(200L);
        first.log();
        new LogChat("p1001", "m2", 2, 2000L, "4g").log();
        // Each line joins the fields with $: the constructor's id, number and time, then respTime,
        // isSuccess and costTime, then the network. The second record never sets the middle three,
        // so each is written as 0.
        assertEquals(Arrays.asList("m1$1$1000$1200$1$200$wifi", "m2$2$2000$0$0$0$4g"), Files.readAllLines(Paths.get(LogChat.getFullFilePath("p1001"))));
    }

    @Test
    public void areaPackageConfigFollowsTheEnglishFlavour() {
        assertEquals("english", AreaPackageConfig.getAreaType());
        assertTrue(AreaPackageConfig.isShowSwitchModeView());
        assertEquals(990, AreaPackageConfig.getUnLoginMapType());
        assertEquals("Copyright© 2019-" + Calendar.getInstance().get(Calendar.YEAR) + " Examplesoft.All Rights Reserved.",
                AreaPackageConfig.getCopyRight());
        for (int id : new int[] {AreaPackageConfig.getLogo(app), AreaPackageConfig.getNotificationIcon(app),
                AreaPackageConfig.getMainBackground(app), AreaPackageConfig.getLoginLogo(app),
                AreaPackageConfig.getEmailLogo(app), AreaPackageConfig.getAboutLogo(app)}) {
            // Resources.getDrawable throws on an unknown id, so every id must point to a real
            // drawable.
            assertNotNull(app.getResources().getDrawable(id));
        }
    }
}
