/*
 * Builds a share post from text and up to nine local pictures, and queues it for upload. Picked
 * pictures are kept in the static allSelectImageList. onActivityResult fills it from the camera
 * (request 2) or the album (request 1), and AlbumAdapter shows it, adding an add tile while fewer
 * than nine are held. Sending checks the input, runs the forbidden-word check on a worker thread
 * and compresses each picture into a new .tmp file. It then saves a local in-progress
 * LearningCircle through LearningCircleDao and finishes. After 800 ms it broadcasts the entry and
 * starts LearningShareService with it.
 */
package com.selmelia.weike.android.activity.learning;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmelia.andframe.bigapple.ioc.InjectView;
import com.selmelia.andframe.bigapple.utils.ContextUtils;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.andframe.bigapple.utils.uuid.UUIDUtils;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.activity.ActivityHelper;
import com.selmelia.weike.android.activity.BaseActivity;
import com.selmelia.weike.android.activity.album.TempAlbumResource;
import com.selmelia.weike.android.adapter.MBaseAdapter;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.db.LearningCircleDao;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.entity.learning.LearningCircle;
import com.selmelia.weike.android.enums.ImageEnums;
import com.selmelia.weike.android.enums.ShareStatusEnum;
import com.selmelia.weike.android.enums.ShareTypeEnum;
import com.selmelia.weike.android.helper.ImageItem;
import com.selmelia.weike.android.inputbox.EmotionEditText;
import com.selmelia.weike.android.service.LearningShareService;
import com.selmelia.weike.android.util.DisplayUtils;
import com.selmelia.weike.android.util.FileUtils;
import com.selmelia.weike.android.util.ForbiddenWordsHttpUtils;
import com.selmelia.weike.android.util.ImageContextUtils;
import com.selmelia.weike.android.util.ImageUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.PermissionManager;
import com.selmelia.weike.android.util.StringUtil;
import com.selmelia.weike.android.util.ToastUtils;
import com.selmelia.weike.android.util.bitmaploader.LocalImageLoaderFace;
import com.selmelia.weike.android.view.MyGridView;
import com.selmelia.weike.android.view.NewProgressDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class LearningWriteShareActivity extends BaseActivity
{
    /**
     * Static, so its paths outlive this activity until cleared; the return button and a successful
     * send both clear it. The adapter and the album request keep it at nine entries or fewer.
     */
    public static List<String> allSelectImageList = new ArrayList<String>();
    /**
     * onResume consumes this flag: it resets it, redraws the grid and closes the picture picker
     * dialog.
     */
    public static boolean isNeedRefresh = false;

    @InjectView(R.id.returnBtn)
    private RelativeLayout returnButton;

    @InjectView(R.id.title)
    private TextView title;

    @InjectView(R.id.writeShareLayout)
    private RelativeLayout writeShareLayout;
    @InjectView(R.id.shareContentText)
    private EmotionEditText shareContentText;
    @InjectView(R.id.albumDisplayView)
    private MyGridView albumDisplayGridView;
    private AlbumAdapter albumAdapter;

    @InjectView(R.id.rightBtn2)
    private Button rightButton;

    /**
     * Picture picker popup built in initWidgits; the add tile shows it and onResume may dismiss
     * it.
     */
    private Dialog dialog;

    private LearningCircleDao learningCircleDao = DBManager.getLearningCircleDao();
    /**
     * Created while the activity is constructed on the main thread, so every Runnable posted here
     * runs on the UI thread; the worker threads rely on this to touch views.
     */
    private Handler handler = new Handler();

    /**
     * Starting values only; onCreate replaces both with DisplayUtils.getRealPx of 30 and 160,
     * which size the delete button and the tile area in getView.
     */
    private int dp15 = 30;
    private int dp80 = 160;
    /**
     * Starts from PermissionManager in onCreate and is then kept current by onDenied and
     * onGranted; the add tile refuses to open the picker while it is false.
     */
    private boolean hasReadPermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.learning_circle_write_share);
        hasReadPermission = PermissionManager.readExternalPermission(this);
        initWidgits();
        albumAdapter = new AlbumAdapter();
        albumDisplayGridView.setAdapter(albumAdapter);

        dp15 = DisplayUtils.getRealPx(this, 30);
        dp80 = DisplayUtils.getRealPx(this, 160);
    }

    @Override
    public void onDenied(String permission) {
        super.onDenied(permission);
        hasReadPermission = false;
    }

    @Override
    public void onGranted() {
        super.onGranted();
        hasReadPermission = true;
    }

    private void initWidgits()
    {
        title.setText("写分享");

        returnButton.setVisibility(View.VISIBLE);
        returnButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The list is static, so leaving without clearing it would carry these picks into
                // the next visit.
                allSelectImageList.clear();
                finish();
            }
        });
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText("发送");
        rightButton.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                final String words = shareContentText.getText().toString().trim();
                // The post is rejected only when both the text and the picture list are empty;
                // either one alone is enough to send.
                if (words.equals("") && Validators.isEmpty(allSelectImageList))
                {
                    showToastShort("亲，写点啥呗~");
                    return;
                }
                // Length is measured with StringUtil.getRealLength rather than String.length,
                // against a limit of 2000.
                if (StringUtil.getRealLength(words) > 2000)
                {
                    showToastShort("文字内容不能超过1000个汉字");
                    return;
                }
                if (!ContextUtils.hasNetwork(LearningWriteShareActivity.this))
                {
                    showToastShort("请先连接Wifi或蜂窝网络");
                    return;
                }

                // Disabled to block a second send while the worker runs; only a failed
                // forbidden-word check turns it back on, because a successful send finishes the
                // activity.
                rightButton.setEnabled(false);
                // Snapshot copy, so the worker's loop is unaffected if the static list is cleared
                // or changed meanwhile.
                final List<String> selectImageList = new ArrayList<String>(allSelectImageList);

                Thread thread = new Thread() {
                    public void run() {
                        // The forbidden-word request is made only for non-empty text; a
                        // pictures-only post skips it.
                        if (!words.equals("")) {
                            Results res = ForbiddenWordsHttpUtils.queryForbiddenWords(LearningWriteShareActivity.this,LearningWriteShareActivity.this.getLoginedUser(),words);
                            if (!res.isSuccess()) {
                                if (res.isForbidden()) {
                                    ToastUtils.displayTextShort2Ui(LearningWriteShareActivity.this, "发送失败:"+res.getMessage());
                                } else {
                                    ToastUtils.displayTextShort2Ui(LearningWriteShareActivity.this, "发送失败:"+res.getMessage());
                                }
                                // The button must be re-enabled on the UI thread, so the change is
                                // posted to the handler instead of done here.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        rightButton.setEnabled(true);

                                    }
                                });


                                return;
                            }
                        }

                        List<String> addPicList = new ArrayList<String>();
                        StringBuffer tempPic = new StringBuffer();
                        // 图片压缩
                        for (String filePath : selectImageList)
                        {
                            // Each picture gets a new UUID-named .tmp path under IMAGE_PATH; these
                            // compressed paths, not the picked ones, are what the entry stores.
                            String filename = Constants.IMAGE_PATH + UUIDUtils.createId() + ".tmp";//图片名称
                            ImageUtils.dropImageQuality(LearningWriteShareActivity.this, filePath,filename);//图片压缩
                            addPicList.add(filename);
                            tempPic.append(filename).append(",");
                        }

                        // The paths are joined with commas and the trailing comma is cut, e.g. two
                        // files give "a.tmp,b.tmp"; with no pictures the string stays empty and no
                        // substring is taken.
                        String temp = tempPic.toString();
                        if (addPicList.size() > 0) {
                            temp = temp.substring(0, temp.length() - 1);
                        }

                        //当选取的图片为1张时获取原始分辨率
                        String picsTip = "";
                        // Only a single picture records its size. inJustDecodeBounds reads the
                        // dimensions without loading pixels, giving picsTip like "1080,1920"; with
                        // zero or several pictures picsTip stays "".
                        if (addPicList.size() == 1)
                        {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(addPicList.get(0), options);
                            picsTip = options.outWidth+","+options.outHeight;
                            LogUtils.debug("picsTip", options.outWidth+","+options.outHeight);
                        }

                        // The entry has no sound or document, empty JSON arrays for comments and
                        // praises, status ING and localData true, marking it as a local post not
                        // yet sent.
                        LearningCircle learningCircle = new LearningCircle();
                        learningCircle.setId(UUIDUtils.createId());
                        learningCircle.setUserId(getLoginedUser().getUserId());
                        learningCircle.setRealName(getLoginedUser().getNickName());
                        learningCircle.setHeadIconUrl(getLoginedUser().getHeadIcon());
                        learningCircle.setWords(words);
                        learningCircle.setPics(temp);
                        learningCircle.setPicsTip(picsTip);
                        learningCircle.setSounds("");
                        learningCircle.setTimeLength(0);
                        learningCircle.setDocId("");
                        learningCircle.setDocName("");
                        learningCircle.setDocType(0);
                        learningCircle.setDocSize("");
                        learningCircle.setDocPath("");
                        learningCircle.setCreationTime(new Date().getTime());
                        learningCircle.setShareType(ShareTypeEnum.SHARE.getValue());
                        learningCircle.setStatus(ShareStatusEnum.ING.getValue());
                        learningCircle.setCommentData("[]");
                        learningCircle.setPraiseData("[]");
                        learningCircle.setCommentList(null);
                        learningCircle.setPraiseList(null);
                        learningCircle.setLocalData(true);
                        learningCircle.setOwnerUserId(getLoginedUser().getUserId());

                        // Stored locally before finishing, so the entry exists in the database
                        // before the upload service receives it.
                        learningCircleDao.addLearningCircle(learningCircle);
                        allSelectImageList.clear();
                        setResult(RESULT_OK);
                        // Hides the keyboard before finish so it does not stay open over the
                        // previous screen.
                        setSoftInputStatus(shareContentText, false);

                        finish();

                        // 启动一个上传服务，把数据放入Intent由服务中介去上传
                        handler.postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                Intent changeData = new Intent(Constants.LEARNING_CIRCLE_SHARE_CHANGE);
                                changeData.putExtra("learningCircle", learningCircle);
                                sendBroadcast(changeData);

                                Intent intent = new Intent(LearningWriteShareActivity.this, LearningShareService.class);
                                intent.putExtra("loginedUser", getLoginedUser());
                                intent.putExtra("learningCircle", learningCircle);
                                startService(intent);
                            }
                        }, 800);
                    }
                };
                thread.setName("learningWriteShare");
                thread.start();

            }
        });

        // The album action asks for at most 9 minus the current count, e.g. 3 picked allows 6
        // more; the pick returns to onActivityResult with request code 1.
        dialog = initPicSelectPopupWindow("", null, new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int selectCount = 9 - allSelectImageList.size();
                ImageContextUtils.getMediaStoreImageForMulti(LearningWriteShareActivity.this, 1, selectCount);
            }
        });

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled or failed pick changes nothing.
        if (resultCode != RESULT_OK)
        {
            return;
        }

        // Request code 2 is the camera path. The photo URI comes from getNoticeDB and is resized
        // into a new .tmp with 1000 passed as the size limit. A resize failure is only logged and
        // adds no picture.
        if (requestCode == 2)
        {
            // 修改图片大小
            String filename = UUIDUtils.createId();
            String imagePath = Constants.IMAGE_PATH + filename + ".tmp";
            Uri camera = Uri.parse(getNoticeDB().getPhotoUrl());

            try
            {
                ImageUtils.changeOppositeSize(this, camera, imagePath, 1000);
                allSelectImageList.add(imagePath);
                albumAdapter.notifyDataSetChanged();
            }
            catch (Exception t)
            {
                LogUtils.error("weike", "", t);
            }
        }
        else if (1 == requestCode)
        {

            // Shown while the album pictures are compressed on a worker thread; the finally block
            // below dismisses it.
            final NewProgressDialog pDialog = new NewProgressDialog(LearningWriteShareActivity.this);
            pDialog.show();
            Thread th = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Takes the album's picked items in sorted order and clears the shared
                        // store, so the same picks are not read twice.
                        List<ImageItem> imageItems = TempAlbumResource.getAllImageItemAndSortAndClear();
                        for (Iterator<ImageItem> it = imageItems.iterator(); it.hasNext();)
                        {
                            ImageItem imageItem = it.next();
                            String filename = FileUtils.getImageFileName(UUIDUtils.createId());
                            String imagePath = ImageUtils.compressImage(LearningWriteShareActivity.this, imageItem.imagePath, filename);
                            // compressImage returns null on failure; that item is removed from the
                            // local list and the user is told which path failed, while the other
                            // pictures are still handled.
                            if (imagePath != null)
                            {
                                // The static list is only changed on the UI thread, so the adapter
                                // never sees it change while a draw is in progress.
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        allSelectImageList.add(filename);
                                    }
                                });
                            }
                            else
                            {
                                it.remove();
                                ToastUtils.displayTextShort2Ui(LearningWriteShareActivity.this, "图片地址[" + imageItem.imagePath + "]选择失败");
                            }

                            // Posted once per item, so the grid fills in as each picture finishes
                            // rather than all at the end.
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    albumAdapter.notifyDataSetChanged();
                                }
                            });
                        }

                    }
                    catch (Throwable t)
                    {
                        LogUtils.error("error.out", t.getMessage(), t);
                        ToastUtils.displayTextShort2Ui(LearningWriteShareActivity.this, "图片处理失败，请重新尝试");
                    }
                    finally
                    {
                        // In finally so the progress dialog closes even when a Throwable stops the
                        // loop early.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                pDialog.dismiss();
                            }
                        });
                    }
                }
            });

            th.setName("classSendPic");
            th.start();
        }
    }

    @Override
    public void onBackPress()
    {
        // Back goes through the return button, so it also clears the static picture list before
        // finishing.
        returnButton.performClick();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // 重新获取最新图片
        if (LearningWriteShareActivity.isNeedRefresh)
        {
            LearningWriteShareActivity.isNeedRefresh = false;
            albumAdapter.notifyDataSetChanged();
            dialog.dismiss();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Sets the tile to open the image viewer at pos over the array given here, which is a snapshot
     * of the list taken when the tile was bound.
     */
    private void gotoLargeImageActivity(View view, final int pos,final ImageEnums imageType, final String[] imageUrls)
    {
        view.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v) {
                ActivityHelper.gotoViewImageActivity(LearningWriteShareActivity.this, 2, pos, imageUrls);
            }
        });
    }

    /**
     * Grid over allSelectImageList; picture tiles come first in list order, and an add tile
     * follows while there is room.
     */
    private class AlbumAdapter extends MBaseAdapter
    {
        /**
         * Counts tiles: 0 pictures give 1 add tile, 1 to 8 give size plus 1 with the add tile last
         * (4 pictures give 5 tiles), and 9 give 9 with no add tile.
         */
        @Override
        public int getCount()
        {
            int size = allSelectImageList.size();
            if (size == 0)
            {
                return 1;
            }
            else if (size < 9)
            {
                return size + 1;
            }
            else
            {
                return 9;
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ImageViewHolder holder;
            // Recycled views keep their holder in the tag, so finding the views and sizing them
            // happen once per inflated view; the image is 5 times the delete-button size.
            if (convertView == null)
            {
                convertView = LayoutInflater.from(LearningWriteShareActivity.this).inflate(R.layout.learning_circle_share_item, null);
                holder = getAllImageView(convertView);
                setWAH(holder.imageArea, dp80, dp80);
                setWAH(holder.deleteButton, dp15, dp15);
                setWAH(holder.shareImage, dp15*5, dp15*5);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ImageViewHolder) convertView.getTag();
            }

            int count = getCount();
            int size = allSelectImageList.size();
            // The add tile is the last position whenever fewer than nine pictures are held; with
            // none held the count is 1, so position 0 is that tile.
            if (size == 0 && position == 0 || (size < 9 && position == count - 1))
            {
                holder.deleteButton.setVisibility(View.GONE);
                holder.shareImage.setImageResource(R.drawable.btn_add_picture);
                holder.shareImage.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        //添加图片时，隐藏键盘
                        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Hides the keyboard before the picker opens, only when the input method
                        // is active.
                        if (imm.isActive())
                            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);

                        if(!hasReadPermission) {
                            ToastUtils.displayTextShort(LearningWriteShareActivity.this, "没有文件读取权限，无法正常使用相册");
                            return;
                        }
                        popupWindowType = 3;
                        dialog.show();
                    }
                });
            }
            else if ((size < 9 && position != count - 1) || size == 9)
            {
                holder.deleteButton.setVisibility(View.VISIBLE);
                // Removes any add-tile listener left on a recycled view, so tapping a picture does
                // not open the picker; gotoLargeImageActivity then sets the viewer listener.
                holder.shareImage.setOnClickListener(null);

                final String currentSelectImage = allSelectImageList.get(position);

                LocalImageLoaderFace.display80ForDegree(LearningWriteShareActivity.this, holder.shareImage, currentSelectImage, currentSelectImage);
                gotoLargeImageActivity(holder.shareImage, position, ImageEnums.IMAGE_N, allSelectImageList.toArray(new String[allSelectImageList.size()]));

                holder.deleteButton.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Removes by path, not by position, so a stale position cannot remove the
                        // wrong picture; with duplicate paths the first match goes.
                        allSelectImageList.remove(currentSelectImage);
                        notifyDataSetChanged();
                    }
                });
            }
            return convertView;
        }
    }

    private class ImageViewHolder
    {
        RelativeLayout imageArea;
        ImageView shareImage;
        Button deleteButton;
    }

    /**
     * Does nothing when the view is missing or has no layout params yet, so a view lacking from
     * the tile layout is skipped instead of failing.
     */
    private void setWAH(View view, int w, int h) {
        if (view == null || view.getLayoutParams() == null)
        {
            return;
        }
        view.getLayoutParams().width = w;
        view.getLayoutParams().height = h;
    }

    /**
     * Looks up the tile's three views once, so recycled views reuse them through the tag.
     */
    private ImageViewHolder getAllImageView(View convertView)
    {
        ImageViewHolder holder = new ImageViewHolder();
        holder.imageArea = (RelativeLayout) convertView.findViewById(R.id.album_item_area);
        holder.shareImage = (ImageView) convertView.findViewById(R.id.album_item_photo);
        holder.deleteButton = (Button) convertView.findViewById(R.id.album_item_delete);
        return holder;
    }
}
