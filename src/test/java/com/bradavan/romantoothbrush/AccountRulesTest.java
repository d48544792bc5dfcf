/*
 * Robolectric tests of the rules behind the account screens. They cover the request sign and how
 * the server checks it, the order in which the login and register forms report input errors, and
 * where login and the splash go depending on the device list and the network. say() fills a form,
 * submits it and expects one message. offline() starts a screen whose requests go to a local port
 * with nothing listening.
 */
package com.bradavan.romantoothbrush;

import android.app.Activity;

import com.bradavan.romantoothbrush.activitys.DeviceActivity_;
import com.bradavan.romantoothbrush.activitys.LoginActivity;
import com.bradavan.romantoothbrush.activitys.LoginActivity_;
import com.bradavan.romantoothbrush.activitys.MainActivity_;
import com.bradavan.romantoothbrush.activitys.RegisterActivity_;
import com.bradavan.romantoothbrush.activitys.WelcomeActivity;
import com.bradavan.romantoothbrush.beans.DeviceList;
import com.bradavan.romantoothbrush.retrofit.ParamsHelper;
import com.bradavan.romantoothbrush.retrofit.ServiceGenerator;
import com.bradavan.romantoothbrush.utils.MD5Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Retrofit;

import static com.bradavan.romantoothbrush.AccountJobsTest.login;
import static com.bradavan.romantoothbrush.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Rules under the account screens: the request sign and AES, the form checks, the device-list routing. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
    @Before
    public void setUp() {
        api();
    }

    @Test
    public void signAndAesAsTheServerChecksThem() {
        Map<String, String> m = new HashMap<>();
        m.put("rtime", "2");
        m.put("mac", "1");
        // The keys were put rtime first, but the expected string has mac first, so the sign joins
        // key=value pairs in ascending key order, appends the key entry and takes the MD5.
        assertEquals(MD5Utils.stringToMD5("mac=1&rtime=2&key=YOUR_SIGN_KEY"), ParamsHelper.getSign(m));
        // Non-ASCII letters and CJK characters check that AES and the sign agree with the server
        // beyond plain ASCII.
        String pwd = "pässwörd-密码-0123456789";
        register("18600200201", pwd);
        Map<String, String> p = ParamsHelper.buildLoginParams("18600200201", pwd);
        assertEquals(0, service().login(p).toBlocking().first().errcode);
        // p already carries a sign made for the original rtime, so changing rtime afterwards must
        // be rejected with 400001.
        p.put("rtime", "0");
        assertEquals(400001, service().login(p).toBlocking().first().errcode);
    }

    @Test
    public void formChecksEachMessage() {
        Activity l = startActivity(LoginActivity_.class);
        int[] lf = {R.id.user_et, R.id.password_et};
        say(l, R.id.login_btn, lf, R.string.input_account_please, "", "");
        // Eleven digits that are not a valid mobile number fail the format check before the
        // password is looked at.
        say(l, R.id.login_btn, lf, R.string.input_correct_phone, "23800000000", "x");
        say(l, R.id.login_btn, lf, R.string.input_password_please, "18600200202", "");
        // A well-formed request with a wrong password gets the server's own message text.
        say(l, R.id.login_btn, lf, "账号或密码错误", "18600200202", "nopass");
        assertNull(shadowOf(l).getNextStartedActivity());
        Activity r = startActivity(RegisterActivity_.class);
        int[] rf = {R.id.et_phone, R.id.et_password, R.id.et_captcha};
        say(r, R.id.btn_register, rf, R.string.input_account_please, "", "", "");
        // Ten digits fail the phone check; then an empty password, a 5-character password, an
        // empty captcha and a 5-digit captcha each stop at their own message, while 6 characters
        // pass both length checks.
        say(r, R.id.btn_register, rf, R.string.error_invalid_phone, "1860020020", "", "");
        say(r, R.id.btn_register, rf, R.string.input_password_please, "18600200202", "", "");
        say(r, R.id.btn_register, rf, R.string.password_invalid_hint, "18600200202", "12345", "");
        say(r, R.id.btn_register, rf, R.string.input_captcha_please, "18600200202", "123456", "");
        say(r, R.id.btn_register, rf, R.string.error_invalid_captcha, "18600200202", "123456", "12345");
        // A six-digit code the server never issued gets the server's message, and the screen stays
        // open.
        say(r, R.id.btn_register, rf, "验证码错误", "18600200202", "123456", "000000");
        assertFalse(r.isFinishing());
    }

    @Test
    public void deviceListRouting() throws Exception {
        signIn("18600200203", "secret3");
        bindOnServer("AA:BB:CC:86:00:22", "RM");
        assertEquals(MainActivity_.class.getName(), nextStartedName(login("18600200203", "secret3")));
        assertEquals("AA:BB:CC:86:00:22", App.getInstance().getCurrentDevice().getMac());
        // a success with no device opens the device screen
        Activity l0 = startActivity(LoginActivity_.class);
        // Feeds an empty successful device list straight to the login screen's bindlistResult,
        // without sending any login request.
        answer(LoginActivity.class, l0, "bindlistResult", emptySuccess(DeviceList.class));
        assertEquals(DeviceActivity_.class.getName(), nextStartedName(l0));
        // server unreachable: login stays with the alert, the splash alerts and opens Device
        Activity l = offline(LoginActivity_.class);
        enterText(l, R.id.user_et, "18600200203");
        enterText(l, R.id.password_et, "secret3");
        l.findViewById(R.id.login_btn).performClick();
        expectSnackbar(l, R.string.net_error);
        assertNull(shadowOf(l).getNextStartedActivity());
        Activity w = offline(WelcomeActivity.class);
        expectSnackbar(w, R.string.net_error);
        idleFor(3000);
        assertEquals(DeviceActivity_.class.getName(), nextStartedName(w));
    }

    private static void say(Activity a, int button, int[] fields, Object message, String... values) {
        // values is read by field index, so it needs at least as many entries as there are fields.
        for (int i = 0; i < fields.length; i++) enterText(a, fields[i], values[i]);
        a.findViewById(button).performClick();
        expectSnackbar(a, message);
    }

    /** Starts the screen with its API service pointed at a closed local port. */
    private static <T extends Activity> T offline(Class<T> c) throws Exception {
        Field f = ServiceGenerator.class.getDeclaredField("retrofitBuilder");
        f.setAccessible(true);
        Retrofit.Builder b = (Retrofit.Builder) f.get(null);
        // Port 0 takes a free port, and closing the socket before use leaves nothing listening
        // there, so requests fail to connect.
        try (ServerSocket s = new ServerSocket(0)) {
            b.baseUrl("http://127.0.0.1:" + s.getLocalPort() + "/");
        }
        try {
            return startActivity(c);
        } finally {
            // Restores the builder for the tests that follow; the screen must build its service
            // during startActivity, while the closed port is set.
            b.baseUrl(api().baseUrl());
        }
    }
}
