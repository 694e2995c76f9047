/*
 * Tests sign-in through LoginModel against the test backend, and what Main does when launched
 * after an app upgrade. Each test signs in, then checks the user it gets back, the backend's
 * state, the local login record, the preferences and the NoticeDB stores. The upgrade tests share
 * upgradeWithStoredUser. It signs in, rewrites the password in the stored record, saves app.code 1
 * and sets the installed version code to 2. launchAfterUpgrade then starts Main, polls a Condition
 * and collects the next started activity through nextStarted.
 */
package com.selmelia.weike.android.model;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.selmelia.andframe.bigapple.utils.sharepreference.PreferenceModel;
import com.selmelia.andframe.bigapple.utils.sharepreference.helper.Types;
import com.selmelia.weike.android.AppTestBase;
import com.selmelia.weike.android.Main;
import com.selmelia.weike.android.activity.LoginActivity;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.LoginUser;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.entity.WebsiteConfig;
import com.selmelia.weike.android.enums.UserType;
import com.selmelia.weike.android.helper.ApplicationConfigHelper;
import com.selmelia.weike.android.model.user.UserModel;
import com.selmelia.weike.android.tabfragment.MainActivity;
import com.selmelia.weike.android.util.AreaPackageConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in through LoginModel against the backend stand-in, and Main's upgrade branch (reLogin). */
public class LoginModelTest extends AppTestBase {
    /**
     * The Robolectric application that every helper and store in this class is built on.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Region under which UserModel keeps the login record; every read of the record in this class
     * uses the default region.
     */
    private final String region = AreaPackageConfig.getDefaultRegion();

    @Test
    public void goodPasswordInstallsTheUser() {
        LoginedUser u = signIn("parent01", "123456");

        assertTrue(u.isLogin());
        assertEquals("p1001", u.getUserId());
        assertEquals(UserType.PARENT, u.getUserType());
        // The site URL saved in the user's WebsiteConfig is the running backend's own URL.
        assertEquals(backend.getUrl(), u.getWebsiteConfig().getEtohUrl());
        // The backend's tickets map is keyed by ticket and holds the user id, so this proves the
        // ticket the client holds was issued by the backend for p1001.
        assertEquals("p1001", backend.state().getJSONObject("tickets").getString(u.getTicket()));
        assertEquals("k7001", u.getClassList().get(0).getId());
        assertEquals("c5001", u.getChildList().get(0).getId());
        // The same user is visible through ApplicationConfigHelper and through getLoginedUser of
        // each activity. buildActivity(...).get() runs no lifecycle callbacks, so these reads see
        // the installed user rather than anything set in onCreate.
        assertEquals("p1001", ApplicationConfigHelper.getLastLoginedUserInfo().getUserId());
        assertEquals("p1001", Robolectric.buildActivity(LoginActivity.class).get().getLoginedUser().getUserId());
        assertEquals("p1001", Robolectric.buildActivity(Main.class).get().getLoginedUser().getUserId());
        assertEquals("p1001", Robolectric.buildActivity(MainActivity.class).get().getLoginedUser().getUserId());
        assertEquals("parent01", new UserModel(app).getLoginUser(region).getUsername());

        // The selected identities are stored as a JSON array string in the weike.selectedIdentity
        // system property; parent01 gets two, and the second has sequence 20002.
        JSONArray ids = JSON.parseArray(identities());
        assertEquals(2, ids.size());
        assertEquals(20002, ids.getJSONObject(1).getIntValue("sequence"));
        assertTrue(new NoticeDB(app, "p1001").getNoticeState("enable"));
        // The UpYun apiSecret held by the backend is copied into the local NoticeDB store keyed
        // "upYun".
        assertEquals(backend.state().getJSONObject("upYun").getString("apiSecret"),
                new NoticeDB(app, "upYun").getStringValue("apiSecret"));
    }

    @Test
    public void wrongPasswordFailsWithTheBackendsMessageAndInstallsNothing() {
        LoginUser user = new LoginUser();
        user.setUsername("parent01");
        user.setPassword("000000");
        // Calls LoginModel directly rather than signIn so that the failing Results of login() can
        // be inspected.
        Results r = new LoginModel(app, new WebsiteConfig(), user, true, false, null).login();

        assertFalse(r.isSuccess());
        // The failure message is the backend's own text, passed through unchanged.
        assertEquals("密码错误", r.getMessage());
        // Nothing was installed: the last user is logged out, the record has no username, the
        // identity property still reads its "" default, and there is no UpYun secret.
        assertFalse(ApplicationConfigHelper.getLastLoginedUserInfo().isLogin());
        assertFalse(Robolectric.buildActivity(LoginActivity.class).get().getLoginedUser().isLogin());
        assertNull(new UserModel(app).getLoginUser(region).getUsername());
        assertEquals("", identities());
        assertNull(new NoticeDB(app, "upYun").getStringValue("apiSecret"));
    }

