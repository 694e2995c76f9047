/*
 * Overlay that stays hidden until a state is shown. It holds a panel, centred with a translucent
 * background, containing a spinner, an icon and a tip text. Each show method goes through the
 * private show, which sets which of the spinner and icon are visible, the tip text and its colour,
 * then makes the overlay visible. hideVoiceSpeak hides it again. The icon has no image here and is
 * exposed through getSpeakVoice for the caller to set.
 */
package com.selmelia.weike.android.voice;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 录音时覆盖在界面中央的提示层：准备中、录音中(音量)、松开取消、已取消、太短、成功
 */
public class SpeakingRelativeLayout extends RelativeLayout {
    private LinearLayout panel;
    private ProgressBar progressBar;
    private ImageView speakVoice;
    private TextView tipText;

    public SpeakingRelativeLayout(Context context) {
        super(context);
        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setBackgroundColor(Color.parseColor("#99000000"));
        // The padding is 40 raw pixels, so it does not scale with screen density.
        panel.setPadding(40, 40, 40, 40);
        progressBar = new ProgressBar(context);
        speakVoice = new ImageView(context);
        tipText = new TextView(context);
        tipText.setTextColor(Color.WHITE);
        panel.addView(progressBar);
        panel.addView(speakVoice);
        panel.addView(tipText);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(panel, params);
        // Starts hidden; the first show call makes it visible.
        setVisibility(View.GONE);
    }

    public ImageView getSpeakVoice() {
        return speakVoice;
    }

    public void showProgress() {
        show(true, false, "准备中...", Color.WHITE);
    }

    public void showSpeaking() {
        // Speaking and cancel-speaking show the icon without the spinner; the result states show
        // only the text.
        show(false, true, "手指上滑，取消发送", Color.WHITE);
    }

    public void showCancelSpeaking() {
        // The red tip marks the state in which releasing the finger cancels sending.
        show(false, true, "松开手指，取消发送", Color.parseColor("#ff574f"));
    }

    public void showCancelText() {
        show(false, false, "已取消发送", Color.WHITE);
    }

    public void showErrorText() {
        show(false, false, "说话时间太短", Color.parseColor("#ff574f"));
    }

    public void showSuccessText() {
        show(false, false, "录音成功", Color.parseColor("#02c258"));
    }

    public void hideVoiceSpeak() {
        setVisibility(View.GONE);
    }

    /**
     * Every call sets both visibilities, the text and the colour, so each state fully replaces the
     * previous one.
     */
    private void show(boolean progress, boolean voice, String tip, int tipColor) {
        progressBar.setVisibility(progress ? View.VISIBLE : View.GONE);
        speakVoice.setVisibility(voice ? View.VISIBLE : View.GONE);
        tipText.setText(tip);
        tipText.setTextColor(tipColor);
        setVisibility(View.VISIBLE);
    }
}
