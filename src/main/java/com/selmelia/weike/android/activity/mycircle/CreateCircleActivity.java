/*
 * Screen for creating a new circle from a name, a brief and an optional cropped icon, then posting
 * it to the server. The complete button checks the input; if a cropped icon exists and the
 * "enable" notice state is on, it uploads the large image and then the small one through chained
 * CloudUploadTask callbacks, and only then calls createCircle. createCircle sends the form with
 * BaseHttpTask and, on success, broadcasts the new MyCircle and closes the screen. The camera or
 * album picker sends its results to onActivityResult, which crops the image and saves it under
 * circleId.
 */
package com.selmelia.weike.android.activity.mycircle;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.andframe.bigapple.ioc.InjectView;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.andframe.bigapple.utils.uuid.UUIDUtils;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.activity.ActivityHelper;
import com.selmelia.weike.android.activity.BaseActivity;
import com.selmelia.weike.android.asynctask.BaseHttpTask;
import com.selmelia.weike.android.asynctask.CloudUploadTask;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.MyCircle;
import com.selmelia.weike.android.entity.Params;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.interfaces.AsyncTaskDataCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskFailCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskSuccessCallback;
import com.selmelia.weike.android.util.BitmapUtils;
import com.selmelia.weike.android.util.ContextUtils;
import com.selmelia.weike.android.util.DateUtils;
import com.selmelia.weike.android.util.DisplayUtils;
import com.selmelia.weike.android.util.ImageContextUtils;
import com.selmelia.weike.android.util.ImageUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.PermissionManager;
import com.selmelia.weike.android.util.ProgressDialogUtils;
import com.selmelia.weike.android.util.StringUtil;
import com.selmelia.weike.android.util.ToastUtils;
import com.selmelia.weike.android.util.popupwindow.PopupWindowUtils;
import com.selmelia.weike.android.util.popupwindow.PopupWindowUtils.OnPopupItemClick;
import com.selmelia.weike.android.view.NewProgressDialog;
import com.selmelia.weike.android.view.textview.CanDoubleClickTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import solid.ren.skinlibrary.utils.SkinResourcesUtils;

// 创建圈子
public class CreateCircleActivity extends BaseActivity {
    @InjectView(R.id.frameHead)
    private RelativeLayout frameHead;
    @InjectView(R.id.returnBtn)
    private RelativeLayout returnBtn;
    @InjectView(R.id.title)
    private CanDoubleClickTextView title;
    @InjectView(R.id.rightBtn2)
    private Button completeBtn;
    
    @InjectView(R.id.circle_icon)
    private ImageView circleIcon;
    @InjectView(R.id.circle_name)
    private EditText circleName;
    @InjectView(R.id.circle_remark)
    private EditText circleRemark;
    @InjectView(R.id.circle_remark_area)
    private LinearLayout circleRemarkArea;
    @InjectView(R.id.circle_icon_area)
    private RelativeLayout circleIconArea;
    @InjectView(R.id.circle_member_limit)
    private TextView memberLimit;

    /**
     * Picker popup built in initIconPopupWindow; shown by the icon area's listener and dismissed
     * after a camera or album choice.
     */
    private Dialog dialog;
    private NoticeDB noticeDb;
    /**
     * Becomes true only once a crop result decodes to a bitmap; it then routes the complete button
     * through the image upload instead of a plain create.
     */
    private boolean isNeedUpload = false;

    /**
     * Captured from the inputs when complete is pressed and read later by createCircle and
     * sendSuccessBroadCast, so both send the same values.
     */
    private String name;
    private String brief;
    /**
     * Generated once per screen and used both as the local key for the cropped image files and as
     * the circleId sent to the server.
     */
    private String circleId;

