/*
 * Shows and edits one child's profile for the logged-in parent: avatar, name, relationship,
 * WeikeCode and the classes the child belongs to, and lets the parent unbind the child. On
 * creation the child id and name come from the launching intent. getChildInfo then fetches details
 * from the server; the parse step writes them through the local DAOs, and the success callback
 * reads them back into a MyChildInfoType for setPageData and setShowView. Edits happen in other
 * activities and return through onActivityResult, keyed by request code. The avatar goes through a
 * picker or the camera, then a crop, a resize into two files and an upload that ends in
 * uploadHead, while a broadcast receiver reloads the class list from the database for as long as
 * the activity lives.
 */
package com.selmelia.weike.android.activity.mychild;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.andframe.bigapple.bitmap.AfterClearCacheListener;
import com.selmelia.andframe.bigapple.http.client.RequestCallBack;
import com.selmelia.andframe.bigapple.ioc.InjectView;
import com.selmelia.andframe.bigapple.utils.ContextUtils;
import com.selmelia.andframe.bigapple.utils.ToastUtils;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.andframe.bigapple.utils.uuid.UUIDUtils;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.activity.ActivityHelper;
import com.selmelia.weike.android.activity.BaseActivity;
import com.selmelia.weike.android.activity.BaseActivity2;
import com.selmelia.weike.android.activity.myclass.MyClassInfoActivity;
import com.selmelia.weike.android.activity.myclass.MyClassSearchAddActivity;
import com.selmelia.weike.android.activity.myclass.MyClassSettingActivity;
import com.selmelia.weike.android.asynctask.BaseHttpTask;
import com.selmelia.weike.android.asynctask.CloudUploadTask;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.ContactClassMemberDao;
import com.selmelia.weike.android.db.ContactSchoolMemberDao;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.db.EtohUserDaoAdapter;
import com.selmelia.weike.android.db.FriendDaoAdapter;
import com.selmelia.weike.android.db.HomePageMsgListDaoAdapter;
import com.selmelia.weike.android.db.MyChildInClassDao;
import com.selmelia.weike.android.db.MyChildInfoDao;
import com.selmelia.weike.android.db.MyChildListDao;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.MyChildInClass;
import com.selmelia.weike.android.entity.MyChildInfo;
import com.selmelia.weike.android.entity.MyChildInfoType;
import com.selmelia.weike.android.entity.MyChildList;
import com.selmelia.weike.android.entity.Params;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.entity.Student;
import com.selmelia.weike.android.enums.ImageEnums;
import com.selmelia.weike.android.enums.NewMsgTypeEnum;
import com.selmelia.weike.android.enums.ParentsType;
import com.selmelia.weike.android.enums.UserType;
import com.selmelia.weike.android.helper.ApplicationConfigHelper;
import com.selmelia.weike.android.interfaces.AsyncTaskDataCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskFailCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskSuccessCallback;
import com.selmelia.weike.android.tabfragment.BaseFragmentActivity;
import com.selmelia.weike.android.util.AreaPackageConfig;
import com.selmelia.weike.android.util.BitmapUtils;
import com.selmelia.weike.android.util.DateUtils;
import com.selmelia.weike.android.util.DisplayUtils;
import com.selmelia.weike.android.util.HttpUtils;
import com.selmelia.weike.android.util.ImageContextUtils;
import com.selmelia.weike.android.util.ImageUtils;
import com.selmelia.weike.android.util.JsonEntityUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.NetWorkUtils;
import com.selmelia.weike.android.util.PermissionManager;
import com.selmelia.weike.android.util.ProgressDialogUtils;
import com.selmelia.weike.android.util.ReceiverUtils;
import com.selmelia.weike.android.util.alterdialog.CommonDialogUtils;
import com.selmelia.weike.android.util.alterdialog.CommonDialogUtils.CancelOnclickListner;
import com.selmelia.weike.android.util.alterdialog.CommonDialogUtils.OkOnclickListner;
import com.selmelia.weike.android.util.popupwindow.PopupWindowUtils;
import com.selmelia.weike.android.util.popupwindow.PopupWindowUtils.OnPopupItemClick;
import com.selmelia.weike.android.view.NewProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import solid.ren.skinlibrary.utils.SkinResourcesUtils;

/**
 * Relies on BaseActivity for getLoginedUser, setLoginedUser, the handler and result fields, and
 * the onGranted and onDenied permission callbacks overridden below.
 */
public class MyChildInfoActivity extends BaseActivity {
    /**
     * Request codes for startActivityForResult, dispatched in onActivityResult. The album picker
     * passes the literal 1 from initHeadPopupWindow, so onActivityResult handles it as case 1 and
     * not as a named constant.
     */
    private static final int REQUEST_NAME = 12;// 修改姓名
    private static final int LOAD_IMAGE_FROM_CAMERA = 3;// 拍照
    private static final int REQUEST_BRIEF = 13;
    private static final int REQUEST_SUBJECT = 14;
    private static final int REQUEST_RELATION = 15;
    /**
     * The two crop codes are the second stage of the avatar flow: a picker or camera result starts
     * a crop with one of them, and the crop result triggers resizing and upload.
     */
    private static final int REQUEST_CUT_IMAGE_4_ALBUM = 2;
    private static final int REQUEST_CUT_IMAGE_4_CAMERA = 4;

    @InjectView(R.id.title)
    private TextView title;
    @InjectView(R.id.returnBtn)
    private RelativeLayout returnBtn;
    @InjectView(R.id.rightBtn2)
    private TextView settingBtn;

