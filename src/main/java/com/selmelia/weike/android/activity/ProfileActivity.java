/*
 * Lets the logged-in user view and edit their profile: avatar, display name, phone number and
 * login password. onCreate reads the permission state and user data first, then builds the title
 * bar, avatar view, a three-row list and a two-item photo menu. Choosing a photo goes camera or
 * album, then crop, then onActivityResult resizes the cropped file and uploads it. The upload
 * either goes to cloud storage and sends the server the stored key, or posts the file to the
 * server directly. Edit screens started for a result send back new values, which update the
 * logged-in user, the saved login info and the list.
 */
package com.selmelia.weike.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmelia.andframe.bigapple.bitmap.AfterClearCacheListener;
import com.selmelia.andframe.bigapple.http.client.RequestCallBack;
import com.selmelia.andframe.bigapple.ioc.InjectView;
import com.selmelia.andframe.bigapple.utils.ContextUtils;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.andframe.bigapple.utils.uuid.UUIDUtils;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.asynctask.CloudUploadTask;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.Account;
import com.selmelia.weike.android.entity.Params;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.enums.ImageEnums;
import com.selmelia.weike.android.helper.ApplicationConfigHelper;
import com.selmelia.weike.android.interfaces.AsyncTaskFailCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskSuccessCallback;
import com.selmelia.weike.android.interfaces.NoDoubleClickListener;
import com.selmelia.weike.android.util.BitmapUtils;
import com.selmelia.weike.android.util.DateUtils;
import com.selmelia.weike.android.util.DisplayUtils;
import com.selmelia.weike.android.util.HttpUtils;
import com.selmelia.weike.android.util.ImageContextUtils;
import com.selmelia.weike.android.util.ImageUtils;
import com.selmelia.weike.android.util.JsonUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.PermissionManager;
import com.selmelia.weike.android.util.ProgressDialogUtils;
import com.selmelia.weike.android.util.ToastUtils;
import com.selmelia.weike.android.util.popupwindow.PopupWindowUtils;
import com.selmelia.weike.android.view.NewProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Each edit flow is started with startActivityForResult, and its request code decides which branch
 * of onActivityResult handles the returned data.
 */
public class ProfileActivity extends BaseActivity {
    
    @InjectView(R.id.title)
    private TextView title;
    
    @InjectView(R.id.returnBtn)
    private RelativeLayout returnBtn;
    
    @InjectView(R.id.profileListView)
    private ListView profileListView;
    
    @InjectView(R.id.portraitIv)
    private ImageView portraitIv;
    
    @InjectView(R.id.portraitLayout)
    private RelativeLayout portraitLayout;
    
    /**
     * Created once in setAdapter; the edit handlers call notifyDataSetChanged on it so the rows
     * re-read the user data.
     */
    private ProfileAdapter profileAdapter;
    
    /** 登录密码 */
    private int passwordSet;
    
    /**
     * Pixel value from DisplayUtils.getPxByDp(15f), computed once in initData and used as the left
     * and right margin of the name row's value text.
     */
    private int dp15;
    
    /**
     * Static, so other code can read it after this activity finishes; it is set to true only when
     * the server accepts a new avatar.
     */
    public static boolean updatePortraitFlag = false;
    
    /*头像*/
    private Dialog dialog;
    /**
     * The four image request codes mark the steps of the avatar flow: pick from album, crop the
     * album image, take a camera photo, crop the camera photo.
     */
    private static final int LOAD_IMAGE_FROM_ALBUM = 1;
    private static final int REQUEST_CUT_IMAGE_4_ALBUM = 2;
    private static final int LOAD_IMAGE_FROM_CAMERA = 3;
    private static final int REQUEST_CUT_IMAGE_4_CAMERA = 4;
    /**
     * Holds the camera photo location between launching the camera and its result, and the flag
     * that picks cloud or direct upload.
     */
    private NoticeDB noticeDb;
    private NewProgressDialog progressDialog;
    
    /**
     * Copy of the user's profile passed to the phone and password screens; the edit handlers
     * compare returned values against it to skip updates when nothing changed.
     */
    private Account account = new Account();
    
    /**
     * Result request codes for the profile edit screens; each must differ from the image codes so
     * the switch in onActivityResult can tell them apart.
     */
    private static final int REQUEST_NAME = 12;
    private static final int REQUEST_SEX = 11;
    private static final int REQUEST_PHONE = 16;
    private static final int REQUEST_PWD = 17;
    