    /**
     * Request codes for startActivityForResult: the album and camera each have their own crop
     * code, so onActivityResult knows whether a temporary camera file must be deleted.
     */
    private static final int LOAD_IMAGE_FROM_ALBUM = 1;
    private static final int REQUEST_CUT_IMAGE_4_ALBUM = 2;
    private static final int LOAD_IMAGE_FROM_CAMERA = 3;
    private static final int REQUEST_CUT_IMAGE_4_CAMERA = 4;
    private NewProgressDialog progressDialog;
    /**
     * Set from PermissionManager at startup, then kept current by onGranted and onDenied; the icon
     * area checks it before opening the picker.
     */
    private boolean hasReadPermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_circle);

        hasReadPermission = PermissionManager.readExternalPermission(this);
        noticeDb = new NoticeDB(this, getLoginedUser().getUserId());
        progressDialog = new NewProgressDialog(this);
        circleId = UUIDUtils.createId();

        // The member limit label comes from preferences, with a built-in fallback text when the
        // key is absent.
        String memberLimitText = getPreferenceModel().getString("circle.member.limited", "圈子人数上限50人");
        memberLimit.setText(memberLimitText);

        // initIconPopupWindow must run before any tap on the icon area, because that tap calls
        // dialog.show().
        initTitle();
        setLimitLayout();
        initIconPopupWindow();
        initEvent();
    }

    @Override
    public void onGranted() {
        super.onGranted();
        hasReadPermission = true;
    }

    @Override
    public void onDenied(String permission) {
        super.onDenied(permission);
        hasReadPermission = false;
    }

    private void initTitle() {
        returnBtn.setVisibility(View.VISIBLE);
        returnBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        title.setText("创建圈子");

        completeBtn.setVisibility(View.VISIBLE);
        completeBtn.setText("完成");
        completeBtn.setEnabled(true);
        completeBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                name = circleName.getEditableText().toString().trim();
                brief = circleRemark.getEditableText().toString().trim();

                if (Validators.isEmpty(name)) {
                    ToastUtils.displayTextShort(CreateCircleActivity.this, "请输入圈子名称");
                    return;
                }

                // getRealLength is compared against twice the character count in the messages, so
                // the limit is measured in the units that method returns, not in String.length().
                if (StringUtil.getRealLength(name) > 30) { // 圈子名称，最多15个中文字符
                    ToastUtils.displayTextShort(CreateCircleActivity.this, "圈子名称不能超过15个汉字");
                    return;
                }

                if (StringUtil.getRealLength(brief) > 100) { // 圈子的简介最多50个中文字符
                    ToastUtils.displayTextShort(CreateCircleActivity.this, "圈子简介不能超过50个汉字");
                    return;
                }

                // Checked last, so input errors are reported even when offline.
                if (!ContextUtils.hasNetwork(CreateCircleActivity.this)) {
                    ToastUtils.displayTextShort(CreateCircleActivity.this, "请先连接WIFI或蜂窝网络");
                    return;
                }

                // Disabled to block duplicate submissions; only the failure callback in
                // createCircle turns it back on, and success closes the screen.
                completeBtn.setEnabled(false);

                if (isNeedUpload) {
                    // When the "enable" notice state is off, the circle is created without a logo
                    // even though a cropped image exists.
                    if (noticeDb.getNoticeState("enable")) {
                        // The progress dialog is shown here, so later createCircle calls on this
                        // path pass false and do not open a second one.
                        ProgressDialogUtils.show("请稍候...", progressDialog);
                        // The remote folder name is a date-based index plus a fresh UUID;
                        // upyUpload appends "/l.jpg" or "/s.jpg" to it.
                        String saveFilePath = "/upload/circle/" + DateUtils.getIndexName() + UUIDUtils.createId();
                        upyUpload(ImageUtils.getCirclePathBig(circleId), saveFilePath, true);
                    } else { createCircle("", true); }
                }
                else {
                    // Without a cropped image the icon is reset to the default and its viewer
                    // click is replaced with an empty listener.
                    circleIcon.setImageDrawable(SkinResourcesUtils.getDrawable(R.drawable.icon_my_circle_list));
                    circleIcon.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });

                    createCircle("", true);
                }
            }
        });
    }

    private void initEvent() {
        circleIconArea.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three preconditions are checked in order: read permission, network, then
                // external storage. Each one stops with its own toast.
                if (!hasReadPermission) {
                    ToastUtils.displayTextShort(CreateCircleActivity.this, "没有文件读取权限，无法正常使用相册");
                    return;
                }

                if (!ContextUtils.hasNetwork(CreateCircleActivity.this)) {
                    ToastUtils.displayTextShort(CreateCircleActivity.this, "请先连接Wifi或蜂窝网络");
                    return;
                }

                if (!ContextUtils.hasSdCard()) {
                    ToastUtils.displayTextShort(CreateCircleActivity.this, "没有安装SD卡时不能使用图片、语音等功能，请安装SD卡");
                    return;
                }

                dialog.show();
            }
        });
    }

    /**
     * Builds the local MyCircle for the new circle: the logged-in user as owner, the current time
     * as share time, no unread items and topics allowed, then sends it as the "newCircle" extra of
     * a broadcast. headIcon is the logoPath from the server response; an empty value is stored as
     * "".
     */
    private void sendSuccessBroadCast(String headIcon) {
        MyCircle mycircle = new MyCircle();
        mycircle.setId(circleId);
        mycircle.setOwner_id(getLoginedUser().getUserId());
        mycircle.setName(name);
        mycircle.setShareTime(new Date().getTime());
        mycircle.setSummary("");
        mycircle.setUnReadStatus(0);
        mycircle.setAllowSendTopic(1);

        if (Validators.isEmpty(headIcon)) {
            mycircle.setHeadIcon("");
        }
        else {
            mycircle.setHeadIcon(headIcon);
        }

        final Intent intent = new Intent(Constants.CREATE_CIRCLE_BROADCAST);
        intent.putExtra("newCircle", mycircle);
        sendBroadcast(intent);
    }

    private void initIconPopupWindow() {
        // The button names and the listeners are matched by position: the first item (poput_pat)
        // opens the camera and the second (poput_pic) opens the album.
        String[] btnNames = {getResources().getString(R.string.poput_pat), getResources().getString(R.string.poput_pic)};
        List<OnPopupItemClick> onClicks = new ArrayList<OnPopupItemClick>();
        onClicks.add(new OnPopupItemClick() {
            @Override
            public void onClick() {
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    ToastUtils.displayTextShort(CreateCircleActivity.this, "SD卡不存在");
                    return;
                }

                result = ImageContextUtils.getImageFromCamera(CreateCircleActivity.this, LOAD_IMAGE_FROM_CAMERA);
                // The camera output URI is saved in noticeDb so onActivityResult can read it back
                // when the camera and crop screens return.
                noticeDb.setPhotoUrl(result.getValue().toString());
                dialog.dismiss();
            }
        });

        onClicks.add(new OnPopupItemClick() {
            @Override
            public void onClick() {
                // Unlike the camera item, this one leaves the dialog open; onActivityResult
                // dismisses it when the album returns.
                ImageContextUtils.getMediaStoreImageForSingle(CreateCircleActivity.this, LOAD_IMAGE_FROM_ALBUM);
            }
        });

        dialog = PopupWindowUtils.show(this, btnNames, onClicks, "", null, true);
    }

    /**
     * Screen metrics are read once, outside the listener. The listener removes itself on its first
     * call, so the positioning runs only once after the first layout pass.
     */
    private void setLimitLayout() {
        final int height = DisplayUtils.getDisplayMetrics(this).heightPixels;
        final int bottomNavigationBarHeight = DisplayUtils.getNavigationBarHeight(this);
        final int statusBarHeight = DisplayUtils.getStatusBarHeight(this);

        circleRemarkArea.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                circleRemarkArea.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // Bottom edge of the remark area on screen, counting the header above it.
                float bottom = circleRemarkArea.getTop() + circleRemarkArea.getMeasuredHeight() + frameHead.getMeasuredHeight();
                float limitBottomDistance = height - statusBarHeight - bottom - bottomNavigationBarHeight; // 底部的间隙

                int bottomPadding = DisplayUtils.getRealPx(CreateCircleActivity.this, 100);
                // Worked example: a height of 1920, status bar 60 and no navigation bar, with the
                // remark area at top 400, 300 high and a 150 header, give bottom 850 and a gap of
                // 1010. With a padding of 300 px and a 14sp text of 42 px, the top margin is 1010
                // - 300 - 42 = 668, which places the limit label near the bottom of the screen.
                float bottomMargin = limitBottomDistance - bottomPadding - DisplayUtils.getPxBySp(CreateCircleActivity.this, 14);
                int topMargin = (int) bottomMargin;

                ((RelativeLayout.LayoutParams) memberLimit.getLayoutParams()).setMargins(0, topMargin, 0, 0);
                memberLimit.setPadding(0, 0, 0, bottomPadding);
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera, album or crop leaves the current icon and isNeedUpload as they were.
        if (resultCode != RESULT_OK) {
            return;
        }
        // Parsed before the switch, but only the camera branches use it: as the crop source and as
        // the temporary file deleted after cropping.
        Uri uri = Uri.parse(noticeDb.getPhotoUrl());
        switch (requestCode) {
            case LOAD_IMAGE_FROM_ALBUM: // 相册返回
                // The crop output is written to the large-image path for this circleId, which the
                // crop branch below decodes.
                ImageContextUtils.getCutImage(this, data.getData(), REQUEST_CUT_IMAGE_4_ALBUM, ImageUtils.getCirclePathBig(circleId));
                dialog.dismiss();
                break;
            case REQUEST_CUT_IMAGE_4_ALBUM: // 裁切图片返回
            case REQUEST_CUT_IMAGE_4_CAMERA: {
                Bitmap croppedBitmap = null;
                try {
                    // The crop result is read from the large-image path, then written again as a
                    // 160x160 small image and a 640x640 large image. The large file is overwritten
                    // with the resized version.
                    croppedBitmap = BitmapFactory.decodeFile(ImageUtils.getCirclePathBig(circleId));
                    if (croppedBitmap != null) {
                        isNeedUpload = true;
                        final Map<String, String> finalUrl = new HashMap<String, String>();

                        finalUrl.put("s", ImageUtils.getCirclePathSmall(circleId));
                        finalUrl.put("l", ImageUtils.getCirclePathBig(circleId));

                        BitmapUtils.saveBitmap2FileName(croppedBitmap, finalUrl.get("s"), 160, 160);// 保存新的小图
                        BitmapUtils.saveBitmap2FileName(croppedBitmap, finalUrl.get("l"), 640, 640);// 保存新的大图
                    }
                    else {
                        isNeedUpload = false;
                    }
                }
                catch (Exception e) {
                    // An exception after a successful decode still leaves croppedBitmap set, so
                    // the preview below is shown even though one of the saves failed.
                    LogUtils.error("error.out", e);
                }

                if (croppedBitmap != null) {
                    circleIcon.setImageBitmap(croppedBitmap);
                    // Tapping the preview opens the image viewer on the saved large file.
                    circleIcon.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityHelper.gotoViewImageActivity(CreateCircleActivity.this, 2, 0, ImageUtils.getCirclePathBig(circleId));
                        }
                    });
                }

                if (requestCode == REQUEST_CUT_IMAGE_4_CAMERA) {
                    // Only the camera flow removes its original photo; the album source image is
                    // left untouched.
                    new File(uri.getPath()).delete();
                }
            }
                break;
            case LOAD_IMAGE_FROM_CAMERA: // 相机返回
                ImageContextUtils.getCutImage(this, uri, REQUEST_CUT_IMAGE_4_CAMERA, ImageUtils.getCirclePathBig(circleId));
                break;

            default:
                break;
        }
    }

    /**
     * Uploads one image size per call. again=true uploads the large image to "<base>/l.jpg"; its
     * success calls this method again with again=false for the small image at "<base>/s.jpg", and
     * that success calls createCircle with the returned path. Any missing file or failed upload
     * falls back to creating the circle without a logo.
     */
    private void upyUpload(String path, String saveFilePath, final boolean again) {
        // A missing local file means the resize step did not produce it; the circle is still
        // created, with an empty logo.
        if (!new File(path).exists()) {
            ToastUtils.displayTextShort(this, "图片压缩失败");
            circleIcon.setImageDrawable(SkinResourcesUtils.getDrawable(R.drawable.icon_my_circle_list));
            circleIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            createCircle("", false);
            return;
        }

        Params params = new Params(path);

        // Keeps the base folder before the suffix is added, so the second call builds
        // "<base>/s.jpg" rather than "<base>/l.jpg/s.jpg".
        final String finalSaveFilePath = saveFilePath;
        if (again) {
            saveFilePath += "/l.jpg";
        }
        else {
            saveFilePath += "/s.jpg";
        }

        CloudUploadTask cloudUploadTask = new CloudUploadTask(this, false, saveFilePath);

        cloudUploadTask.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
            public void successCallback(Results results) {
                // Only the small image's returned path is sent to the server as logoPath; the
                // large upload's result is used only to start the next step.
                String logoPath = (String) results.getObject();

                if (!again) {// 第2张图： 小图

                    createCircle(logoPath, false);
                }
                else {// 第一张图： 大图

                    upyUpload(ImageUtils.getCirclePathSmall(circleId), finalSaveFilePath, false);
                }
            }
        });

        cloudUploadTask.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {

            @Override
            public void failCallback(Results results) {
                ToastUtils.displayTextShort(CreateCircleActivity.this, "头像上传失败");
                circleIcon.setImageDrawable(SkinResourcesUtils.getDrawable(R.drawable.icon_my_circle_list));
                circleIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                // A failed upload of either size ends the chain; the circle is still created, with
                // an empty logo and the default icon shown.
                createCircle("", false);

            }
        });

        cloudUploadTask.execute(params);
    }

    /**
     * Posts the form to "<etohUrl>/circle/create.json". needProgressDialog tells BaseHttpTask
     * whether to show its own progress UI; the upload path passes false because it already showed
     * progressDialog. Success closes the screen and failure re-enables the complete button for
     * another try.
     */
    private void createCircle(String logoPath, boolean needProgressDialog) {
        BaseHttpTask task = new BaseHttpTask(this, needProgressDialog);
        task.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
            @Override
            public void successCallback(Results results) {
                ProgressDialogUtils.dismiss(handler, progressDialog, CreateCircleActivity.this);
                ToastUtils.displayTextShort(CreateCircleActivity.this, "创建成功");
                sendSuccessBroadCast((String) results.getObject());
                finish();
            }
        });
        task.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {
            @Override
            public void failCallback(Results results) {
                ProgressDialogUtils.dismiss(handler, progressDialog, CreateCircleActivity.this);
                ToastUtils.displayTextShort(CreateCircleActivity.this, results.getMessage());
                completeBtn.setEnabled(true);
            }
        });

        task.setAsyncTaskDataCallback(new AsyncTaskDataCallback() {
            @Override
            public Object dataCallback(JSONObject jsonObject) throws JSONException {
                // The success result object is the "logoPath" field of the response JSON, which
                // sendSuccessBroadCast then uses as the head icon.
                return jsonObject.getString("logoPath");
            }
        });

        Params ticketParams = new Params(getLoginedUser().getTicket());
        String url = getLoginedUser().getWebsiteConfig().getEtohUrl() + "/circle/create.json";
        Params urlParams = new Params(url);
        Map<String, String> parametersMap = new HashMap<String, String>();
        parametersMap.put("userId", getLoginedUser().getUserId());
        // ownerType sends the numeric value of the logged-in user's type.
        parametersMap.put("ownerType", String.valueOf(getLoginedUser().getUserType().getValue()));
        parametersMap.put("circleId", circleId);
        parametersMap.put("name", name);
        parametersMap.put("brief", brief);
        if (Validators.isEmpty(logoPath)) {
            parametersMap.put("logoPath", "");
        }
        else {
            parametersMap.put("logoPath", logoPath);
        }
        Params bodyParams = new Params(parametersMap);

        // The ticket, URL and form body are passed to BaseHttpTask in this order.
        task.execute(ticketParams, urlParams, bodyParams);
    }
}
