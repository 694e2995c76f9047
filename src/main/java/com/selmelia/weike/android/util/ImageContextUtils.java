/*
 * Launches the system camera, gallery picker, multi-picker and crop screens through
 * startActivityForResult, and reads what the multi-picker returns. The multi-select path shares
 * two static fields: getMediaStoreImageForMulti records the cap and the request code, and then
 * keepPickedImages or getPickedImagePaths consumes the result. A multi-pick must therefore be
 * started through this class before its result is read here. Camera and crop write to file Uris
 * that the caller chooses or gets back.
 */
package com.selmelia.weike.android.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.selmelia.andframe.bigapple.asynctask.helper.Result;
import com.selmelia.weike.android.activity.album.TempAlbumResource;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.helper.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 启动系统的拍照、相册选图（单选/多选）和裁剪界面（startActivityForResult）。
 */
public class ImageContextUtils {

    private static final String ACTION_CROP = "com.android.camera.action.CROP";
    /** 头像裁剪输出边长 */
    private static final int CROP_SIZE = 640;

    /** 最近一次多选最多可选的张数 */
    private static int multiMaxCount = Integer.MAX_VALUE;
    /** 等待结果的多选请求码，没有时为 -1 */
    private static int multiRequestCode = -1;

    /**
     * 拍照：照片输出到 Constants.IMAGE_PATH_TEMP 下的新文件；
     * 返回值的 value 为该文件的 file:// 地址（Uri.parse(value).getPath() 即文件路径）
     */
    public static Result<String> getImageFromCamera(Activity activity, int requestCode) {
        // The directory must exist before the camera app writes into it; a random UUID name
        // without dashes keeps repeated shots from overwriting each other.
        File dir = new File(Constants.IMAGE_PATH_TEMP);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, UUID.randomUUID().toString().replace("-", "") + ".jpg");
        Uri uri = Uri.fromFile(file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        activity.startActivityForResult(intent, requestCode);
        // The Uri is returned at once, before the photo exists, so the caller must keep it and
        // read the file in onActivityResult.
        return new Result<String>(true, null, uri.toString());
    }

    /**
     * 从相册选一张图片，结果 data.getData() 为图片 Uri
     */
    public static void getMediaStoreImageForSingle(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 用系统选图界面多选图片（最多 maxCount 张，多出的在 getPickedImagePaths 中舍去）；
     * 结果 Intent 用 getPickedImagePaths 取出
     */
    public static void getMediaStoreImageForMulti(Activity activity, int requestCode, int maxCount) {
        // Both values are stored before launching so the result handler can match the code and
        // apply the cap; a second call before the first result overwrites both.
        multiMaxCount = maxCount;
        multiRequestCode = requestCode;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // With EXTRA_ALLOW_MULTIPLE the picker may return several items in ClipData or a single
        // one in getData, and getPickedImagePaths handles both.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 多选结果中的图片：file:// 给出文件路径，其他（content://）给出 Uri 字符串
     * （ImageUtils.compressImage 两种都能读），最多为最近一次 getMediaStoreImageForMulti 的 maxCount 张
     */
    public static List<String> getPickedImagePaths(Context context, Intent data) {
        List<Uri> uris = new ArrayList<Uri>();
        if (data != null) {
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    Uri uri = clipData.getItemAt(i).getUri();
                    // Null Uris are skipped and duplicates are dropped, while pick order is
                    // preserved.
                    if (uri != null && !uris.contains(uri)) {
                        uris.add(uri);
                    }
                }
            }
            // getData is used only when ClipData produced nothing, which covers a single
            // selection.
            if (uris.isEmpty() && data.getData() != null) {
                uris.add(data.getData());
            }
        }
        List<String> paths = new ArrayList<String>();
        for (Uri uri : uris) {
            // Example: with maxCount 3 and five picked images, only the first three are returned.
            if (paths.size() >= multiMaxCount) {
                break;
            }
            // file Uris become plain paths, and content Uris are kept as their full string.
            if ("file".equals(uri.getScheme())) {
                paths.add(uri.getPath());
            } else {
                paths.add(uri.toString());
            }
        }
        return paths;
    }

    /**
     * 等待中的多选结果返回时（BaseActivity.onActivityResult 调用），把选中的图片按顺序放入 TempAlbumResource
     */
    public static void keepPickedImages(Context context, int requestCode, int resultCode, Intent data) {
        // Results with other request codes are ignored, so this can be called from every
        // onActivityResult. The code is cleared before resultCode is checked, so a cancelled pick
        // also ends the wait.
        if (requestCode != multiRequestCode) {
            return;
        }
        multiRequestCode = -1;
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        for (String path : getPickedImagePaths(context, data)) {
            ImageItem item = new ImageItem();
            item.imagePath = path;
            // Items are appended in pick order to the shared TempAlbumResource.
            TempAlbumResource.addImageItem(item);
        }
    }

    /**
     * 裁剪成正方形，输出 JPEG 到 outputPath（目录不存在时创建）
     */
    public static void getCutImage(Activity activity, Uri source, int requestCode, String outputPath) {
        File output = new File(outputPath);
        File parent = output.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        Intent intent = new Intent(ACTION_CROP);
        intent.setDataAndType(source, "image/*");
        // The read and write grants let the crop activity open the source Uri and write the
        // output.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra("crop", "true");
        // A 1:1 aspect with a 640x640 output, plus scale-up, makes small images still fill the
        // square.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", CROP_SIZE);
        intent.putExtra("outputY", CROP_SIZE);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        // return-data false asks for the result as a file at EXTRA_OUTPUT rather than as a Bitmap
        // inside the Intent.
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        activity.startActivityForResult(intent, requestCode);
    }
}
