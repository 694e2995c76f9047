/*
 * An IntentService that rebuilds a group's avatar after members leave. Each intent may carry one
 * member portrait URL, which is fetched to a file named after the URL's MD5. On the intent flagged
 * isEnd, it reads the group's cached portrait URL list, tiles the local files into one bitmap and
 * saves it to a temporary path. If needUpload is set, the image is uploaded, the server is told
 * the new icon URL, and only then is the temp file copied to the final group path; otherwise it is
 * copied there at once. Results go out as broadcasts.
 */
package com.selmelia.weike.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.andframe.bigapple.utils.uuid.UUIDUtils;
import com.selmelia.base.wpcf.util.SecurityUtils;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.asynctask.BaseHttpTask;
import com.selmelia.weike.android.asynctask.CloudUploadTask;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.entity.EtohUser;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.Params;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.interfaces.AsyncTaskFailCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskSuccessCallback;
import com.selmelia.weike.android.util.BitmapUtils;
import com.selmelia.weike.android.util.CacheUtils;
import com.selmelia.weike.android.util.DateUtils;
import com.selmelia.weike.android.util.FileUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.view.CombineBitmap.PuzzleBitmaps;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 移除群聊天成员后，修改群头像
 */
public class GroupRemovePortraitService extends IntentService {

    /**
     * Log tag for most messages here; a few use a separate "devtag" tag instead.
     */
    private static final String TAG = "GroupRemovePortraitService";

    private String url;// 用户头像的地址
    private boolean isEnd;// 是否用户头像都下载完成

    /**
     * Group whose avatar is rebuilt; it keys both the cached portrait list and the output file
     * names.
     */
    private String groupId;
    /**
     * Read from the intent only when needUpload is true, so it keeps an earlier intent's value
     * otherwise.
     */
    private LoginedUser loginedUser;
    /**
     * Chooses between upload plus server update and a purely local copy of the new avatar.
     */
    private boolean needUpload = false;
    private EtohUser etohUser;// 发送的用户对象
    private String toId;// 发送消息的目标id

    public GroupRemovePortraitService() {
        super("GroupRemovePortraitService");
    }

    /**
     * IntentService calls this on one worker thread, one intent at a time and in arrival order, so
     * the fields hold the current intent's values until the next one is handled.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        LogUtils.debug(TAG, "GroupRemovePortraitService start");
        // With a null intent nothing is overwritten, and the fields keep the previous intent's
        // values.
        if (intent != null) {
            url = intent.getStringExtra("url");
            isEnd = intent.getBooleanExtra("isEnd", false);
            groupId = intent.getStringExtra("groupId");
            needUpload = intent.getBooleanExtra("needUpload", false);
            if (needUpload) {
                loginedUser = (LoginedUser) intent.getSerializableExtra("loginedUser");
            }
            etohUser = (EtohUser) intent.getSerializableExtra("etohUser");
            toId = intent.getStringExtra("toId");
        }

        if (!Validators.isEmpty(url)) {
            File file = new File(Constants.USER_PORTRAIT_PATH);
            if (!file.exists()) {
                file.mkdirs();
            }

            // The MD5 of the URL is used as the file name so combinePortrait can find the same
            // file again from the URL alone.
            String localPath = Constants.USER_PORTRAIT_PATH + SecurityUtils.encodeByMD5(url);
            FileUtils.loadVoiceUrl(url, localPath);

            if (isEnd) {
                combinePortrait();
            }
        } else {
            // An intent can carry no URL and still just signal the end, triggering the combine
            // step.
            if (isEnd) {
                combinePortrait();
            }
        }
    }

    private void combinePortrait() {
        if (Validators.isEmpty(groupId)) {
            return;
        }

        // The list holds one portrait URL per member for this group; without it there is nothing
        // to combine.
        ArrayList<String> list = (ArrayList<String>) CacheUtils.getObjectFromCache("portrait" + groupId);
        if (list == null) {
            return;
        }

        LogUtils.debug("devtag", "GroupRemovePortraitService---总地址长度：" + list.size());

        // The cache entry is cleared before use, so this list is consumed by this combine.
        CacheUtils.clearObjectMemoryCache("portrait" + groupId);
        List<Bitmap> bitmaps = new ArrayList<Bitmap>();
        for (String portraitUrl : list) {
            // A null URL and a URL with no local file both fall back to the default avatar, so
            // such a member still gets a tile. A file that exists but fails to decode adds no
            // tile. For example, four URLs where one is null and one has no file still give four
            // bitmaps if the two existing files decode.
            if (portraitUrl == null) {
                Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_default);
                if (defaultBitmap != null) {
                    bitmaps.add(defaultBitmap);
                }
            } else {
                String localPath = Constants.USER_PORTRAIT_PATH + SecurityUtils.encodeByMD5(portraitUrl);
                File file = new File(localPath);
                if (file.exists()) {
                    Bitmap bitmap = BitmapUtils.getLoacalBitmap(localPath);
                    if (bitmap != null) {
                        bitmaps.add(bitmap);
                    }
                } else {
                    Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_default);
                    if (defaultBitmap != null) {
                        bitmaps.add(defaultBitmap);
                    }
                }
            }
        }

        if (!Validators.isEmpty(bitmaps)) {
             // The tiles are combined into a fixed 200 by 200 image.
             Bitmap bitmap = PuzzleBitmaps.createBitmap(200, 200, bitmaps);
             if (bitmap != null){
             File dir = new File(Constants.GROUP_PORTRAIT_PATH_TEMP);
             if (!dir.exists()) {
             dir.mkdirs();
             }
             // The image is first written under the temp folder and moved to the final folder only
             // once the chosen path succeeds.
             String path = Constants.GROUP_PORTRAIT_PATH_TEMP + groupId;
             if (BitmapUtils.saveBitmap2Local(bitmap, path)) {
                 LogUtils.debug(TAG, "群头像生成成功!groupId--" + groupId);
                 if (needUpload) {
                     // Each upload gets a fresh cloud path from the date index and a new id, so
                     // earlier avatars are not overwritten.
                     String cloudUri = "/upload/group/avatar/" + DateUtils.getIndexName() + UUIDUtils.createId() + ".png";
                     LogUtils.debug(TAG, "又拍云地址:" + cloudUri);
                     upyUpload(path, cloudUri);
                 } else {
                     // Without upload, the temp image is copied to the final group path and the
                     // temp copy is removed.
                     FileUtils.copyFile(path, Constants.GROUP_PORTRAIT_PATH + groupId);
                     File cutFile = new File(path);
                     if (cutFile.exists()){
                         cutFile.delete();
                     }
                 }
             } else {
             LogUtils.debug(TAG, "群头像保存到本地失败");
             }
             }
        } else {
            LogUtils.debug(TAG, "群头像生成失败");
        }
    }

    /**
     * Uploads the temp image, then on success hands the returned path to modifyIcon; any failure
     * sends the failure broadcast.
     */
    private void upyUpload(String localPath, String cloudPath) {
        // The callbacks run after the next intent may have overwritten the fields, so they use this
        // intent's values, taken when the upload starts.
        final String groupId = this.groupId;
        final LoginedUser loginedUser = this.loginedUser;
        final EtohUser etohUser = this.etohUser;
        final String toId = this.toId;
        LogUtils.debug("devtag", "群头像上传又拍云");
        Params reqParams = new Params(localPath);
        CloudUploadTask task = new CloudUploadTask(GroupRemovePortraitService.this, false, cloudPath);

        task.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {

            @Override
            public void successCallback(Results result) {
                LogUtils.debug("devtag", "群头像又拍云上传成功");

                // The upload result carries a relative path that is turned into a full URL here.
                // An empty result or a missing user counts as failure.
                String url = (String) result.getObject();
                if (!Validators.isEmpty(url) && loginedUser != null) {
                    url = "http://cloudfile.example/" + url;
                    modifyIcon(url, groupId, loginedUser, etohUser, toId);
                } else {
                    sendGroupIconBroadCast(false, null, etohUser, toId);
                }
            }
        });

