/*
 * Robolectric tests that drive the account screens end to end: splash timing and routing,
 * phone-and-password login, the three third-party login buttons, and the register and
 * reset-password forms reached from the login screen. Each test first calls api(), the same helper
 * whose lastCode and baseUrl the tests read later. form() runs the shared captcha countdown and
 * passes the form's result back to the login screen. login() fills in and submits the login form,
 * and AccountRulesTest reuses it.
 */
package com.bradavan.romantoothbrush;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.bradavan.romantoothbrush.activitys.DeviceActivity_;
import com.bradavan.romantoothbrush.activitys.ForgetPwdActivity_;
import com.bradavan.romantoothbrush.activitys.LoginActivity_;
import com.bradavan.romantoothbrush.activitys.MainActivity_;
import com.bradavan.romantoothbrush.activitys.RegisterActivity_;
import com.bradavan.romantoothbrush.activitys.WelcomeActivity;
import com.bradavan.romantoothbrush.db.UserTable;
import com.bradavan.romantoothbrush.utils.AES256Cipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;

import static com.bradavan.romantoothbrush.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Splash routing, password login, third-party login, register, reset password. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    @Before
    public void setUp() {
        api();
    }

    @Test
    public void splashRoutesByUserAndDevices() {
        Activity w = startActivity(WelcomeActivity.class);
        // After 2900 ms of idle time nothing has opened, but 200 ms more opens login, so the
        // splash delay lies between 2900 and 3100 ms.
        idleFor(2900);
        assertNull(shadowOf(w).getNextStartedActivity());
        idleFor(200);
        assertEquals(LoginActivity_.class.getName(), nextStartedName(w));
        assertTrue(w.isFinishing());
        ActivityController<WelcomeActivity> left = Robolectric.buildActivity(WelcomeActivity.class).setup();
        idleFor(1000);
        left.get().onBackPressed(); // the user leaves the splash: no screen opens after it
        left.pause().stop().destroy();
        // Idling 3000 ms, well past the delay after which the first splash routed, shows that a
        // splash left by back and then destroyed never routes later.
        idleFor(3000);
        assertNull(shadowOf(left.get()).getNextStartedActivity());
        signIn("18600200101", "secret1");
        bindOnServer("AA:BB:CC:86:00:21", "RM");
        Activity w2 = startActivity(WelcomeActivity.class);
        // With a user signed in and a device bound on the server, the splash loads that device
        // into App and then opens the main screen after its delay.
        waitFor(() -> App.getInstance().getCurrentDevice() != null);
        assertEquals("AA:BB:CC:86:00:21", App.getInstance().getCurrentDevice().getMac());
        idleFor(3000);
        assertEquals(MainActivity_.class.getName(), nextStartedName(w2));
    }

    @Test
    public void passwordLoginStoresUserAndOpensDevice() throws Exception {
        register("18600200102", "secret2");
        LoginActivity_ l = login("18600200102", "secret2");
        assertEquals(DeviceActivity_.class.getName(), nextStartedName(l));
        UserTable u = UserTable.getCurrentUser();
        assertEquals(App.getInstance().getCurrentUser().getUid(), u.getUid());
        // The stored password is AES_Encode of the plain text, read through ReflectionHelpers.
        assertEquals(AES256Cipher.AES_Encode("secret2"), ReflectionHelpers.getField(u, "password"));
    }

    @Test
    public void thirdPartyLoginPerPlatform() {
        Set<String> uids = new HashSet<>();
        for (int id : new int[]{R.id.ivqq, R.id.ivwechat, R.id.ivweibo}) {
            LoginActivity_ l = startActivity(LoginActivity_.class);
            l.findViewById(id).performClick();
            assertEquals(DeviceActivity_.class.getName(), nextStartedName(l));
            uids.add(App.getInstance().getCurrentUser().getUid());
        }
        // Three distinct uids show that each platform signs in as a separate user.
        assertEquals(3, uids.size());
    }

    @Test
    public void registerThenBackToLogin() {
        LoginActivity_ l = startActivity(LoginActivity_.class);
        form(l, R.id.register_tv, RegisterActivity_.class, "18600200104", "secret4");
        expectSnackbar(l, R.string.register_success_please_login);
    }

    @Test
    public void resetPasswordThenLogin() {
        register("18600200105", "oldpass");
        LoginActivity_ l = startActivity(LoginActivity_.class);
        form(l, R.id.forgetpsw_tv, ForgetPwdActivity_.class, "18600200105", "newpass");
        expectSnackbar(l, R.string.reset_success_please_login);
        // The reset reached the server: the new password now logs in, and with no bound device the
        // device screen opens.
        assertEquals(DeviceActivity_.class.getName(), nextStartedName(login("18600200105", "newpass")));
    }

    /** Opens the register / reset form from login, gets a code (60 s countdown), submits, hands the result back. */
    private static void form(LoginActivity_ l, int link, Class<? extends Activity> c, String phone, String pwd) {
        Intent i = startedByClick(l, link);
        Activity f = startActivity(c, i);
        enterText(f, R.id.et_phone, phone);
        TextView cap = f.findViewById(R.id.tv_get_captcha);
        cap.performClick();
        waitFor(() -> !cap.isEnabled());
        assertEquals(f.getString(R.string.get_again) + "(60)", cap.getText().toString());
        expectSnackbar(f, R.string.get_captcha_done);
        // At 59000 ms the button is still disabled, and 3000 ms later it is enabled with its first
        // label again, so the countdown ends between the two.
        idleFor(59000);
        assertFalse(cap.isEnabled());
        idleFor(3000); // each tick's redraw moves the Robolectric clock ~15 ms
        assertTrue(cap.isEnabled());
        assertEquals(f.getString(R.string.get_captcha), cap.getText().toString());
        // The code is the one api() last issued for this phone, so the form passes its server
        // check.
        enterText(f, R.id.et_captcha, api().lastCode(phone));
        enterText(f, R.id.et_password, pwd);
        f.findViewById(R.id.btn_register).performClick();
        waitFor(f::isFinishing);
        ShadowActivity s = shadowOf(f);
        // Delivers the form's result code and intent to the login screen as an activity result;
        // the callers then expect login's snackbar.
        shadowOf(l).receiveResult(i, s.getResultCode(), s.getResultIntent());
    }

    /**
     * Starts a fresh login screen and submits the phone and password; callers check what it
     * started.
     */
    static LoginActivity_ login(String phone, String pwd) {
        LoginActivity_ l = startActivity(LoginActivity_.class);
        enterText(l, R.id.user_et, phone);
        enterText(l, R.id.password_et, pwd);
        l.findViewById(R.id.login_btn).performClick();
        return l;
    }
}
