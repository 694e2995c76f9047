/*
 * Plays short voice clips one at a time and keeps a single on-screen button in step with playback.
 * A remote http URL is first cached as an .amr file named after the MD5 of the URL, then played
 * from disk; local paths are played directly. One MediaPlayer, the isPlaying flag and
 * playingImageButton are shared across all calls. As a result, tapping the active button stops it,
 * while tapping another button switches playback to that one. Audio focus is requested before
 * playing and given up whenever playback ends. The type chosen at construction picks between a
 * background-swap icon style and an animated-image style.
 */
package com.selmelia.weike.android.model;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.widget.ImageButton;

import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.base.wpcf.util.SecurityUtils;
import com.selmelia.weike.android.AppApplication;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.util.FileUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.ToastUtils;

import java.io.File;

/**
 * 音乐播放器model
 */
public class MediaPlayerModel {
    private String           TAG = "MediaPlayerModel";
    // 音频Focus
    private boolean          mAudioFocus;

    /**
     * This instance is replaced by a new one whenever stopping or resetting it throws
     * IllegalStateException. A MediaPlayer obtained from getMediaPlayer may therefore no longer be
     * the one in use on a later call.
     */
    private MediaPlayer      mediaPlayer;

    /** 是否播放 */
    private boolean          isPlaying;

    /** 播放按钮 */
    private ImageButton      playingImageButton;

    /** 动画 */
    private AnimationDrawable animationDrawable;

    /**
     * It is built with the no-argument constructor, so it posts to the looper of the thread that
     * creates this model. playVoiceByUrl relies on it to return to that thread after a background
     * download.
     */
    private Handler          handler = new Handler();

    /**
     * TYPE_OLD swaps the button background between a play icon and a stop icon. TYPE_NEW sets the
     * button image to an animation list and drives it through animationDrawable.
     */
    public static final int     TYPE_OLD = 0;
    
    public static final int     TYPE_NEW = 1;
    
    /**
     * Defaults to TYPE_OLD; only the (Context, int) constructor changes it.
     */
    private int type = TYPE_OLD;

    private AudioManager     mAudioManager;

    public MediaPlayerModel(Context context) {
        mediaPlayer = new MediaPlayer();
        mAudioManager = (AudioManager) (context).getSystemService(Context.AUDIO_SERVICE);
    }
    
    /**
     * Uses the application context to look up the audio service when no context is given.
     */
    public MediaPlayerModel() {
        mediaPlayer = new MediaPlayer();
        mAudioManager = (AudioManager) AppApplication.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }
    
    public MediaPlayerModel(Context context, int type) {
        mediaPlayer = new MediaPlayer();
        mAudioManager = (AudioManager) (context).getSystemService(Context.AUDIO_SERVICE);
        this.type = type;
    }

