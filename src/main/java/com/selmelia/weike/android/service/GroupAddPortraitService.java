/*
 * Generates a group's combined avatar as queued intents arrive, and can upload it and register it
 * with the server. On the IntentService worker thread, each intent overwrites the instance fields
 * and may fetch one member portrait into an MD5-named file under USER_PORTRAIT_PATH. The intent
 * flagged isEnd also runs combinePortrait, which tiles the cached portrait urls into a 200x200
 * image. Without needUpload the image is copied straight to GROUP_PORTRAIT_PATH. With it,
 * upyUpload sends the temp file to cloud storage, modifyIcon posts the resulting url to the
 * server, and each outcome ends in sendGroupIconBroadCast. Intents run one at a time in the order
 * sent, so callers must send the isEnd intent after the downloads for that group.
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
import java.util.Map;

/**
 * <p>
 * Description: 添加到群需要生成群头像
 * </p>
 */
public class GroupAddPortraitService extends IntentService
{
    /**
     * 日志标记
     */
    private static final String TAG = "GroupAddPortraitService";
    
    /**
     * 地址
     */
    private String              url;
    
    /**
     * 是否是最后一张
     */
    private boolean             isEnd;
    
    /**
     * 群id
     */
    private String              groupId;

    // 圈子名称
    private String              groupName;

    // 圈子类型
    private int                 type    = -1;

    /**
     * 是否需要上传
     */
    private boolean             needUpload     = false;

    /**
     * Read only from intents that have needUpload set; otherwise it keeps whatever an earlier
     * intent stored.
     */
    private LoginedUser         loginedUser;
    
    /**
     * Replaced by each non-null intent and becomes null when the extra is absent; it is passed
     * through unchanged to the result broadcast.
     */
    private ArrayList<String>   memberUserIds = new ArrayList<String>();

    public GroupAddPortraitService()
    {
        super("GroupAddPortraitService");
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        LogUtils.debug(TAG, "GroupAddPortraitService start");
        // A null intent leaves every field as the previous intent set it.
        if (intent != null)
        {
            url = intent.getStringExtra("url");
            isEnd = intent.getBooleanExtra("isEnd", false);
            groupId = intent.getStringExtra("groupId");
            groupName = intent.getStringExtra("groupName");
            type = intent.getIntExtra("type", -1);
            needUpload = intent.getBooleanExtra("needUpload", false);
            if(needUpload){
                loginedUser = (LoginedUser)intent.getSerializableExtra("loginedUser");
            }
            memberUserIds = intent.getStringArrayListExtra("memberUserIds");
        }
        
        // An empty url with isEnd false does nothing. An empty url with isEnd true skips the fetch
        // and only combines, so the last intent need not carry a portrait.
        if (Validators.isEmpty(url))
        {
            if (isEnd)
            {
                combinePortrait();
            }
        }
        else
        {
            File dir = new File(Constants.USER_PORTRAIT_PATH);
            if (!dir.exists())
            {
                dir.mkdirs();
            }
            // The file name is the MD5 of the url, the same key combinePortrait uses for lookup.
            // The two must stay in step, or every member falls back to the default avatar.
            String localPath = Constants.USER_PORTRAIT_PATH
                    + SecurityUtils.encodeByMD5(url);
            // Called before the isEnd check below, so this intent's own portrait is requested
            // before combining starts.
            FileUtils.loadVoiceUrl(url, localPath);
            
            if (isEnd)
            {
                combinePortrait();
            }
        }
    }
    
