/*
 * Drives a phone-number sign-up screen: it validates the phone, password and captcha fields, sends
 * a captcha request and a register request through the service from ServiceGenerator, and runs a
 * resend countdown. Clicks route through OnClick to postCaptcha or postRegister, each of which
 * validates locally, then subscribes on the io scheduler and delivers results on the main thread
 * to captchaResult, registerResult or netFailure. A successful captcha reply starts a
 * Handler-driven countdown that shares the captchaTime counter with captchaResult and keeps the
 * captcha button disabled. Both requests share one CompositeSubscription, and onDestroy clears it
 * together with pending handler messages. submit and captchaType are package-level hooks a
 * subclass can replace.
 */
package com.bradavan.romantoothbrush.activitys;

import android.os.Handler;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bradavan.romantoothbrush.R;
import com.bradavan.romantoothbrush.result.BaseResult;
import com.bradavan.romantoothbrush.retrofit.AccessRequestService;
import com.bradavan.romantoothbrush.retrofit.ParamsHelper;
import com.bradavan.romantoothbrush.retrofit.ServiceGenerator;
import com.bradavan.romantoothbrush.utils.PatternUtils;
import com.bradavan.romantoothbrush.utils.SnackbarUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

@EActivity(R.layout.activity_register)
public class RegisterActivity extends BaseActivity {
    @StringRes(R.string.password_invalid_hint)
    String errorInvalidPasswordStr;
    @StringRes(R.string.error_invalid_phone)
    String errorInvalidPhoneStr;
    @StringRes(R.string.error_invalid_captcha)
    String errorInvalidCaptchaStr;

    @ViewById(R.id.title_text)
    TextView titleTv;
    @ViewById(R.id.coordinator)
    CoordinatorLayout coordinatorLayout;
    @ViewById(R.id.et_phone)
    EditText phoneEt;
    @ViewById(R.id.et_password)
    EditText passwordEt;
    @ViewById(R.id.et_captcha)
    EditText captchaEt;
    @ViewById(R.id.tv_get_captcha)
    TextView getCaptchaTv;
    @ViewById(R.id.btn_register)
    Button registerBtn;

    @ViewById(R.id.title_text)
    TextView mTitleView;

    /**
     * Message code that marks a countdown tick, used both to post ticks and to drop a pending one;
     * DELAY_CAPTCHA_TIME is the tick spacing in milliseconds.
     */
    private static final int WHAT_CAPTCHA_TIME=256;
    private static final int DELAY_CAPTCHA_TIME=1000;

    AccessRequestService accessRequestService= ServiceGenerator.createService(AccessRequestService.class);
    /**
     * Holds every request subscription so onDestroy can cancel them all at once.
     */
    private CompositeSubscription compositeSubscription = new CompositeSubscription();
    /**
     * Seconds left on the resend countdown, shared by captchaResult, which resets it to 60, and
     * the handler, which decrements it once per tick.
     */
    private int captchaTime=60;

    @AfterViews
    void initactivity(){
        mTitleView.setText(R.string.register);
    }
    @Click({R.id.back_iv,R.id.btn_register,R.id.tv_get_captcha})
    void OnClick(View view){
        // Back finishes without setting a result, so the caller does not receive RESULT_OK.
        switch (view.getId()){
            case R.id.back_iv:
                finish();
                break;
            case R.id.btn_register:
                postRegister();
                break;
            case R.id.tv_get_captcha:
                postCaptcha();
                break;
        }
    }

    private void postRegister(){
        String userName=phoneEt.getText().toString().trim();
        String password=passwordEt.getText().toString();
        String vcode=captchaEt.getText().toString();
        // The checks short-circuit, so only the first failing field shows its message; with an
        // empty phone and a three-character password, only the account prompt appears. The phone
        // is trimmed but the password and captcha are not.
        if(!invalidPhoneMessage(userName)||!invalidPasswordMessage(password)||!invalidVcodeMessage(vcode)){
            return;
        }
        Observable<? extends BaseResult> registerObservable;
        // A null from submit skips the request and adds nothing to the composite.
        if((registerObservable=submit(userName,password,vcode))!=null){
            compositeSubscription.add(registerObserveOn(registerObservable));
        }
    }

    // ForgetPwdActivity overrides these two to reset the password instead of registering.
    Observable<? extends BaseResult> submit(String userName,String password,String vcode){
        return accessRequestService.register(ParamsHelper.buildRegisterParams(userName,password,vcode));
    }

    String captchaType(){
        return "1";
    }

