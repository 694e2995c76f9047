/*
 * Creates a class as teacher01 with a camera head photo that is then cropped. The crop result
 * starts an upload behind a progress dialog; the test waits for the dialog to close before filling
 * in the name and info and sending. It then checks that the next screen is MyClassActivity, and
 * verifies the class record, both stored head sizes, the local my_clazz_list row and the refresh
 * broadcast. The second test, as parent02, checks that no NewProgressDialog is left showing.
 */
package com.selmelia.weike.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.weike.android.activity.myclass.MyClassActivity;
import com.selmelia.weike.android.activity.myclass.MyClassCreateActivity;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.view.NewProgressDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A class created with a head photo taken by the camera and cropped. */
public class MyClassCreateTest extends AppTestBase {

    @Test
    public void createsClassWithCameraHead() throws Exception {
        // This account's id is later expected as ownerId t3001.
        signIn("teacher01", "654321");
        MyClassCreateActivity screen = Robolectric.buildActivity(MyClassCreateActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(screen);

        screen.findViewById(R.id.classHeadArea).performClick();
        Pictures.tapInLatestDialog(screen.getString(R.string.poput_pat));
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        // The screen chooses the photo file path in advance and passes it as EXTRA_OUTPUT.
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Pictures.jpeg(photo.getPath(), 1200, 900);
        // As with a real camera, the reply carries no data.
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        // The crop request works on the same photo URI the camera wrote.
        assertEquals(photo, crop.intent.getData());
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Pictures.jpeg(cropped.getPath(), 640, 640);
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        // the head goes up right after the crop (big file, then small file) behind a progress dialog
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(waitFor(() -> !progress.isShowing(), 20000));

        ((EditText) screen.findViewById(R.id.nameEt)).setText("五年级三班");
        ((EditText) screen.findViewById(R.id.infoEt)).setText("阳光小学五年级三班");
        screen.findViewById(R.id.rightBtn2).performClick();
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        final Intent[] next = new Intent[1];
        // the camera and crop requests (system intents, no component) come first
        assertTrue(waitFor(() -> (next[0] = app.getNextStartedActivity()) != null && next[0].getComponent() != null, 20000));
        assertEquals(MyClassActivity.class.getName(), next[0].getComponent().getClassName());

        JSONObject clazz = null;
        JSONArray classes = backend.state().getJSONArray("classes");
        for (int i = 0; i < classes.size(); i++) {
            // The last class with a matching name wins.
            if ("五年级三班".equals(classes.getJSONObject(i).getString("className"))) {
                clazz = classes.getJSONObject(i);
            }
        }
        assertNotNull(clazz);
        assertEquals("t3001", clazz.getString("ownerId"));
        String logo = clazz.getString("logoPath");
        // Class heads are stored under upload/classhead.
        assertTrue(logo, logo.matches("http://files\\.example/upload/classhead/[^.]+/s\\.jpg"));
        // Same folder derivation: .../upload/classhead/abc/s.jpg gives /upload/classhead/abc.
        String folder = logo.substring("http://files.example".length(), logo.length() - "/s.jpg".length());
        assertEquals("160,160", Pictures.size(backend.file(folder + "/s.jpg")));
        assertEquals("640,640", Pictures.size(backend.file(folder + "/l.jpg")));

        // Looks up the local row by class id and owner; its msg_id column holds the head URL.
        Cursor row = RuntimeEnvironment.getApplication().openOrCreateDatabase("weike.db", 0, null).rawQuery(
                "SELECT msg_id, name FROM my_clazz_list WHERE class_id = ? AND user_id = ?", new String[] {clazz.getString("classId"), "t3001"});
        assertTrue(row.moveToFirst());
        assertEquals(logo, row.getString(0));
        assertEquals("五年级三班", row.getString(1));
        row.close();
        boolean refreshed = false;
        for (Intent i : app.getBroadcastIntents()) {
            // With |=, any single refresh broadcast is enough to set the flag.
            refreshed |= Constants.ACTION_REFERSH_MY_CLASSlIST.equals(i.getAction());
        }
        assertTrue(refreshed);
    }

    @Test
    public void noProgressDialogLeftWhenCloudUploadIsOff() throws Exception {
        signIn("parent02", "123456");
        MyClassCreateActivity screen = Robolectric.buildActivity(MyClassCreateActivity.class).setup().get();
        screen.findViewById(R.id.classHeadArea).performClick();
        // Passing true plays the camera and crop steps, each with a 200x200 file.
        Pictures.takePhoto(screen, true);
        // The condition never holds, so this simply lets 1000 ms pass for the background work to
        // finish.
        waitFor(() -> false, 1000);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Any dialog may appear, but none may be a NewProgressDialog that is still showing.
            assertFalse(d instanceof NewProgressDialog && d.isShowing());
        }
    }
}