    @Test
    public void afterAnUpgradeMainSignsInAgainAndOpensTheMainScreen() throws Exception {
        // 123456 matches what the backend holds. The re-login counts as finished once the stored
        // record is marked for auto login.
        Intent next = launchAfterUpgrade("123456", new Condition() {
            @Override
            public boolean holds() {
                return new UserModel(app).getLoginUser(region).isAutoLogin();
            }
        });

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The last /login.htm request is the re-login, and it sent 20001 as its username.
        assertEquals("20001", last(backend.requests("/login.htm")).get("username"));
    }

    @Test
    public void afterAnUpgradeAStoredPasswordTheBackendRefusesLeadsToLogin() throws Exception {
        // The backend refuses 999999. The wait ends at the second /login.htm request, signIn's
        // being the first.
        Intent next = launchAfterUpgrade("999999", new Condition() {
            @Override
            public boolean holds() {
                return backend.requests("/login.htm").size() == 2;
            }
        });

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("999999", last(backend.requests("/login.htm")).get("password"));
        // A refused re-login leaves the stored record with auto login turned off.
        assertFalse(new UserModel(app).getLoginUser(region).isAutoLogin());
    }

    @Test
    public void afterAnUpgradeMainJumpsOnlyOnceTheReLoginIsDone() throws Exception {
        upgradeWithStoredUser("123456");
        // While this thread holds the backend's lock, the backend cannot answer the re-login. The
        // main looper can run past the splash time, and no screen may start until the answer
        // arrives.
        synchronized (backend.lock()) {
            Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
            // the re-login's answer is held back past the splash time
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertNull(shadowOf(app).getNextStartedActivity());
        }

        // Once the lock is released, the answer arrives and MainActivity is started within 15 s.
        assertEquals(MainActivity.class.getName(), nextStarted(15000).getComponent().getClassName());
    }

    /**
     * A signed-in user whose login record holds the given password (written back as the callers of LoginModel do),
     * stored by the previous app version (app.code 1) and the app upgraded to version 2: launches Main from the
     * launcher intent and returns the screen it hands over to (Main's re-login runs on a worker thread; the main
     * looper is held until it is done).
     */
    private Intent launchAfterUpgrade(String storedPassword, Condition reLoginDone) throws Exception {
        upgradeWithStoredUser(storedPassword);
        Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // Polls up to 400 times at 20 ms each, about 8 s. If the condition never holds, the loop
        // just ends, and the screen assertion in the caller reports the failure.
        for (int i = 0; i < 400 && !reLoginDone.holds(); i++) {
            Thread.sleep(20);
        }
        // Then waits up to 8000 ms more for a started activity.
        return nextStarted(8000);
    }

    private void upgradeWithStoredUser(String storedPassword) {
        signIn("parent01", "123456");
        LoginUser record = new UserModel(app).getLoginUser(region);
        record.setPassword(storedPassword);
        // The changed password is written back through the DAO, so the re-login reads it from the
        // stored record.
        DBManager.getLoginUserDaoAdapter().modifyLoginUser(record);
        // A stored app.code of 1 against an installed version code of 2 is the upgrade that Main
        // reacts to.
        PreferenceModel.instance(app).saveSystemProperties("app.code", 1, Types.INTEGER);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(2);
    }

    private Intent nextStarted(long millis) throws Exception {
        // A one-element array lets the anonymous Condition hand its result back to this method.
        final Intent[] next = new Intent[1];
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                // getNextStartedActivity removes the intent from the shadow's queue, so it is kept
                // here the moment it appears.
                next[0] = shadowOf(app).getNextStartedActivity();
                return next[0] != null;
            }
        }, millis);
        return next[0];
    }

    private String identities() {
        // Reads "" when the property was never written, as after a failed login.
        return (String) PreferenceModel.instance(app).getSystemProperties("weike.selectedIdentity", "", Types.STRING);
    }

    private static Map<String, String> last(List<Map<String, String>> l) {
        // Throws IndexOutOfBoundsException on an empty list.
        return l.get(l.size() - 1);
    }
}
