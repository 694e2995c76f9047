/*
 * Builds attendance rows on Android views. addAbnormalView inflates a header row whose icon
 * depends on the leave type, then adds one text row for each non-empty remark and appends them all
 * to a parent. setBukaButton restyles an existing status view's background, text color and
 * right-hand arrow from an integer status. Both are static helpers that keep no state and touch
 * only the views passed in.
 */
package com.selmelia.weike.android.model.attendance;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.entity.attendance.Leave;
import com.selmelia.weike.android.util.SkinChooseUtil;

import java.util.List;

public class AttendanceModel {

    /**
     * 特殊考勤：W00 显示休息图标，其它显示请假图标
     */
    public static void addAbnormalView(LayoutInflater mInflater, ViewGroup parentView, Leave abnormal) {
        // A null entry adds nothing at all, not even a header row.
        if (abnormal == null) return;
        View vitem1 = mInflater.inflate(R.layout.att_abnormal_item1, null);
        ImageView image = vitem1.findViewById(R.id.image);
        TextView title = vitem1.findViewById(R.id.title);
        List<String> remarks = abnormal.getRemark();
        String type = abnormal.getType();
        // A switch on a null String throws NullPointerException, so a missing type becomes empty
        // and keeps the leave icon.
        if (type == null) type = "";
        int imageId = R.drawable.icon_leave;
        // W06, W07, W08 and W16 leave imageId as set above, the same as any code not listed.
        switch (type) {
            case "W00":
                imageId = R.drawable.icon_rest;
                break;
            case "W06":
                break;
            case "W07":
                break;
            case "W08":
                break;
            case "W16":
                break;
        }
        image.setImageResource(imageId);
        title.setText(Validators.isEmpty(abnormal.getName()) ? "" : abnormal.getName());
        // With a null parent the header and remark rows are still inflated but never attached.
        if (parentView != null) parentView.addView(vitem1);
        // Remarks are added after the header so they sit beneath it, and null or empty remark
        // strings are skipped rather than shown as blank rows.
        if (Validators.isEmpty(remarks)) return;
        for (String s : remarks) {
            if (Validators.isEmpty(s)) continue;
            TextView vitem2 = (TextView) mInflater.inflate(R.layout.att_abnormal_item2, null);
            vitem2.setText(s);
            if (parentView != null) parentView.addView(vitem2);
        }
    }

    /**
     * 2-通过;3-驳回;其它-审核中;
     */
    public static void setBukaButton(View v, int status, String text) {
        if (v == null) return;
        int backgroundId = R.drawable.attendance_apply_status_ing_btn;
        int textColor = Color.parseColor("#ffa762");
        int arrowId = R.drawable.icon_sp_arrow_oragen;
        // Any status other than 2 or 3, including 0 or negative values, keeps the in-progress
        // defaults set above.
        switch (status) {
            case 2:
                backgroundId = R.drawable.attendance_apply_status_ok_btn;
                textColor = Color.parseColor("#02c258");
                arrowId = R.drawable.icon_sp_arrow_green;
                break;
            case 3:
                backgroundId = R.drawable.attendance_apply_status_no_btn;
                textColor = Color.parseColor("#ff574f");
                arrowId = R.drawable.icon_sp_arrow_red;
                break;
        }
        v.setBackgroundResource(backgroundId);
        TextView item = v.findViewById(R.id.applyStatusText);
        // The background is applied even when the view has no applyStatusText child; only the text
        // styling is skipped.
        if (item != null) {
            item.setTextColor(textColor);
            item.setText(text);
            SkinChooseUtil.setDrawableRight(item, arrowId);
        }
    }

}
