/*
 * Lets a user create a class (group) with a name, a description and an optional head image.
 * Picking a head image runs through the camera or album, then a crop, then saving two sizes
 * locally and, when the notice state allows, two uploads whose returned URL becomes the logo path.
 * Pressing done sends the form, including that logo path, to the server. On success it records the
 * class in the local class list, broadcasts refresh notices and returns to the class list screen.
 * The id generated in onCreate ties the local image files, the upload and the create request
 * together.
 */
package com.selmelia.weike.android.activity.myclass;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.andframe.bigapple.ioc.InjectView;
import com.selmelia.andframe.bigapple.utils.ContextUtils;
import com.selmelia.andframe.bigapple.utils.ToastUtils;
import com.selmelia.base.wpcf.util.UUIDUtils;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.activity.BaseActivity;
import com.selmelia.weike.android.asynctask.BaseHttpTask;
import com.selmelia.weike.android.asynctask.CloudUploadTask;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.db.MyClazzListDao;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.Params;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.enums.ImageEnums;
import com.selmelia.weike.android.enums.NewMsgTypeEnum;
import com.selmelia.weike.android.interfaces.AsyncTaskDataCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskFailCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskSuccessCallback;
import com.selmelia.weike.android.util.BitmapUtils;
import com.selmelia.weike.android.util.DateUtils;
import com.selmelia.weike.android.util.ImageContextUtils;
import com.selmelia.weike.android.util.ImageUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.NetWorkUtils;
import com.selmelia.weike.android.util.PermissionManager;
import com.selmelia.weike.android.util.ProgressDialogUtils;
import com.selmelia.weike.android.util.popupwindow.PopupWindowUtils;
import com.selmelia.weike.android.view.NewProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyClassCreateActivity extends BaseActivity {

    /**
     * Request codes for the crop steps; onActivityResult uses them to tell a finished crop from a
     * raw pick, and upyUpload uses them to choose which local file to display. The album pick
     * itself uses the literal code 1.
     */
    private static final int REQUEST_CUT_IMAGE_4_ALBUM = 2; // 从相册中选择进行裁剪
    private static final int REQUEST_CUT_IMAGE_4_CAMERA = 4; // 裁剪照片
    private static final int LOAD_IMAGE_FROM_CAMERA = 3; // 从相机中取得照片

    @InjectView(R.id.rightBtn2)
    private TextView doneBtn;
    @InjectView(R.id.returnBtn)
    private RelativeLayout returnBtn;
    @InjectView(R.id.title)
    private TextView title;
    @InjectView(R.id.classHeadArea)
    private RelativeLayout classHeadArea;
    /**
     * Generated once per screen in onCreate; used both as the groupId sent to the server and as
     * the key for the local head image paths.
     */
    private String classId;

    @InjectView(R.id.nameEt)
    private EditText nameEt;
    @InjectView(R.id.infoEt)
    private EditText infoEt;

    @InjectView(R.id.ivClassHead)
    private ImageView ivClassHead;
    /**
     * Stays empty unless both uploads finish before done is pressed, in which case the create
     * request sends an empty logoPath.
     */
    private String upLogoPath = ""; //班级头像上传返回的地址

    private NoticeDB noticeDb;

    /**
     * Static, so it is fetched once when the class is loaded and shared by every instance of this
     * screen.
     */
    private static MyClazzListDao myClazzListDao = DBManager.getMyClazzListDao();
    private NewProgressDialog progressDialog;

    private Dialog dialog;

    /**
     * Starts from the check in onCreate and is then kept current by the onGranted and onDenied
     * callbacks; the head area click reads it.
     */
    private boolean hasReadPermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_class_create_class);

        // The permission state must be known before initView wires the head area click that
        // depends on it.
        hasReadPermission = PermissionManager.readExternalPermission(this);

        noticeDb = new NoticeDB(this, getLoginedUser().getUserId());
        progressDialog = new NewProgressDialog(this);
        // The id must exist before initHeadPopupWindow and initView, because later crop paths and
        // the create request read it.
        classId = UUIDUtils.createId();
        initHeadPopupWindow();
        initView();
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

    private void initView() {
        title.setText("创建班级");
        returnBtn.setVisibility(View.VISIBLE);
        returnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyClassCreateActivity.this.finish();
            }
        });
        doneBtn.setVisibility(View.VISIBLE);
        doneBtn.setText("完成");
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String name = nameEt.getText().toString().trim();
                final String info = infoEt.getText().toString();
                // The name is trimmed but the description is not, so a name made only of spaces is
                // rejected while the description is sent as typed.
                if (!"".equals(name)) {
                    createClassTask(name, info);
                } else {
                    com.selmelia.andframe.bigapple.utils.ToastUtils.displayTextShort(MyClassCreateActivity.this, "班级名称不能为空!");
                }
            }
        });

        classHeadArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in a fixed order (read permission, then network, then SD card),
                // and the first failing one shows its message and stops before the picker dialog
                // opens.
                if (!hasReadPermission) {
                    com.selmelia.andframe.bigapple.utils.ToastUtils.displayTextShort(MyClassCreateActivity.this, "没有文件读取权限，无法正常使用相册");
                    return;
                }
                if (!ContextUtils.hasNetwork(MyClassCreateActivity.this)) {
                    com.selmelia.andframe.bigapple.utils.ToastUtils.displayTextShort(MyClassCreateActivity.this, "请先连接Wifi或蜂窝网络");
                    return;
                }
                if (!ContextUtils.hasSdCard()) {
                    com.selmelia.andframe.bigapple.utils.ToastUtils.displayTextShort(MyClassCreateActivity.this, "没有安装SD卡时不能使用图片、语音等功能，请安装SD卡");
                    return;
                }
                dialog.show();
            }
        });
    }

    /**
     * 初始化头像选择
     */
    private void initHeadPopupWindow() {
        // Labels and listeners are matched by position: the first label goes with the camera
        // handler and the second with the album handler.
        String[] values = new String[] {getResources().getString(R.string.poput_pat), getResources().getString(R.string.poput_pic)};
        List<PopupWindowUtils.OnPopupItemClick> listeners = new ArrayList<PopupWindowUtils.OnPopupItemClick>();
        listeners.add(new PopupWindowUtils.OnPopupItemClick() {
            @Override
            public void onClick() {// 拍照
                // The camera path also checks the storage state itself, because the captured photo
                // is written to external storage.
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    com.selmelia.weike.android.util.ToastUtils.displayTextShort(MyClassCreateActivity.this, "SD卡不存在");
                    return;
                }
                result = ImageContextUtils.getImageFromCamera(MyClassCreateActivity.this, LOAD_IMAGE_FROM_CAMERA);
                // The capture location is stored in noticeDb so that onActivityResult can read it
                // back to crop and later delete the photo.
                noticeDb.setPhotoUrl(result.getValue().toString());
                dialog.dismiss();
            }
        });
        listeners.add(new PopupWindowUtils.OnPopupItemClick() {
            @Override
            public void onClick() {
                // 相册
                ImageContextUtils.getMediaStoreImageForSingle(MyClassCreateActivity.this, 1);

            }
        });
        dialog = PopupWindowUtils.show(this, values, listeners, "", null, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }
        // Parsed before branching because both the camera crop step and the final temporary file
        // deletion need it.
        final Uri photoUri = Uri.parse(noticeDb.getPhotoUrl()); //临时图片

        //设置班级头像
        if (1 == requestCode) {//相册选择图片处理
            Uri uri = data.getData();
            // Crops the chosen image into the big head path for this classId; the crop result
            // returns with REQUEST_CUT_IMAGE_4_ALBUM and passes through this method again.
            ImageContextUtils.getCutImage(MyClassCreateActivity.this, uri, REQUEST_CUT_IMAGE_4_ALBUM, ImageUtils.getClassHeadPathBig(classId));
            dialog.dismiss();
            return;
        }
        if (LOAD_IMAGE_FROM_CAMERA == requestCode) {//拍照图片处理
            ImageContextUtils.getCutImage(MyClassCreateActivity.this, photoUri, REQUEST_CUT_IMAGE_4_CAMERA, ImageUtils.getClassHeadPathBig(classId));
            return;
        }
        // Only crop results go on to saving and uploading; any other request code ends here. For
        // example, an album pick arrives as 1, starts a crop, and the crop result arrives as 2 and
        // continues below.
        if(requestCode == REQUEST_CUT_IMAGE_4_ALBUM || requestCode == REQUEST_CUT_IMAGE_4_CAMERA){
        }else{
            return;
        }
        //统一进行保存，裁剪图片
        Bitmap myBitmap = null;
        try {
            // The crop wrote its output to the big path, so that file is the source for both saved
            // sizes.
            myBitmap = BitmapFactory.decodeFile(ImageUtils.getClassHeadPathBig(classId));
            if (myBitmap != null) {
                Map<String, String> allPaths = new HashMap<String, String>();
                allPaths.put("s", ImageUtils.getClassHeadPathSmall(classId));
                allPaths.put("l", ImageUtils.getClassHeadPathBig(classId));
                // Writes a 160x160 copy to the small path, then rewrites the big path at 640x640.
                // The small copy must come first because the second call replaces the file that
                // was just decoded.
                BitmapUtils.saveBitmap2FileName(myBitmap, allPaths.get("s"), 160, 160);
                BitmapUtils.saveBitmap2FileName(myBitmap, allPaths.get("l"), 640, 640);
            }
        } catch (Exception e) {
            LogUtils.error("error.out", e);
        }

        if (myBitmap != null) {
            // The progress dialog is shown only when a readable crop is uploaded.
            if (noticeDb.getNoticeState("enable")) {// 存储在又拍云上
                ProgressDialogUtils.show("请稍候...", progressDialog);
                // A new remote folder is built for each crop; upyUpload then appends /l.jpg or
                // /s.jpg to it.
                String remoteHeadImagePath = "/upload/classhead/" + DateUtils.getIndexName() + com.selmelia.andframe.bigapple.utils.uuid.UUIDUtils.createId();
                upyUpload(ImageUtils.getClassHeadPathBig(classId), remoteHeadImagePath, requestCode, false);
            }
        }
        //删除临时图片
        if (requestCode == REQUEST_CUT_IMAGE_4_CAMERA) {
            new File(photoUri.getPath()).delete();
        }
    }

    /**
     * 上传班级头像
     */
    private void upyUpload(String localPath, final String remoteFilePath, final int requestCode, final boolean isOK) {
        // Runs in two stages chained through the success callback. The first call (isOK false)
        // uploads the big file to remoteFilePath/l.jpg, and on success calls itself with the small
        // file and isOK true to upload remoteFilePath/s.jpg. Only the URL returned by the second
        // upload is kept.
        String uploadPath;
        if (isOK) {
            uploadPath = remoteFilePath + "/s.jpg";
        } else {
            uploadPath = remoteFilePath + "/l.jpg";
        }
        Params params = new Params(localPath);
        CloudUploadTask uploadTask = new CloudUploadTask(MyClassCreateActivity.this, false, uploadPath);
        uploadTask.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
            @Override
            public void successCallback(Results result) {
                String upImageUrl = (String) result.getObject();
                if (isOK) {
                    upLogoPath = upImageUrl;
                    String imagePath = "";
                    // The image to display depends on the crop origin: the small file for camera
                    // crops and the big file for album crops. Any other code leaves the path
                    // empty, so the file check fails and the image is loaded from the uploaded URL
                    // instead.
                    if (requestCode == REQUEST_CUT_IMAGE_4_CAMERA) {//照相机照片
                        imagePath = ImageUtils.getClassHeadPathSmall(classId);
                    } else if (requestCode == REQUEST_CUT_IMAGE_4_ALBUM) {//相册照片
                        imagePath = ImageUtils.getClassHeadPathBig(classId);
                    }
                    File file = new File(imagePath);
                    if (file.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                        ivClassHead.setImageBitmap(bitmap);
                    } else {
                        BitmapUtils.loadImg4Url(MyClassCreateActivity.this, ivClassHead, upLogoPath, ImageEnums.AVATAR_SMALL_CLASS);
                    }
                    // The progress dialog opened in onActivityResult is closed only after the
                    // second upload succeeds, or by the fail callback after either upload fails.
                    ProgressDialogUtils.dismiss(handler, progressDialog, MyClassCreateActivity.this);
                } else {
                    upyUpload(ImageUtils.getClassHeadPathSmall(classId), remoteFilePath, requestCode, true);
                }
            }
        });
        uploadTask.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {
            @Override
            public void failCallback(Results results) {
                // A failure in either stage ends the chain, so when the first upload fails the
                // small image is never uploaded and upLogoPath keeps its earlier value.
                ProgressDialogUtils.dismiss(handler, progressDialog, MyClassCreateActivity.this);
                com.selmelia.weike.android.util.ToastUtils.displayTextShort(MyClassCreateActivity.this, "图片上传失败");
            }
        });
        uploadTask.execute(params);
    }

    /**
     * 创建班级的请求
     */
    private void createClassTask(final String name, final String brief) {
        BaseHttpTask baseHttptask = new BaseHttpTask(MyClassCreateActivity.this, true);
        baseHttptask.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
            @Override
            public void successCallback(Results result) {
                // The data callback below reduces the response JSON to its logoPath string, so
                // this value is that string; it is stored as the msgId of the new local class
                // entry.
                String msgId = (String) result.getObject();
                myClazzListDao.addOneClassList(classId, msgId, name, getLoginedUser().getUserId());
                com.selmelia.andframe.bigapple.utils.ToastUtils.displayTextShort(MyClassCreateActivity.this, "创建成功");
                // Two broadcasts go out: a new-message notice of the class-circle type, and a
                // refresh of the class list. The list screen is brought to the front between them,
                // with CLEAR_TOP and SINGLE_TOP.
                Intent broadcastIntent = new Intent(Constants.NOTIFICATION_BROADCAST);
                broadcastIntent.putExtra("new_msg", NewMsgTypeEnum.BANJIQUAN.getValue());
                sendBroadcast(broadcastIntent);

                Intent intent = new Intent(MyClassCreateActivity.this, MyClassActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                //刷新我的班级列表
                sendBroadcast(new Intent(Constants.ACTION_REFERSH_MY_CLASSlIST));

            }
        });
        baseHttptask.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {
            @Override
            public void failCallback(Results result) {
                com.selmelia.andframe.bigapple.utils.ToastUtils.displayTextShort(MyClassCreateActivity.this, result.getMessage());
            }
        });
        baseHttptask.setAsyncTaskDataCallback(new AsyncTaskDataCallback() {
            @Override
            public Object dataCallback(JSONObject data) throws JSONException {
                return data.getString("logoPath");
            }
        });
        // The task receives three Params in order: the user's ticket, the create URL, and the form
        // body.
        Params ticket = new Params(getLoginedUser().getTicket());
        String createUrl = getLoginedUser().getWebsiteConfig().getEtohUrl() + "/group/2/createGroup.htm";
        Params urlParam = new Params(createUrl);
        Map<String, String> param = new HashMap<String, String>();
        param.put("brief", brief);
        param.put("className", name);
        param.put("groupId", classId);
        // Taken from whatever the upload chain has set by the time done is pressed.
        param.put("logoPath", upLogoPath);
        param.put("userId", getLoginedUser().getUserId());
        param.put("osVersion", Build.VERSION.RELEASE);
        param.put("netType", NetWorkUtils.getNetType(MyClassCreateActivity.this));
        Params bodyParams = new Params(param);
        baseHttptask.execute(ticket, urlParam, bodyParams);
        LogUtils.info("info.out", "已经执行了");
    }
}
