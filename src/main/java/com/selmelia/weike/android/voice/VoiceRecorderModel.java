/*
 * Drives a press-and-hold voice button: pressing starts a recording, sliding far enough above the
 * button marks it for cancel, releasing ends it, and a 60-second timer forces an end. Touch events
 * flow from the listener into startRecord and recordEnd, while a Handler polls the amplitude to
 * redraw the speaking overlay and delays hiding it by 50 ms. A kept recording is either handed
 * straight to OnRecordFinishedListener or first uploaded, to cloud storage or to the server
 * depending on a stored notice state, and the returned link or message is passed along. The
 * isRecordEnd, isInterrupt and isVoiceForceStop flags decide which touch events act.
 * initVoiceButton must be called before the button responds.
 */
package com.selmelia.weike.android.voice;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.selmelia.andframe.bigapple.http.client.RequestCallBack;
import com.selmelia.andframe.bigapple.utils.ContextUtils;
import com.selmelia.weike.android.asynctask.CloudUploadTask;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.Params;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.interfaces.AsyncTaskFailCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskSuccessCallback;
import com.selmelia.weike.android.util.DateUtils;
import com.selmelia.weike.android.util.FileUtils;
import com.selmelia.weike.android.util.HttpUtils;
import com.selmelia.weike.android.util.ImageUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.PermissionManager;
import com.selmelia.weike.android.util.ProgressDialogUtils;
import com.selmelia.weike.android.util.ToastUtils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 语音录制按钮
 */
public class VoiceRecorderModel{
	private String TAG = VoiceRecorderModel.class.getSimpleName();
	private final Context context;
	private LoginedUser loginedUser;
	private final RelativeLayout topParentLayout;
	private final Button voiceButton;
	/**
	 * Restored as the button label by recordTimeOut and interruptRecord; replaced by the button's
	 * trimmed text when a button is given to the constructor.
	 */
	private String beforeText = "按住    说话";
	private VoiceRecorder voiceRecorder;
	private SpeakingRelativeLayout speakingLayout;
	/**
	 * Milliseconds between amplitude polls, and the delay before the first poll.
	 */
	private static final int POLL_INTERVAL = 300;
	
	/**
	 * While recording this holds the start timestamp, used by the elapsed-time check on move;
	 * after stopping it holds the file's length clamped to 60000, which is what listeners receive.
	 */
	private long recordTimeLength = 0;// 录音时间毫秒数
	private static int RECORD_MAX_TIME_LENGTH = 60;//录音最大时长秒数
	
	/**
	 * Pixels the finger must be above the button's top edge for the recording to be cancelled.
	 */
	private static int UP_SLIDE_SPACE = 100;// 上滑空间高度
	
	private OnRecordFinishedListener onRecordFinishedListener;
	private OnRecordStartListener onRecordStartListener;
	
	private MediaPlayer mediaPlayer;
	
	private boolean isInterrupt = false;//录音是否被阻断
	/**
	 * True when no recording is pending. recordEnd clears it and it returns to true only once the
	 * result is delivered or an upload finishes, so presses in between are ignored.
	 */
	private boolean isRecordEnd = true;//录音是否已经结束
	/**
	 * Set when a recording ended without the finger lifting (timer or move check), so the
	 * following UP or CANCEL only clears it instead of ending the recording a second time.
	 */
	private boolean isVoiceForceStop;//是否录音强制停止
	private boolean isUploadVoice;//语音文件是否要上传应用云
	private AudioManager mAudioManager;
	/**
	 * Kept in step by requestAudioFocus, abandonAudioFocus and afChangeListener, so focus is only
	 * requested when not held and only abandoned when held.
	 */
	private boolean mAudioFocus;
	
	public VoiceRecorderModel(Context context, RelativeLayout topParentLayout, Button voiceButton){
		this(context, null, topParentLayout, voiceButton);
	}
	