    public static final int MODIFY_NAME = 1;
    /** 性别 */
    public static final int MODIFY_SEX = 2;
    /** 科目 */
    public static final int MODIFY_SUBEJCT = 3;
    /**手机号码*/
    public static final int MODIFY_PHONE = 4;
    /**修改密码*/
    public static final int MODIFY_PWD = 5;
    /**设置密码*/
    public static final int SET_PWD = 6;
    
    /**
     * Without read permission the album cannot be used, so the avatar click shows a toast instead
     * of the menu.
     */
    private boolean hasReadPermission = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);
        // Checked before the widgets are built so the avatar click listener sees the current
        // permission state from the start.
        hasReadPermission = PermissionManager.readExternalPermission(this);
        // initData must run before initWidgets, because the adapter reads passwordSet and dp15 and
        // the photo menu uses noticeDb.
        initData();
        initWidgets();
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
    
    private void initData() {
        dp15 = (int)DisplayUtils.getPxByDp(15f);
        noticeDb = getNoticeDB();
        progressDialog = new NewProgressDialog(ProfileActivity.this);
        
        passwordSet = getLoginedUser().getPasswordSet();
        
        account.initAccount(getLoginedUser());
    }
    
    private void initWidgets() {
        
        initTitle();
        
        initPortrait();
        
        setAdapter();
        
        initPopupWindow();
    }
    
    private void initTitle() {
        title.setText("个人信息");
        returnBtn.setVisibility(View.VISIBLE);
        returnBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Returns RESULT_OK with the incoming intent, so the caller can refresh after any
                // edits made here.
                ProfileActivity.this.setResult(RESULT_OK, ProfileActivity.this.getIntent());
                finish();
            }
        });
    }
    
    /**
     * 初始化头像控件
     */
    private void initPortrait() {
        setPortraitIv();
        
        portraitLayout.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The checks run in order (read permission, network, SD card), and only the first
                // failing one is reported.
                if(!hasReadPermission){
                    ToastUtils.displayTextShort(ProfileActivity.this, "没有文件读取权限，无法正常使用相册");
                }else if (!ContextUtils.hasNetwork(ProfileActivity.this)) {
                    ToastUtils.displayTextShort(ProfileActivity.this, "请先连接Wifi或蜂窝网络");
                } else if (!ContextUtils.hasSdCard()) {
                    ToastUtils.displayTextShort(ProfileActivity.this, "没有安装SD卡时不能使用图片、语音等功能，请安装SD卡");
                } else {
                    dialog.show();
                }
            }
        });
    }
    
    /**
     * Resets to the placeholder first so no old avatar shows while the new URL loads; this method
     * runs again after a successful upload.
     */
    private void setPortraitIv() {
        portraitIv.setImageResource(R.drawable.avatar_circle);
        if (!Validators.isEmpty(getLoginedUser().getHeadIcon())) {
            BitmapUtils.loadImg4Url(this, portraitIv, getLoginedUser().getHeadIcon(), ImageEnums.AVATAR_SMALL_C);
                
            // Tapping the avatar opens the full image viewer only when a head icon URL exists.
            portraitIv.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    ActivityHelper.gotoViewImageActivity(ProfileActivity.this, 2, 0,
                        getLoginedUser().getHeadIcon());
                }
            });
        } else {
            // Clears any listener left from an earlier call, so an empty avatar cannot be tapped.
            portraitIv.setOnClickListener(null);
        }
    }
    
    private void setAdapter() {
        profileAdapter = new ProfileAdapter();
        profileListView.setAdapter(profileAdapter);
    }
    
    /**
     * 初始化弹出菜单
     */
    private void initPopupWindow() {
        // Menu labels and actions are matched by index: the first label runs the camera action and
        // the second the album action.
        String[] strs = new String[] {getResources().getString(R.string.poput_pat), getResources().getString(R.string.poput_pic) };
        List<PopupWindowUtils.OnPopupItemClick> actions = new ArrayList<PopupWindowUtils.OnPopupItemClick>();
        actions.add(new PopupWindowUtils.OnPopupItemClick() {
            public void onClick() {
                // The camera photo is written to external storage, so the action stops with a
                // toast when it is not mounted.
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    ToastUtils.displayTextShort(ProfileActivity.this, "SD卡不存在");
                    return;
                }
                result = ImageContextUtils.getImageFromCamera(ProfileActivity.this, LOAD_IMAGE_FROM_CAMERA);
                // Saves the photo location so onActivityResult can read it back after the camera
                // returns.
                noticeDb.setPhotoUrl(result.getValue().toString());
                dialog.dismiss();
            }
        });
        actions.add(new PopupWindowUtils.OnPopupItemClick() {
            public void onClick() {
                ImageContextUtils.getMediaStoreImageForSingle(ProfileActivity.this, LOAD_IMAGE_FROM_ALBUM);
            }
        });
        dialog = PopupWindowUtils.show(ProfileActivity.this, strs, actions, "", null, true);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap bitmap = null;
        
        // A cancelled pick, capture or crop changes nothing; it also skips the super call at the
        // end.
        if (resultCode != RESULT_OK) {
            return;
        }
        
        // Parsed for every result, but it is used only by the camera and camera-crop branches.
        Uri uri = Uri.parse(noticeDb.getPhotoUrl());
        
        switch (requestCode) {
            case LOAD_IMAGE_FROM_ALBUM:
                // Crops the picked album image into the user's big profile path; the crop result
                // comes back as REQUEST_CUT_IMAGE_4_ALBUM.
                ImageContextUtils.getCutImage(ProfileActivity.this, data.getData(), REQUEST_CUT_IMAGE_4_ALBUM,
                    ImageUtils.getProfilePathBig(getLoginedUser().getUserId()));
                dialog.dismiss();
                return;
            // The camera branch crops the saved photo into the same big profile path and leaves
            // the menu to the camera action, which has already dismissed it.
            case LOAD_IMAGE_FROM_CAMERA:
                ImageContextUtils.getCutImage(ProfileActivity.this, uri, REQUEST_CUT_IMAGE_4_CAMERA,
                    ImageUtils.getProfilePathBig(getLoginedUser().getUserId()));
                return;
            case REQUEST_CUT_IMAGE_4_ALBUM:
            case REQUEST_CUT_IMAGE_4_CAMERA:
                try {
                    // Both crop results read the same file, so the two sources share one
                    // resize-and-upload path from here.
                    bitmap = BitmapFactory.decodeFile(ImageUtils.getProfilePathBig(getLoginedUser().getUserId()));
                    if (bitmap != null) {
                        Map<String, String> mpath = new HashMap<String, String>();
                        mpath.put("s", ImageUtils.getProfilePathSmall(getLoginedUser().getUserId()));
                        mpath.put("l", ImageUtils.getProfilePathBig(getLoginedUser().getUserId()));
                        // The one cropped bitmap is saved twice: 160x160 to the small path and
                        // 640x640 back to the big path, and the cloud upload sends both.
                        BitmapUtils.saveBitmap2FileName(bitmap, mpath.get("s"), 160, 160);
                        BitmapUtils.saveBitmap2FileName(bitmap, mpath.get("l"), 640, 640);
                    }
                } catch (Exception e) {
                    // A decode or save failure is only logged; bitmap stays null or the upload
                    // still goes ahead with what was written.
                    LogUtils.error("error.out", e);
                }
                // The progress dialog shown here is dismissed in each upload callback, on both
                // success and failure.
                if (bitmap != null) {
                    ProgressDialogUtils.show("正在更换头像", progressDialog);
                    if (noticeDb.getNoticeState("enable")) {// 云服务是否开启
                        // Builds a cloud folder like /upload/photo/ + index name + unique id;
                        // upyUpload appends /l.jpg and /s.jpg to it.
                        StringBuffer sPath = new StringBuffer("/");
                        sPath.append("upload/photo/");
                        sPath.append(DateUtils.getIndexName());
                        sPath.append(UUIDUtils.createId());
                        upyUpload(ImageUtils.getProfilePathBig(getLoginedUser().getUserId()), sPath.toString(), true);
                    } else {
                        // Direct upload: storeType 0 with an empty pic, so uploadHead attaches the
                        // big file itself.
                        uploadHead(0, "");
                    }
                }
                
                // Deletes the camera's original photo once it has been cropped, whether or not the
                // upload started.
                if (requestCode == REQUEST_CUT_IMAGE_4_CAMERA) {
                    File file = new File(uri.getPath());
                    file.delete();
                }
                // The image branches return early, so super.onActivityResult runs only for the
                // edit codes and the default case.
                return;
            case REQUEST_NAME:
                if (data != null) {
                    String targetStr = data.getStringExtra("content");
                    // Only a changed name updates the user, the saved login info and the list; an
                    // unchanged value does nothing.
                    if (!StringUtils.equals(targetStr, account.getNickname())) {
                        getLoginedUser().setNickName(targetStr);
                        ApplicationConfigHelper.setLastLoginUserInfo(getLoginedUser());
                        account.setNickname(targetStr);
                        profileAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case REQUEST_SEX:
                if (data != null) {
                    String targetStr = data.getStringExtra("content");
                    if (!StringUtils.equals(targetStr, account.getSexStr())) {
                        getLoginedUser().setSexName(targetStr);
                        ApplicationConfigHelper.setLastLoginUserInfo(getLoginedUser());
                        // 男 maps to 1 and 女 to 2; any other text updates the user's sex name but
                        // leaves account's sex value as it was.
                        if ("男".equals(targetStr)) {
                            account.setSex(1);
                        } else if ("女".equals(targetStr)) {
                            account.setSex(2);
                        }
                        profileAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case REQUEST_PHONE:
                if (data != null) {
                    String targetStr = data.getStringExtra("content");
                    if (!StringUtils.equals(targetStr, account.getPhone())) {
                        getLoginedUser().setPhone(targetStr);
                        ApplicationConfigHelper.setLastLoginUserInfo(getLoginedUser());
                        account.setPhone(targetStr);
                        profileAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case REQUEST_PWD:
                // Re-reads the flag from the logged-in user rather than the result intent, so the
                // row shows whatever the password screen stored there.
                passwordSet = getLoginedUser().getPasswordSet();
                profileAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * 上传头像到云存储，先传大图，再传小图
     */
    private void upyUpload(String localFile, String savePath, final boolean again) {
        // again=true uploads the big file as l.jpg; on success it calls itself with again=false
        // for the small file as s.jpg in the same folder.
        String sFileName = again ? savePath + "/l.jpg" : savePath + "/s.jpg";
        Params params = new Params(localFile);
        CloudUploadTask ct = new CloudUploadTask(ProfileActivity.this, false, sFileName);
        ct.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
            @Override
            public void successCallback(Results result) {
                // Only the key of the second (small) upload reaches uploadHead; the big file's key
                // is not used.
                String sKey = (String)result.getObject();
                if (!again) {
                    uploadHead(1, sKey);
                } else {
                    upyUpload(ImageUtils.getProfilePathSmall(getLoginedUser().getUserId()), savePath, false);
                }
            }
        });
        ct.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {
            @Override
            public void failCallback(Results result) {
                // A failure in either upload step ends the flow: the dialog closes and the server
                // is not told.
                ProgressDialogUtils.dismiss(ProfileActivity.this.handler, progressDialog, ProfileActivity.this);
                ToastUtils.displayTextShort(ProfileActivity.this,"图片上传失败");
            }
        });
        ct.execute(params);
    }
    
    /**
     * storeType 1 sends the cloud key in pic with no file; storeType 0 sends an empty pic and
     * attaches the big file as fileItem.
     */
    private void uploadHead(final int storeType, String pic) {
        String userId = getLoginedUser().getUserId();
        String requestUrl = getLoginedUser().getWebsiteConfig().getEtohUrl() + "/user/modifyPhoto.htm";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userId", userId);
        params.put("pic", pic);
        params.put("storeType", Integer.toString(storeType));
        
        HashMap<String, java.io.File> fileParams = new HashMap<String, java.io.File>();
        if (storeType == 0) {
            fileParams.put("fileItem", new File(ImageUtils.getProfilePathBig(userId)));
        }
        HttpUtils.uploadFile(requestUrl, params, userId, fileParams, new RequestCallBack<String>() {
            @Override
            public void onSuccess(String responseInfo) {
                LogUtils.debug("debug.out", responseInfo);
                boolean res = false;
                String message = "";
                try {
                    JSONObject response = new JSONObject(responseInfo);
                    // Success requires the field success to be exactly the string 1; a parse error
                    // leaves res false and the failure toast shows.
                    res = "1".equals(response.getString("success"));
                    message = JsonUtils.getString(response, "message");
                } catch (Exception e) {
                    LogUtils.error("error.out", e);
                }
                if (res) {
                    updatePortraitFlag = true;
                    ToastUtils.displayTextShort(ProfileActivity.this,"头像已上传");
                    // The old icon URL and the local big path are taken before the user is
                    // updated, so the stale cache entries can be cleared.
                    String cName = getLoginedUser().getHeadIcon();
                    String cPath = ImageUtils.getProfilePathBig(getLoginedUser().getUserId());
                    // The server's message field is taken as the new head icon URL and saved to
                    // the login info before the avatar view reloads.
                    getLoginedUser().setHeadIcon(message);
                    ApplicationConfigHelper.setLastLoginUserInfo(getLoginedUser());
                    // 重新加载头像
                    setPortraitIv();
                    BitmapUtils.clearByKey(cName, null);// 刷新
                    // Clears both size variants of the old icon: for example, a URL ending in
                    // /s.jpg also has its /l.jpg counterpart removed.
                    BitmapUtils.clearByKey(cName.replace("/s.jpg", "/l.jpg"), null);// 刷新
                    BitmapUtils.clearByKey(cPath, new AfterClearCacheListener() {// 刷新
                        @Override
                        public void afterClearCache(int status) {
                        }
                    });
                } else {
                    ToastUtils.displayTextShort(ProfileActivity.this,"头像上传失败，请检查网络是否稳定");
                }
                ProgressDialogUtils.dismiss(ProfileActivity.this.handler, progressDialog, ProfileActivity.this);
            }
            
            @Override
            public void onFailure(Throwable error, int errorCode, String msg) {
                ProgressDialogUtils.dismiss(ProfileActivity.this.handler, progressDialog, ProfileActivity.this);
                ToastUtils.displayTextShort(ProfileActivity.this,"头像上传失败");
            }
        });
    }
    
    /**
     * 用户信息适配器
     */
    private class ProfileAdapter extends BaseAdapter {
        
        @Override
        public int getCount() {
            return 3;
        }
        
        @Override
        public Object getItem(int position) {
            return null;
        }
        
        @Override
        public long getItemId(int position) {
            return 0;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored, so each call inflates a fresh row and no text or listener
            // carries over from a recycled view.
            View layout = LayoutInflater.from(ProfileActivity.this).inflate(R.layout.listview_item_profile, null);
            RelativeLayout itemLayout = (RelativeLayout)layout.findViewById(R.id.itemLayout);
            TextView t1 = (TextView)layout.findViewById(R.id.t1);
            TextView t2 = (TextView)layout.findViewById(R.id.t2);
            ImageView rightIv = (ImageView)layout.findViewById(R.id.rightIcon);
            
            itemLayout.setMinimumHeight((int)DisplayUtils.getPxByDp(53f));
            switch (position) {
                case 0:
                    t1.setText("名字");
                    t2.setText(getLoginedUser().getNickName());
                    // The name row has no arrow and no click listener; its value text gets 15dp
                    // margins in place of the missing icon.
                    rightIv.setVisibility(View.GONE);
                    
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)t2.getLayoutParams();
                    lp.setMargins(dp15, 0, dp15, 0);
                    break;
                case 1:
                    t1.setText("手机号");
                    // Both a null and an empty phone show 未绑定.
                    t2.setText((getLoginedUser().getPhone() == null || "".equals(getLoginedUser().getPhone())) ? "未绑定" : getLoginedUser().getPhone());
                    itemLayout.setOnClickListener(new NoDoubleClickListener() {
                        @Override
                        public void onNoDoubleClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(ProfileActivity.this, BindOrChangePhoneActivity.class);
                            Bundle bundle = new Bundle();
                            // Passes the account copy to the phone screen; a changed number comes
                            // back under content and is handled in the REQUEST_PHONE branch.
                            bundle.putSerializable("account_str", account);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, REQUEST_PHONE);
                        }
                    });
                    break;
                
                case 2:
                    t1.setText("登录密码");
                    if (passwordSet == 0) {
                        t2.setText("修改");
                    } else {
                        t2.setText("未设置");
                    }
                    itemLayout.setOnClickListener(new NoDoubleClickListener() {
                        
                        @Override
                        public void onNoDoubleClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(ProfileActivity.this, SubContentActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                            Bundle bundle = new Bundle();
                            // The title is chosen from passwordSet when the row is clicked, so it
                            // matches the text the row shows.
                            if (passwordSet == 0) {
                                bundle.putString("title", "修改密码");
                            } else {
                                bundle.putString("title", "设置密码");
                            }
                            bundle.putSerializable("account_str", account);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, REQUEST_PWD);
                        }
                    });
                    break;
            }
            return layout;
        }
    }
    
}