    @InjectView(R.id.childHeadArea)
    private RelativeLayout childHeadArea;
    @InjectView(R.id.subjectArea)
    private RelativeLayout relationArea;
    @InjectView(R.id.childNameArea)
    private RelativeLayout childNameArea;
    @InjectView(R.id.pwdArea)
    private RelativeLayout pwdArea;
    @InjectView(R.id.addToClassArea)
    private RelativeLayout addToClassArea;

    @InjectView(R.id.ivChildHead)
    private ImageView ivChildHead;
    @InjectView(R.id.childNameTv)
    private TextView childNameTv;
    @InjectView(R.id.relationTv)
    private TextView relationTv;

    @InjectView(R.id.childNameArrow)
    private ImageView childNameArrow;
    @InjectView(R.id.childHeadAreaArrow)
    private ImageView childHeadAreaArrow;
    @InjectView(R.id.relationArrow)
    private ImageView relationArrow;
    @InjectView(R.id.weiKeCodeTv)
    private TextView weiKeCodeTv;

    @InjectView(R.id.rootLayout)
    private RelativeLayout rootLayout;

    @InjectView(R.id.listView)
    private ListView listView;

    @InjectView(R.id.noClassResult)
    private TextView noClassResult;

    @InjectView(R.id.rightBtn)
    private ImageView rightBtn;
    @InjectView(R.id.rightBtnArea)
    private LinearLayout rightBtnArea;
    @InjectView(R.id.viewLayout)
    private RelativeLayout viewLayout;

    @InjectView(R.id.weike_number)
    private TextView weikeNumber;

    /**
     * Identifies the child in every request, DAO query and avatar file path; read once from the
     * CHILDID extra in onCreate.
     */
    private String childId;
    private String childName;
    private String groupId;
    private String schoolId;
    /**
     * Set by setPageData from the local database row. ClassAdapter reads its mapType, and
     * uploadHead reads and replaces its head URL, so both depend on setPageData having run first.
     */
    private MyChildInfo golbalChildInfo;
    private List<MyChildInClass> golbalClazzList;
    /**
     * Current relationship code and its display text; both are passed to the relationship chooser
     * and replaced when it returns.
     */
    private String golbalRelationCode;
    private String relationName;

    /**
     * Intent and bundle keys shared with the name, password, relationship and class screens
     * started from here.
     */
    public final static String CHILDID = "child_id";
    public final static String CHILDNAME = "child_name";
    public final static String SCHOOLID = "school_id";

    private Dialog dialog;

    /**
     * Static, so these DAOs are fetched from DBManager once, when the class loads, and shared by
     * every instance; the four after them are fetched per instance.
     */
    private static MyChildInfoDao myChildInfoDao = DBManager.getMyChildInfoDao();
    private static MyChildInClassDao myChildInClassDao = DBManager.getMyChildInClassDao();
    private static MyChildListDao myChildListDao = DBManager.getMyChildListDao();
    private static EtohUserDaoAdapter etohUserDaoAdapter = DBManager.getEtohUserDaoAdapter();
    private HomePageMsgListDaoAdapter homePageMsgListDaoAdapter = DBManager.getHomePageMsgListDaoAdapter();
    private FriendDaoAdapter friendDaoAdapter = DBManager.getFriendDaoAdapter();
    private ContactClassMemberDao contactClassMemberAdapter = DBManager.getContactClassMemberDaoAdapter();
    private ContactSchoolMemberDao contactSchoolMemberAdapter = DBManager.getContactSchoolMemberDaoAdapter();

    /**
     * Per-user store opened in onCreate. Here it carries the camera photo URI across the camera
     * round trip and holds the enable flag that chooses between the cloud and the direct avatar
     * upload.
     */
    private NoticeDB noticeDb;
    ArrayList<String> resultCodeList = new ArrayList<String>();
    private NewProgressDialog progressDialog;
    /**
     * Public static flag set to true after a successful avatar update; this class never resets it.
     */
    public static boolean updateClassHeadFlag;

    private ClassAdapter adapter;

    private Dialog unBindChildDialog;

