/*
 * EditText that shows the system clear icon as its right compound drawable whenever it holds text;
 * a TextWatcher resyncs the icon after every edit. On release, a touch inside the icon area,
 * widened leftwards by offSet, empties the field and consumes the event. All other touches go to
 * the normal EditText handling.
 */
package com.selmelia.weike.android.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 带清除按钮的输入框：有内容时右侧显示删除图标，点击右侧区域清空
 */
public class DelEditText extends EditText {
    private Drawable deleteDrawable;
    private int offSet;
    private boolean needRightBound;

    public DelEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        deleteDrawable = context.getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The icon is resynced after every change, so it appears with the first character
                // and disappears when the field is emptied.
                setDeleteIcon();
            }
        });
    }

    /** 删除图标的点击范围（像素） */
    public void updateOffSet(int offSet) {
        this.offSet = offSet;
    }

    /** 点击范围是否限制在图标右边界以内 */
    public void setNeedRightBound(boolean needRightBound) {
        this.needRightBound = needRightBound;
    }

    private void setDeleteIcon() {
        Drawable[] drawables = getCompoundDrawables();
        // The left, top and bottom drawables are kept; only the right slot is swapped.
        setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], length() > 0 ? deleteDrawable : null, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the release of a touch, and only while there is text, can trigger clearing.
        if (event.getAction() == MotionEvent.ACTION_UP && length() > 0) {
            int x = (int) event.getX();
            int right = getWidth() - getPaddingRight();
            // Example: width 400, right padding 20, icon 48 wide and offSet 10 give left =
            // 380-48-10 = 322, so any release at x >= 322 clears.
            int left = right - deleteDrawable.getIntrinsicWidth() - offSet;
            // With needRightBound set, x must also be no greater than the view width. Without it,
            // any x from left onward counts.
            if (x >= left && (!needRightBound || x <= getWidth())) {
                setText("");
                // Returning true skips super.onTouchEvent for this release, so the clearing tap is
                // not handled further by the EditText.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