        task.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {
            @Override
            public void failCallback(Results result) {
                sendGroupIconBroadCast(false, null, etohUser, toId);
            }
        });

        task.execute(reqParams);
    }

    /**
     * Tells the server the group's new icon URL using the user's ticket and site address, and
     * makes the local avatar final only after the server accepts it.
     */
    private void modifyIcon(final String url, final String groupId, LoginedUser loginedUser, final EtohUser etohUser,
            final String toId) {
        BaseHttpTask task = new BaseHttpTask(GroupRemovePortraitService.this, false);

        task.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {

            @Override
            public void successCallback(Results result) {
                LogUtils.debug("devtag", "群头像上传服务器成功");

                // 在重新把临时文件夹中的文件重命名为群Id的文件，更新群地址。
                String path = Constants.GROUP_PORTRAIT_PATH_TEMP + groupId;
                // The final group file is replaced only after the server call succeeds. If the
                // call fails, the temp file stays where it is and the old final avatar is left
                // unchanged.
                FileUtils.copyFile(path, Constants.GROUP_PORTRAIT_PATH + groupId);
                File cutFile = new File(path);
                if (cutFile.exists()){
                    cutFile.delete();
                }
                
                sendGroupIconBroadCast(true, url, etohUser, toId);
            }
        });

        task.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {
            @Override
            public void failCallback(Results result) {
                sendGroupIconBroadCast(false, null, etohUser, toId);
            }
        });

        // The ticket, request URL and form fields are passed to the task as three Params in this
        // order.
        Params taskParams = new Params(loginedUser.getTicket());// ticket参数

        String reqUrl = loginedUser.getWebsiteConfig().getEtohUrl() + "/chat/group/modift_icon.json";
        Params reqUrlParams = new Params(reqUrl);

        HashMap<String, String> reqParamsMap = new HashMap<String, String>();
        reqParamsMap.put("groupId", groupId);
        reqParamsMap.put("iconUrl", url);
        Params reqParams = new Params(reqParamsMap);
        task.execute(taskParams, reqUrlParams, reqParams);
    }

    /**
     * Success goes to the message client action with broadcast type 6 and the icon URL. Every
     * failure goes to the group portrait delete-upload action with isSuccess and isTimeOut set to
     * false.
     */
    private void sendGroupIconBroadCast(boolean isSuccess, String url, EtohUser etohUser, String toId) {
        LogUtils.debug("devtag", "GroupRemovePortraitService发送群头像广播；success：" + isSuccess + ", url:" + url);
        if(isSuccess){
            Intent broadcastI = new Intent(Constants.MSG_CLIENT_SERVICE_BROADCAST);
            broadcastI.putExtra("etohUser", etohUser);
            broadcastI.putExtra("toId", toId);
            broadcastI.putExtra("icon", url);
            broadcastI.putExtra("broadcast.type", 6);
            sendBroadcast(broadcastI);
        }else{
            Intent broadcastI = new Intent(Constants.ACTION_GROUP_PORTRAIT_DELETE_UPLOAD);
            broadcastI.putExtra("isSuccess", false);
            broadcastI.putExtra("isTimeOut", false);
            sendBroadcast(broadcastI);
        }
    }
}
