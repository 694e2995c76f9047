package com.selmelia.weike.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.weike.android.AppTestBase;
import com.selmelia.weike.android.Pictures;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** Media files under external storage, the broadcasts sent, the backend's posts and the local rows, for the share services' tests. */
abstract class ShareServiceTestBase extends AppTestBase {

    /** Starts the service as startService would and hands it the intents one after another, as its worker thread does. */
    static <T extends IntentService> void handle(Class<T> service, Intent... intents) {
        IntentServiceController<T> controller = Robolectric.buildIntentService(service, intents[0]).create().handleIntent();
        for (int i = 1; i < intents.length; i++) {
            ReflectionHelpers.callInstanceMethod(controller.get(), "onHandleIntent",
                    ReflectionHelpers.ClassParameter.from(Intent.class, intents[i]));
        }
        controller.destroy();
    }

    /** A real JPEG of w x h pixels. */
    static String jpeg(String name, int w, int h) throws Exception {
        return Pictures.jpeg(file(name).getPath(), w, h).getPath();
    }

    /** A small file (a voice clip or video) with the given bytes. */
    static String media(String name, String content) throws IOException {
        File f = file(name);
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        return f.getPath();
    }

    private static File file(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/test");
        dir.mkdirs();
        return new File(dir, name);
    }

    static byte[] bytes(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }

    /** The broadcasts sent so far with this action, oldest first. */
    static List<Intent> broadcasts(String action) {
        List<Intent> out = new ArrayList<Intent>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                out.add(i);
            }
        }
        return out;
    }

    /** The extra of the last broadcast sent with this action, or null. */
    @SuppressWarnings("unchecked")
    static <T> T lastExtra(String action, String key) {
        List<Intent> l = broadcasts(action);
        return l.isEmpty() ? null : (T) l.get(l.size() - 1).getSerializableExtra(key);
    }

    /** The backend's last request to a path whose field has this value, or null. */
    static Map<String, String> post(String path, String field, String value) {
        Map<String, String> found = null;
        for (Map<String, String> m : backend.requests(path)) {
            if (value.equals(m.get(field))) {
                found = m;
            }
        }
        return found;
    }

    /** The JSON data of the local row with this key, or null. */
    static JSONObject row(String table, String keyColumn, String key) {
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("weike.db", 0, null);
        try {
            Cursor c = db.rawQuery("SELECT data FROM " + table + " WHERE " + keyColumn + " = ?", new String[]{key});
            try {
                return c.moveToFirst() ? JSON.parseObject(c.getString(0)) : null;
            } finally {
                c.close();
            }
        } finally {
            db.close();
        }
    }
}
