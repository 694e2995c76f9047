/*
 * Drives the create-circle screen the way a user would: tap the icon area, pick an album picture,
 * answer the crop request, fill in name and brief, then send. The first test checks the circle
 * record in backend state, the two stored icon sizes and the broadcast that carries the new
 * circle. The second test picks an icon as parent02 and checks that the stored logoPath stays
 * empty.
 */
package com.selmelia.weike.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.weike.android.activity.mycircle.CreateCircleActivity;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.entity.MyCircle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A circle created with an icon picked from the album and cropped. */
public class CreateCircleTest extends AppTestBase {

    @Test
    public void createsCircleWithAlbumIcon() throws Exception {
        // The circle is later found in backend state by its name, not by its owner.
        signIn("parent01", "123456");
        final CreateCircleActivity screen = Robolectric.buildActivity(CreateCircleActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(screen);

        screen.findViewById(R.id.circle_icon_area).performClick();
        Pictures.tapInLatestDialog(screen.getString(R.string.poput_pic));
        // Delivering the album result needs this same request intent, so it is kept.
        ShadowActivity.IntentForResult album = shadow.getNextStartedActivityForResult();
        // A real 900x700 JPEG is written so the screen has a readable file to pass on to the crop
        // step.
        Uri picked = Uri.fromFile(Pictures.jpeg(Constants.IMAGE_PATH_TEMP + "album-circle.jpg", 900, 700));
        shadow.receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // The album result makes the screen start a crop request, and its EXTRA_OUTPUT names the
        // file the crop screen must leave behind.
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The 640x640 crop is what is later expected back as l.jpg.
        Pictures.jpeg(cropped.getPath(), 640, 640);
        // The crop reply carries no data, so the screen has to read the file at the output path it
        // chose.
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());

        ((EditText) screen.findViewById(R.id.circle_name)).setText("亲子阅读圈");
        ((EditText) screen.findViewById(R.id.circle_remark)).setText("周末一起读绘本");
        screen.findViewById(R.id.rightBtn2).performClick();
        // The test treats the screen finishing as the end of the send, and waits up to 20000 ms
        // for it.
        assertTrue(waitFor(screen::isFinishing, 20000));

        JSONObject circle = null;
        JSONArray circles = backend.state().getJSONArray("circles");
        // If several circles share the name, the last match wins.
        for (int i = 0; i < circles.size(); i++) {
            if ("亲子阅读圈".equals(circles.getJSONObject(i).getString("name"))) {
                circle = circles.getJSONObject(i);
            }
        }
        assertNotNull(circle);
        assertEquals("周末一起读绘本", circle.getString("brief"));
        String logo = circle.getString("logoPath");
        assertTrue(logo, logo.matches("http://files\\.example/upload/circle/[^.]+/s\\.jpg"));
        // Strips the host prefix and the trailing /s.jpg, so .../upload/circle/abc/s.jpg gives
        // /upload/circle/abc.
        String folder = logo.substring("http://files.example".length(), logo.length() - "/s.jpg".length());
        // The small file is shrunk to 160x160, while the large one keeps the crop's 640x640.
        assertEquals("160,160", Pictures.size(backend.file(folder + "/s.jpg")));
        assertEquals("640,640", Pictures.size(backend.file(folder + "/l.jpg")));

        Intent broadcast = null;
        // The last broadcast with the create-circle action is kept.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (Constants.CREATE_CIRCLE_BROADCAST.equals(i.getAction())) {
                broadcast = i;
            }
        }
        // The MyCircle under "newCircle" must match the backend record by id and icon URL.
        MyCircle created = (MyCircle) broadcast.getSerializableExtra("newCircle");
        assertEquals(circle.getString("circleId"), created.getId());
        assertEquals(logo, created.getHeadIcon());
    }

    @Test
    public void createsCircleWithIconWhenCloudUploadIsOff() throws Exception {
        signIn("parent02", "123456");
        final CreateCircleActivity screen = Robolectric.buildActivity(CreateCircleActivity.class).setup().get();
        screen.findViewById(R.id.circle_icon_area).performClick();
        // Passing false plays the album pick and then the crop, each with a 200x200 file.
        Pictures.takePhoto(screen, false);
        ((EditText) screen.findViewById(R.id.circle_name)).setText("无云圈");
        screen.findViewById(R.id.rightBtn2).performClick();
        assertTrue(waitFor(screen::isFinishing, 10000));
        JSONArray circles = backend.state().getJSONArray("circles");
        // Relies on the new circle being appended as the last entry.
        JSONObject circle = circles.getJSONObject(circles.size() - 1);
        assertEquals("无云圈", circle.getString("name"));
        // An icon was picked, yet the stored logoPath is the empty string.
        assertEquals("", circle.getString("logoPath"));
    }
}
