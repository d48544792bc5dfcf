package com.bradavan.romantoothbrush;

import android.os.Looper;

import com.bradavan.romantoothbrush.apistub.ApiServer;
import com.bradavan.romantoothbrush.db.UserTable;
import com.bradavan.romantoothbrush.result.LoginResult;
import com.bradavan.romantoothbrush.retrofit.AccessRequestService;
import com.bradavan.romantoothbrush.retrofit.ParamsHelper;
import com.bradavan.romantoothbrush.retrofit.ServiceGenerator;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the API stand-in, waiting on the main looper, a signed-in user. */
public final class TestSupport {
    private static ApiServer server;

    /** The API stand-in of this sandbox; the app's API setting points at it. Call before any screen. */
    public static synchronized ApiServer api() {
        if (server == null) {
            server = ApiServer.start(0);
            System.setProperty("api.url", server.baseUrl());
        }
        return server;
    }

    /** Idles the main looper (RxJava io work runs on real threads) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Registers the phone on the API stand-in and signs it in as LoginActivity stores a login. */
    public static UserTable signIn(String phone, String password) {
        ApiServer server = api();
        AccessRequestService service = ServiceGenerator.createService(AccessRequestService.class);
        service.captcha(ParamsHelper.buildCaptchaParams(phone, "1")).toBlocking().first();
        service.register(ParamsHelper.buildRegisterParams(phone, password, server.lastCode(phone))).toBlocking().first();
        LoginResult login = service.login(ParamsHelper.buildLoginParams(phone, password)).toBlocking().first();
        UserTable user = new UserTable();
        user.setUid(login.data.uid);
        user.setToken(login.data.token);
        user.setUserName(phone);
        user.setType(1);
        user.save();
        App.getInstance().setCurrentUser(user);
        return user;
    }
}
