/*
 * The time of the last accepted click lives in each listener instance, so one instance shared by
 * several views throttles them all together.
 */
package com.selmelia.weike.android.interfaces;

import android.view.View;

/**
 * 防止连续点击的点击监听：距上一次被接受的点击不足 MIN_CLICK_DELAY_TIME 毫秒的点击被忽略，
 * 其它点击转给 onNoDoubleClick。
 */
public abstract class NoDoubleClickListener implements View.OnClickListener {
	private static final long MIN_CLICK_DELAY_TIME = 1000;

	private long lastClickTime = 0;

	@Override
	public void onClick(View v) {
		long currentTime = System.currentTimeMillis();
		// Rejected taps leave lastClickTime unchanged: after a tap accepted at 5000, a tap at 5800
		// gives 800 and is dropped, and one at 6000 gives 1000 and passes.
		if (currentTime - lastClickTime >= MIN_CLICK_DELAY_TIME) {
			lastClickTime = currentTime;
			onNoDoubleClick(v);
		}
	}

	public abstract void onNoDoubleClick(View v);
}