    /**
     * Builds the composite from the url list cached under "portrait"+groupId. It returns without
     * output when the group id is empty or no list is cached.
     */
    private void combinePortrait()
    {
        if (Validators.isEmpty(groupId))
        {
            return;
        }
        ArrayList<String> portraitsUrl = (ArrayList<String>) CacheUtils.getObjectFromCache("portrait" + groupId);
        if (portraitsUrl == null)
        {
            return;
        }
        LogUtils.debug("devtag", "GroupAddPortraitService---总地址长度：" + portraitsUrl.size());
        // Because the cache entry is cleared here, a repeated isEnd intent for the same group
        // finds nothing and returns at the null check above.
        CacheUtils.clearObjectMemoryCache("portrait" + groupId);
        
        List<Bitmap> allBitmap = new ArrayList<Bitmap>();
        // Tiles follow the cached list order. A null url or a missing file gives the default
        // avatar, but an existing file that fails to decode is dropped, so four urls with one
        // unreadable file give three tiles.
        for (String portraitUrl : portraitsUrl)
        {
            if (portraitUrl == null)
            {
                Bitmap tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_default);
                if(tempBitmap != null)
                {
                    allBitmap.add(tempBitmap);
                }
            }
            else
            {
                String path = Constants.USER_PORTRAIT_PATH + SecurityUtils.encodeByMD5(portraitUrl);
                File file = new File(path);
                if (file.exists())
                {
                    Bitmap tempBitmap = BitmapUtils.getLoacalBitmap(path);
                    if(tempBitmap != null)
                    {
                        allBitmap.add(tempBitmap);
                    }
                }
                else
                {
                    Bitmap tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_default);
                    if(tempBitmap != null)
                    {
                        allBitmap.add(tempBitmap);
                    }
                }
            }
        }
        
        // 照片 为空不生成
        if (!Validators.isEmpty(allBitmap))
        {
            // 生成图片
            Bitmap resultBitmap = PuzzleBitmaps.createBitmap(200, 200, allBitmap);
            // The temp path is keyed by groupId alone, so a later run for the same group
            // overwrites it.
            if (resultBitmap != null)
            {
                File dir = new File(Constants.GROUP_PORTRAIT_PATH_TEMP);
                if (!dir.exists())
                {
                    dir.mkdirs();
                }
                final String tempPath = Constants.GROUP_PORTRAIT_PATH_TEMP + groupId;
                boolean result = BitmapUtils.saveBitmap2Local(resultBitmap, tempPath);
                if (result)
                {
                    LogUtils.debug(TAG, "群头像生成成功!groupId--" + groupId);
                    // Without upload, the temp image is copied to its final path and removed here.
                    // With upload, the copy waits for modifyIcon's success callback.
                    if (needUpload)
                    {
                        // 上传服务器
                        String desFileName = "/upload/group/avatar/"+ DateUtils.getIndexName()+ UUIDUtils.createId() + ".png";
                        LogUtils.debug(TAG, "又拍云地址:" + desFileName);
                        upyUpload(tempPath, desFileName);
                    }
                    else
                    {
                        String destPath = Constants.GROUP_PORTRAIT_PATH + groupId;
                        FileUtils.copyFile(tempPath, destPath);
                        File tempFile = new File(tempPath);
                        if (tempFile.exists())
                        {
                            tempFile.delete();
                        }
                    }
                }
                else
                {
                    LogUtils.debug(TAG, "群头像保存到本地失败");
                }
            }
        }
        else
        {
            LogUtils.debug(TAG, "群头像生成失败");
            // 群头像生成失败
        }
    }
    
    /**
     * 上传到又拍云服务器
     * @param localPath
     * @param desFileName
     */
    private void upyUpload(final String localPath, String desFileName){
    	// The callbacks run after the next intent may have overwritten the fields, so they use this
    	// intent's values, taken when the upload starts.
    	final String groupId = this.groupId;
    	final LoginedUser loginedUser = this.loginedUser;
    	final ArrayList<String> memberUserIds = this.memberUserIds;
    	final int type = this.type;
    	final String groupName = this.groupName;
    	LogUtils.debug("devtag", "群头像上传又拍云");
    	// Params carries only the local file; the destination name goes to the task constructor
    	// instead.
    	Params params = new Params(localPath);
    	CloudUploadTask asyncTask = new CloudUploadTask(GroupAddPortraitService.this, false, desFileName);
    	asyncTask.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback()
        {
            @Override
            public void successCallback(Results results)
            {
        		LogUtils.debug("devtag", "群头像又拍云上传成功");
        		String remoteUrl = (String)results.getObject();
        		// Registering the icon needs both a non-empty remote path and a logged-in user,
        		// and modifyIcon dereferences the user, so this check guards it. In every other
        		// case the flow ends with a failure broadcast.
        		if (!Validators.isEmpty(remoteUrl) && loginedUser != null) {
        			modifyIcon("http://files.example/" + remoteUrl, groupId, loginedUser, memberUserIds, type, groupName);
                } else {
                	sendGroupIconBroadCast(false, null, memberUserIds, type, groupName, groupId);
                }
            }
        });
    	
    	asyncTask.setAsyncTaskFailCallback(new AsyncTaskFailCallback()
        {
            @Override
            public void failCallback(Results results)
            {
            	sendGroupIconBroadCast(false, null, memberUserIds, type, groupName, groupId);
            }
        });
    	asyncTask.execute(params);
    }
    
    /**
     * 修改圈子头像
     * @param remoteUrl
     */
    private void modifyIcon(final String remoteUrl, final String groupId, LoginedUser loginedUser,
            final ArrayList<String> memberUserIds, final int type, final String groupName) {
    	// Registers the uploaded icon url for the group. Only when the server reports success is
    	// the temp image moved into GROUP_PORTRAIT_PATH and a success broadcast sent with the full
    	// url.
    	BaseHttpTask baseHttpTask = new BaseHttpTask(this, false);
        baseHttpTask.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback()
        {
            @Override
            public void successCallback(final Results results)
            {
                LogUtils.debug("devtag", "群头像上传服务器成功");
                
                final String tempPath = Constants.GROUP_PORTRAIT_PATH_TEMP + groupId;
                final String destPath = Constants.GROUP_PORTRAIT_PATH + groupId;
                FileUtils.copyFile(tempPath, destPath);
                File tempFile = new File(tempPath);
                if (tempFile.exists())
                {
                    tempFile.delete();
                }
                sendGroupIconBroadCast(true, remoteUrl, memberUserIds, type, groupName, groupId);
            }
        });
        baseHttpTask.setAsyncTaskFailCallback(new AsyncTaskFailCallback()
        {
        	@Override
        	public void failCallback(Results results)
        	{
        		sendGroupIconBroadCast(false, null, memberUserIds, type, groupName, groupId);
        	}
        });
        // The task takes three Params in this order: the user's ticket, the API url built from the
        // website config, and the form fields groupId and iconUrl.
        Params params = new Params(loginedUser.getTicket());
        String modifyIconUrl = loginedUser.getWebsiteConfig().getEtohUrl()+ "/chat/group/modift_icon.json";
        Params apiUrlParams = new Params(modifyIconUrl);
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("groupId", groupId);
        paramsMap.put("iconUrl", remoteUrl);
        baseHttpTask.execute(params, apiUrlParams, new Params(paramsMap));
    }
    
    /**
     * 发送群头像广播
     */
    private void sendGroupIconBroadCast(boolean isSuccess, String iconUrl, ArrayList<String> memberUserIds, int type,
            String groupName, String groupId){
    	LogUtils.debug("devtag", "GroupAddPortraitService发送群头像广播；success：" +isSuccess + ", url:" + iconUrl);
        // Each upload outcome ends here once, and iconUrl is null on any failure.
        Intent intent = new Intent(Constants.ACTION_GROUP_PORTRAIT_ADD_UPLOAD);
        // 返回成功与否
        intent.putExtra("isSuccess", isSuccess);
        // 需要加入到圈子的用户
        intent.putExtra("memberUserIds", memberUserIds);
        // 圈子类型
        intent.putExtra("type", type);
        // 用户选的圈子名称
        intent.putExtra("groupName", groupName);
        // 群头像地址 也是返回值
        intent.putExtra("icon", iconUrl);
        // 暂时的groupId 现在是群头像名字
        intent.putExtra("tempGroupId", groupId);
        
        // The same groupId value is sent under both tempGroupId and groupId.
        intent.putExtra("groupId", groupId);
        sendBroadcast(intent);
    }
}
