/*
 * Splash screen that decides which screen opens next and shows start images before jumping there.
 * onCreate asks for permissions, and once they are granted (or on systems before Android M) init
 * records the device id and any launch URI. initData then picks the target class from the saved
 * login user and from the stored versus installed version code; when a token refresh is needed,
 * reLogin logs in on a background thread first. getStartDataUrl shows a holiday image with a
 * countdown skip button, loadSchoolUrl may lay a school image over it, and the image paths end in
 * jumpActivity, which delays, starts the chosen class through _gotoActivity and finishes Main. The
 * fields className, reLogin, isLogin and schoolUrl carry the decision from one step to the next.
 */
package com.selmelia.weike.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.umeng.analytics.MobclickAgent;
import com.selmelia.andframe.bigapple.ioc.InjectView;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.andframe.bigapple.utils.sharepreference.PreferenceModel;
import com.selmelia.andframe.bigapple.utils.sharepreference.helper.Types;
import com.selmelia.weike.android.activity.BaseActivity2;
import com.selmelia.weike.android.activity.GatewayActivity;
import com.selmelia.weike.android.activity.LoginActivity;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.db.SchoolLaunchDao;
import com.selmelia.weike.android.db.StartDataDaoAdapter;
import com.selmelia.weike.android.entity.LoginUser;
import com.selmelia.weike.android.entity.StartData;
import com.selmelia.weike.android.enums.ImageEnums;
import com.selmelia.weike.android.helper.ApplicationConfigHelper;
import com.selmelia.weike.android.interfaces.NoDoubleClickListener;
import com.selmelia.weike.android.model.LoginModel;
import com.selmelia.weike.android.model.SchoolLaunchModel;
import com.selmelia.weike.android.model.user.UserModel;
import com.selmelia.weike.android.tabfragment.MainActivity;
import com.selmelia.weike.android.util.AreaPackageConfig;
import com.selmelia.weike.android.util.BaseActivityUtils;
import com.selmelia.weike.android.util.DeviceUtil;
import com.selmelia.weike.android.util.DeviceUtils;
import com.selmelia.weike.android.util.DisplayUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.PermissionManager;
import com.selmelia.weike.android.util.SyncImageLoader;
import com.selmelia.weike.android.util.ThreadUtils;
import com.selmelia.weike.android.util.ToastUtils;
import com.selmelia.weike.android.util.UpdateWork;
import com.selmelia.weike.android.util.alterdialog.CommonDialogUtils;
import com.selmelia.weike.android.view.CountDownProgressView;

import java.util.Date;

import org.jsoup.helper.StringUtil;

/**
 * 启动界面
 *
 */
public class Main extends BaseActivity2{
	private static final String TAG = "Main";
	@InjectView(R.id.aboveImage)
	private ImageView aboveImage;
	@InjectView(R.id.belowImage)
	private ImageView belowImage;
	@InjectView(R.id.skipBtn)
	private CountDownProgressView skipBtn;
	/**
	 * Target screen chosen by initData or by the background login in reLogin, and read only when
	 * the jump runs; a null value falls back to LoginActivity in _gotoActivity.
	 */
	private Class<?> className;
	private StartDataDaoAdapter startDataDaoAdapter = DBManager.getStartDataDaoAdapter();
	private SchoolLaunchDao schoolLaunchDao = DBManager.getSchoolLaunchDao();
	private Handler handler = new Handler();
	/**
	 * Holds the delayed-jump thread so that the next thread jump can interrupt its sleep.
	 */
	private Thread thread;
	/**
	 * Set once reLogin starts. It stops init from showing the start image itself and makes
	 * jumpActivity post on the main-thread handler instead of starting a thread.
	 */
	private boolean reLogin = false;
	/**
	 * School start-image URL found for the logged-in user's school; an empty value means no school
	 * image is shown.
	 */
	private String schoolUrl = "";
	/**
	 * True only when the saved user has a username and auto-login is on; the school image is shown
	 * only in that case.
	 */
	private boolean isLogin = false;
	private PreferenceModel preferenceModel;
	private String selectedRegion;

