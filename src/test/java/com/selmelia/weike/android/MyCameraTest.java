/*
 * Covers the camera screen's three paths. Choosing the camera item in the write-share sheet opens
 * MyCameraActivity, which starts the system capture request; its result is forwarded back so the
 * share screen keeps a resized copy of the photo. With isMyCamera set, the in-app camera takes a
 * shot through the surface and autofocus callbacks and stores a file path in NoticeDB. Without
 * external storage, the screen shows a toast and finishes before asking for any capture.
 */
package com.selmelia.weike.android;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.selmelia.weike.android.activity.learning.LearningWriteShareActivity;
import com.selmelia.weike.android.activity.learning.MyCameraActivity;
import com.selmelia.weike.android.db.NoticeDB;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera screen takes a photo, keeps its path in NoticeDB and hands it back to the screen that asked. */
public class MyCameraTest extends AppTestBase {

    @Test
    public void systemCameraHandsPhotoBackToWriteShare() throws Exception {
        signIn("parent01", "123456");
        // The static selection list is cleared, so only this photo is counted.
        LearningWriteShareActivity.allSelectImageList.clear();
        LearningWriteShareActivity share = Robolectric.buildActivity(LearningWriteShareActivity.class).setup().get();
        share.findViewById(R.id.album_item_photo).performClick();
        // The camera item opens MyCameraActivity for result rather than the system camera
        // directly.
        Pictures.tapInLatestDialog(share.getString(R.string.poput_pat));
        ShadowActivity.IntentForResult asked = shadowOf(share).getNextStartedActivityForResult();
        assertEquals(MyCameraActivity.class.getName(), asked.intent.getComponent().getClassName());

        // The camera screen is built with the asking intent, and on setup it starts the system
        // capture request.
        MyCameraActivity camera = Robolectric.buildActivity(MyCameraActivity.class, asked.intent).setup().get();
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri photo = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Pictures.jpeg(photo.getPath(), 1600, 1200);
        // The capture reply has no data, so the screen must rely on the output path it chose.
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertTrue(camera.isFinishing());
        // NoticeDB for p1001 stores the photo's URI string.
        assertEquals(photo.toString(), new NoticeDB(camera, "p1001").getPhotoUrl());

        // Hands the camera screen's result code and intent to the share screen, as the system
        // would.
        shadowOf(share).receiveResult(asked.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        assertEquals(1, LearningWriteShareActivity.allSelectImageList.size());
        String kept = LearningWriteShareActivity.allSelectImageList.get(0);
        // 1000x750 keeps the 4:3 ratio of 1600x1200, scaled by 0.625.
        assertEquals("1000,750", Pictures.size(java.nio.file.Files.readAllBytes(new File(kept).toPath())));
    }

    @Test
    public void inAppCameraKeepsShotPath() throws Exception {
        signIn("parent01", "123456");
        // isMyCamera true selects the in-app camera drawn on the surface.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyCameraActivity.class).putExtra("isMyCamera", true);
        MyCameraActivity screen = Robolectric.buildActivity(MyCameraActivity.class, intent).setup().get();
        SurfaceView surface = screen.findViewById(R.id.cameraSurface);
        // Calls each registered surface callback with a 720x1280 size, as a real surface would on
        // creation.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surface.getHolder());
            c.surfaceChanged(surface.getHolder(), 0, 720, 1280);
        }
        screen.findViewById(R.id.cameraShutter).performClick();
        // The private camera field is read to reach the Camera the screen opened.
        Field f = MyCameraActivity.class.getDeclaredField("camera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(screen);
        // A successful autofocus leads to the shot, a RESULT_OK result and finishing.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        String path = new NoticeDB(screen, "p1001").getPhotoUrl();
        // Here the stored value is a plain path to an existing file.
        assertTrue(path, new File(path).isFile());
    }

    @Test
    public void withoutSdCardTheCameraDoesNotStart() throws Exception {
        signIn("parent01", "123456");
        // Reports external storage as removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        MyCameraActivity screen = Robolectric.buildActivity(MyCameraActivity.class).setup().get();
        assertEquals("发送失败：SDCard不存在,相机功能暂时无法使用", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // No capture request was started.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }
}