    /**
     * 根据语音Url播放
     * 
     * @param url
     * @param imageButton
     */
    @SuppressWarnings("deprecation")
    public void playVoiceByUrl(final Context context, final String url,
                               final ImageButton imageButton) {
        // An empty URL is ignored and the UI is left unchanged.
        if (Validators.isEmpty(url)) {
            return;
        }

        // 网络地址 先下载到本地
        if (url.startsWith("http")) {
            // The cache name depends only on the URL, so each remote clip is downloaded once.
            // Later calls with the same URL play the cached file directly.
            final String localUrl = Constants.VOICE_PATH_CLASS
                                    + SecurityUtils.encodeByMD5(url) + ".amr";
            if (!(new File(localUrl).exists())) {
                // The download runs on a new thread, and playback is then posted back through
                // handler, so the button updates happen on the handler's thread. If no file exists
                // after the download, playVoiceByLocalUrl finds nothing and returns without any UI
                // change.
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        FileUtils.loadVoiceUrl(url, localUrl);
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                playVoiceByLocalUrl(context, localUrl, imageButton);
                            }
                        });
                    }
                });
                thread.setName("mediaDownload");
                thread.start();
            } else {
                playVoiceByLocalUrl(context, localUrl, imageButton);
            }
        } else {
            // 本地文件
            playVoiceByLocalUrl(context, url, imageButton);
        }
    }

    @SuppressWarnings("deprecation")
    public void playVoiceByLocalUrl(final Context context, final String url,
                                    final ImageButton imageButton) {
        // Returns without touching any state when the path is empty, the button is null or the
        // file does not exist.
        if (Validators.isEmpty(url) || imageButton == null) {
            return;
        }

        if (!(new File(url).exists())) {
            return;
        }

        // 拿音频焦点
        requestAudioFocus();

        // Any clip still playing is stopped and reset before the toggle decision, so both branches
        // below start from a stopped player. If the player is in a state where this throws, it is
        // thrown away and recreated.
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mediaPlayer = null;
            mediaPlayer = new MediaPlayer();
        }

        // 判断先前的播放标志
        if (playingImageButton != null) {
            // Switching to a different button restores the old button's idle look and clears
            // isPlaying. The branch below then starts playback on the new button instead of
            // treating the tap as a stop.
            if (imageButton != playingImageButton) {
                isPlaying = false;
                if (type == TYPE_NEW) {
                    // 判断先前的动画
                    if (animationDrawable != null) {
                        animationDrawable.stop();
                    }

                    playingImageButton.clearAnimation();
                    playingImageButton.setImageResource(R.drawable.icon_voice_playing_three);
                }else {
                    playingImageButton.setBackgroundResource(R.drawable.icon_topic_voice_play);
                }

            }
        }

        // 暂停播放
        if (isPlaying) {
            // Reached when the same button is tapped again while its clip is marked as playing.
            // The player was already stopped above, so this only restores the idle look and
            // releases focus.
            isPlaying = false;
            if (type == TYPE_NEW) {
                // 判断先前的动画
                if (animationDrawable != null) {
                    animationDrawable.stop();
                }
                
                if(playingImageButton != null) {
                    playingImageButton.clearAnimation();
                    playingImageButton.setImageResource(R.drawable.icon_voice_playing_three);
                }
            } else {
                if(playingImageButton != null) {
                    playingImageButton.setBackgroundResource(R.drawable.icon_topic_voice_play);
                }
            }

            abandonAudioFocus();
        } else {
            // requestAudioFocus does nothing while focus is held, so this second request only
            // retries when the one at the top of the method was not granted.
            requestAudioFocus();
            if (type == TYPE_NEW) {
                imageButton.setImageResource(R.drawable.voice_playing_animlist);
                // 图片动画
                AnimationDrawable ad = (AnimationDrawable) imageButton.getDrawable();
                // Keeping the drawable lets stop, pause, completion and the next tap halt this
                // animation.
                animationDrawable = ad;
                ad.start();
            } else {
                imageButton.setBackgroundResource(R.drawable.icon_topic_voice_stop);
            }
            // State is marked as playing before the player is set up, so the catch below has to
            // undo it if setup fails.
            isPlaying = true;
            playingImageButton = imageButton;

            try {
                mediaPlayer.setDataSource(url);
                // prepare() is synchronous and blocks the calling thread until the file is ready
                // to play.
                mediaPlayer.prepare();
                mediaPlayer.start();

                // 播放完毕 改变图片
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    // On completion the player is reset to idle, ready for the next setDataSource.
                    // The tracked button and the button passed in both return to the idle look,
                    // and then focus is released.
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.reset();

                        isPlaying = false;
                        if (type == TYPE_NEW) {
                            // 判断先前的动画
                            if (animationDrawable != null) {
                                animationDrawable.stop();
                            }

                            playingImageButton.clearAnimation();
                            playingImageButton.setImageResource(R.drawable.icon_voice_playing_three);
                        }
                        playingImageButton = null;
                        if (type == TYPE_NEW) {
                            imageButton.setImageResource(R.drawable.icon_voice_playing_three);
                        } else {
                            imageButton.setBackgroundResource(R.drawable.icon_topic_voice_play);
                        }
                        abandonAudioFocus();
                    }
                });

            } catch (Exception e) {
                // A failure in setting the source, preparing or starting shows a short toast. It
                // then rolls back everything set just above the try, leaving the player reset, no
                // button tracked and focus released.
                LogUtils.error("error.out", e.getMessage(), e);
                ToastUtils.displayTextShort(context, "播放似乎有点问题，请稍后再试！");
                mediaPlayer.reset();
                isPlaying = false;
                if (type == TYPE_NEW) {
                    // 判断先前的动画
                    if (animationDrawable != null) {
                        animationDrawable.stop();
                    }

                    playingImageButton.clearAnimation();
                    playingImageButton.setImageResource(R.drawable.icon_voice_playing_three);
                }
                playingImageButton = null;
                if (type == TYPE_NEW) {
                    imageButton.setImageResource(R.drawable.icon_voice_playing_three);
                } else {
                    imageButton.setBackgroundResource(R.drawable.icon_topic_voice_play);
                }
                abandonAudioFocus();
            }
        }

    }

    /**
     * 释放资源
     */
    public void release() {
        // Stops any playback, frees the native player and releases focus. The field is left
        // pointing at the released player, or set to null if stopping threw.
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
            mediaPlayer.release();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mediaPlayer = null;
        }

        abandonAudioFocus();
    }
    
    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }
    
    /**
     * Acts on the player and the button only while the player is playing, but gives up focus in
     * every case. If stopping throws, the button is restored anyway and the player is replaced by
     * a new instance.
     */
    public void pause() {
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();

                isPlaying = false;
                if (type == TYPE_NEW) {
                    // 判断先前的动画
                    if (animationDrawable != null) {
                        animationDrawable.stop();
                    }

                    playingImageButton.clearAnimation();
                    playingImageButton.setImageResource(R.drawable.icon_voice_playing_three);
                } else {
                    playingImageButton.setBackgroundResource(R.drawable.icon_topic_voice_play);
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            isPlaying = false;
            if (type == TYPE_NEW) {
                // 判断先前的动画
                if (animationDrawable != null) {
                    animationDrawable.stop();
                }

                playingImageButton.clearAnimation();
                playingImageButton.setImageResource(R.drawable.icon_voice_playing_three);
            } else {
                playingImageButton.setBackgroundResource(R.drawable.icon_topic_voice_play);
            }
            mediaPlayer = null;
            mediaPlayer = new MediaPlayer();
        }
        
        abandonAudioFocus();
    }
    
    /**
     * Unlike pause, this checks only that a button is tracked, not that the player is playing, and
     * it leaves playingImageButton set. Because isPlaying becomes false, a later tap on that same
     * button starts playback again.
     */
    public void stop() {
        // 判断先前的播放标志
        if (playingImageButton != null) {

            mediaPlayer.stop();
            mediaPlayer.reset();

            isPlaying = false;
            if (type == TYPE_NEW) {
                // 判断先前的动画
                if (animationDrawable != null) {
                    animationDrawable.stop();
                }

                playingImageButton.clearAnimation();
                playingImageButton.setImageResource(R.drawable.icon_voice_playing_three);
            } else {
                playingImageButton.setBackgroundResource(R.drawable.icon_topic_voice_play);
            }
            
            abandonAudioFocus();
        }
    }
    
    
    /**
     * Keeps mAudioFocus in step with the system: each gain variant sets it true and each loss
     * variant sets it false. Any other code is only logged.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
      public void onAudioFocusChange(int focusChange) {
          switch (focusChange) {
          case AudioManager.AUDIOFOCUS_GAIN:
              LogUtils.debug(TAG, "AudioFocusChange AUDIOFOCUS_GAIN");
              mAudioFocus = true;
              break;
          case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
              LogUtils.debug(TAG, "AudioFocusChange AUDIOFOCUS_GAIN_TRANSIENT");
              mAudioFocus = true;
              break;
          case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
              LogUtils.debug(TAG, "AudioFocusChange AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
              mAudioFocus = true;
              break;
          case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
              LogUtils.debug(TAG, "AudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
              mAudioFocus = false;
              break;

          case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
              LogUtils.debug(TAG, "AudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT");
              mAudioFocus = false;
              break;

          case AudioManager.AUDIOFOCUS_LOSS:
              LogUtils.debug(TAG, "AudioFocusChange AUDIOFOCUS_LOSS");
              mAudioFocus = false;
              break;
          default:
              LogUtils.debug(TAG, "AudioFocusChange focus = " + focusChange);
              break;
          }
      }
    };
    
    /**
     * Asks for transient focus on the music stream only when the flag says focus is not held. A
     * refused request is logged and leaves the flag false, so the next call tries again.
     */
    private void requestAudioFocus() {
        LogUtils.debug(TAG, "requestAudioFocus mAudioFocus = " + mAudioFocus);
        if (!mAudioFocus) {
            int result = mAudioManager.requestAudioFocus(afChangeListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioFocus = true;
            } else {
                LogUtils.error(TAG, "AudioManager request Audio Focus result = " + result);
            }
        }
    }
    
    //放弃音频焦点
    private void abandonAudioFocus() {
        // Releases focus only when the flag says it is held, so repeated calls from completion,
        // pause and stop have no further effect.
        LogUtils.debug(TAG, "abandonAudioFocus mAudioFocus = " + mAudioFocus);
        if (mAudioFocus) {
            mAudioManager.abandonAudioFocus(afChangeListener);
            mAudioFocus = false;
        }
    }

}
