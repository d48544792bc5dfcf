package com.bradavan.romantoothbrush;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bradavan.romantoothbrush.apistub.ApiServer;
import com.bradavan.romantoothbrush.ble.ObserBleListener;
import com.bradavan.romantoothbrush.ble.RxBleHelper;
import com.bradavan.romantoothbrush.brush.BrushStub;
import com.bradavan.romantoothbrush.db.DeviceTable;
import com.bradavan.romantoothbrush.db.UserTable;
import com.bradavan.romantoothbrush.listeners.UserInfo;
import com.bradavan.romantoothbrush.result.LoginResult;
import com.bradavan.romantoothbrush.retrofit.AccessRequestService;
import com.bradavan.romantoothbrush.retrofit.ParamsHelper;
import com.bradavan.romantoothbrush.retrofit.ServiceGenerator;
import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the API stand-in, waiting on the main looper, a signed-in user, bound devices, screens. */
public final class TestSupport {
    /**
     * One instance per JVM, shared by all tests.
     */
    private static ApiServer server;

    /** The API stand-in of this sandbox; the app's API setting points at it. Call before any screen (each test's start). */
    public static synchronized ApiServer api() {
        if (server == null) {
            server = ApiServer.start(0);
            System.setProperty("api.url", server.baseUrl());
        }
        forgetSnackbars();
        return server;
    }

