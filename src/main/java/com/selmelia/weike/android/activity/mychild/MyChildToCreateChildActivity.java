/*
 * Lets a logged-in parent create a child account from a name, password, relationship and an
 * optional head picture, then sends them to the server. A child id made in onCreate is shared by
 * every step: it names the local head image files, goes in the create request and keys the local
 * child list row. Picking a head runs through onActivityResult in order: camera or album, then
 * crop into the big head file, then resized copies, then upyUpload sends both to cloud storage and
 * leaves the small image's URL in upLogoPath. The done button checks the fields and calls
 * getChildCreateTask, which sends upLogoPath as avatarUrl, so a head not yet uploaded goes as an
 * empty string. On success the child is saved locally, a refresh broadcast is sent and the child
 * list screen is brought forward.
 */
package com.selmelia.weike.android.activity.mychild;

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
import com.selmelia.weike.android.db.MyChildListDao;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.Params;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.enums.ImageEnums;
import com.selmelia.weike.android.enums.ParentsType;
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
import com.selmelia.weike.android.util.SecurityUtils;
import com.selmelia.weike.android.util.popupwindow.PopupWindowUtils;
import com.selmelia.weike.android.view.NewProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyChildToCreateChildActivity extends BaseActivity {
    
    @InjectView(R.id.title)
    private TextView title;
    
    @InjectView(R.id.rightBtn2)
    private TextView doneBtn;
    
    @InjectView(R.id.returnBtn)
    private RelativeLayout returnBtn;
    
    @InjectView(R.id.nameEt)
    private EditText nameEt;
    
    @InjectView(R.id.passwordEt)
    private EditText passwordEt;
    
    @InjectView(R.id.relationArea)
    private RelativeLayout relationArea;
    
    @InjectView(R.id.relationTv)
    private TextView relationTv;
    
    @InjectView(R.id.ivChildHead)
    private ImageView ivChildHead;
    
    @InjectView(R.id.childHeadArea)
    private RelativeLayout childHeadArea;
    
    /**
     * Remote URL of the uploaded small head image; it stays empty until the second upload step
     * succeeds, and is sent as avatarUrl with whatever value it has when done is pressed.
     */
    private String upLogoPath = "";
    
    /**
     * Relationship code from the picker; empty means none chosen, which blocks the done button. It
     * is also passed back to the picker under type_val.
     */
    private String relationVal = "";
    
    /**
     * Camera/album popup, built in initHeadPopupWindow and shown by the head area's click
     * listener.
     */
    private Dialog dialog;
    
    private static final int REQUEST_RELATION = 15;
    
    private NoticeDB noticeDb;
    
    /**
     * Set once per onCreate, so one activity instance keeps the same id for the local head file
     * paths, the create request and the local database row.
     */
    private String childId;
    
    private String oldChildName;
    
    public static final String CHILDID = "child_id";
    
    public static final String CHILDNAME = "child_name";
    
    private NewProgressDialog progressDialog;
    
    /**
     * Static, so it is fetched once when the class loads and shared by every instance.
     */
    private static MyChildListDao myChildListDao = DBManager.getMyChildListDao();
    
    // 请求相机
    private static final int LOAD_IMAGE_FROM_CAMERA = 3;
    
    /**
     * Codes 3 and 4 form the camera path (capture, then crop); the album path uses the literal 1
     * for picking, then crop code 2.
     */
    private static final int REQUEST_CUT_IMAGE_4_CAMERA = 4;
    
    // 裁剪图片
    private static final int REQUEST_CUT_IMAGE_4_ALBUM = 2;
    
    /**
     * Set from the permission check in onCreate and then by onGranted and onDenied; while false
     * the head area will not open the picker.
     */
    private boolean hasReadPermission  = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_child_create_child);
        hasReadPermission = PermissionManager.readExternalPermission(this);
        // Keyed by user id; here it holds the camera photo URI between starting the camera and
        // getting its result, and its "enable" state decides whether a cropped head is uploaded.
        noticeDb = new NoticeDB(this, this.getLoginedUser().getUserId());
        progressDialog = new NewProgressDialog(this);
        
        childId = UUIDUtils.createId();
        initHeadPopupWindow();
        this.initView();
    }
    
    @Override
    public void onGranted(){
        super.onGranted();
        hasReadPermission = true;
    }
    
    @Override
    public void onDenied(String permission){
        super.onDenied(permission);
        hasReadPermission = false;
    }
    
    private void initView() {
        title.setText("创建孩子账号");
        returnBtn.setVisibility(View.VISIBLE);
        returnBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                MyChildToCreateChildActivity.this.finish();
            }
        });
        
        relationTv.setText("请选择");
        relationArea.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MyChildToCreateChildActivity.this, MyChildRelationshipChoseActivity.class);
                Bundle data = new Bundle();
                // The picker's answer comes back with REQUEST_RELATION and is read in
                // onActivityResult.
                data.putString("type_val", relationVal);// 类型
                intent.putExtras(data);
                startActivityForResult(intent, REQUEST_RELATION);
            }
        });
        
        doneBtn.setVisibility(View.VISIBLE);
        doneBtn.setText("完成");
        doneBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Checks run as name, password, relationship, then length, and the first failure
                // shows a toast and stops; a trimmed password "12345" passes the empty check but
                // fails the length check, while "123456" passes.
                final String name = nameEt.getText().toString().trim();
                String password = passwordEt.getText().toString().trim();
                if ("".equals(name)) {
                    ToastUtils.displayTextShort(MyChildToCreateChildActivity.this, "孩子姓名不能为空!");
                    return;
                }
                if ("".equals(password)) {
                    ToastUtils.displayTextShort(MyChildToCreateChildActivity.this, "孩子密码不能为空!");
                    return;
                }
                if ("".equals(relationVal)) {
                    ToastUtils.displayTextShort(MyChildToCreateChildActivity.this, "请选择孩子与我的关系!");
                    return;
                }
                if (password.length() < 6) {
                    ToastUtils.displayTextShort(MyChildToCreateChildActivity.this, "请输入6位以上的孩子密码!");
                    return;
                }
                // Exceptions thrown while building or starting the request are only printed, so
                // the user sees no message.
                try {
                    getChildCreateTask(name, password, relationVal);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        
        childHeadArea.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Permission, network and external storage must all pass, in that order, before
                // the popup opens.
                if(!hasReadPermission){
                    ToastUtils.displayTextShort(MyChildToCreateChildActivity.this, "没有文件读取权限，无法正常使用相册");
                    return;
                }
                if (!ContextUtils.hasNetwork(MyChildToCreateChildActivity.this)) {
                    ToastUtils.displayTextShort(MyChildToCreateChildActivity.this, "请先连接Wifi或蜂窝网络");
                    return;
                }
                if (!ContextUtils.hasSdCard()) {
                    ToastUtils.displayTextShort(MyChildToCreateChildActivity.this,
                            "没有安装SD卡时不能使用图片、语音等功能，请安装SD卡");
                    return;
                }
                dialog.show();
            }
        });
        
    }
    
    /**
     * The first action in actionLis goes with the first string of arr and the second with the
     * second.
     */
    private void initHeadPopupWindow() {
        final String[] arr = new String[] { this.getResources().getString(R.string.poput_pat),
                this.getResources().getString(R.string.poput_pic) };
        List<PopupWindowUtils.OnPopupItemClick> actionLis = new ArrayList<PopupWindowUtils.OnPopupItemClick>();
        actionLis.add(new PopupWindowUtils.OnPopupItemClick() {
            
            @Override
            public void onClick() {
                // The camera action stores the photo URI in noticeDb so onActivityResult can find
                // the file after the camera returns.
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {// 判断SD卡状态
                    com.selmelia.weike.android.util.ToastUtils.displayTextShort(MyChildToCreateChildActivity.this, "SD卡不存在");
                } else {
                    result = ImageContextUtils.getImageFromCamera(MyChildToCreateChildActivity.this, LOAD_IMAGE_FROM_CAMERA);
                    noticeDb.setPhotoUrl(result.getValue().toString());
                    dialog.dismiss();
                }
            }
        });
        
        // The album pick uses request code 1, which onActivityResult matches literally and sends
        // on to cropping; the popup is dismissed there rather than here.
        actionLis.add(new PopupWindowUtils.OnPopupItemClick() {
            
            @Override
            public void onClick() {
                // 从相册选图
                ImageContextUtils.getMediaStoreImageForSingle(MyChildToCreateChildActivity.this, 1);
            }
        });
        
        dialog = PopupWindowUtils.show(this, arr, actionLis, "", null, true);
    }
    
    /**
     * Passes three Params in order (service ticket, URL, body) and runs the task asynchronously;
     * the callbacks run later, so this method returns before the account exists.
     */
    private void getChildCreateTask(final String name, String password, String type) throws Exception {
        BaseHttpTask baseHttpTask = new BaseHttpTask(this, true);
        baseHttpTask.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
            
            @Override
            public void successCallback(Results results) {
                // The object comes from the data callback below, which reads avatarUrl from the
                // response JSON, so the server's value, not upLogoPath, is stored locally.
                String avatarUrl = (String) results.getObject();
                // 插入本地数据库
                myChildListDao.addOneChildList(childId, name, avatarUrl, getLoginedUser().getUserId());
                sendBroadcast(new Intent(Constants.ACTION_REFERSH_MY_CHILDlIST));
                ToastUtils.displayTextLong(MyChildToCreateChildActivity.this, "创建孩子成功!");
                Intent intent = new Intent(MyChildToCreateChildActivity.this, MyChildListActivity.class);
                // CLEAR_TOP with SINGLE_TOP returns to an existing MyChildListActivity in the
                // task, removing this screen above it, instead of stacking a second list.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
        baseHttpTask.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {
            
            @Override
            public void failCallback(Results results) {
                ToastUtils.displayTextLong(MyChildToCreateChildActivity.this, results.getMessage());
            }
        });
        baseHttpTask.setAsyncTaskDataCallback(new AsyncTaskDataCallback() {
            
            @Override
            public Object dataCallback(JSONObject json) throws JSONException {
                return json.getString("avatarUrl");
            }
        });
        // 服务ticket
        Params serviceTicketParams = new Params(getLoginedUser().getTicket());
        
        // The endpoint is the user's configured base URL plus a fixed path.
        String url = this.getLoginedUser().getWebsiteConfig().getEtohUrl() + "/group/2/createChildAccount.htm";
        Params urlParams = new Params(url);
        
        Map<String, String> param = new HashMap<String, String>();
        param.put("childId", childId);
        // Empty when no head was uploaded or its upload has not finished yet.
        param.put("avatarUrl", upLogoPath);
        param.put("realName", name);
        // Only the encrypted password goes into the body.
        param.put("password", SecurityUtils.encrypt(password, "YOUR_ENCRYPTION_KEY"));
        param.put("relationship", type);
        param.put("userId", this.getLoginedUser().getUserId());
        param.put("osVersion", Build.VERSION.RELEASE);
        param.put("netType", NetWorkUtils.getNetType(this));
        Params bodyParams = new Params(param);
        baseHttpTask.execute(serviceTicketParams, urlParams, bodyParams);
        LogUtils.info("info.out", "已经执行了");
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results of every request code are ignored, so a cancelled crop leaves the
        // previous head in place.
        if (resultCode != RESULT_OK) {
            return;
        }
        // Read before the request code is checked; only the camera and camera-crop branches use
        // it.
        Uri headUri = Uri.parse(noticeDb.getPhotoUrl());// 头像地址
        
        // 处理相册访问到的图片
        if (1 == requestCode) {
            // Both pick paths crop into the same big head file for childId; the crop comes back as
            // code 2 for album or 4 for camera, handled by the third branch.
            ImageContextUtils.getCutImage(this, data.getData(), REQUEST_CUT_IMAGE_4_ALBUM,
                    ImageUtils.getChildHeadPathBig(childId));// 剪切图片
            dialog.dismiss();
        }
        // 处理相机摄像获得的图片
        else if (LOAD_IMAGE_FROM_CAMERA == requestCode) {
            ImageContextUtils.getCutImage(this, headUri, REQUEST_CUT_IMAGE_4_CAMERA,
                    ImageUtils.getChildHeadPathBig(childId));// 剪切图片
        }
        // 处理裁剪后的图片
        else if (requestCode == REQUEST_CUT_IMAGE_4_ALBUM || requestCode == REQUEST_CUT_IMAGE_4_CAMERA) {
            Bitmap bitmap = null;
            try {
                // The cropped file is decoded and written back as two squares, 160x160 small and
                // 640x640 big, the big one overwriting the crop output at the same path.
                bitmap = BitmapFactory.decodeFile(ImageUtils.getChildHeadPathBig(childId));
                if (bitmap != null) {
                    Map<String, String> urls = new HashMap<String, String>();
                    // 方图
                    urls.put("s", ImageUtils.getChildHeadPathSmall(childId));
                    
                    urls.put("l", ImageUtils.getChildHeadPathBig(childId));
                    BitmapUtils.saveBitmap2FileName(bitmap, urls.get("s"), 160, 160);
                    BitmapUtils.saveBitmap2FileName(bitmap, urls.get("l"), 640, 640);
                }
            } catch (Exception e) {
                LogUtils.error("error.out", e);
            }
            
            if (bitmap != null) {
                // Upload runs only when a bitmap was decoded and the "enable" state is true;
                // otherwise this result leaves upLogoPath unchanged.
                if (this.noticeDb.getNoticeState("enable")) {
                    ProgressDialogUtils.show("请稍候...", progressDialog);
                    // The remote folder is DateUtils.getIndexName() plus a new id, so each crop
                    // uploads to a new folder; upyUpload appends /l.jpg and /s.jpg to it.
                    String upyFile = "/upload/classhead/" + DateUtils.getIndexName()
                            + com.selmelia.andframe.bigapple.utils.uuid.UUIDUtils.createId();
                    upyUpload(ImageUtils.getChildHeadPathBig(childId), upyFile, requestCode, false);
                }
            }
            // After a camera crop the raw capture at headUri is deleted, whether or not the upload
            // ran, leaving only the cropped head files.
            if (requestCode == REQUEST_CUT_IMAGE_4_CAMERA) {
                File file = new File(headUri.getPath());
                file.delete();
            }
        }
        // 选择关系
        else if (REQUEST_RELATION == requestCode) {
            if (data != null) {
                // ParentsType.valueOfStr maps the returned code to the description shown in
                // relationTv.
                relationVal = data.getStringExtra("type_val");
                String relationValStr = ParentsType.valueOfStr(relationVal).getDescription();
                relationTv.setText(relationValStr);
            }
        }
    }
    
    /**
     * Uploads run in two steps. The first call (isOk false) sends fileName under "/l.jpg". On
     * success it calls itself with the small head file and isOk true, which sends it under
     * "/s.jpg". Only that second success sets upLogoPath and closes the progress dialog.
     */
    private void upyUpload(final String fileName, final String upyFile, final int action, final boolean isOk) {
        
        String upurl;
        if (isOk) {
            upurl = upyFile + "/s.jpg";
        } else {
            upurl = upyFile + "/l.jpg";
        }
        
        // Each call uploads one local file: the big head in the first step, the small one in the
        // second.
        Params params = new Params(fileName);
        CloudUploadTask uploadTask = new CloudUploadTask(this, false, upurl);
        uploadTask.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
            
            @Override
            public void successCallback(Results results) {
                String url = (String) results.getObject();
                if (isOk) {
                    upLogoPath = url;
                    String localPath = "";
                    // Camera results show the small local file and album results the big one; if
                    // that file is missing, the image is loaded from the uploaded URL instead.
                    if (action == REQUEST_CUT_IMAGE_4_CAMERA) {
                        localPath = ImageUtils.getChildHeadPathSmall(childId);
                    } else if (action == REQUEST_CUT_IMAGE_4_ALBUM) {
                        localPath = ImageUtils.getChildHeadPathBig(childId);
                    }
                    File file = new File(localPath);
                    if (file.exists()) {
                        Bitmap bm = BitmapFactory.decodeFile(localPath);
                        ivChildHead.setImageBitmap(bm);
                    } else {
                        BitmapUtils.loadImg4Url(MyChildToCreateChildActivity.this, ivChildHead, upLogoPath,
                                ImageEnums.AVATAR_SMALL_5R);
                    }
                    ProgressDialogUtils.dismiss(handler, progressDialog, MyChildToCreateChildActivity.this);
                } else {
                    // Both steps share the same upyFile folder and action, so the two images end
                    // up side by side remotely.
                    upyUpload(ImageUtils.getChildHeadPathSmall(childId), upyFile, action, true);
                }
            }
        });
        uploadTask.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {
            
            @Override
            public void failCallback(Results results) {
                // A failure at either step closes the progress dialog and shows a toast;
                // upLogoPath keeps its earlier value, and a first-step failure means the second
                // step never runs.
                ProgressDialogUtils.dismiss(handler, progressDialog, MyChildToCreateChildActivity.this);
                com.selmelia.weike.android.util.ToastUtils.displayTextShort(MyChildToCreateChildActivity.this, "图片上传失败");
            }
        });
        uploadTask.execute(params);
    }
}
