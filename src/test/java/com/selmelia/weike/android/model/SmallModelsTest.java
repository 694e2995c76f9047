package com.selmelia.weike.android.model;

import android.app.Application;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmelia.weike.android.AppTestBase;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.entity.attendance.Leave;
import com.selmelia.weike.android.entity.log.LogChat;
import com.selmelia.weike.android.model.attendance.AttendanceModel;
import com.selmelia.weike.android.util.AreaPackageConfig;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J22 AttendanceModel, J29 LogChat, J30 AreaPackageConfig. */
public class SmallModelsTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /** J22: the rows of an abnormal record, and the make-up punch button styled per status. */
    @Test
    public void attendanceRowsAndBukaButton() {
        LinearLayout parent = new LinearLayout(app);
        Leave rest = new Leave();
        rest.setType("W00");
        rest.setName("休息");
        rest.setRemark(Arrays.asList("08:00-12:00", "", "13:00-17:00"));
        AttendanceModel.addAbnormalView(LayoutInflater.from(app), parent, rest);
        assertEquals(3, parent.getChildCount());
        assertEquals("休息", ((TextView) parent.getChildAt(0).findViewById(R.id.title)).getText().toString());
        ImageView icon = parent.getChildAt(0).findViewById(R.id.image);
        assertEquals(R.drawable.icon_rest, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("13:00-17:00", ((TextView) parent.getChildAt(2)).getText().toString());

        Leave leave = new Leave();
        leave.setName("事假");
        AttendanceModel.addAbnormalView(LayoutInflater.from(app), parent, leave);
        assertEquals(4, parent.getChildCount());
        icon = parent.getChildAt(3).findViewById(R.id.image);
        assertEquals(R.drawable.icon_leave, shadowOf(icon.getDrawable()).getCreatedFromResId());

        FrameLayout button = new FrameLayout(app);
        TextView text = new TextView(app);
        text.setId(R.id.applyStatusText);
        button.addView(text);
        AttendanceModel.setBukaButton(button, 3, "已驳回");
        assertEquals(R.drawable.attendance_apply_status_no_btn, shadowOf(button.getBackground()).getCreatedFromResId());
        assertEquals(Color.parseColor("#ff574f"), text.getCurrentTextColor());
        assertEquals("已驳回", text.getText().toString());
        assertTrue(text.getCompoundDrawables()[2] != null);
        AttendanceModel.setBukaButton(button, 1, "审核中");
        assertEquals(R.drawable.attendance_apply_status_ing_btn, shadowOf(button.getBackground()).getCreatedFromResId());
        assertEquals(Color.parseColor("#ffa762"), text.getCurrentTextColor());
    }

    /** J29: one "$"-joined record per send, appended to the user's chat.log. */
    @Test
    public void chatLogAppendsOneRecordPerSend() throws Exception {
        File log = new File(LogChat.getFullFilePath("p1001"));
        log.delete();
        LogChat first = new LogChat("p1001", "m1", 1, 1000L, "wifi");
        first.setRespTime(1200L);
        first.setIsSuccess(1);
        first.setCostTime(200L);
        first.log();
        new LogChat("p1001", "m2", 2, 2000L, "4g").log();

        List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
        assertEquals(Arrays.asList("m1$1$1000$1200$1$200$wifi", "m2$2$2000$0$0$0$4g"), lines);
    }

    /** J30: the flavour comes from R.string.areaType; the english branches and the resources they name. */
    @Test
    public void areaPackageConfigFollowsTheEnglishFlavour() {
        assertEquals("english", AreaPackageConfig.getAreaType());
        assertTrue(AreaPackageConfig.isShowSwitchModeView());
        assertTrue(AreaPackageConfig.isSupportXiaomi());
        assertEquals(990, AreaPackageConfig.getUnLoginMapType());
        assertEquals("http://file.sample-host.example/weike/englishProtocol.html", AreaPackageConfig.getProtocolUrl());
        assertEquals("http://file.sample-host.example/weike/help/qianxiFrequentQA.html", AreaPackageConfig.getQAUrl("x"));
        int year = Calendar.getInstance().get(Calendar.YEAR);
        assertEquals("Copyright© 2019-" + year + " Examplesoft.All Rights Reserved.", AreaPackageConfig.getCopyRight());
        for (int id : new int[] {AreaPackageConfig.getLogo(app), AreaPackageConfig.getNotificationIcon(app),
                AreaPackageConfig.getMainBackground(app), AreaPackageConfig.getLoginLogo(app),
                AreaPackageConfig.getEmailLogo(app), AreaPackageConfig.getAboutLogo(app)}) {
            assertNotEquals(0, id);
            assertTrue(app.getResources().getDrawable(id) != null);
        }
    }
}
