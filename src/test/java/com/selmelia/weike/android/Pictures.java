package com.selmelia.weike.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Test support: real image files (as a camera, album or crop screen leaves them) and taps in the app's choice sheets. */
public final class Pictures {
    private Pictures() {
    }

    /** Writes a w x h JPEG to path, as the camera or crop screen would. */
    public static File jpeg(String path, int w, int h) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        return file;
    }

    /** "width,height" of an image held in bytes. */
    public static String size(byte[] image) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image, 0, image.length, o);
        return o.outWidth + "," + o.outHeight;
    }

    /** Taps the item showing text in the dialog shown last (the photo/album sheet). */
    public static void tapInLatestDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View item = find(dialog.getWindow().getDecorView(), text);
        if (item == null) {
            throw new AssertionError("no \"" + text + "\" in the dialog");
        }
        item.performClick();
    }

    /** Plays the camera (or album) and crop screens for the head area just tapped, the way the system answers them. */
    public static void takePhoto(Activity a, boolean camera) throws Exception {
        ShadowActivity sa = shadowOf(a);
        tapInLatestDialog(a.getString(camera ? R.string.poput_pat : R.string.poput_pic));
        Intent pick = sa.getNextStartedActivityForResult().intent;
        Intent pickResult = null;
        if (camera) {
            jpeg(((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), 200, 200);
        } else {
            Uri album = Uri.fromFile(new File(a.getCacheDir(), "album.jpg"));
            jpeg(album.getPath(), 200, 200);
            pickResult = new Intent().setData(album);
        }
        sa.receiveResult(pick, Activity.RESULT_OK, pickResult);
        Intent crop = sa.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        jpeg(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), 200, 200);
        sa.receiveResult(crop, Activity.RESULT_OK, new Intent());
    }

    /** The view under v that shows text, or null. */
    public static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