	/**
	 * Pending main-thread jump, kept so that a later jump can remove it from the handler before
	 * posting its own.
	 */
	private Runnable jumpRunnable;
	/**
	 * Delay in milliseconds used when no start image was shown at all, so the default background
	 * stays visible for three seconds before the jump.
	 */
	private static final int KEEP_TIME_MILLIS=3000;
	private boolean isPermissionOK;
	private String appName="";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When Main is launched again from the launcher while the app's task already exists, this
		// copy finishes at once and the running task is brought back instead of restarting the
		// splash.
		if(!isTaskRoot()){
            LogUtils.debug(TAG,"当前的Main不是任务的根activity");
			//判断当前Activity 是否是根activity
			Intent intent = getIntent();
			if (intent != null) {
				String action = intent.getAction();
				if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&  Intent.ACTION_MAIN.equals(action)) {
                    LogUtils.debug(TAG,"点击桌面的图标进入应用，重复创建Main，直接finish掉Main");
					finish();
					return;
				}
			}
		}
		initNavigationBar();
		setContentView(R.layout.main);
		appName= AreaPackageConfig.getCurrentEnum().getNameValue();
		// requestNecessaryPermission returns whether the permissions are already held. When it
		// returns false on Android M and later, init waits for onRequestPermissionsResult; below
		// M, permissions are granted at install, so init runs at once.
		isPermissionOK = PermissionManager.requestNecessaryPermission(this);
		if(isPermissionOK){
			init();
		}else{
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M){
				init();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if(requestCode == PermissionManager.REQUEST_CODE_NECESSARY){
			isPermissionOK=true;
			// An empty result means the permission request was interrupted, so the method returns
			// without running init.
			if(permissions==null||permissions.length==0){
				return;
			}
			for(int i=0;i<permissions.length;i++){
				switch (permissions[i]){
					case "android.permission.WRITE_EXTERNAL_STORAGE":
					case "android.permission.READ_EXTERNAL_STORAGE":
						// A denied storage permission closes the activity. When no rationale is to
						// be shown, a dialog explains how to turn the permission on in settings,
						// and each button and the dismissal finish the activity. Otherwise a short
						// toast is shown and the activity finishes at once.
						if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
							isPermissionOK=false;
							if(!ActivityCompat.shouldShowRequestPermissionRationale(this,"android.permission.WRITE_EXTERNAL_STORAGE")){
								CommonDialogUtils.show(Main.this, false, "不开启SD卡读写权限将无法使用"+appName+"，请在设置-应用中将"+appName+"的SD卡读写权限开启",
										Color.parseColor("#9b9b9b"), null, "确定", new CommonDialogUtils.OkOnclickListner() {
											@Override
											public void onClick(View v, DialogInterface dialog, int which) {
												dialog.dismiss();
												finish();
											}
										}, "取消", new CommonDialogUtils.CancelOnclickListner() {
											@Override
											public void onClick(View v, DialogInterface dialog, int which) {
												dialog.dismiss();
												finish();
											}
										}, "", null, new DialogInterface.OnDismissListener() {
											@Override
											public void onDismiss(DialogInterface dialog) {
												finish();
											}
										});
							}else{
								ToastUtils.displayTextShort(this,"不开启SD卡读写权限将无法使用"+appName);
								finish();
							}
							break;
						}
				}
			}
		}
		// init runs only when no storage permission in the result was denied.
		if(isPermissionOK){
			init();
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Makes sure a device id exists and that the preference copy matches the one read from the
	 * system file.
	 */
	private void checkDeviceId() {
		try {
			// 串号同时存储在系统文件和sp文件中，若系统文件被清空，优先使用sp文件中存储的串号
			String systemDeviceId = DeviceUtil.readDeviceID(this);
			String spDeviceId = getPreferenceModel().getString("sp.device.id", systemDeviceId);

			// When the system file yields a blank id but the preferences still hold a non-blank
			// one, the preference value is written back to the file and used.
			if (spDeviceId != null && StringUtil.isBlank(systemDeviceId)
					&& !spDeviceId.equals(systemDeviceId) && StringUtil.isBlank(systemDeviceId)
					&& !StringUtil.isBlank(spDeviceId)) {
				DeviceUtil.saveDeviceID(spDeviceId, this);
				systemDeviceId = spDeviceId;// 系统SD存储空间文件被清空了，重新写入
			}

			// When neither source holds an id, DeviceUtil.getDeviceId supplies a new one.
			if (StringUtil.isBlank(systemDeviceId)) {
				String newDeviceId = DeviceUtil.getDeviceId(this);
				systemDeviceId = newDeviceId;
			}
			// The final id is saved to the preferences, so after this step both copies agree.
			getPreferenceModel().putString("sp.device.id", systemDeviceId);

            LogUtils.debug(TAG,"设备唯一标识：" + systemDeviceId);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs once permissions allow. selectedRegion and preferenceModel must be set here before
	 * initData reads them.
	 */
	private void init(){
		MobclickAgent.setDebugMode(false);
		checkDeviceId();
		preferenceModel = getPreferenceModel();

		// 保存启动时携带的跳转地址
		Intent intent = getIntent();
		Uri forwardUri = intent.getData();
		// Only a non-null URI overwrites the stored value; a launch without data leaves any
		// earlier value in place.
		if (forwardUri != null) {
			preferenceModel.saveSystemProperties("forword_uri", forwardUri.toString(), Types.STRING);
		}
		// Falls back to the package's default region when none was chosen; the region selects
		// which saved login user is read.
		selectedRegion = (String) preferenceModel.getSystemProperties("weike.selectedRegion", AreaPackageConfig.getDefaultRegion(), Types.STRING);
		initData();
		// The start image runs on the main thread 100 ms later, after initData has chosen the
		// target screen. During a re-login the login starts it once it has chosen the screen.
		if(!reLogin){
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					getStartDataUrl();
				}
			}, 100);
		}
	}
	private void initData() {
		LoginUser loginUser = new UserModel(this).getLoginUser(selectedRegion);
		// Version code saved at the previous launch, or 0 when none was stored.
		int version = (Integer) preferenceModel.getSystemProperties("app.code", 0, Types.INTEGER);
		// 启动界面下载相关
		UpdateWork.onUpdate(version, Main.this);
		int appVersionCode = DeviceUtils.getAppVersionCode(this);
		// UpdateWork decides both flags from the old and new version codes, and they steer the
		// branch taken after an upgrade.
		boolean needFlushToken=UpdateWork.checkReLogin(appVersionCode,version);
		boolean needClearAccessTokenAndLoginToken=UpdateWork.checkClearLoginToken(appVersionCode,version);

		if(appVersionCode!=version){
			ApplicationConfigHelper.setAdNeedUpdate(this,true);
		}
		// With no saved username, or with an unchanged version, the choice rests on login state
		// alone. No username goes to LoginActivity or GatewayActivity, depending on the package
		// config. A username with auto-login goes to MainActivity, unless checkLoginedUser reports
		// the cached user as invalid. A username without auto-login goes to LoginActivity.
		if(Validators.isEmpty(loginUser.getUsername()) || (appVersionCode == version)){
			if(Validators.isEmpty(loginUser.getUsername())){
				if(!AreaPackageConfig.isShowGatewayActivity()){
					className=LoginActivity.class;
				}else{
					className=GatewayActivity.class;
				}
			}else{
				if(loginUser.isAutoLogin()){
					if(BaseActivityUtils.checkLoginedUser(getLoginedUser())){//本地用户数据无效，跳转登录界面
                        LogUtils.debug(TAG,"本地用户资料过期，请重新登录");
						ToastUtils.displayTextShort(this,"本地用户资料过期，请重新登录");
						className=LoginActivity.class;
					}else{
						className=MainActivity.class;
					}
				}else{
					className=LoginActivity.class;
				}
			}
		}else{
			// After a version change with a saved user, a valid cached user with no token refresh
			// goes straight to MainActivity, first clearing the two tokens stored under the user's
			// id when the upgrade requires it. An invalid user without a refresh goes to
			// LoginActivity. A needed refresh hands off to reLogin and leaves className unset for
			// now.
			if(!BaseActivityUtils.checkLoginedUser(getLoginedUser())&&!needFlushToken){
				if(needClearAccessTokenAndLoginToken){
					//先声英语的token以userId作为key存储，单独清除
					NoticeDB noticeDB=new NoticeDB(Main.this,getLoginedUser().getUserId());
					noticeDB.setStringValue("singsong_accessToken_","");
					noticeDB.setStringValue("singsong_loginToken_","");
                    LogUtils.debug(TAG,"先声英语loginToken清除");
				}
				className = MainActivity.class;
			} else {
				if (!needFlushToken) {//跳转登录界面
					ToastUtils.displayTextShort(this,"本地用户资料过期，请重新登录");
					className = LoginActivity.class;
				}else{
					reLogin(loginUser);
				}
			}
		}

		// Stored after the branches so that the next launch compares against this version; in the
		// reLogin case this happens before the background login ends.
		preferenceModel.saveSystemProperties("app.code", appVersionCode, Types.INTEGER);
	}

	/**
	 * Logs in again with the saved credentials before leaving the splash screen; a null user
	 * finishes the activity with no jump.
	 */
	private void reLogin(final LoginUser loginUser){
		if(loginUser==null){
			finish();
			return;
		}
		reLogin=true;
		// The username is replaced by the cached user's sequence, and auto-login is switched off
		// and saved, so auto-login comes back only when the login succeeds.
		loginUser.setUsername(getLoginedUser().getSequence());
		loginUser.setAutoLogin(false);
		DBManager.getLoginUserDaoAdapter().modifyLoginUser(loginUser);
		final LoginModel loginModel=new LoginModel(this,getLoginedUser().getWebsiteConfig(),loginUser,false,false,new Handler());
		// className is set on a background thread, and only then is the start image (and with it
		// the jump) started on the main thread.
		ThreadUtils.schedule(new Runnable() {
			@Override
			public void run() {
				// login() runs synchronously on the scheduled thread. Success restores auto-login
				// and targets MainActivity; failure targets LoginActivity.
				if(loginModel.login().isSuccess()){
					loginUser.setAutoLogin(true);
					DBManager.getLoginUserDaoAdapter().modifyLoginUser(loginUser);
					className=MainActivity.class;
				}else{
					className=LoginActivity.class;

				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getStartDataUrl();
					}
				});
			}
		});
	}
	/**
	 * 获取并显示启动页图片
	 */
	private void getStartDataUrl() {
		// The default background is set first, so something is visible while the images load.
		belowImage.setImageResource(AreaPackageConfig.getMainBackground(this));
		// 获取当前时间
		long currTime = new Date().getTime();
		String below = "";
		// Looks up start data by the current time in milliseconds, passed as a string; when there
		// is no record, below stays empty.
		final StartData startData = startDataDaoAdapter.getStartData("" + currTime);
		if (startData != null) {
			// 取出图片url
			below = startData.getPicUrl();
		}
        LogUtils.debug(TAG,"节假日启动页地址：" + below);

		// The school URL and isLogin are read here, before either image path runs, because
		// loadSchoolUrl depends on both.
		SchoolLaunchModel schoolLaunchModel=new SchoolLaunchModel(getLoginedUser());
		schoolUrl=schoolLaunchDao.findUrl(schoolLaunchModel.getSchoolId());
        LogUtils.debug(TAG,"学校启动页地址：" + schoolUrl);
		LoginUser loginUser = new UserModel(this).getLoginUser(selectedRegion);
		if(loginUser!=null&&!Validators.isEmpty(loginUser.getUsername())&&loginUser.isAutoLogin()){
			isLogin=true;
		}

		// Without a holiday image, the school step runs as the first image, so a fallback jump
		// waits KEEP_TIME_MILLIS.
		if (Validators.isEmpty(below)) {
            LogUtils.debug(TAG,"没有节假日启动页图片");
			loadSchoolUrl(true,false);
		}else{
            LogUtils.debug(TAG,"加载节假日启动页图片" + below);
			SyncImageLoader.loadImage(0, below, belowImage, ImageEnums.IMAGE_L, new SyncImageLoader.OnImageLoadListener() {
				@Override
				public void onImageLoad(int tag, Bitmap bitmap, ImageView view, ImageEnums imageEnums) {
                    LogUtils.debug(TAG,"节假日启动页图片加载成功");
					belowImage.setImageBitmap(bitmap);
					// Tapping the holiday image stores its initUrl under advertise_url and jumps
					// at once; an empty initUrl makes the tap do nothing.
					belowImage.setOnClickListener(new NoDoubleClickListener() {
						@Override
						public void onNoDoubleClick(View v) {
                            LogUtils.debug(TAG,"点击跳转广告页");
							String initUrl="";
							if(startData!=null){
								initUrl=startData.getInitUrl();
							}
							if(Validators.isEmpty(initUrl)){
								return;
							}
							skipBtn.stop();
							skipBtn.setVisibility(View.GONE);
							belowImage.setImageResource(AreaPackageConfig.getMainBackground(Main.this));
							preferenceModel.saveSystemProperties("advertise_url", initUrl, Types.STRING);
							jumpActivity(className,0);
						}
					});
					// The skip button and the finished countdown both hand over to loadSchoolUrl;
					// skipping clears the progress listener first, so a later progress callback
					// does nothing.
					skipBtn.setVisibility(View.VISIBLE);
					skipBtn.setOnClickListener(new NoDoubleClickListener() {
						@Override
						public void onNoDoubleClick(View v) {
							skipBtn.setProgressListener(null);
							loadSchoolUrl(false,true);
						}
					});
					skipBtn.setProgressListener(new CountDownProgressView.OnProgressListener() {
						@Override
						public void onProgress(int progress) {
							// Progress at or below zero means the countdown has ended; the holiday
							// image stays in place unless a school image loads.
							if(progress<=0){
								loadSchoolUrl(false,false);
							}
						}
					});
					skipBtn.start();
				}
				@Override
				public void onError(int tag, ImageView imageView, ImageEnums imageEnums) {
                    LogUtils.debug(TAG,"节假日启动页图片加载失败");
					// A failed holiday image restores the default background and moves on with no
					// extra wait.
					loadSchoolUrl(false,true);
				}
			},null);


		}

	}

	/**
	 * isFirst means no holiday image was shown, so a jump without a school image keeps the
	 * background for KEEP_TIME_MILLIS instead of going at once; needAdjustBackground puts the
	 * default background back over a holiday image.
	 */
	private void loadSchoolUrl(final boolean isFirst,boolean needAdjustBackground){
		// Stops the countdown and removes the holiday tap handler so that neither can start
		// another jump.
		skipBtn.stop();
		skipBtn.setVisibility(View.GONE);
		belowImage.setOnClickListener(null);
		if(needAdjustBackground){
			belowImage.setImageResource(AreaPackageConfig.getMainBackground(Main.this));
		}
		// The school image is shown only for a logged-in auto-login user, when the package enables
		// it and a URL was found; otherwise the jump is scheduled here.
		if(!isLogin||!AreaPackageConfig.isShowSchoolLaunch()||Validators.isEmpty(schoolUrl)){
			if(isFirst){
				jumpActivity(className,KEEP_TIME_MILLIS);
			}else{
				jumpActivity(className,0);
			}
			return;
		}
        RelativeLayout.LayoutParams layoutParams=(RelativeLayout.LayoutParams)aboveImage.getLayoutParams();
		// The bottom margin scales 224 by the screen height over 1335; for example, a screen 2670
		// pixels tall gives 448 pixels.
		layoutParams.setMargins(0,0,0, (int) (224.0f* DisplayUtils.getDisplayMetrics().heightPixels/1335.0f));
        LogUtils.debug(TAG,"加载学校启动页图片" + schoolUrl);
		SyncImageLoader.loadImage(0, schoolUrl, aboveImage, ImageEnums.IMAGE_L, new SyncImageLoader.OnImageLoadListener() {
			@Override
			public void onImageLoad(int tag, Bitmap bitmap, ImageView view, ImageEnums imageEnums) {
				belowImage.setImageResource(AreaPackageConfig.getMainBackground(Main.this));
                int width=bitmap.getWidth();
				int height=bitmap.getHeight();
                LogUtils.debug(TAG,"学校启动页加载成功图片宽："+ width +"，图片高："+ height);
				//按屏幕宽计算缩放比
                float scale= AppConstants.screenWidth*1.0f/width;
                LogUtils.debug(TAG,"屏幕宽："+ AppConstants.screenWidth+"，缩放比："+scale);
				aboveImage.setVisibility(View.VISIBLE);
				aboveImage.setImageBitmap(bitmap);
				// After a school image loads, the jump waits one second; a failed load uses the
				// same delays as having no school image.
				jumpActivity(className,1000);
			}

			@Override
			public void onError(int tag, ImageView imageView, ImageEnums imageEnums) {
                LogUtils.debug(TAG,"学校启动页加载失败");
				aboveImage.setVisibility(View.GONE);
				if(isFirst){
					jumpActivity(className,KEEP_TIME_MILLIS);
				}else{
					jumpActivity(className,0);
				}
			}
		},null);
	}
	/**
	 * Only devices with an on-screen navigation bar switch the splash to immersive mode.
	 */
	private void initNavigationBar() {
		boolean hasNavigationBar= DisplayUtils.hasNavigationBar(this);
        LogUtils.debug(TAG,(hasNavigationBar?"有":"没有")+"虚拟键");
		if(!hasNavigationBar){
			return;
		}
			toggleHideBar();
	}

	/**
	 * Flips the navigation-bar, fullscreen and sticky-immersive flags with XOR, so a second call
	 * restores the earlier state; each flag is toggled only on the API level that defines it (14,
	 * 16, 18).
	 */
	public void toggleHideBar() {
        // The UI options currently enabled are represented by a bitfield.
        // getSystemUiVisibility() gives us that bitfield.
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;

        // Immersive mode counts as on when the sticky flag is already set; this only chooses the
        // log message.
        boolean isImmersiveModeEnabled =
                ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);
        if (isImmersiveModeEnabled) {
            LogUtils.info(TAG,"Turning immersive mode mode off. ");
        } else {
            LogUtils.info(TAG,"Turning immersive mode mode on.");
        }

        // Navigation bar hiding
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        // Status bar hiding
        if (Build.VERSION.SDK_INT >= 16) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        // Sticky immersive mode: this flag doesn't do anything by itself, it only augments the
        // behavior of HIDE_NAVIGATION and FLAG_FULLSCREEN, so all three flags are toggled together.
        if (Build.VERSION.SDK_INT >= 18) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }

	/**
	 * Returning true consumes these keys, so back and the others do nothing while the splash is
	 * shown; every other key gets the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_HOME: // 主界面键，按home键
			case KeyEvent.KEYCODE_BACK: // 返回键
			case KeyEvent.KEYCODE_CALL: // 拨号键
			case KeyEvent.KEYCODE_STAR: // *键
			case KeyEvent.KEYCODE_SYM: // 符号键
			case KeyEvent.KEYCODE_VOLUME_UP: // 增加声音
			case KeyEvent.KEYCODE_VOLUME_DOWN: // 减小声音
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * During a re-login the jump is posted on the main-thread handler; otherwise a background
	 * thread sleeps for the delay.
	 */
	private void jumpActivity(Class<?> className, long delay){
		if(reLogin){
			gotoActivity(className, false, delay);
		}else{
			gotoActivity(className, true, delay);

        }
	}


	/**
	 * @param className 界面表示
	 * @param needThread 是否需要创建新线程
	 * @param delay 延迟跳转
	 */
	private void gotoActivity(final Class<?> className, final boolean needThread, final long delay){
        // A new thread jump interrupts the previous thread. That thread catches the interrupted
        // sleep and still goes on to call _gotoActivity.
        if(needThread){
            if(thread!=null){
                thread.interrupt();
            }
            thread=new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Main.this._gotoActivity(className);
                }
            }, "startLaunch");
            thread.start();
		}else {
			// Removing the pending runnable keeps only the latest main-thread jump.
			if(jumpRunnable!=null){
				handler.removeCallbacks(jumpRunnable);
			}
			jumpRunnable=new Runnable() {
				@Override
				public void run() {
					Main.this._gotoActivity(className);
				}
			};
			handler.postDelayed(jumpRunnable,delay);
		}
	}

	/**
	 * 界面跳转
	 * @param className 目标界面，为空时跳转登录页
	 */
	private synchronized void _gotoActivity(Class<?> className) {
		if (className == null) {
			className = LoginActivity.class;
            LogUtils.debug(TAG,"跳转默认登录页");
		} else {
            LogUtils.debug(TAG,"界面跳转" + className.getSimpleName());
		}
		Intent intent = new Intent();
		try{
			intent.setClass(Main.this, className);
			// Only MainActivity gets the is_sync_verify extra, set to true.
			if(className == MainActivity.class) {
				intent.putExtra("is_sync_verify", true);
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}catch(Exception e){
			e.printStackTrace();
			intent.setClass(Main.this, LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}finally{
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		thread=null;
        handler =null;
		super.onDestroy();
	}
}
