package com.selmelia.weike.android;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import java.time.Duration;

import com.selmelia.weike.android.activity.BaseActivity;
import com.selmelia.weike.android.activity.BaseActivity2;
import com.selmelia.weike.android.entity.LoginUser;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.entity.WebsiteConfig;
import com.selmelia.weike.android.model.LoginModel;
import com.selmelia.weike.android.tabfragment.BaseFragmentActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the backend stand-in runs on a free loopback port for each test class, the app is
 * pointed at it (and the JVM's http proxy, so the fixed outside hosts the code names reach it too), external storage
 * is mounted and the storage and camera permissions are granted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static BackendServer backend;

    @Before
    public void setUpApp() throws Exception {
        synchronized (AppTestBase.class) {
            if (backend == null) {
                backend = BackendServer.start(0);
                System.setProperty("weike.backend", backend.getUrl());
                System.setProperty("http.proxyHost", "127.0.0.1");
                System.setProperty("http.proxyPort", String.valueOf(backend.getPort()));
            }
        }
        // each test gets a fresh application: drop the signed-in user the bases keep in static fields
        BaseActivity.setLoginedUser(null);
        BaseActivity2.setLoginedUser(null);
        BaseFragmentActivity.setLoginedUser(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
    }

    /** Stops the stand-in after each test class; the next class starts a fresh one from the seed data. */
    @AfterClass
    public static void stopBackend() {
        synchronized (AppTestBase.class) {
            if (backend != null) {
                backend.stop();
                backend = null;
            }
        }
    }

    /** Signs in through the app's LoginModel against the backend stand-in and returns the installed user. */
    protected static LoginedUser signIn(String username, String password) {
        LoginUser user = new LoginUser();
        user.setUsername(username);
        user.setPassword(password);
        user.setLoginMode(0);
        Results results = new LoginModel(RuntimeEnvironment.getApplication(), new WebsiteConfig(), user, true, false, null)
                .login();
        if (!results.isSuccess()) {
            throw new AssertionError("sign-in failed: " + results.getMessage());
        }
        return (LoginedUser) results.getObject();
    }

    /** Starts the screen the caller opened for result, lets it act, and hands its result back to the caller. */
    protected static <T extends Activity> T answer(Activity caller, Class<T> type, Action<T> action) throws Exception {
        ShadowActivity.IntentForResult r = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(type.getName(), r.intent.getComponent().getClassName());
        final T screen = Robolectric.buildActivity(type, r.intent).setup().get();
        action.run(screen);
        assertTrue(waitFor(screen::isFinishing, 10000));
        shadowOf(caller).receiveResult(r.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return screen;
    }

    protected interface Action<T> {
        void run(T screen) throws Exception;
    }

    /** Runs the main looper (its clock moving with real time) until the condition holds or the time is up (work on worker threads posts back to it). */
    protected static boolean waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.holds();
    }

    protected interface Condition {
        boolean holds() throws Exception;
    }
}
