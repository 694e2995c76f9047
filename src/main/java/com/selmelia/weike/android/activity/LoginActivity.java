/*
 * Login screen. It prefills the username from the stored login record for the selected region and
 * checks that both fields are non-empty. It then runs LoginModel.login on a worker thread via
 * ThreadUtils and returns to the main thread through handler. On failure it shows the server
 * message; on success it opens MainActivity and finishes. The loginUser loaded in onCreate is the
 * same object filled with the typed credentials before each attempt.
 */
package com.selmelia.weike.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selmelia.andframe.bigapple.ioc.InjectView;
import com.selmelia.andframe.bigapple.utils.ToastUtils;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.andframe.bigapple.utils.sharepreference.helper.Types;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.entity.LoginUser;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.entity.WebsiteConfig;
import com.selmelia.weike.android.model.LoginModel;
import com.selmelia.weike.android.model.user.UserModel;
import com.selmelia.weike.android.tabfragment.MainActivity;
import com.selmelia.weike.android.util.AreaPackageConfig;
import com.selmelia.weike.android.util.ProgressDialogUtils;
import com.selmelia.weike.android.util.ThreadUtils;

/**
 * 登录界面（Main 无可用登录用户时、退出登录或切换身份失败时打开）：账号、密码，通过 LoginModel 登录后进入主界面。
 */
public class LoginActivity extends BaseActivity {

    @InjectView(R.id.usernameEt)
    private EditText usernameEt;
    @InjectView(R.id.passwordEt)
    private EditText passwordEt;
    @InjectView(R.id.loginBtn)
    private Button loginBtn;

    private LoginUser loginUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede any use of the injected fields, which stay null until setContentView runs
        // injection.
        setContentView(R.layout.login);

        // 最后的登录记录（按 Main 读取时的地区）
        String region = (String) getPreferenceModel().getSystemProperties("weike.selectedRegion",
                AreaPackageConfig.getDefaultRegion(), Types.STRING);
        // The login record is looked up per region. The region comes from the
        // "weike.selectedRegion" preference, or the default region when it is unset.
        loginUser = new UserModel(this).getLoginUser(region);
        usernameEt.setText(loginUser.getUsername());

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        // Both values are trimmed, so a password of only spaces becomes empty and is rejected.
        // Leading and trailing spaces are never sent.
        String username = usernameEt.getText().toString().trim();
        String password = passwordEt.getText().toString().trim();
        // The account is checked first; with both fields empty, only "请输入账号" is shown.
        if (Validators.isEmpty(username)) {
            ToastUtils.displayTextShort(this, "请输入账号");
            return;
        }
        if (Validators.isEmpty(password)) {
            ToastUtils.displayTextShort(this, "请输入密码");
            return;
        }
        loginUser.setUsername(username);
        loginUser.setPassword(password);
        // A new LoginModel with a fresh WebsiteConfig is built for each attempt. It receives the
        // main handler.
        final LoginModel loginModel = new LoginModel(this, new WebsiteConfig(), loginUser, true, false, handler);
        // The dialog is shown before scheduling and dismissed inside the posted runnable on both
        // the success and failure paths.
        ProgressDialogUtils.instance(this).show("登录中...");
        ThreadUtils.schedule(new Runnable() {
            @Override
            public void run() {
                // Blocking call made off the main thread. Its result is handed to the main thread
                // through handler.post, because views may only be touched there.
                final Results results = loginModel.login();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogUtils.instance(LoginActivity.this).dismiss(LoginActivity.this);
                        // On failure the screen stays open with the typed values kept, so the user
                        // can retry.
                        if (!results.isSuccess()) {
                            ToastUtils.displayTextShort(LoginActivity.this, results.getMessage());
                            return;
                        }
                        // 与 Main 进入主界面相同
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        intent.putExtra("is_sync_verify", true);
                        // If MainActivity is already at the top of the task, that instance is
                        // reused instead of a second one being created.
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        // Finishing removes the login screen, so pressing back from the main
                        // screen does not return here.
                        finish();
                    }
                });
            }
        });
    }
}