    /**
     * Drops the support library's snackbar queue, which outlives screens and tests: it holds a waiting
     * snackbar only weakly, so one queued behind an earlier message may be collected and never shown.
     */
    private static void forgetSnackbars() {
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(TestSupport.class.getClassLoader(),
                "android.support.design.widget.SnackbarManager"), "sSnackbarManager", null);
    }

    /** The app's API service, on the API stand-in. */
    public static AccessRequestService service() {
        return ServiceGenerator.createService(AccessRequestService.class);
    }

    /** Idles the main looper (RxJava io work runs on real threads) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // The 30 s limit is wall-clock time: each pass moves the looper clock 10 ms and sleeps 10
        // ms so io threads can finish.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            idleFor(10);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the main looper's tasks that are due now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main looper's clock on by the given milliseconds, running what falls due. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Gets a verification code and registers the phone on the API stand-in. */
    public static void register(String phone, String password) {
        ApiServer server = api();
        AccessRequestService service = service();
        service.captcha(ParamsHelper.buildCaptchaParams(phone, "1")).toBlocking().first();
        assertEquals(0, service.register(ParamsHelper.buildRegisterParams(phone, password, server.lastCode(phone))).toBlocking().first().errcode);
    }

    /** Registers the phone on the API stand-in and signs it in as LoginActivity stores a login. */
    public static UserTable signIn(String phone, String password) {
        register(phone, password);
        LoginResult login = service().login(ParamsHelper.buildLoginParams(phone, password)).toBlocking().first();
        UserTable user = new UserTable();
        user.setUid(login.data.uid);
        user.setToken(login.data.token);
        user.setUserName(phone);
        // Type 1 is what a login stores; logout sets 2.
        user.setType(1);
        user.save();
        App.getInstance().setCurrentUser(user);
        return user;
    }

    /** Binds the mac to the signed-in user on the API stand-in. */
    public static void bindOnServer(String mac, String name) {
        assertEquals(0, service().bind(ParamsHelper.buildBind(mac, name)).toBlocking().first().errcode);
    }

    /** Stores the device row as ScanActivity.bindsuccess does and makes it the current device. */
    public static void storeDevice(UserTable user, String mac, String name) {
        DeviceTable device = new DeviceTable();
        device.setUid(user.getUid());
        device.setMac(mac);
        device.setName(name);
        device.setUsed_time("0");
        device.setUsed_day("0");
        device.setBrush_head_day("0");
        device.save();
        // The row is read back with getDevice instead of using the unsaved object.
        App.getInstance().setCurrentDevice(DeviceTable.getDevice(user.getUid()));
    }

    /** The brush stand-in's mac as the app stores it: without colons. */
    public static String brushMac(BrushStub brush) {
        return brush.mac.replace(":", "");
    }

    /** The name the app gives the brush stand-in: its advertised "RM01" and the mac's last 6 digits. */
    public static String brushName(BrushStub brush) {
        // For example, the mac "AABBCCDDEEFF" gives "RM01DDEEFF".
        return "RM01" + brushMac(brush).substring(6);
    }

    /** Drops the sandbox's BLE singletons, then starts BLE as App.onCreate does. */
    public static void startBle() {
        // The fields are cleared before getInstance so a fresh instance is built, with no mac or
        // scan flag left from an earlier test.
        ReflectionHelpers.setStaticField(RxBleHelper.class, "mInstance", null);
        ReflectionHelpers.setStaticField(ObserBleListener.class, "mInstance", null);
        ReflectionHelpers.setStaticField(ObserBleListener.class, "macString", null);
        ReflectionHelpers.setStaticField(ObserBleListener.class, "isScanning", false);
        ObserBleListener.getInstance();
    }

    /** A successful API answer of this type whose data list is empty. */
    public static <T> T emptySuccess(Class<T> type) {
        // type's data must be a list or an array, because Gson rejects [] for an object field.
        return new Gson().fromJson("{\"errcode\":0,\"data\":[]}", type);
    }

    /** Hands an API answer to a screen's result method (package-private, on the class given), as its request does. */
    @SuppressWarnings("unchecked")
    public static <T> void answer(Class<?> screen, Object instance, String method, T result) {
        // The result's runtime class must equal the method's parameter type exactly; a subclass
        // does not match.
        ReflectionHelpers.callInstanceMethod(screen, instance, method, ReflectionHelpers.ClassParameter.from((Class<T>) result.getClass(), result));
    }

    /** Drops the sandbox's UserInfo and with it the listeners of earlier tests' screens. */
    public static void resetUserInfo() {
        ReflectionHelpers.setStaticField(UserInfo.class, "mInstance", null);
    }

    public static <T extends Activity> T startActivity(Class<T> type) {
        return startActivity(type, null);
    }

    public static <T extends Activity> T startActivity(Class<T> type, Intent intent) {
        // setup runs create, start, resume and makes the screen visible; a null intent gives a
        // default one.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next activity this one started, waiting for it. */
    public static Intent nextStarted(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // peek leaves the intent queued, while get consumes it, so the next call sees the
        // following start.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Class name of the next started activity, waiting for it. */
    public static String nextStartedName(Activity activity) {
        return nextStarted(activity).getComponent().getClassName();
    }

    /** Clicks the view and returns the activity that click started. */
    public static Intent startedByClick(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return nextStarted(activity);
    }

    public static void enterText(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The text of the screen's view with this id, null without one. */
    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The text of the view with this id under root, null without one. */
    public static String text(View root, int id) {
        View view = root.findViewById(id);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** The newest snackbar's text on the screen, null without one. */
    public static String snackbarText(Activity activity) {
        return snackbarText(activity.getWindow().getDecorView());
    }

    private static String snackbarText(View view) {
        // A match later in tree order replaces an earlier one.
        String text = view.getId() == android.support.design.R.id.snackbar_text ? ((TextView) view).getText().toString() : null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String child = snackbarText(((ViewGroup) view).getChildAt(i));
            if (child != null) text = child;
        }
        return text;
    }

    /** Waits until the newest snackbar shows the text (a string or a string resource id). */
    public static void expectSnackbar(Activity activity, Object text) {
        // Anything other than an Integer or a String throws ClassCastException.
        String expected = text instanceof Integer ? activity.getString((Integer) text) : (String) text;
        waitFor(() -> expected.equals(snackbarText(activity)));
        // The queue is cleared after a match so the next expected snackbar is not held back.
        forgetSnackbars();
    }
}