    /**
     * Gate for the avatar picker; it starts from PermissionManager in onCreate and then follows
     * the permission callbacks.
     */
    private boolean hasReadPermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_child_info);

        // Read before initView so that the avatar click handler sees the current permission state.
        hasReadPermission = PermissionManager.readExternalPermission(this);

        // noticeDb and progressDialog must exist before the avatar flow can run. childId and
        // childName must be read before initView, which uses them for the title and starts the
        // network fetch.
        noticeDb = new NoticeDB(this, getLoginedUser().getUserId());
        progressDialog = new NewProgressDialog(this);
        childId = getIntent().getStringExtra(CHILDID);
        childName = getIntent().getStringExtra(CHILDNAME);

        initView();
        // Builds the photo-source dialog that the avatar click in initView shows; it is only shown
        // on click, so building it after initView is enough.
        initHeadPopupWindow();
        initReceiver();
    }

    /**
     * Permission callbacks keep hasReadPermission in step with later grants or denials.
     */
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

        weikeNumber.setText(AreaPackageConfig.getAppShortNumber());

        title.setText(childName);

        returnBtn.setVisibility(View.VISIBLE);
        returnBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always reports RESULT_OK with the incoming intent, whatever changed on this
                // screen.
                setResult(RESULT_OK, getIntent());
                finish();
            }
        });

        settingBtn.setVisibility(View.GONE);
        settingBtn.setText("设置");
        settingBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MyChildInfoActivity.this, MyClassSettingActivity.class);
                intent.putExtra("class_id", childId);
                startActivity(intent);
            }

        });

        childHeadArea.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The checks run in this order: permission, network, SD card. The first failure
                // shows a toast and returns before the picker dialog opens.
                if (!hasReadPermission) {
                    ToastUtils.displayTextShort(MyChildInfoActivity.this, "没有文件读取权限，无法正常使用相册");
                    return;
                }

                if (!ContextUtils.hasNetwork(MyChildInfoActivity.this)) {
                    com.selmelia.weike.android.util.ToastUtils.displayTextShort(MyChildInfoActivity.this, "请先连接Wifi或蜂窝网络");
                    return;
                }
                if (!ContextUtils.hasSdCard()) {
                    com.selmelia.weike.android.util.ToastUtils.displayTextShort(MyChildInfoActivity.this, "没有安装SD卡时不能使用图片、语音等功能，请安装SD卡");
                    return;
                }

                // The dialog was built by initHeadPopupWindow during onCreate.
                dialog.show();
            }
        });

        childNameArea.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MyChildInfoActivity.this, MyChildModifyChildNameActivity.class);
                Bundle b = new Bundle();
                b.putString(CHILDNAME, childName);
                b.putString(CHILDID, childId);
                intent.putExtras(b);
                // Handled in onActivityResult under REQUEST_NAME, which reads the new name back
                // from child_name.
                startActivityForResult(intent, REQUEST_NAME);
            }
        });

        pwdArea.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setClass(MyChildInfoActivity.this, MyChildModifyChildPasswordActivity.class);
                Bundle b = new Bundle();
                b.putString(CHILDID, childId);
                intent.putExtras(b);
                // Started without a request code, so nothing on this screen reacts when the
                // password screen closes.
                startActivity(intent);
            }
        });

        relationArea.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MyChildInfoActivity.this, MyChildRelationshipChoseActivity.class);
                Bundle b = new Bundle();
                // Sends the current relationship code and label along with childId;
                // onActivityResult reads the chosen code back from type_val.
                b.putString("type_val", golbalRelationCode);
                b.putString("type_name", relationName);
                b.putBoolean("modify_on_page", true);
                b.putString(CHILDID, childId);
                intent.putExtras(b);
                startActivityForResult(intent, REQUEST_RELATION);
            }
        });

        // Hidden at first; setClassListShowView decides its visibility once the class list is
        // known.
        addToClassArea.setVisibility(View.GONE);
        addToClassArea.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyChildInfoActivity.this, MyClassSearchAddActivity.class);
                Bundle bd = new Bundle();
                // Only parent users get the is_parent_add flag; childId is sent in every case.
                if (getLoginedUser().getUserType() == UserType.PARENT) {
                    bd.putBoolean("is_parent_add", true);
                }
                bd.putString(CHILDID, childId);
                intent.putExtras(bd);
                startActivity(intent);
            }
        });

        rightBtn.setBackgroundDrawable(SkinResourcesUtils.getDrawable(R.drawable.more_selector));
        // Stays hidden until setShowView shows it for a user whose mapType is 100.
        rightBtnArea.setVisibility(View.GONE);
        rightBtnArea.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // show解绑弹窗
                String[] items = new String[] { "解绑孩子" };
                String[] colors = new String[] { "#FF3300" };
                List<OnPopupItemClick> itemClicks = new ArrayList<OnPopupItemClick>();
                itemClicks.add(new OnPopupItemClick() {

                    @Override
                    public void onClick() {
                        // Closes the popup before asking for confirmation; the unbind request only
                        // starts from the confirm button.
                        unBindChildDialog.dismiss();
                        // 询问是否解绑孩子
                        CommonDialogUtils.show(MyChildInfoActivity.this, "确定要解绑孩子吗？", null, "确定", new OkOnclickListner() {
                            @Override
                            public void onClick(View view, DialogInterface dialog, int which) {
                                unBindChildTask();
                                dialog.dismiss();
                            }
                        }, "取消", new CancelOnclickListner() {
                            @Override
                            public void onClick(View view, DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, "", null);
                    }
                });

                // A new popup is built on each click and stored in unBindChildDialog so that the
                // item handler above can dismiss it.
                unBindChildDialog = PopupWindowUtils.show(MyChildInfoActivity.this, items, colors, itemClicks, "", null, true);
                unBindChildDialog.show();

            }

        });

        // Hidden until setShowView finds a child record.
        viewLayout.setVisibility(View.GONE);

        // Starts the asynchronous fetch; the views keep their default state until its success
        // callback fills them.
        getChildInfo();
    }

    private void initHeadPopupWindow() {
        // The first label pairs with the camera handler and the second with the album picker,
        // because PopupWindowUtils receives the labels and handlers in the same order.
        String[] items = new String[] { getResources().getString(R.string.poput_pat), getResources().getString(R.string.poput_pic) };
        List<OnPopupItemClick> itemClicks = new ArrayList<OnPopupItemClick>();
        itemClicks.add(new OnPopupItemClick() {

            @Override
            public void onClick() {
                // Camera capture needs mounted external storage for the photo file.
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    com.selmelia.weike.android.util.ToastUtils.displayTextShort(MyChildInfoActivity.this, "SD卡不存在");
                    return;
                }

                // The capture URI is kept in noticeDb, not in a local field, so onActivityResult
                // can rebuild it with Uri.parse; LOAD_IMAGE_FROM_CAMERA routes the camera result
                // there.
                result = ImageContextUtils.getImageFromCamera(MyChildInfoActivity.this, LOAD_IMAGE_FROM_CAMERA);
                noticeDb.setPhotoUrl(result.getValue().toString());

                dialog.dismiss();
            }
        });
        itemClicks.add(new OnPopupItemClick() {

            @Override
            public void onClick() {
                // Request code 1 is handled by case 1 in onActivityResult, which also dismisses
                // the dialog, since this handler does not.
                ImageContextUtils.getMediaStoreImageForSingle(MyChildInfoActivity.this, 1);
            }
        });
        dialog = PopupWindowUtils.show(MyChildInfoActivity.this, items, itemClicks, "", null, true);
    }

    private void initReceiver() {
        refershChildClassReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reloads only the class list from the local database, not the child details, each
                // time the refresh action is broadcast.
                List<MyChildInClass> resultList = myChildInClassDao.getAllChildClass(getLoginedUser().getUserId(), childId);
                setClassListShowView(resultList);
            }
        };
        // Registered for the whole activity lifetime and unregistered in onDestroy.
        ReceiverUtils.registerReceiver(this, refershChildClassReceiver, Constants.ACTION_REFERSH_MY_CHILDINFO_LIST);
    }

    @SuppressWarnings("unchecked")
    private void getChildInfo() {
        BaseHttpTask getListTask = new BaseHttpTask(this, false);
        // dataCallback parses the response and stores it through the DAOs passed to it.
        // successCallback then ignores its Results and rebuilds the page from the database rows
        // for this user and child.
        getListTask.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
            @Override
            public void successCallback(Results results) {
                // 请求完成后从本地数据库读取孩子信息
                MyChildInfoType infoType = new MyChildInfoType();
                List<MyChildInfo> childInfoList = myChildInfoDao.getOneChildInfo(getLoginedUser().getUserId(), childId);
                // With no row, infoType keeps a null child info, and setShowView then keeps
                // viewLayout hidden.
                if (!Validators.isEmpty(childInfoList)) {
                    infoType.setMyChildInfo(childInfoList.get(0));
                }
                List<MyChildInClass> resultList = myChildInClassDao.getAllChildClass(getLoginedUser().getUserId(), childId);
                // 取出子女所在的班级
                infoType.setMyChildInClassList(resultList);
                setPageData(infoType);
                // setPageData runs first so that golbalChildInfo is set before the adapter and
                // setShowView read it.
                setShowView(infoType);
            }
        });
        getListTask.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {
            @Override
            public void failCallback(Results results) {
                // The failure toast prefixes the server message with a fixed label.
                ToastUtils.displayTextLong(MyChildInfoActivity.this, "发送失败：" + results.getMessage());
            }
        });
        getListTask.setAsyncTaskDataCallback(new AsyncTaskDataCallback() {
            @Override
            public Object dataCallback(JSONObject object) throws JSONException {
                // Receives both child DAOs so that the parse step stores the data the success
                // callback later reads back.
                return JsonEntityUtils.getOneChildInfo(object, getLoginedUser().getUserId(), myChildInfoDao, myChildInClassDao);
            }
        });

        // execute takes three Params in this order: the login ticket, the full URL and the form
        // fields.
        Params postBody = new Params(getLoginedUser().getTicket());
        // The endpoint is appended to the base URL from the logged-in user's website config.
        String url = getLoginedUser().getWebsiteConfig().getEtohUrl() + "/group/2/getChildDetail.htm";
        Params urlParams = new Params(url);

        Map<String, String> params = new HashMap<String, String>();
        params.put("childId", childId);
        params.put("userId", getLoginedUser().getUserId());
        // osVersion and netType accompany the child and user ids, the same field set that the
        // unbind request sends.
        params.put("osVersion", Build.VERSION.RELEASE);
        params.put("netType", NetWorkUtils.getNetType(this));
        Params actionParams = new Params(params);

        getListTask.execute(postBody, urlParams, actionParams);
        LogUtils.info("info.out", "已经执行了");
    }

    private void setPageData(MyChildInfoType data) {
        if (data != null) {
            // Final so that the image click listener below can capture it.
            final MyChildInfo childInfo = data.getMyChildInfo();
            golbalChildInfo = childInfo;
            List<MyChildInClass> clazzList = data.getMyChildInClassList();
            if (childInfo != null) {
                // An empty head URL falls back to the default round avatar; only a real URL makes
                // the avatar open the image viewer.
                if (!TextUtils.isEmpty(childInfo.getChildHead())) {
                    BitmapUtils.loadImg4Url(MyChildInfoActivity.this, ivChildHead, childInfo.getChildHead(), ImageEnums.AVATAR_SMALL_5R);
                    ivChildHead.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ActivityHelper.gotoViewImageActivity(MyChildInfoActivity.this, 2, 0, childInfo.getChildHead());
                        }
                    });
                } else {
                    ivChildHead.setImageResource(R.drawable.avatar_default_round);
                }
                childNameTv.setText(childInfo.getChildName());
                // 微客号
                weiKeCodeTv.setText(childInfo.getWeikeCode());
                // ParentsType.valueOfStr maps the stored relationship code to its enum. The
                // description is shown here and also kept in relationName for the chooser.
                relationTv.setText(ParentsType.valueOfStr(childInfo.getRelationship()).getDescription());
                golbalRelationCode = childInfo.getRelationship();
                relationName = ParentsType.valueOfStr(childInfo.getRelationship()).getDescription();
            }
            // Called after golbalChildInfo is assigned, because ClassAdapter.getCount reads it to
            // decide on the extra row.
            setClassListShowView(clazzList);
        }
    }

    private void setShowView(MyChildInfoType data) {
        if (data != null) {
            MyChildInfo childInfo = data.getMyChildInfo();
            if (childInfo != null) {
                viewLayout.setVisibility(View.VISIBLE);
            } else {
                viewLayout.setVisibility(View.GONE);
            }
            // The logged-in user's mapType controls editing. Any value other than 100 makes name
            // and relationship read-only and hides both the add-to-class row and the unbind menu;
            // the listener is cleared and clickable turned off.
            if (getLoginedUser().getMapType() != 100) {
                // 非100状态流程结束
                childNameArrow.setVisibility(View.GONE);
                childNameArea.setOnClickListener(null);
                childNameArea.setClickable(false);
                relationArrow.setVisibility(View.GONE);
                relationArea.setOnClickListener(null);
                relationArea.setClickable(false);
                addToClassArea.setVisibility(View.GONE);
                addToClassArea.setOnClickListener(null);
                rightBtnArea.setVisibility(View.GONE);
            } else {
                // With the user at 100 the unbind menu appears. A child whose own mapType is not
                // 100 still blocks name editing and add-to-class, but the relationship stays
                // editable.
                rightBtnArea.setVisibility(View.VISIBLE);
                if (childInfo != null && childInfo.getMapType() != 100) {
                    childNameArrow.setVisibility(View.GONE);
                    childNameArea.setOnClickListener(null);
                    childNameArea.setClickable(false);
                    addToClassArea.setVisibility(View.GONE);
                    addToClassArea.setOnClickListener(null);
                }
            }
            // Runs after the arrow visibilities are final, because setAlignRight picks the margin
            // from them.
            setAlignRight(ivChildHead, childHeadAreaArrow);
            setAlignRight(childNameTv, childNameArrow);
            setAlignRight(relationTv, relationArrow);
        }
    }

    private void setClassListShowView(List<MyChildInClass> clazzList) {
        // Both views are reset first so that each branch starts from a known state.
        noClassResult.setVisibility(View.GONE);
        addToClassArea.setVisibility(View.GONE);
        if (clazzList == null || clazzList.isEmpty()) {
            listView.setVisibility(View.GONE);
            // For an empty list, users whose mapType is not 100 see the no-class text, and the
            // others get the add-to-class row instead.
            if (getLoginedUser().getMapType() != 100) {
                noClassResult.setVisibility(View.VISIBLE);
                addToClassArea.setVisibility(View.GONE);
            } else {
                noClassResult.setVisibility(View.GONE);
                addToClassArea.setVisibility(View.VISIBLE);
            }
        } else {
            // A fresh adapter is built on every call, so a reload triggered by the receiver
            // replaces the list whole.
            golbalClazzList = clazzList;
            setAdapter(clazzList);
            listView.setVisibility(View.VISIBLE);
            noClassResult.setVisibility(View.GONE);
            addToClassArea.setVisibility(View.GONE);
        }
    }

    // 解绑孩子
    private void unBindChildTask() {
        // The success path updates the cached user, broadcasts refreshes, prunes local tables and
        // closes the screen; the failure path only shows the server message.
        BaseHttpTask unBindChildTask = new BaseHttpTask(this, false);
        unBindChildTask.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
            @Override
            public void successCallback(Results results) {
                if (golbalClazzList != null && !golbalClazzList.isEmpty()) {
                }
                ToastUtils.displayTextLong(MyChildInfoActivity.this, results.getMessage());
                // Removes the unbound child from the in-memory login user's child list by id. The
                // same user object is then pushed to the three base classes and saved as the last
                // login info, so all of them hold the shorter list.
                List<Student> list = getLoginedUser().getChildList();
                if (!Validators.isEmpty(list)) {
                    Student student = null;
                    if (list != null) {
                        for (Student s : list) {
                            if (s != null) {
                                // Compares s.getId() with childId and takes the first match.
                                if (s.getId().equals(childId)) {
                                    student = s;
                                    break;
                                }
                            }
                        }
                        if (student != null) {
                            list.remove(student);
                            setLoginedUser(getLoginedUser());
                            BaseActivity2.setLoginedUser(getLoginedUser());
                            BaseFragmentActivity.setLoginedUser(getLoginedUser());
                            ApplicationConfigHelper.setLastLoginUserInfo(getLoginedUser());
                        }
                    }
                }

                // 解绑孩子后刷新孩子列表
                sendBroadcast(new Intent(Constants.ACTION_REFERSH_MY_CHILDlIST));

                // Counted before removeOneChildList below. When exactly one row remains, the
                // REPORT entry is removed from the home page message list.
                List<MyChildList> listChild = myChildListDao.getAllChildList(getLoginedUser().getUserId());
                if (listChild != null && listChild.size() == 1) {
                    homePageMsgListDaoAdapter.removeMsgListIfExists(NewMsgTypeEnum.REPORT.getValue(), getLoginedUser().getUserId());
                }
                // 从子女表中删除子女
                myChildListDao.removeOneChildList(getLoginedUser().getUserId(), childId);
                Intent intent = new Intent(Constants.NOTIFICATION_BROADCAST);
                sendBroadcast(intent);
                // Finishes without calling setResult, so a caller waiting for a result receives
                // RESULT_CANCELED.
                finish();

            }
        });
        unBindChildTask.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {
            @Override
            public void failCallback(Results results) {
                ToastUtils.displayTextLong(MyChildInfoActivity.this, results.getMessage());
            }
        });
        unBindChildTask.setAsyncTaskDataCallback(new AsyncTaskDataCallback() {
            @Override
            public Object dataCallback(JSONObject object) throws JSONException {
                // Parses the unbind response with the class-exit parser.
                return JsonEntityUtils.getMyClassExitClass(object);
            }
        });
        Params postBody = new Params(getLoginedUser().getTicket());
        // Same base URL and field set as getChildDetail, aimed at the unbind endpoint.
        String url = getLoginedUser().getWebsiteConfig().getEtohUrl() + "/group/2/unBindChildren.htm";
        Params urlParams = new Params(url);

        Map<String, String> params = new HashMap<String, String>();
        params.put("childId", childId);
        params.put("userId", getLoginedUser().getUserId());
        params.put("osVersion", Build.VERSION.RELEASE);
        params.put("netType", NetWorkUtils.getNetType(this));
        Params actionParams = new Params(params);

        unBindChildTask.execute(postBody, urlParams, actionParams);
        LogUtils.info("info.out", "已经执行了");
    }

    private void setAdapter(List<MyChildInClass> list) {
        adapter = new ClassAdapter(list);
        listView.setAdapter(adapter);
    }

    private void setAlignRight(View view, ImageView arrow) {
        // With the arrow visible, the text sits 35 dp from the parent's right edge, leaving room
        // for the arrow; with it hidden, the gap is 15 dp. Both values are converted to pixels
        // with DisplayUtils.getPxByDp.
        if (arrow.getVisibility() == View.VISIBLE) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.setMargins(0, 0, (int) DisplayUtils.getPxByDp(this, 35.0F), 0);
        } else {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.setMargins(0, 0, (int) DisplayUtils.getPxByDp(this, 15.0F), 0);
        }
    }

    /**
     * Holds the child views of one list row and is stored as the row view's tag, so recycled rows
     * skip findViewById.
     */
    private class ViewHolder {
        TextView name;
        RelativeLayout itemLayout;
        View endLine;
    }

    /**
     * Lists the child's classes. When both the user and the child have mapType 100, it appends one
     * more row that opens the class search screen.
     */
    private class ClassAdapter extends BaseAdapter {
        private List<MyChildInClass> clazzList = new ArrayList<MyChildInClass>();
        private MyChildInfo childInfo;

        public ClassAdapter(List<MyChildInClass> clazzList) {
            this.clazzList = clazzList;
        }

        public ClassAdapter(List<MyChildInClass> clazzList, MyChildInfo childInfo) {
            this.clazzList = clazzList;
            this.childInfo = childInfo;
        }

        @Override
        public int getCount() {
            // 可加入班级时多出一行"加入班级"
            if (getLoginedUser().getMapType() == 100 && golbalChildInfo != null && golbalChildInfo.getMapType() == 100) {
                // With three classes and both mapTypes at 100 the count is 4, the fourth row being
                // the join entry; otherwise it is 3.
                return clazzList.size() + 1;
            } else {
                return clazzList.size();
            }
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
            ViewHolder holder = null;
            // Recycled rows keep their holder in the tag; new rows inflate the layout and attach a
            // holder.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(MyChildInfoActivity.this).inflate(R.layout.listview_item_my_child_info, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.nameTv);
                holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.itemLayout);
                holder.endLine = (View) convertView.findViewById(R.id.endLine);
                convertView.setTag(holder);
            }

            // Same condition as getCount, so the extra index clazzList.size() exists exactly when
            // this branch runs.
            if (getLoginedUser().getMapType() == 100 && golbalChildInfo != null && golbalChildInfo.getMapType() == 100) {
                // The row after the last class is the join entry, drawn without the divider line.
                if (position == clazzList.size()) {
                    holder.endLine.setVisibility(View.GONE);
                    holder.name.setText("加入班级");
                    holder.itemLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(MyChildInfoActivity.this, MyClassSearchAddActivity.class);
                            Bundle bundle = new Bundle();
                            // Only parent users get is_parent_add and childId in the bundle.
                            if (getLoginedUser().getUserType() == UserType.PARENT) {
                                bundle.putBoolean("is_parent_add", true);
                                bundle.putString(CHILDID, childId);
                            }
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    });
                } else {
                    holder.endLine.setVisibility(View.VISIBLE);

                    // Class rows open the class info screen as a parent, passing the class id,
                    // class name and childId.
                    final MyChildInClass clazz = clazzList.get(position);
                    holder.name.setText(clazz.getClassName());
                    holder.itemLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(MyChildInfoActivity.this, MyClassInfoActivity.class);
                            Bundle b = new Bundle();
                            b.putString("class_id", clazz.getClassId());
                            b.putString("class_name", clazz.getClassName());
                            b.putBoolean("is_parent", true);
                            b.putString(CHILDID, childId);
                            intent.putExtras(b);
                            startActivity(intent);
                        }
                    });
                }

            } else {
                // Without the join row, the last class row hides its divider.
                if (position == clazzList.size() - 1) {
                    holder.endLine.setVisibility(View.GONE);
                } else {
                    holder.endLine.setVisibility(View.VISIBLE);
                }
                final MyChildInClass clazz = clazzList.get(position);
                holder.name.setText(clazz.getClassName());
                holder.itemLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(MyChildInfoActivity.this, MyClassInfoActivity.class);
                        Bundle b = new Bundle();
                        b.putString("class_id", clazz.getClassId());
                        b.putString("class_name", clazz.getClassName());
                        b.putBoolean("is_parent", true);
                        b.putString(CHILDID, childId);
                        intent.putExtras(b);
                        startActivity(intent);
                    }
                });
            }

            return convertView;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any cancelled or failed result is ignored, the crop steps included.
        if (resultCode != RESULT_OK) {
            return;
        }

        // Parsed for every request code, because the camera case and the cleanup after the crop
        // both need it.
        Uri photoUri = Uri.parse(noticeDb.getPhotoUrl());

        switch (requestCode) {
        // Crop results do nothing inside the switch; they are handled by the block after it.
        case REQUEST_CUT_IMAGE_4_ALBUM:
        case REQUEST_CUT_IMAGE_4_CAMERA:
            break;
        case REQUEST_NAME:// 修改姓名
            if (data != null) {
                String name = data.getStringExtra("child_name");
                // The null-safe compare means only a changed name updates the label and the title.
                if (!StringUtils.equals(name, childName)) {
                    childNameTv.setText(name);
                    childName = name;
                    title.setText(childName);
                }
            }
            break;
        case REQUEST_RELATION:// 关系修改

            if (data != null) {
                String relationCode = data.getStringExtra("type_val");
                String newRelationName = ParentsType.valueOfStr(relationCode).getDescription();
                golbalRelationCode = relationCode;
                relationName = newRelationName;
                relationTv.setText(newRelationName);
            }
            break;
        case 1:
            // Album pick: crops the chosen image into this child's big head file, and the crop
            // result returns under REQUEST_CUT_IMAGE_4_ALBUM.
            ImageContextUtils.getCutImage(this, data.getData(), REQUEST_CUT_IMAGE_4_ALBUM, ImageUtils.getChildHeadPathBig(childId));
            dialog.dismiss();
            break;
        case LOAD_IMAGE_FROM_CAMERA:
            // Camera: crops the captured photo from the saved URI into the same big head path,
            // returning under REQUEST_CUT_IMAGE_4_CAMERA.
            ImageContextUtils.getCutImage(this, photoUri, REQUEST_CUT_IMAGE_4_CAMERA, ImageUtils.getChildHeadPathBig(childId));
            break;
        default:
            break;
        }

        if (requestCode == REQUEST_CUT_IMAGE_4_ALBUM || requestCode == REQUEST_CUT_IMAGE_4_CAMERA) {
            Bitmap bitmap = null;

            try {
                // The cropped file is decoded once and saved twice. The s entry holds the small
                // path, written at 160 by 160, and the l entry the big path, written at 640 by 640
                // over the cropped file.
                bitmap = BitmapFactory.decodeFile(ImageUtils.getChildHeadPathBig(childId));
                if (bitmap != null) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("s", ImageUtils.getChildHeadPathSmall(childId));
                    map.put("l", ImageUtils.getChildHeadPathBig(childId));

                    BitmapUtils.saveBitmap2FileName(bitmap, map.get("s"), 160, 160);
                    BitmapUtils.saveBitmap2FileName(bitmap, map.get("l"), 640, 640);
                }

            } catch (Exception e1) {
                // An error is logged. The upload below runs only when decoding produced a bitmap.
                LogUtils.error("error.out", e1);
            }

            if (bitmap != null) {
                ProgressDialogUtils.show("正在更换头像", progressDialog);
                // The enable notice state chooses the route. If set, both sizes are uploaded to
                // the cloud and the profile is then updated by URL; otherwise uploadHead posts the
                // big file directly with storeType 0.
                if (noticeDb.getNoticeState("enable")) {
                    // The remote folder is /upload/classhead/ followed by an index name and a new
                    // id, so each change gets a fresh folder holding l.jpg and s.jpg.
                    String date = DateUtils.getIndexName() + UUIDUtils.createId();
                    String localBigPath = ImageUtils.getChildHeadPathBig(childId);
                    String remotePath = "/upload/classhead/" + date;
                    upyUpload(localBigPath, remotePath, requestCode, true);
                } else {
                    uploadHead(0, requestCode, "");
                }
            }
            // After a camera crop, the original capture file at photoUri is deleted, whether or
            // not the upload started.
            if (requestCode == REQUEST_CUT_IMAGE_4_CAMERA) {
                File deleteFile = new File(photoUri.getPath());
                deleteFile.delete();
            }
        }

    }

    // 先上传大图，成功后再上传小图
    private void upyUpload(final String localPath, final String remotePath, final int requestCode, final boolean again) {
        // For example, a remotePath of /upload/classhead/X gives X/l.jpg on the first call, where
        // again is true, and X/s.jpg on the recursive call, where again is false.
        final String toName;
        if (again) {
            toName = remotePath + "/l.jpg";
        } else {
            toName = remotePath + "/s.jpg";
        }

        Params uploadParams = new Params(localPath);

        CloudUploadTask uploadTask = new CloudUploadTask(this, false, toName);

        uploadTask.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
            @Override
            public void successCallback(Results results) {
                // Only the URL from the second, small-file pass reaches uploadHead, with storeType
                // 1.
                String url = (String) results.getObject();
                if (!again) {
                    uploadHead(1, requestCode, url);
                } else {
                    String localPath = ImageUtils.getChildHeadPathSmall(childId);
                    upyUpload(localPath, remotePath, requestCode, false);
                }
            }
        });
        uploadTask.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {
            @Override
            public void failCallback(Results results) {
                // A failure in either pass closes the progress dialog and stops the chain.
                ProgressDialogUtils.dismiss(handler, progressDialog, MyChildInfoActivity.this);
                com.selmelia.weike.android.util.ToastUtils.displayTextShort(MyChildInfoActivity.this, "图片上传失败");
            }
        });
        uploadTask.execute(uploadParams);
    }

    /**
     * storeType 0 sends the big head file as fileItem with an empty pic, and storeType 1 sends
     * only the cloud URL in pic. ownerType is fixed at 1, and userId carries the child's id.
     */
    private void uploadHead(final int storeType, final int requestCode, String toName) {
        final String id = childId;
        String url = getLoginedUser().getWebsiteConfig().getEtohUrl() + "/user/modifyPhoto.htm";

        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", id);
        params.put("pic", toName);
        params.put("storeType", Integer.toString(storeType));
        params.put("ownerType", "1");

        Map<String, File> uploadFile = new HashMap<String, File>();
        if (storeType == 0) {
            uploadFile.put("fileItem", new File(ImageUtils.getChildHeadPathBig(childId)));
        }

        // The child id is passed along with the fields; for storeType 1 the file map stays empty.
        HttpUtils.uploadFile(url, params, id, uploadFile, new RequestCallBack<String>() {
            @Override
            public void onSuccess(String responseInfo) {
                LogUtils.debug("debug.out", responseInfo);

                boolean success = false;
                String message = "";
                try {
                    JSONObject jsonObject = JSON.parseObject(responseInfo);
                    // The server's success field must be the string 1. A parse error leaves
                    // success false, which leads to the failure toast.
                    success = "1".equals(jsonObject.getString("success"));
                    message = jsonObject.getString("message");
                } catch (Exception e) {
                    LogUtils.error("error.out", e);
                }

                if (success) {
                    updateClassHeadFlag = true;
                    com.selmelia.weike.android.util.ToastUtils.displayTextShort(MyChildInfoActivity.this, "头像已上传");
                    // The old values are captured before golbalChildInfo is overwritten, so that
                    // their cache entries can be cleared below.
                    String oldHeadPathSmall = golbalChildInfo.getChildHead();
                    String oldHeadPathBig = ImageUtils.getChildHeadPathBig(childId);

                    // The response message is taken as the new head URL and written to each local
                    // table that stores this child's avatar.
                    golbalChildInfo.setChildHead(message);

                    myChildInfoDao.changeOneChildHead(golbalChildInfo.getChildHead(), getLoginedUser().getUserId(), id);
                    etohUserDaoAdapter.updateUserHeadIcon(id, message);
                    myChildListDao.updateOneChildHeadIcon(id, message);
                    contactClassMemberAdapter.updateOneUserIcon(id, message);
                    sendBroadcast(new Intent(Constants.ACTION_REFERSH_CHILDlIST_HEAD));
                    // ACTION_FRIEND_CHANGE is sent only when the child id appears in the logged-in
                    // user's friend list.
                    List<String> friendUserIdList = friendDaoAdapter.getFriendUserIdListByUserId(getLoginedUser().getUserId());
                    if (friendUserIdList != null && friendUserIdList.size() > 0 && friendUserIdList.contains(id)) {
                        sendBroadcast(new Intent(Constants.ACTION_FRIEND_CHANGE));
                    }

                    if (oldHeadPathSmall != null) {
                        BitmapUtils.clearByKey(oldHeadPathSmall, null);
                        // The old small URL maps to its large counterpart by replacing /s.jpg with
                        // /l.jpg, matching the names that upyUpload writes.
                        BitmapUtils.clearByKey(oldHeadPathSmall.replace("/s.jpg", "/l.jpg"), null);
                    }
                    BitmapUtils.clearByKey(golbalChildInfo.getChildHead(), null);
                    // The image is redrawn only in this callback, after the old local big path has
                    // been cleared from the cache.
                    BitmapUtils.clearByKey(oldHeadPathBig, new AfterClearCacheListener() {

                        @Override
                        public void afterClearCache(int status) {
                            String imgFilePath = "";
                            // After a camera crop the small file is shown, and after an album crop
                            // the big one. If the chosen file is missing, the new URL is loaded
                            // instead.
                            if (requestCode == REQUEST_CUT_IMAGE_4_CAMERA) {
                                imgFilePath = ImageUtils.getChildHeadPathSmall(childId);
                            } else if (requestCode == REQUEST_CUT_IMAGE_4_ALBUM) {
                                imgFilePath = ImageUtils.getChildHeadPathBig(childId);
                            }
                            File imgFile = new File(imgFilePath);
                            if (imgFile.exists()) {
                                Bitmap bitmap = BitmapFactory.decodeFile(imgFilePath);
                                ivChildHead.setImageBitmap(bitmap);

                            } else {
                                BitmapUtils.loadImg4Url(MyChildInfoActivity.this, ivChildHead, golbalChildInfo.getChildHead(), ImageEnums.AVATAR_SMALL_5R);
                            }
                        }
                    });

                } else {
                    com.selmelia.weike.android.util.ToastUtils.displayTextShort(MyChildInfoActivity.this, "头像上传失败，请检查网络是否稳定");
                }

                // Reached on both the success and the failure branch, so the progress dialog
                // closes after any parsed response.
                ProgressDialogUtils.dismiss(handler, progressDialog, MyChildInfoActivity.this);
            }

            @Override
            public void onFailure(Throwable error, int statusCode, String msg) {
                ProgressDialogUtils.dismiss(handler, progressDialog, MyChildInfoActivity.this);
                com.selmelia.weike.android.util.ToastUtils.displayTextShort(MyChildInfoActivity.this, "头像上传失败");
            }
        });

    }

    /**
     * Created in initReceiver and unregistered in onDestroy.
     */
    private BroadcastReceiver refershChildClassReceiver;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ReceiverUtils.unregisterReceiver(this, refershChildClassReceiver);
    }

}
