/*
 * Home tab showing a banner carousel backed by server data cached in the notice database, and a
 * fixed grid of four entries that launch local apps. Each onCreateView runs initView, which
 * refreshes or reuses the banner cache, sorts it and builds pager pages plus dot indicators, then
 * sets the grid adapter. Between onResume and onPause a CountDownTimer ticks every 3 seconds and
 * messages viewHandler, which moves the pager forward one page. Touching the pager clears
 * isContinue so ticks are ignored until the finger lifts, and GuidePageChangeListener maps the
 * selected page onto the dots by modulo.
 */
package com.selmelia.weike.android.tabfragment;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.andframe.bigapple.ioc.InjectView;
import com.selmelia.andframe.bigapple.ioc.ViewUtils;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.andframe.bigapple.utils.sharepreference.PreferenceModel;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.activity.common.CommonWebViewActivity;
import com.selmelia.weike.android.adapter.BannerAdapter;
import com.selmelia.weike.android.asynctask.BaseHttpTask;
import com.selmelia.weike.android.entity.Params;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.entity.StudyBaoFast;
import com.selmelia.weike.android.entity.banner.BannerPic;
import com.selmelia.weike.android.enums.AppTypeEnum;
import com.selmelia.weike.android.enums.ImageEnums;
import com.selmelia.weike.android.interfaces.AsyncTaskDataCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskFailCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskSuccessCallback;
import com.selmelia.weike.android.interfaces.NoDoubleClickListener;
import com.selmelia.weike.android.util.BitmapUtils;
import com.selmelia.weike.android.util.DateUtils;
import com.selmelia.weike.android.util.DisplayUtils;
import com.selmelia.weike.android.util.JsonEntityUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.view.MyGridView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentHome extends BaseFragment {

    private static final String TAG = "FragmentHome";

    /**
     * Dot indicators, one slot per banner entry, so the slot for a null entry stays null; rebuilt
     * by each initViewPager call.
     */
    private ImageView[] imageViews = null;
    @InjectView(R.id.banner_pager)
    private ViewPager bannerPager;

    @InjectView(R.id.scrollView)
    private ScrollView scrollView;
    /**
     * 轮播图片句号
     */
    @InjectView(R.id.viewGroup)
    private ViewGroup dotGroup;

    @InjectView(R.id.grid_module)
    private MyGridView moduleLayout;

    /**
     * 是否继续轮播
     */
    private boolean isContinue = true;

    /**
     * Replaced wholesale on every loadLocalBanner call with the list parsed from the cached JSON.
     */
    List<BannerPic> bannerList = new ArrayList<BannerPic>();

    /**
     * Built once per fragment instance and reused across view recreations.
     */
    private AppGridAdapter appGridAdapter = null;

    /**
     * Auto-rotation driver: started in onResume and cancelled in onPause, and also cancelled when
     * only one dot is shown.
     */
    private CountDownTimer downTimer;
    /**
     * Grid cell width in pixels, also the base for the cell height in showAppInfoView.
     */
    private int width;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtils.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // A total duration of Long.MAX_VALUE keeps the timer effectively running forever, so only
        // the 3000 ms tick matters; a tick during a touch is skipped, not queued.
        downTimer = new CountDownTimer(Long.MAX_VALUE, 3000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (isContinue) {
                    viewHandler.sendEmptyMessage(0);
                }
            }

            @Override
            public void onFinish() {
                LogUtils.debug(TAG, "CountDownTimer onFinish");
            }
        };

        // Screen width minus getRealPx(90f), halved. For example, a 1080 px screen with
        // getRealPx(90f) returning 180 gives (1080 - 180) / 2 = 450.
        width = (int) ((DisplayUtils.getDisplayMetrics().widthPixels - DisplayUtils.getRealPx(90f)) / 2f);

        LogUtils.debug(TAG, "onCreate end");
    }

    /**
     * A weak reference, so the root can be reclaimed when nothing else holds it; once it is
     * cleared, onCreateView inflates a fresh layout.
     */
    protected WeakReference<View> mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The reuse path detaches the old root from its previous parent, because a view with a
        // parent cannot be returned and added to a new container.
        boolean isInitCreateView = false;
        if (mRootView == null || mRootView.get() == null) {
            View v = inflater.inflate(R.layout.frame_home, container, false);
            mRootView = new WeakReference<View>(v);
            isInitCreateView = true;
        } else {
            ViewGroup parent = (ViewGroup) mRootView.get().getParent();
            if (parent != null) {
                parent.removeView(mRootView.get());
            }
        }
        if (isInitCreateView) {
            LogUtils.debug(TAG, "onCreateView");
        }
        View view = mRootView.get();
        // Re-binds every @InjectView field to the current root, so fields always point at the
        // views being returned.
        ViewUtils.inject(this, view);

        // Runs on every view creation, reused or not, so the banner cache check and grid adapter
        // binding repeat each time.
        initView();

        return view;
    }


    private void initView() {

        loadServerData();

        initModuleData();

        // After 100 ms on the shared activity handler, scrolls the ScrollView back to its top.
        getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_UP);
            }
        }, 100);

    }

    private void loadServerData() {
        getBannerData();
    }

    private void getBannerData() {
        // The stored last-refresh time plus 360 minutes (6 hours) decides the source: a refresh 5
        // hours ago is served from cache, one 7 hours ago triggers a server request.
        long lastUpdateTime = getNoticeDB().getLongValue("index.banner.last.update.time");
        Date lastDateTime = new Date(lastUpdateTime);
        Date differenceDateTime = DateUtils.addMinute(lastDateTime, 360);
        if (differenceDateTime.before(new Date())) {
            BaseHttpTask task = new BaseHttpTask(getContext(), false);
              
            // On success the time and raw JSON text are stored before re-reading the cache, so
            // server and cache paths both render through loadLocalBanner.
            task.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
                @Override
                public void successCallback(Results result) {
                    getNoticeDB().setLongValue("index.banner.last.update.time", System.currentTimeMillis());
                    getNoticeDB().setStringValue("index_banner", (String) result.getObject());
                    loadLocalBanner();
                }
            });

            // On failure the stored time is left unchanged, so the next call requests again, while
            // the screen falls back to whatever banner JSON is cached.
            task.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {
                @Override
                public void failCallback(Results result) {
                    loadLocalBanner();
                }
            });
            // Returns the response JSON as text; the success callback casts result.getObject() to
            // String and stores it.
            task.setAsyncTaskDataCallback(new AsyncTaskDataCallback() {
                @Override
                public Object dataCallback(JSONObject json) throws JSONException {
                    return json.toString();
                }
            });

            // Three Params are passed in order: a header built from the user's ticket, the
            // carousel URL, and a request map whose ownerType is the user type's numeric value as
            // a string.
            Params header = new Params(this.getLoginedUser().getTicket());
            String url = this.getLoginedUser().getWebsiteConfig().getEtohUrl() + "/carousel/getCarouselPicture.htm";
            Params urlParams = new Params(url);
            Map<String, Object> requestParams = new HashMap<String, Object>();
            requestParams.put("ownerType", this.getLoginedUser().getUserType().getValue() + "");
            task.execute(header, urlParams, new Params(requestParams));
        } else {
            loadLocalBanner();
        }
    }

    private void loadLocalBanner() {
        // The cached JSON is parsed into a new list; with no usable banners the whole banner area
        // is hidden.
        bannerList = JsonEntityUtils.getIndexBanner(getNoticeDB().getStringValue("index_banner"));
        if (!Validators.isEmpty(bannerList)) {
            sortBannerList(bannerList);
            initViewPager(bannerList);
        } else {
            noticeViewPager.setVisibility(View.GONE);
        }
    }

    @InjectView(R.id.noticeViewPager)
    private RelativeLayout noticeViewPager;

    /**
     * 初始化viewpager
     */
    private void initViewPager(final List<BannerPic> homeBanners) {
        LogUtils.info(TAG, "initViewPager");

        // Clears dots from any earlier build, since this runs again after every reload.
        dotGroup.removeAllViews();

        List<View> pageViews = new ArrayList<View>();
        if (!Validators.isEmpty(homeBanners)) {
            noticeViewPager.setVisibility(View.VISIBLE);

            LogUtils.debug(TAG, "轮播图片数：" + homeBanners.size());
            // Sized to the full list, so dot index i always matches list position i.
            imageViews = new ImageView[homeBanners.size()];

            for (int i = 0; i < homeBanners.size(); i++) {
                final BannerPic homeBanner = homeBanners.get(i);
                // A null entry gets neither a dot nor a page.
                if (homeBanner == null) {
                    continue;
                }

                ImageView imageView = new ImageView(getContext());

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.rightMargin = (int) DisplayUtils.getPxByDp(5);
                imageView.setLayoutParams(params);

                imageViews[i] = imageView;

                if (i == 0) {
                    imageViews[i].setBackgroundResource(R.drawable.banner_bot_sel);
                } else {
                    imageViews[i].setBackgroundResource(R.drawable.banner_bot);
                }

                dotGroup.addView(imageViews[i]);

                String picUrl = homeBanner.getImgUrl();
                // An entry without an image URL still gets a dot but no page, so dots and pages
                // can differ in count.
                if (Validators.isEmpty(picUrl)) {
                    continue;
                }

                final String clickUrl = homeBanner.getClickUrl();
                LogUtils.info(TAG, "picUrl : " + picUrl);
                LogUtils.info(TAG, "getContext : " + getContext());

                initImage(homeBanner, picUrl, clickUrl, pageViews);
            }

            // 2张轮播图片时特殊处理
            if (homeBanners.size() == 2) {
                BannerPic homeBanner = null;
                for (int i = 0; i < 2; i++) {
                    homeBanner = homeBanners.get(i);

                    initImage(homeBanner, homeBanner.getImgUrl(), homeBanner.getClickUrl(), pageViews);
                }
            }

            // With a single dot, the indicator is hidden and the rotation timer running at this
            // point is cancelled.
            if (dotGroup.getChildCount() == 1) {
                dotGroup.setVisibility(View.GONE);
                downTimer.cancel();
            } else {
                dotGroup.setVisibility(View.VISIBLE);
            }
        } else {
            noticeViewPager.setVisibility(View.GONE);
        }

        // 设置填充ViewPager页面的适配器
        bannerPager.setAdapter(new BannerAdapter(pageViews));

        bannerPager.setOnPageChangeListener(new GuidePageChangeListener());

        // Returning false leaves the touch to the pager so swiping still works. Down and move
        // pause rotation; up and every other action, including cancel, resume it.
        bannerPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LogUtils.debug(TAG, "setOnTouchListener:" + event.getAction());

                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // 暂停自动轮播
                    isContinue = false;
                    break;
                case MotionEvent.ACTION_UP:
                    // 恢复自动轮播
                    isContinue = true;
                    break;
                default:
                    isContinue = true;
                    break;
                }
                return false;
            }
        });
    }

    /**
     * Each call creates a new ImageView, so the duplicated pages of the two-banner case are
     * separate views. A click opens clickUrl in the web view only when it is non-empty.
     */
    private void initImage(final BannerPic homeBanner, String picUrl, final String clickUrl, List<View> pageViews) {
        final ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        BitmapUtils.loadImg4Url(getContext(), imageView, picUrl, ImageEnums.BANNER_M);

        pageViews.add(imageView);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.info(TAG, "picUrl : " + clickUrl);

                if (!Validators.isEmpty(clickUrl)) {
                    CommonWebViewActivity.showWebViewPageByUrl(getContext(), clickUrl, true);
                }
            }
        });
    }

    /**
     * 按序号对轮播图进行排序
     */
    private void sortBannerList(List<BannerPic> showBanners) {
        // Orders banners by ascending sequence; for example, sequences 3, 1, 2 become 1, 2, 3.
        // Collections.sort is stable, so equal sequences keep their parsed order.
        Collections.sort(showBanners, new Comparator<BannerPic>() {
            @Override
            public int compare(BannerPic lbst, BannerPic rbst) {
                if (lbst.getSequence() > rbst.getSequence()) {
                    return 1;
                } else if (lbst.getSequence() < rbst.getSequence()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
    }

    private void initModuleData() {
        initAdapter();
    }

    private void initAdapter() {
        // The adapter and its four entries are built only once per fragment instance. Later
        // onCreateView calls keep the existing adapter and hand it to the grid, which is a new
        // one when the root was inflated again.
        if (appGridAdapter == null) {
            appGridAdapter = new AppGridAdapter(getContext(), initData());
        }
        moduleLayout.setAdapter(appGridAdapter);
    }

    /**
     * Builds the four fixed grid entries with display order 0 to 3, each with an AppTypeEnum code
     * used later by startLocalApp and a local drawable icon.
     */
    private List<StudyBaoFast> initData() {
        List<StudyBaoFast> list = new ArrayList<StudyBaoFast>();

        StudyBaoFast app1 = new StudyBaoFast();
        app1.setCode(AppTypeEnum.XSZY.getCode());
        app1.setAppName("英语作业本");
        app1.setRemark("扎实基础必备");
        app1.setResId(R.drawable.icon_homework);
        app1.setDisplayOrder(0);

        StudyBaoFast app2 = new StudyBaoFast();
        app2.setCode(AppTypeEnum.XSLX.getCode());
        app2.setAppName("英语练习册");
        app2.setRemark("教材同步训练");
        app2.setResId(R.drawable.icon_practice);
        app2.setDisplayOrder(1);
        StudyBaoFast app3 = new StudyBaoFast();
        app3.setCode(AppTypeEnum.XSMK.getCode());
        app3.setAppName("模拟考场");
        app3.setRemark("听说开始，提分神器");
        app3.setResId(R.drawable.icon_exam);
        app3.setDisplayOrder(2);
        StudyBaoFast app4 = new StudyBaoFast();
        app4.setCode(AppTypeEnum.XSPY.getCode());
        app4.setAppName("趣配音");
        app4.setRemark("自己配音，做动漫主角");
        app4.setResId(R.drawable.icon_go_voice);
        app4.setDisplayOrder(3);

        list.add(app1);
        list.add(app2);
        list.add(app3);
        list.add(app4);
        return list;
    }

    @Override
    public void onResume() {
        LogUtils.debug(TAG, "onResume");
        super.onResume();

        // Rotation runs only while the fragment is resumed; onPause cancels the timer before
        // calling super.
        downTimer.start();
    }

    @Override
    public void onPause() {
        LogUtils.debug(TAG, "onPause");
        downTimer.cancel();
        super.onPause();
    }

    @Override
    public void onStop() {
        LogUtils.debug(TAG, "onStop");
        super.onStop();
    }

    /**
     * 滑动页面监听
     */
    private final class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int index) {
            LogUtils.debug(TAG, "onPageScrollStateChanged:" + index);
        }

        @Override
        public void onPageSelected(int index) {
            LogUtils.debug(TAG, "onPageSelected:" + index);
            // Folds duplicated page indices back onto the dot range, e.g. with two dots, page 3
            // becomes 3 % 2 = 1.
            index %= imageViews.length;
            // Each pass marks the selected dot again and resets every other dot, leaving exactly
            // one selected.
            for (int i = 0; i < imageViews.length; i++) {
                imageViews[index].setBackgroundResource(R.drawable.banner_bot_sel);
                if (index != i) {
                    imageViews[i].setBackgroundResource(R.drawable.banner_bot);
                }
            }
        }
    }

    /**
     * 轮播图滑动 Handler
     */
    private final Handler viewHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Ticks before initViewPager has set an adapter do nothing; otherwise the pager moves
            // one page forward.
            if (bannerPager.getAdapter() != null) {
                bannerPager.setCurrentItem(bannerPager.getCurrentItem() + 1);
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Holds the child views of one grid cell so recycled cells skip repeated findViewById lookups;
     * stored as the cell's tag.
     */
    private static class GridViewHolder {
        RelativeLayout appLayout;
        ImageView appIcon;
        TextView appName;
        TextView appRemark;
    }

    private class AppGridAdapter extends BaseAdapter {
        private final Context context;
        private List<StudyBaoFast> fastList;

        private AppGridAdapter(Context context, List<StudyBaoFast> studyBaoFastList) {
            this.context = context;
            this.fastList = studyBaoFastList;
        }

        @Override
        public int getCount() {
            // An empty or null list yields zero cells.
            if (Validators.isEmpty(fastList)) {
                return 0;
            }
            LogUtils.debug(TAG, "fastSize:" + fastList.size());
            return fastList.size();
        }

        @Override
        public Object getItem(int position) {
            return fastList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Entries are never reordered after construction, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GridViewHolder holder = null;
            // Inflates and builds the holder only for a new cell; a recycled cell takes its holder
            // back from the tag.
            if (convertView == null) {
                holder = new GridViewHolder();
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.gridview_index_item, null);

                holder.appLayout = (RelativeLayout) convertView.findViewById(R.id.app_index_layout);
                holder.appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
                holder.appName = (TextView) convertView.findViewById(R.id.app_name);
                holder.appRemark = (TextView) convertView.findViewById(R.id.app_remark);

                convertView.setTag(holder);
            } else {
                holder = (GridViewHolder) convertView.getTag();
            }

            LogUtils.debug(TAG, "position:" + position + ";listSize:" + fastList.size());

            // Positions past the list end return the cell unchanged, without binding data.
            if (position >= fastList.size()) {
                return convertView;
            }

            showAppInfoView(holder, fastList.get(position));

            return convertView;
        }

        /**
         * The cell and the icon both get width by width × 280 / 330; with width 450 the height is
         * 450 × 280 / 330.0 = 381.8, truncated to 381.
         */
        private void showAppInfoView(GridViewHolder holder, final StudyBaoFast fast) {
            int newWidth = width;
            int newHeight = (int) (width * 280 / 330.0);

            holder.appLayout.getLayoutParams().width = newWidth;
            holder.appLayout.getLayoutParams().height = newHeight;

            // A resource id of 0 means no icon was set, so the error drawable is shown instead.
            if (fast.getResId() == 0) {
                holder.appIcon.setImageResource(R.drawable.icon_error);
            } else {
                holder.appIcon.setImageResource(fast.getResId());
            }
            holder.appIcon.getLayoutParams().width = newWidth;
            holder.appIcon.getLayoutParams().height = newHeight;

            holder.appName.setText(fast.getAppName());
            holder.appRemark.setText(fast.getRemark());
            // On click the user id and numeric user type are saved under the xsyy keys before the
            // local app starts. NoDoubleClickListener handles the click through onNoDoubleClick.
            holder.appLayout.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    PreferenceModel preferenceModel = getPreferenceModel();
                    preferenceModel.putString("xsyyUserId", getLoginedUser().getUserId());
                    preferenceModel.putInt("xsyyOwnerTyp", getLoginedUser().getUserType().getValue());

                    startLocalApp(fast.getCode());
                }
            });
        }
    }
}
