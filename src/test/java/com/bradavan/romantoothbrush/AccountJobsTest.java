package com.bradavan.romantoothbrush;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bradavan.romantoothbrush.activitys.DeviceActivity_;
import com.bradavan.romantoothbrush.activitys.ForgetPwdActivity_;
import com.bradavan.romantoothbrush.activitys.LoginActivity_;
import com.bradavan.romantoothbrush.activitys.MainActivity_;
import com.bradavan.romantoothbrush.activitys.RegisterActivity_;
import com.bradavan.romantoothbrush.activitys.WelcomeActivity;
import com.bradavan.romantoothbrush.db.UserTable;
import com.bradavan.romantoothbrush.retrofit.AccessRequestService;
import com.bradavan.romantoothbrush.retrofit.ParamsHelper;
import com.bradavan.romantoothbrush.retrofit.ServiceGenerator;
import com.bradavan.romantoothbrush.utils.AES256Cipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import static com.bradavan.romantoothbrush.TestSupport.api;
import static com.bradavan.romantoothbrush.TestSupport.signIn;
import static com.bradavan.romantoothbrush.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-5: splash routing, password login, third-party login, register, reset password. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    @Before
    public void setUp() {
        api();
    }

    @Test
    public void splashRoutesByUserAndDevices() {
        Activity w = start(WelcomeActivity.class, null);
        idle(2900);
        assertNull(shadowOf(w).getNextStartedActivity());
        idle(200);
        assertEquals(LoginActivity_.class.getName(), next(w));
        assertTrue(w.isFinishing());
        signIn("18600200101", "secret1");
        bind("AA:BB:CC:86:00:21");
        Activity w2 = start(WelcomeActivity.class, null);
        waitFor(() -> App.getInstance().getCurrentDevice() != null);
        assertEquals("AA:BB:CC:86:00:21", App.getInstance().getCurrentDevice().getMac());
        idle(3000);
        assertEquals(MainActivity_.class.getName(), next(w2));
    }

    @Test
    public void passwordLoginStoresUserAndOpensDevice() throws Exception {
        register("18600200102", "secret2");
        LoginActivity_ l = login("18600200102", "secret2");
        assertEquals(DeviceActivity_.class.getName(), next(l));
        UserTable u = UserTable.getCurrentUser();
        assertEquals(App.getInstance().getCurrentUser().getUid(), u.getUid());
        Field f = UserTable.class.getDeclaredField("password");
        f.setAccessible(true);
        assertEquals(AES256Cipher.AES_Encode("secret2"), f.get(u));
    }

    @Test
    public void thirdPartyLoginPerPlatform() {
        Set<String> uids = new HashSet<>();
        for (int id : new int[]{R.id.ivqq, R.id.ivwechat, R.id.ivweibo}) {
            LoginActivity_ l = start(LoginActivity_.class, null);
            l.findViewById(id).performClick();
            assertEquals(DeviceActivity_.class.getName(), next(l));
            uids.add(App.getInstance().getCurrentUser().getUid());
        }
        assertEquals(3, uids.size());
    }

    @Test
    public void registerThenBackToLogin() {
        LoginActivity_ l = start(LoginActivity_.class, null);
        form(l, R.id.register_tv, RegisterActivity_.class, "18600200104", "secret4");
        expect(l, R.string.register_success_please_login);
    }

    @Test
    public void resetPasswordThenLogin() {
        register("18600200105", "oldpass");
        LoginActivity_ l = start(LoginActivity_.class, null);
        form(l, R.id.forgetpsw_tv, ForgetPwdActivity_.class, "18600200105", "newpass");
        expect(l, R.string.reset_success_please_login);
        assertEquals(DeviceActivity_.class.getName(), next(login("18600200105", "newpass")));
    }

    /** Opens the register / reset form from login, gets a code (60 s countdown), submits, hands the result back. */
    private static void form(LoginActivity_ l, int link, Class<? extends Activity> c, String phone, String pwd) {
        l.findViewById(link).performClick();
        Intent i = shadowOf(l).getNextStartedActivity();
        Activity f = start(c, i);
        type(f, R.id.et_phone, phone);
        TextView cap = f.findViewById(R.id.tv_get_captcha);
        cap.performClick();
        waitFor(() -> !cap.isEnabled());
        assertEquals(f.getString(R.string.get_again) + "(60)", cap.getText().toString());
        expect(f, R.string.get_captcha_done);
        idle(59000);
        assertFalse(cap.isEnabled());
        idle(3000); // each tick's redraw moves the Robolectric clock ~15 ms
        assertTrue(cap.isEnabled());
        assertEquals(f.getString(R.string.get_captcha), cap.getText().toString());
        type(f, R.id.et_captcha, api().lastCode(phone));
        type(f, R.id.et_password, pwd);
        f.findViewById(R.id.btn_register).performClick();
        waitFor(f::isFinishing);
        ShadowActivity s = shadowOf(f);
        shadowOf(l).receiveResult(i, s.getResultCode(), s.getResultIntent());
    }

    static AccessRequestService svc() {
        return ServiceGenerator.createService(AccessRequestService.class);
    }

    static void register(String phone, String pwd) {
        svc().captcha(ParamsHelper.buildCaptchaParams(phone, "1")).toBlocking().first();
        assertEquals(0, svc().register(ParamsHelper.buildRegisterParams(phone, pwd, api().lastCode(phone))).toBlocking().first().errcode);
    }

    static void bind(String mac) {
        assertEquals(0, svc().bind(ParamsHelper.buildBind(mac, "RM")).toBlocking().first().errcode);
    }

    static LoginActivity_ login(String phone, String pwd) {
        LoginActivity_ l = start(LoginActivity_.class, null);
        type(l, R.id.user_et, phone);
        type(l, R.id.password_et, pwd);
        l.findViewById(R.id.login_btn).performClick();
        return l;
    }

    static <T extends Activity> T start(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Class name of the next started activity, waiting for it. */
    static String next(Activity a) {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** Waits until the newest snackbar shows the text. */
    static void expect(Activity a, Object text) {
        String t = text instanceof Integer ? a.getString((Integer) text) : (String) text;
        waitFor(() -> t.equals(snack(a.getWindow().getDecorView())));
    }

    private static String snack(View v) {
        String t = v.getId() == android.support.design.R.id.snackbar_text ? ((TextView) v).getText().toString() : null;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String c = snack(((ViewGroup) v).getChildAt(i));
            if (c != null) t = c;
        }
        return t;
    }
}