	/**
	 * Adds the speaking overlay to topParentLayout right away. A null button is accepted here, but
	 * initVoiceButton and every end path call methods on voiceButton.
	 */
	public VoiceRecorderModel(Context context, LoginedUser loginedUser, RelativeLayout topParentLayout, Button voiceButton){
		this.context = context;
		this.loginedUser = loginedUser;
		this.topParentLayout = topParentLayout;
		
		this.voiceButton = voiceButton;
		if(voiceButton != null){
			beforeText = voiceButton.getText().toString().trim();
		}
		
		initSpeakingLayout();
		
		this.voiceRecorder = new VoiceRecorder();
		
		this.mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}
	
	public void initVoiceButton(MediaPlayer mediaPlayer, OnRecordFinishedListener onRecordFinishedListener){
		initVoiceButton(mediaPlayer, onRecordFinishedListener, false);
	}
	
	//isUploadVoice是否要上传应用云
	public void initVoiceButton(MediaPlayer mediaPlayer, OnRecordFinishedListener onRecordFinishedListener, boolean isUploadVoice){
		this.mediaPlayer = mediaPlayer;
		this.onRecordFinishedListener = onRecordFinishedListener;
		this.isUploadVoice = isUploadVoice;
		// Until this runs the button does not react; the touch listener is the only way into
		// recording.
		voiceButton.setOnTouchListener(VOICE_BUTTON_TOUCH);
	}
	
	public void setOnRecordStartListener(OnRecordStartListener onRecordStartListener){
		this.onRecordStartListener = onRecordStartListener;
	}
	
    public interface OnRecordStartListener {
    	void onStart();
	}
    
 	public interface OnRecordFinishedListener {
 		void onSuccess(String voiceId, long time, String resourceId);
 	}
	
 	private void initSpeakingLayout(){
 		speakingLayout = new SpeakingRelativeLayout(context);
		topParentLayout.addView(speakingLayout);
	}
 	
 	// 更新音量
	private void updateAmplitude(float amplitude) {
		LogUtils.debug(TAG, "更新音量" + amplitude);
		speakingLayout.getSpeakVoice().setImageBitmap(ImageUtils.getVoiceBitmap(context, amplitude));
	}
	
