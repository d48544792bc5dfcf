package com.bradavan.romantoothbrush.activitys;

import com.bradavan.romantoothbrush.R;
import com.bradavan.romantoothbrush.result.BaseResult;
import com.bradavan.romantoothbrush.retrofit.ParamsHelper;

import org.androidannotations.annotations.EActivity;

import rx.Observable;

/**
 * Password reset: RegisterActivity's fields, checks, countdown and result handling, with the reset
 * request and captcha type "2" instead.
 */
@EActivity(R.layout.activity_forget_pwd)
public class ForgetPwdActivity extends RegisterActivity {

    // Called through RegisterActivity's @AfterViews.
    @Override
    void initactivity() {
        mTitleView.setText(R.string.title_reset_password);
    }

    /**
     * Only the request changes; the field checks, countdown and result handling stay
     * RegisterActivity's.
     */
    @Override
    Observable<? extends BaseResult> submit(String userName, String password, String vcode) {
        // Takes the same three inputs as registration, so the inherited checks apply unchanged.
        return accessRequestService.resetPwd(ParamsHelper.buildResetPasswordParams(userName, password, vcode));
    }

    @Override
    String captchaType() {
        // Captcha type for the reset code; RegisterActivity supplies its own type for
        // registration.
        return "2";
    }
}