    private Subscription registerObserveOn(Observable<? extends BaseResult> registerObservable) {
        // subscribeOn puts the network call on the io scheduler regardless of where it sits in the
        // chain, while observeOn moves both callbacks to the main thread so they can touch views.
        return registerObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::registerResult, this::netFailure);
    }

    public void registerResult(BaseResult registerResult){
        // errcode 0 is success: RESULT_OK lets the launching activity react before this one
        // closes; any other code shows the server's errmsg.
        if(registerResult.errcode==0){
            setResult(RESULT_OK);
            finish();
        }else{
            SnackbarUtil.ShowShortAlertSnackbar(coordinatorLayout,registerResult.errmsg);
        }
    }

    private void postCaptcha(){
        String userName=phoneEt.getText().toString().trim();
        if(!invalidPhoneMessage(userName)){
            return;
        }
        // The captcha request sends the phone number together with the type value: "1" for register.
        Observable<BaseResult> captchaObservable=accessRequestService.captcha(ParamsHelper.buildCaptchaParams(userName,captchaType()));
        compositeSubscription.add(captchaObserveOn(captchaObservable));
    }

    private Subscription captchaObserveOn(Observable<BaseResult> captchaObservable) {
        return captchaObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::captchaResult,this::netFailure);
    }

    public void captchaResult(BaseResult captchaResult){
        if(captchaResult.errcode==0){
            getCaptchaTv.setEnabled(false);
            captchaTime=60;
            getCaptchaTv.setText(getCaptchaTimeText(captchaTime));
            // The countdown starts only after the server accepts the request. The button stays
            // disabled until the handler counts down to zero, so the code cannot be requested
            // again mid-countdown. A tick still pending from an earlier request is dropped, so one
            // chain runs.
            handler.removeMessages(WHAT_CAPTCHA_TIME);
            handler.sendEmptyMessageDelayed(WHAT_CAPTCHA_TIME, DELAY_CAPTCHA_TIME);
            SnackbarUtil.ShowShortInfoSnackbar(coordinatorLayout,getString(R.string.get_captcha_done));
        }else {
            SnackbarUtil.ShowShortAlertSnackbar(coordinatorLayout,captchaResult.errmsg);
        }
    }

    /**
     * Both requests end here on any error; the Throwable is not inspected and the same network
     * message is shown.
     */
    public void netFailure(Throwable e){
        SnackbarUtil.ShowShortAlertSnackbar(coordinatorLayout,getString(R.string.net_error));

    }

    /**
     * Returns true when the phone is usable, despite the name, and shows a snackbar otherwise:
     * empty text gets the input prompt, and text failing PatternUtils.isPhone gets the
     * invalid-phone message.
     */
    private boolean invalidPhoneMessage(String userName) {
        boolean valid=false;
        if (TextUtils.isEmpty(userName) ){
            SnackbarUtil.ShowShortAlertSnackbar(coordinatorLayout,getString(R.string.input_account_please));
        } else {
            boolean isPhone= PatternUtils.isPhone(userName);
            if(!isPhone){
                SnackbarUtil.ShowShortAlertSnackbar(coordinatorLayout,errorInvalidPhoneStr);
            }else{
                valid=true;
            }
        }
        return valid;
    }
    private boolean invalidVcodeMessage(String vcode) {
        boolean valid=false;
        if (TextUtils.isEmpty(vcode)){
            SnackbarUtil.ShowShortAlertSnackbar(coordinatorLayout,getString(R.string.input_captcha_please));
        } else {
            // Only the length is checked: "12345" and "1234567" are rejected, and any six
            // characters pass.
            if(vcode.length()!=6) {
                SnackbarUtil.ShowShortAlertSnackbar(coordinatorLayout, errorInvalidCaptchaStr);
            }else{
                valid=true;
            }
        }
        return valid;
    }
    private boolean invalidPasswordMessage(String password){
        boolean valid=false;
        if (TextUtils.isEmpty(password)) {
            SnackbarUtil.ShowShortAlertSnackbar(coordinatorLayout,getString(R.string.input_password_please));
        } else {
            // Six characters minimum; spaces count because the password is not trimmed, so six
            // spaces pass.
            if(password.length()<6) {
                SnackbarUtil.ShowShortAlertSnackbar(coordinatorLayout, errorInvalidPasswordStr);
            }else{
                valid=true;
            }
        }
        return valid;
    }


    private String getCaptchaTimeText(int captchaTime) {
        // For example, with 59 seconds left this yields the get_again string followed by "(59)".
        return getString(R.string.get_again)+"("+captchaTime+")";
    }

    // Counts the captcha resend timer down once per second, then re-enables the button
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==WHAT_CAPTCHA_TIME){
                // Trace from 60: the first tick, one second after the reply, shows 59; the tick
                // that brings the count to 0 re-enables the button, restores its label and posts
                // nothing further, so the button stays locked for about 60 seconds.
                captchaTime--;
                if(captchaTime>0){
                    getCaptchaTv.setText(getCaptchaTimeText(captchaTime));
                    handler.sendEmptyMessageDelayed(WHAT_CAPTCHA_TIME, DELAY_CAPTCHA_TIME);
                }else{
                    getCaptchaTv.setEnabled(true);
                    getCaptchaTv.setText(getString(R.string.get_captcha));
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribes any request still pending when the activity is destroyed, so its callbacks
        // do not run afterwards, and stops the countdown.
        compositeSubscription.clear();
        // A null token removes every message and callback on this handler.
        handler.removeCallbacksAndMessages(null);
    }

}
