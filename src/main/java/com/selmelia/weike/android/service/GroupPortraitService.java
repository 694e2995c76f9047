/*
 * Regenerates a group's combined avatar locally for display in a list. Intents are handled one at
 * a time, and each may fetch one member portrait into an MD5-named file under USER_PORTRAIT_PATH.
 * The intent flagged isEnd runs combinePortrait, which tiles the portrait urls cached under
 * "portrait"+groupId into a 200x200 image and copies it into GROUP_PORTRAIT_PATH. If the copy
 * succeeds, it broadcasts a local refresh and the list position to update. No upload or server
 * call takes place here.
 */
package com.selmelia.weike.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.base.wpcf.util.SecurityUtils;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.enums.NewMsgTypeEnum;
import com.selmelia.weike.android.util.BitmapUtils;
import com.selmelia.weike.android.util.CacheUtils;
import com.selmelia.weike.android.util.FileUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.view.CombineBitmap.PuzzleBitmaps;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Description: 生成群头像
 * </p>
 */
public class GroupPortraitService extends IntentService
{
    /**
     * 日志标记
     */
    private static final String TAG = "GroupPortraitService";
    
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
    
    /**
     * 在列表中的位置
     */
    private int                 position = -1;
    
    public GroupPortraitService()
    {
        super("GroupPortraitService");
    }
    
    /**
     * Returns without output for an empty groupId or when no url list is cached. The cache entry
     * is removed once read, so only the first isEnd intent for a group produces an image.
     */
    private void combinePortrait()
    {
        if (Validators.isEmpty(groupId))
        {
            return;
        }
        ArrayList<String> portraitsUrl = (ArrayList<String>) CacheUtils.getObjectFromCache("portrait"
                + groupId);
        if (portraitsUrl == null)
        {
            return;
        }
        CacheUtils.clearObjectMemoryCache("portrait" + groupId);
        
        List<Bitmap> allBitmap = new ArrayList<Bitmap>();
        // A null url or a missing file gives the default avatar, which keeps the tile count equal
        // to the list size. A file that exists but fails to decode is skipped and lowers the
        // count.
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

                    String destPath = Constants.GROUP_PORTRAIT_PATH + groupId;
                    // Both broadcasts are sent only when the copy reports success: first a general
                    // refresh carrying the LOCAL_REFRESH value, then the row position, which is -1
                    // when the intent had none.
                    if(FileUtils.copyFile(tempPath, destPath)){
                    	Intent intent = new Intent(Constants.NOTIFICATION_BROADCAST);
                    	intent.putExtra("new_msg", NewMsgTypeEnum.LOCAL_REFRESH.getValue());
                    	sendBroadcast(intent);
                    	
                    	Intent positionIntent = new Intent(Constants.ACTION_GROUP_PORTRAIT_UPDATE);
                    	positionIntent.putExtra("position", position);
                    	sendBroadcast(positionIntent);
                    }
                    // The temp file is removed whether or not the copy succeeded.
                    File tempFile = new File(tempPath);
                    if (tempFile.exists())
                    {
                        tempFile.delete();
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
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        LogUtils.debug(TAG, "GroupPortraitService start");
        if (intent != null)
        {
            // Each non-null intent overwrites the fields; a null intent keeps the previous values,
            // including position.
            url = intent.getStringExtra("url");
            isEnd = intent.getBooleanExtra("isEnd", false);
            groupId = intent.getStringExtra("groupId");
            position = intent.getIntExtra("position", -1);
        }
        
        // An empty url with isEnd only combines, and an empty url without isEnd does nothing.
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
            // Uses the same MD5 naming as combinePortrait's lookup, so the fetched file is found
            // when tiling.
            String localPath = Constants.USER_PORTRAIT_PATH
                    + SecurityUtils.encodeByMD5(url);
            FileUtils.loadVoiceUrl(url, localPath);
            
            if (isEnd)
            {
                combinePortrait();
            }
        }
    }
    
}
