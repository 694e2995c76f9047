/*
 * Drives MainActivity under Robolectric through its tab bar. It covers the Me tab (profile, cache
 * clearing, sign-out, identity switching with push binding) and the Home tab (banners, module
 * tiles, banner caching). Helpers find views by their text, run the main looper through waitFor,
 * and poll up to 8 seconds for the next started activity, backend request or toast. Backend
 * request counts are taken before an action, so awaitRequest can pick out the first request made
 * after it by index. Some steps need main-thread time to pass: the switch row takes one tap a
 * second, and banners advance every three seconds.
 */
package com.selmelia.weike.android.tabfragment;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.selmelia.andframe.bigapple.utils.sharepreference.PreferenceModel;
import com.selmelia.andframe.bigapple.utils.sharepreference.helper.Types;
import com.selmelia.weike.android.AppTestBase;
import com.selmelia.weike.android.Pictures;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.activity.LoginActivity;
import com.selmelia.weike.android.activity.ProfileActivity;
import com.selmelia.weike.android.activity.common.CommonWebViewActivity;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.LoginUser;
import com.selmelia.weike.android.entity.WebsiteConfig;
import com.selmelia.weike.android.helper.ApplicationConfigHelper;
import com.selmelia.weike.android.module.EnglishModuleActivity;
import com.selmelia.weike.android.view.NewProgressDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tab host MainActivity with its Me and Home tabs, against the backend stand-in. */
public class MainTabsTest extends AppTestBase {
    /**
     * Shadow of the application, used to read activities started through the application rather
     * than an activity's own shadow.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    /** Starts MainActivity as Main hands over to it. */
    private static MainActivity openMain() {
        // setup() takes the activity through create, start and resume before it is returned.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("is_sync_verify", true);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Opens the Me tab through the tab bar. */
    private static void openMe(MainActivity main) throws Exception {
        click(main.getWindow().getDecorView(), "我的");
    }

    /**
     * Finds a view under root that shows the text, taps it, then runs the looper for 50 ms so that
     * work posted by the click can run.
     */
    private static void click(View root, String text) throws Exception {
        View v = Pictures.find(root, text);
        if (v == null) {
            throw new AssertionError("no view with text " + text);
        }
        v.performClick();
        pause(50);
    }

    /** Runs the main looper for that long. */
    private static void pause(long millis) throws Exception {
        // The condition never holds, so waitFor runs the looper for the whole time and its false
        // result is ignored.
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return false;
            }
        }, millis);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Drains every started activity until one of the class appears, keeping the last match; fails
     * with the class name after 8 seconds. Other activities drained along the way are no longer
     * available to later checks.
     */
    private Intent nextStarted(final Class<?> cls) throws Exception {
        final Intent[] found = new Intent[1];
        assertTrue(cls.getSimpleName(), waitFor(new Condition() {
            @Override
            public boolean holds() {
                Intent i;
                while ((i = app.getNextStartedActivity()) != null) {
                    if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                        found[0] = i;
                    }
                }
                return found[0] != null;
            }
        }, 8000));
        return found[0];
    }

    @Test
    public void meTabShowsUserOpensProfileClearsCacheAndSignsOut() throws Exception {
        signIn("parent01", "123456");
        MainActivity main = openMain();
        openMe(main);
        assertEquals("王芳", text(main, R.id.szUserName));
        assertEquals("账号：20001", text(main, R.id.szUserWeikehao));

        main.findViewById(R.id.szUserInfo).performClick();
        // Tapping the user info row starts the profile screen for a result, with request code 41.
        ShadowActivity.IntentForResult profile = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(41, profile.requestCode);
        assertEquals(ProfileActivity.class.getName(), profile.intent.getComponent().getClassName());

        // clear cache: the listed files and NoticeDB keys go, the progress dialog closes from the worker thread
        File temp = new File(Constants.IMAGE_PATH_TEMP + "a.jpg");
        File video = new File(Constants.VIDEO_PATH + "v.mp4");
        // Creates one file in each cache folder so that clearing has something to delete.
        for (File f : new File[] {temp, video}) {
            f.getParentFile().mkdirs();
            assertTrue(f.createNewFile());
        }
        NoticeDB db = new NoticeDB(main, "p1001");
        // Two keys that clearing must remove, plus one notice setting it must keep.
        db.setStringValue("work.data", "x");
        db.setStringValue("singsong_accessToken_c5001", "x");
        db.setNoticeState("enable", true);
        main.findViewById(R.id.clearCacheArea).performClick();
        // Taps the confirm button in the latest dialog; the dialog shown after that must be the
        // progress one.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "清理缓存");
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof NewProgressDialog);
        // Waiting until the progress dialog hides makes the file and key checks run only after
        // clearing has ended.
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                return !progress.isShowing();
            }
        }, 8000));
        assertFalse(temp.exists() || video.exists());
        assertNull(db.getStringValue("work.data"));
        assertNull(db.getStringValue("singsong_accessToken_c5001"));
        assertTrue(db.getNoticeState("enable"));

        main.findViewById(R.id.signOutBtn).performClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "退出登录");
        // Sign-out starts the login screen with auto login off, finishes MainActivity and marks
        // the last user as logged out.
        Intent login = nextStarted(LoginActivity.class);
        assertEquals("false", login.getStringExtra("system.auto.login"));
        assertTrue(main.isFinishing());
        assertFalse(ApplicationConfigHelper.getLastLoginedUserInfo().isLogin());
    }

    /** Opens the identity dialog from the switch row and taps the identity at that place in its list. */
    private static Dialog chooseIdentity(MainActivity main, int index) throws Exception {
        pause(1100); // the row takes one tap a second
        View row = main.findViewById(R.id.changeArea);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's content view holds the identity list as its first child; getView builds the
        // row at index and clicking it selects that identity.
        ListView list = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        list.getAdapter().getView(index, null, list).performClick();
        return dialog;
    }

    /**
     * Waits until more than count requests to path exist, then returns the one at index count, the
     * first made after count had been seen.
     */
    private static Map<String, String> awaitRequest(final String path, final int count) throws Exception {
        assertTrue(path, waitFor(new Condition() {
            @Override
            public boolean holds() {
                return backend.requests(path).size() > count;
            }
        }, 8000));
        return backend.requests(path).get(count);
    }

    private static void awaitToast(final String text) throws Exception {
        assertTrue(text, waitFor(new Condition() {
            @Override
            public boolean holds() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        }, 8000));
    }

    @Test
    public void switchingIdentitySignsInAsTheOtherAndBindsHuaweiPush() throws Exception {
        // Sets the device manufacturer, which decides the pushType sent with the bind after a
        // switch; 1 is expected here.
        ShadowBuild.setManufacturer("HUAWEI");
        signIn("parent01", "123456");
        MainActivity main = openMain();
        openMe(main);
        // Counts taken now, so later checks look only at requests made after this point.
        int logins = backend.requests("/login.htm").size();
        int unbinds = backend.requests("/push/unbind.htm").size();
        int binds = backend.requests("/push/bind.htm").size();

        // Index 0 is the identity already signed in: the dialog closes with no new login request.
        Dialog dialog = chooseIdentity(main, 0);
        assertFalse(dialog.isShowing());
        assertEquals(logins, backend.requests("/login.htm").size());

        dialog = chooseIdentity(main, 1);
        awaitToast("切换身份成功！");
        assertFalse(dialog.isShowing());
        assertEquals("账号：20002", text(main, R.id.szUserWeikehao));
        assertEquals("p1002", ApplicationConfigHelper.getLastLoginedUserInfo().getUserId());
        // The switch logs in with account 20002, then unbinds push for p1001 and binds it for
        // p1002.
        assertEquals("20002", backend.requests("/login.htm").get(logins).get("username"));
        assertEquals("p1001", awaitRequest("/push/unbind.htm", unbinds).get("userId"));
        Map<String, String> bind = awaitRequest("/push/bind.htm", binds);
        assertEquals("p1002", bind.get("userId"));
        assertEquals("1", bind.get("pushType"));
    }

    @Test
    public void switchBindsOppoAndVivoPushAndAFailedSwitchGoesToLogin() throws Exception {
        // The installed package with this name, together with the manufacturer, leads to pushType
        // 3, with a non-empty puserId.
        PackageInfo mcs = new PackageInfo();
        mcs.packageName = "com.coloros.mcs";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(mcs);
        ShadowBuild.setManufacturer("OPPO");
        signIn("parent01", "123456");
        MainActivity main = openMain();
        openMe(main);
        int binds = backend.requests("/push/bind.htm").size();
        chooseIdentity(main, 1);
        awaitToast("切换身份成功！");
        Map<String, String> bind = awaitRequest("/push/bind.htm", binds);
        assertEquals("p1002", bind.get("userId"));
        assertEquals("3", bind.get("pushType"));
        assertFalse(bind.get("puserId").isEmpty());

        // With another manufacturer the switch back to p1001 binds with pushType 4.
        ShadowBuild.setManufacturer("vivo");
        // Reset so that awaitToast waits for the new switch's toast instead of matching the
        // earlier one with the same text.
        ShadowToast.reset();
        chooseIdentity(main, 0);
        awaitToast("切换身份成功！");
        bind = awaitRequest("/push/bind.htm", binds + 1);
        assertEquals("p1001", bind.get("userId"));
        assertEquals("4", bind.get("pushType"));
        assertFalse(bind.get("puserId").isEmpty());

        // a stale password for the other identity: the switch fails and the login screen opens without auto login
        PreferenceModel prefs = PreferenceModel.instance(main);
        // Overwrites the stored password of the second saved identity, so the next switch to it
        // fails at login.
        JSONArray ids = JSON.parseArray((String) prefs.getSystemProperties("weike.selectedIdentity", "", Types.STRING));
        ids.getJSONObject(1).put("password", "000000");
        prefs.saveSystemProperties("weike.selectedIdentity", ids.toJSONString(), Types.STRING);
        // Opens the profile screen and returns result code 0 with no data before the failing
        // switch.
        main.findViewById(R.id.szUserInfo).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), 0, null);
        chooseIdentity(main, 1);
        Intent login = nextStarted(LoginActivity.class);
        assertEquals("false", login.getStringExtra("system.auto.login"));
        // the switch thread clears the stored login after starting the login screen, then finishes
        assertTrue(waitFor(main::isFinishing, 8000));
        // After the failed switch, the first stored login for the region has auto login off and an
        // empty password.
        LoginUser record = DBManager.getLoginUserDaoAdapter().getLoginUsers(new WebsiteConfig().getRegionId()).get(0);
        assertFalse(record.isAutoLogin());
        assertEquals("", record.getPassword());
    }

    @Test
    public void homeTabShowsBannersInSequenceAndTilesOpenModules() throws Exception {
        signIn("parent01", "123456");
        // Carousel fetches so far; the first fetch after this must send ownerType 2, and the cache
        // check below allows exactly one.
        int fetches = backend.requests("/carousel/getCarouselPicture.htm").size();
        final MainActivity main = openMain();
        final ViewGroup dots = (ViewGroup) main.findViewById(R.id.viewGroup);
        // Waits for three indicator dots, one per banner, to show that the banners loaded.
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                return dots.getChildCount() == 3;
            }
        }, 8000));
        assertEquals("2", backend.requests("/carousel/getCarouselPicture.htm").get(fetches).get("ownerType"));
        assertTrue(new NoticeDB(main, "p1001").getStringValue("index_banner").contains("b3.png"));

        // pages in sequence order: b1 (no click URL), b2, b3
        ViewPager pager = (ViewPager) main.findViewById(R.id.banner_pager);
        String[] clicks = {null, "http://file.sample-host.example/weike/englishProtocol.html",
                "http://jx.weike.example/app/getMyApps.htm"};
        // Instantiates each page and taps it; the first page starts nothing, and the others open
        // the web view with their click address.
        for (int i = 0; i < 3; i++) {
            ((View) pager.getAdapter().instantiateItem(pager, i)).performClick();
            Intent web = app.getNextStartedActivity();
            assertEquals(clicks[i], web == null ? null : web.getStringExtra("url"));
            assertTrue(web == null || web.getComponent().getClassName().equals(CommonWebViewActivity.class.getName()));
        }

        // auto-advance every 3 s
        int page = pager.getCurrentItem();
        // Running the looper for three seconds must move the pager forward at least one page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(pager.getCurrentItem() > page);

        GridView grid = (GridView) main.findViewById(R.id.grid_module);
        // Four tiles; the first opens EnglishModuleActivity with code xszy and saves the user id
        // and owner type 2 in preferences.
        assertEquals(4, grid.getAdapter().getCount());
        View tile = grid.getAdapter().getView(0, null, grid);
        assertEquals("英语作业本", ((TextView) tile.findViewById(R.id.app_name)).getText().toString());
        tile.findViewById(R.id.app_index_layout).performClick();
        Intent module = app.getNextStartedActivity();
        assertEquals(EnglishModuleActivity.class.getName(), module.getComponent().getClassName());
        assertEquals("xszy", module.getStringExtra("code"));
        PreferenceModel prefs = PreferenceModel.instance(main);
        assertEquals("p1001", prefs.getString("xsyyUserId", ""));
        assertEquals(2, prefs.getSystemProperties("xsyyOwnerTyp", 0, Types.INTEGER));

        // back on the home tab after its kept view was collected: the new grid shows the modules too
        openMe(main);
        ((FragmentHome) main.getFragmentManager().findFragmentByTag("tab_home")).mRootView.clear();
        // The Home tab's kept root view was cleared while away on Me, so returning must build the
        // grid again, still with four modules.
        click(main.getWindow().getDecorView(), "首页");
        assertEquals(4, ((GridView) main.findViewById(R.id.grid_module)).getAdapter().getCount());

        // a second visit within 360 minutes shows the kept banners without a request
        MainActivity again = openMain();
        // A new MainActivity within 360 minutes of the last fetch shows three dots from the kept
        // banners, and the fetch count stays one above the start.
        pause(300);
        assertEquals(3, ((ViewGroup) again.findViewById(R.id.viewGroup)).getChildCount());
        assertEquals(fetches + 1, backend.requests("/carousel/getCarouselPicture.htm").size());
        // after 360 minutes they are fetched again
        new NoticeDB(main, "p1001").setLongValue("index.banner.last.update.time", System.currentTimeMillis() - 361 * 60000L);
        openMain();
        // With the last update time set 361 minutes back, the next MainActivity must fetch again;
        // that fetch is the request at index fetches + 1.
        awaitRequest("/carousel/getCarouselPicture.htm", fetches + 1);
    }
}