	private void startRecord(){
		try{
			if(PermissionManager.checkPermission(context, "android.permission.RECORD_AUDIO")){
				voiceRecorder.start();
				// Start timestamp; the move check subtracts it from the current time.
				recordTimeLength = System.currentTimeMillis();
				LogUtils.debug(TAG, "开始录音时间:" + recordTimeLength);
				// An interrupt raised while starting tears the new recording down at once, before
				// the overlay, polling or timer are scheduled.
				if(isInterrupt){
					interruptRecord();
					return;
				}
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						LogUtils.debug(TAG, "开始录音");
						speakingLayout.showSpeaking();// 显示正常录音样式
					}
				}, 50);
				// pollTask reposts itself every 300 ms until stopRecord removes it.
				handler.postDelayed(pollTask, POLL_INTERVAL);
				if(recordTimer != null){
					// Cancel before start restarts the countdown from the full 60 seconds for each
					// recording.
					recordTimer.cancel();
					recordTimer.start();
				}
			}else{
				ToastUtils.displayTextShort(context, "录音错误，请确保录音权限已被授予");
				interruptRecord();
			}
		}catch (Exception e) {
			e.printStackTrace();
			ToastUtils.displayTextShort(context, "录音错误，请确保录音权限已被授予");
			interruptRecord();
		}
	}
	
	private void stopRecord(){
		// Polling is removed before the recorder stops so no amplitude is read from a stopped
		// recorder; the image is then reset to the silent level.
		handler.removeCallbacks(pollTask);
		voiceRecorder.stop();
		LogUtils.debug(TAG, "录音结束");
		speakingLayout.getSpeakVoice().setImageBitmap(ImageUtils.getVoiceBitmap(context, 0.0F));
	}
	
	private void deleteVoiceFile(){
		voiceRecorder.deleteVoiceFile();
	}
	
	// 录音时间
	private long getVoiceFileLength(){
		return voiceRecorder.getVoiceFileLength();
	}

	// 录音文件id号
	private String getVoiceFileName(){
		return voiceRecorder.getVoiceFileName();
	}
	
	// 接收消息Handler
	private Handler handler = new Handler();

	// 检查音量任务
	private Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			// Reposts itself each time; only stopRecord removes it.
			float amp = voiceRecorder.getAmplitude();
			updateAmplitude(amp);
			handler.postDelayed(pollTask, POLL_INTERVAL);
		}
	};
	
	//录音计时器
	private CountDownTimer recordTimer = new CountDownTimer(RECORD_MAX_TIME_LENGTH*1000, 1000) {
		
		@Override
		public void onTick(long millisUntilFinished) {
			
		}
		
		@Override
		public void onFinish() {
			// The flag makes the later UP or CANCEL of the same press skip recordEnd.
			isVoiceForceStop = true;//录音超时强制结束
			recordTimeOut();
			ToastUtils.displayTextShort(context, "亲，录音时长最多60秒哦");
		}
	};
	
	//语音按钮ontouch事件
	private android.view.View.OnTouchListener VOICE_BUTTON_TOUCH = new View.OnTouchListener() {
		// isCancel records whether the cancel style is showing, so the overlay only switches when
		// the finger crosses the threshold. voiceButtonText keeps the label saved on press for
		// recordEnd to restore.
		private boolean isCancel;
		private String voiceButtonText;

		public boolean onTouch(View v, MotionEvent event) {
			// Without network or SD card a press is consumed and nothing is recorded. A recording
			// already running still ends on release.
			if (event.getAction() == MotionEvent.ACTION_DOWN && ! ContextUtils.hasNetwork(v.getContext())) {
				ToastUtils.displayTextShort(v.getContext(), "请先连接Wifi或蜂窝网络");
				return true;
			}else if (event.getAction() == MotionEvent.ACTION_DOWN && ! ContextUtils.hasSdCard()) {
				ToastUtils.displayTextShort(v.getContext(), "没有安装SD卡时不能使用图片、语音等功能，请安装SD卡");
				return true;
			}
			
			if(event.getAction() == MotionEvent.ACTION_DOWN){//按下屏幕立即执行
				// A press starts a recording only when none is pending and no interrupt is set.
				if(! isInterrupt && isRecordEnd){
					requestAudioFocus();
					
					isVoiceForceStop = false;
					
					voiceButtonText = voiceButton.getText().toString();
					voiceButton.setText("松开    结束");
					
					LogUtils.debug(TAG, "准备录音");
					speakingLayout.showProgress();
					//停止播放声音
					if(mediaPlayer != null && mediaPlayer.isPlaying()){
						mediaPlayer.stop();
						mediaPlayer.reset();
					}
					startRecord();
					//开始录音回调通知
					if(onRecordStartListener != null){
						onRecordStartListener.onStart();
					}
				}
			}else if (event.getAction() == MotionEvent.ACTION_MOVE){//按住屏幕滑动执行
				if(! isInterrupt && !isVoiceForceStop && isRecordEnd){
					// getY is relative to the button's top. A finger 150 px above the button gives
					// getY -150, height 150 > 100, so the cancel style shows; inside the button
					// height is zero or negative.
					int height = (int) (0 - event.getY());//向上滑动的距离，向下为负数
					if (height > UP_SLIDE_SPACE) {
						if (!isCancel) {
							isCancel = true;
							LogUtils.debug(TAG, "取消录音");
							if(!isVoiceForceStop){
								speakingLayout.showCancelSpeaking();// 显示准备取消样式
							}
						}
					} else {
						if (isCancel) {
							isCancel = false;
							LogUtils.debug(TAG, "正常录音");
							speakingLayout.showSpeaking();// 显示正常录音样式
						}
					}
					//防止录音超时强制结束，没有抬起手指
					long recordTimeMiddle = System.currentTimeMillis();
					LogUtils.debug(TAG, "当前录音时间:" + (recordTimeMiddle - recordTimeLength));
					// Integer division makes this fire only once 61000 ms have passed (61000/1000
					// = 61 > 60). It ends through recordEnd with this event, so a finger more than
					// 100 px up at that moment discards the recording.
					if((recordTimeMiddle - recordTimeLength)/1000 > RECORD_MAX_TIME_LENGTH && !isVoiceForceStop){
						isVoiceForceStop = true;
						recordEnd(event);
						ToastUtils.displayTextShort(context, "亲，录音时长最多60秒哦");
					}
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP){//抬起手指
				if(! isInterrupt && isRecordEnd){
					LogUtils.debug(TAG, "MotionEvent.ACTION_UP;isVoiceForceStop:" + isVoiceForceStop);
					// After a forced stop the recording is already ended; only the flag is reset
					// for the next press.
					if(isVoiceForceStop){
						isVoiceForceStop = false;
					}else{
						recordEnd(event);
					}
				}
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				if(! isInterrupt && isRecordEnd){
					LogUtils.debug(TAG, "MotionEvent.ACTION_CANCEL;isVoiceForceStop:" + isVoiceForceStop);
					if(isVoiceForceStop){
						isVoiceForceStop = false;
					}else{
						recordEnd(event);
					}
				}
			}
			
			// The event is left unconsumed, so the button's own touch handling also runs; a
			// clickable button then keeps receiving the rest of the press.
			return false;
		}
		
		private void recordEnd(MotionEvent event) {//结束录音
			// Blocks new presses until the delayed task or an upload callback sets it back to
			// true.
			isRecordEnd = false;
			boolean success = false;
			abandonAudioFocus();
			if(recordTimer != null){
				recordTimer.cancel();
			}
			voiceButton.setText(voiceButtonText);
			int height = (int) (0 - event.getY());//向上滑动的距离，向下为负数
			// Uses the same 100 px threshold on the release position to decide between discarding
			// and keeping the file.
			if (height > UP_SLIDE_SPACE) {
				stopRecord();
				deleteVoiceFile();
				LogUtils.debug(TAG, "录音被取消");
				speakingLayout.showCancelText();// 显示取消录音样式
			} else {
				stopRecord();
				recordTimeLength = getVoiceFileLength();
				// Clamps the length, e.g. 60400 ms becomes 60000.
				if(recordTimeLength > RECORD_MAX_TIME_LENGTH * 1000){
					recordTimeLength = RECORD_MAX_TIME_LENGTH * 1000;
				}
				LogUtils.debug(TAG, "录音时间：" + recordTimeLength);
				// Recordings under 1000 ms are deleted and shown as too short.
				if (recordTimeLength < 1 * 1000) {
					deleteVoiceFile();
					LogUtils.debug(TAG, "显示录音时间太短");
					speakingLayout.showErrorText();// 显示录音时间太短样式
				}else{
					LogUtils.debug(TAG, "录音成功,保存中...");
					speakingLayout.showSuccessText();// 显示录音成功样式
					success = true;
				}
			}
			
			final boolean finalSuccess = success;
			// After 50 ms the overlay is hidden. Paths without upload restore isRecordEnd here;
			// upload paths leave it false until their callbacks run.
			handler.postDelayed(new Runnable() {
				public void run() {
					LogUtils.debug(TAG, "隐藏录音区");
					speakingLayout.hideVoiceSpeak();// 隐藏说话图片
					if(finalSuccess){
						String voiceId = getVoiceFileName();
						// 录音时间recordtimeLength，录音文件名voiceid,服务器返回的VoiceId三个参数。
						if (isUploadVoice && loginedUser != null) {
							// 获取用户的云盘存储的状态
							NoticeDB noticeDB = new NoticeDB(context, loginedUser.getUserId());
							// The stored "enable" notice state picks cloud upload over the server
							// upload.
							if (noticeDB.getNoticeState("enable")) {//开通了应用云
								LogUtils.debug(TAG, "语音文件上传又拍云");
								upyUpload(voiceId);
							}else{
								LogUtils.debug(TAG, "语音文件上传服务器");
								uploadVoice(voiceId);
							}
						}else{
							LogUtils.debug(TAG, "语音完成回调");
							if (onRecordFinishedListener != null) {
								onRecordFinishedListener.onSuccess(voiceId, recordTimeLength, "");
							}
							isRecordEnd = true;
						}
					}else{
						isRecordEnd = true;
					}
					
				}
			}, 50);
		}
	};
	
	/**
	 * Ends a recording when the timer finishes. Unlike recordEnd it has no cancel check and no
	 * minimum length, restores beforeText, and does not clear isRecordEnd.
	 */
	private void recordTimeOut(){
		LogUtils.debug(TAG, "录音超时，强制结束");
		abandonAudioFocus();
		voiceButton.setText(beforeText);
		stopRecord();
		recordTimeLength = getVoiceFileLength();
		LogUtils.debug(TAG, "录音时间：" + recordTimeLength);
		if(recordTimeLength > RECORD_MAX_TIME_LENGTH * 1000){
			recordTimeLength = RECORD_MAX_TIME_LENGTH * 1000;
		}
		LogUtils.debug(TAG, "录音成功,保存中...");
		speakingLayout.showSuccessText();// 显示录音成功样式
		handler.postDelayed(new Runnable() {
			public void run() {
				LogUtils.debug(TAG, "隐藏录音区");
				speakingLayout.hideVoiceSpeak();// 隐藏说话图片
				String voiceId = getVoiceFileName();
				// 录音时间recordtimeLength，录音文件名voiceid,服务器返回的VoiceId三个参数。
				if (isUploadVoice && loginedUser != null) {
					// 获取用户的云盘存储的状态
					NoticeDB noticeDB = new NoticeDB(context, loginedUser.getUserId());
					if (noticeDB.getNoticeState("enable")) {//开通了应用云
						LogUtils.debug(TAG, "语音文件上传又拍云");
						upyUpload(voiceId);
					}else{
						LogUtils.debug(TAG, "语音文件上传服务器");
						uploadVoice(voiceId);
					}
				}else{
					LogUtils.debug(TAG, "语音完成回调");
					if (onRecordFinishedListener != null) {
						onRecordFinishedListener.onSuccess(voiceId, recordTimeLength, "");
					}
				}
			}
		}, 50);
	}
	
	// 上传到拍云,返回的即为拍云空间的url
	private void upyUpload(final String voiceId){
		// The remote path joins a fixed prefix, DateUtils.getIndexName() and the voice id with an
		// .amr extension; the local file comes from FileUtils.getVoiceFile.
		String url = "/upload/study/" + DateUtils.getIndexName() + voiceId + ".amr";
		// 文件上传 Task 对象需要传递的 Params 对象
		Params params = new Params(FileUtils.getVoiceFile(voiceId));
        CloudUploadTask task = new CloudUploadTask(voiceButton.getContext(), false, url);
        //上传成功后回调
        task.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
            public void successCallback(Results results) {
                // The task's result object, cast to String, is passed as resourceId.
                String resourceUrl = (String) results.getObject(); 
				if (onRecordFinishedListener != null) {
					onRecordFinishedListener.onSuccess(voiceId, recordTimeLength, resourceUrl);
				}
				isRecordEnd=true;
            }
        });
        //上传失败后回调提示
        task.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {
			@Override
			public void failCallback(Results results) {
				ProgressDialogUtils.instance(voiceButton.getContext()).dismiss(voiceButton.getContext());
				ToastUtils.displayTextShort(voiceButton.getContext(), "图片上传失败");
				// On failure the listener is not called, but isRecordEnd is restored so the button
				// works again.
				isRecordEnd = true;
			}
		});
        task.execute(params);
	}
	
	//上传服务器
	private void uploadVoice(final String voiceId){
		final String userId = loginedUser.getUserId();
		// The ticket goes in the query string; userId goes as a form field and is also passed to
		// uploadFile.
		String url = loginedUser.getWebsiteConfig().getEtohUrl() + "/uploadSound.htm?ticket=" + loginedUser.getTicket();
		// 设置参数
		HashMap<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("userId", userId);

		// 要上传的文件
		HashMap<String, File> fileMap = new HashMap<String, File>();
		File file = new File(FileUtils.getVoiceFile(voiceId));
		fileMap.put("fileItem", file);
		
		// 文件上传
		HttpUtils.uploadFile(url, paramsMap, userId, fileMap, new RequestCallBack<String>() {
			@Override
			public void onSuccess(String result) {
				LogUtils.debug("debug.out", result);
				try {
					// The response's "message" field becomes resourceId. If parsing fails, the
					// error is logged and the listener is skipped, while finally still re-enables
					// the button.
					JSONObject jsonObject = new JSONObject(result);
					String message = jsonObject.getString("message");
					if (onRecordFinishedListener != null) {
						onRecordFinishedListener.onSuccess(voiceId, recordTimeLength, message);
					}
				} catch (Exception e) {
					LogUtils.error("error.out", e);
				} finally {
					isRecordEnd = true;
				}

				ProgressDialogUtils.instance(voiceButton.getContext()).dismiss(voiceButton.getContext());
			}

			@Override
			public void onFailure(Throwable error, int errorNo, String strMsg) {
				ProgressDialogUtils.instance(voiceButton.getContext()).dismiss(voiceButton.getContext());
				ToastUtils.displayTextShort(voiceButton.getContext(), "音频上传失败");
				isRecordEnd = true;
			}
		});
	}

	/**
	 * Focus gains set mAudioFocus, losses clear it, and other codes are only logged.
	 */
	AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				LogUtils.debug(TAG,"AudioFocusChange AUDIOFOCUS_GAIN");
				mAudioFocus = true;
				break;

			case AudioManager.AUDIOFOCUS_LOSS:
				LogUtils.debug(TAG,"AudioFocusChange AUDIOFOCUS_LOSS");
				mAudioFocus = false;
				break;

			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				LogUtils.debug(TAG,"AudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT");
				mAudioFocus = false;
				break;

			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				LogUtils.debug(TAG,"AudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
				mAudioFocus = false;
				break;
				
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
				LogUtils.debug(TAG,"AudioFocusChange AUDIOFOCUS_GAIN_TRANSIENT");
				mAudioFocus = true;
				break;
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
				LogUtils.debug(TAG,"AudioFocusChange AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
				mAudioFocus = true;
				break;
				
			default:
				LogUtils.debug(TAG,"AudioFocusChange focus = "+focusChange);
			}
		}
	};
	
	private void requestAudioFocus(){
		LogUtils.debug(TAG,"requestAudioFocus mAudioFocus = "+mAudioFocus);
		// Transient focus on the music stream is requested only when not already held; the flag is
		// set only if the request is granted.
		if(! mAudioFocus){
			// Request audio focus for recording
			int result = mAudioManager.requestAudioFocus(afChangeListener,
					// Use the music stream.
			        AudioManager.STREAM_MUSIC,
			        // Request transient focus.
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				mAudioFocus = true;
			} else {
				LogUtils.error(TAG,"AudioManager request Audio Focus result = "+result);
			}
		}
	}
	
	private void abandonAudioFocus(){
		LogUtils.debug(TAG,"abandonAudioFocus mAudioFocus = "+mAudioFocus);
		// Abandon audio focus when recording ends
		if (mAudioFocus) {
			mAudioManager.abandonAudioFocus(afChangeListener);
			mAudioFocus = false;
		}
	}
	
	/**
	 * Stops the recording, hides the overlay, deletes the file, resets the length to 0 and cancels
	 * the timer. isRecordEnd and isVoiceForceStop are left as they are.
	 */
	public void interruptRecord(){
		LogUtils.debug(TAG, "录音被阻断");
		abandonAudioFocus();
		voiceButton.setText(beforeText);
		stopRecord();
		speakingLayout.hideVoiceSpeak();// 隐藏说话图片
		deleteVoiceFile();
		recordTimeLength = 0;
		if(recordTimer != null){
			recordTimer.cancel();
		}
	}
	
	/**
	 * While true, every touch branch does nothing after the network and SD checks, and startRecord
	 * tears down any recording it has just started.
	 */
	public void setInterrupt(boolean isInterrupt) {
		this.isInterrupt = isInterrupt;
	}	
}
