package com.bradavan.romantoothbrush;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradavan.romantoothbrush.activitys.BrushingActivity_;
import com.bradavan.romantoothbrush.activitys.DeviceActivity_;
import com.bradavan.romantoothbrush.activitys.FrequenceActivity_;
import com.bradavan.romantoothbrush.activitys.LoginActivity_;
import com.bradavan.romantoothbrush.activitys.MainActivity_;
import com.bradavan.romantoothbrush.activitys.ScanActivity_;
import com.bradavan.romantoothbrush.activitys.SettingActivity;
import com.bradavan.romantoothbrush.activitys.SettingActivity_;
import com.bradavan.romantoothbrush.ble.ObserBleListener;
import com.bradavan.romantoothbrush.ble.RxBleHelper;
import com.bradavan.romantoothbrush.brush.BrushStub;
import com.bradavan.romantoothbrush.db.DeviceTable;
import com.bradavan.romantoothbrush.db.UserTable;
import com.bradavan.romantoothbrush.retrofit.AccessRequestService;
import com.bradavan.romantoothbrush.retrofit.ParamsHelper;
import com.bradavan.romantoothbrush.retrofit.ServiceGenerator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static com.bradavan.romantoothbrush.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrushControlTest {
    private AccessRequestService service;
    private BrushStub brush;
    private UserTable user;
    private String name;

    @Before
    public void setUp() {
        TestSupport.api();
        service = ServiceGenerator.createService(AccessRequestService.class);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @Test
    public void settingsShowModeOpenScreensAndRestore() throws Exception {
        bound("13800001401", true);
        brush.mode = 2;
        SettingActivity_ a = Robolectric.buildActivity(SettingActivity_.class).setup().get();
        assertEquals(name, text(a, R.id.tvdevicename));
        waitFor(() -> a.getString(R.string.sterilization_whitening).equals(text(a, R.id.tvfrequence)));
        assertEquals(DeviceActivity_.class.getName(), next(a, R.id.layoutdevice).getComponent().getClassName());
        assertEquals(FrequenceActivity_.class.getName(), next(a, R.id.layoutfrequence).getComponent().getClassName());
        a.findViewById(R.id.tvrestore).performClick();
        waitFor(() -> brush.mode == 1);
    }

    @Test
    public void settingsMapEveryModeOfTheStatusFrame() throws Exception {
        bound("13800001402", true);
        SettingActivity_ a = Robolectric.buildActivity(SettingActivity_.class).setup().get();
        int[] names = {R.string.auto_induction, R.string.strong_clean, R.string.sterilization_whitening,
                R.string.auto_induction, R.string.massage_the_gums, R.string.sensitive_care};
        for (int mode : new int[]{1, 0, 2, 4, 3, 5}) {
            brush.mode = mode;
            ObserBleListener.getInstance().readbatteryData();
            waitFor(() -> a.getString(names[mode]).equals(text(a, R.id.tvfrequence)));
            assertEquals(mode, next(a, R.id.layoutfrequence).getIntExtra(SettingActivity.FREQUENCE_MODE, -1));
        }
    }

    @Test
    public void modeChoiceIsWrittenToTheBrush() throws Exception {
        bound("13800001501", true);
        brush.mode = 4;
        SettingActivity_ s = Robolectric.buildActivity(SettingActivity_.class).setup().get();
        waitFor(() -> s.getString(R.string.massage_the_gums).equals(text(s, R.id.tvfrequence)));
        FrequenceActivity_ f = Robolectric.buildActivity(FrequenceActivity_.class, next(s, R.id.layoutfrequence)).setup().get();
        assertTrue(f.findViewById(R.id.tvmassage).isSelected());
        assertFalse(f.findViewById(R.id.tvauto).isSelected());
        f.findViewById(R.id.tvsensitive).performClick();
        waitFor(() -> brush.mode == 5);
        assertTrue(f.findViewById(R.id.tvsensitive).isSelected());
        assertFalse(f.findViewById(R.id.tvmassage).isSelected());
    }

    @Test
    public void withoutConnectionRestoreAndModeChoiceSendNothing() throws Exception {
        bound("13800001502", false);
        SettingActivity_ s = Robolectric.buildActivity(SettingActivity_.class).setup().get();
        s.findViewById(R.id.tvrestore).performClick();
        assertEquals(s.getString(R.string.not_connect), snackbar(s));
        Intent i = next(s, R.id.layoutfrequence);
        assertEquals(0, i.getIntExtra(SettingActivity.FREQUENCE_MODE, -1));
        FrequenceActivity_ f = Robolectric.buildActivity(FrequenceActivity_.class, i).setup().get();
        assertTrue(f.findViewById(R.id.tvauto).isSelected());
        f.findViewById(R.id.tvstrong).performClick();
        assertEquals(s.getString(R.string.not_connect), snackbar(f));
        assertTrue(f.findViewById(R.id.tvauto).isSelected());
        assertTrue(brush.writes().isEmpty());
    }

    @Test
    public void deviceUnbindDisconnectsAndBindOpensScan() throws Exception {
        bound("13800001601", true);
        DeviceTable before = App.getInstance().getCurrentDevice();
        DeviceActivity_ a = Robolectric.buildActivity(DeviceActivity_.class).setup().get();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(name, text(a, R.id.tvname));
        assertEquals(View.VISIBLE, a.findViewById(R.id.haslayout).getVisibility());
        waitFor(() -> App.getInstance().getCurrentDevice() != before);
        a.findViewById(R.id.tvunbind).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> !brush.connected());
        assertEquals(View.VISIBLE, a.findViewById(R.id.nolayout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.haslayout).getVisibility());
        assertNull(DeviceTable.getDevice(user.getUid()));
        assertNull(App.getInstance().getCurrentDevice());
        assertEquals(400011, service.getDeviceList(ParamsHelper.buildUserInfoParams()).toBlocking().first().errcode);
        assertEquals(ScanActivity_.class.getName(), next(a, R.id.tvbind).getComponent().getClassName());
    }

    @Test
    public void deviceScreenWithoutDeviceAsksForBluetoothAndLogsOut() throws Exception {
        user = TestSupport.signIn("13800001602", "abc123");
        startBle();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        DeviceActivity_ a = Robolectric.buildActivity(DeviceActivity_.class).setup().get();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(a).getNextStartedActivity().getAction());
        assertEquals(View.VISIBLE, a.findViewById(R.id.nolayout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.back_iv).getVisibility());
        a.findViewById(R.id.tvlogout).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(LoginActivity_.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertNull(App.getInstance().getCurrentUser());
        assertNull(UserTable.getCurrentUser());
        assertTrue(a.isFinishing());
    }

    @Test
    public void brushPacketOpensBrushingScreenOnceWhichFollowsIt() throws Exception {
        bound("13800001801", true);
        MainActivity_ m = Robolectric.buildActivity(MainActivity_.class).setup().get();
        brush.sendBrushing(12);
        waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(BrushingActivity_.class.getName(), i.getComponent().getClassName());
        BrushingActivity_ b = Robolectric.buildActivity(BrushingActivity_.class, i).setup().get();
        brush.sendBrushing(72);
        waitFor(() -> b.getString(R.string.brushing_use_time, 1.2f).equals(text(b, R.id.tvtips)));
        assertEquals(3f, ((RatingBar) b.findViewById(R.id.ratingbar)).getRating(), 0);
        assertEquals("1′12″", field(b.findViewById(R.id.daywheelview), "heightTime"));
        assertNull(shadowOf(m).getNextStartedActivity());
    }

    @Test
    public void brushingScreenFromDayWheelMapsSecondsToMinutesRatingAndWheel() throws Exception {
        bound("13800001802", true);
        MainActivity_ m = Robolectric.buildActivity(MainActivity_.class).setup().get();
        m.findViewById(R.id.daywheelview).performClick();
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(BrushingActivity_.class.getName(), i.getComponent().getClassName());
        BrushingActivity_ b = Robolectric.buildActivity(BrushingActivity_.class, i).setup().get();
        View wheel = b.findViewById(R.id.daywheelview);
        assertEquals(b.getString(R.string.brushing_use_time, 0f), text(b, R.id.tvtips));
        assertNull(field(wheel, "heightTime"));
        // seconds, minutes shown, rating, wheel label
        Object[][] cases = {{60, 1f, 2.5f, "60″"}, {0, 0f, 0f, "60″"}, {125, 2.08f, 5f, "2′"}};
        for (Object[] c : cases) {
            brush.sendBrushing((int) c[0]);
            waitFor(() -> b.getString(R.string.brushing_use_time, c[1]).equals(text(b, R.id.tvtips)));
            assertEquals((float) c[2], ((RatingBar) b.findViewById(R.id.ratingbar)).getRating(), 0);
            assertEquals(c[3], field(wheel, "heightTime"));
        }
        b.findViewById(R.id.back_iv).performClick();
        assertFalse(App.getInstance().isAutoEnter());
        assertTrue(b.isFinishing());
    }

    /** Signed in with a brush (its MAC from the phone) bound on the API and stored; with connect, the app connects to it. */
    private void bound(String phone, boolean connect) throws Exception {
        user = TestSupport.signIn(phone, "abc123");
        brush = new BrushStub("A4:C1:38:00:" + phone.substring(7, 9) + ":" + phone.substring(9));
        String mac = brush.mac.replace(":", "");
        name = "RM01" + mac.substring(6);
        assertEquals(0, service.bind(ParamsHelper.buildBind(mac, name)).toBlocking().first().errcode);
        DeviceTable d = new DeviceTable();
        d.setUid(user.getUid());
        d.setMac(mac);
        d.setName(name);
        d.save();
        App.getInstance().setCurrentDevice(DeviceTable.getDevice(user.getUid()));
        startBle();
        RxBleHelper h = RxBleHelper.getInstance(App.getInstance());
        if (connect) waitFor(() -> {
            if (!h.isConnect()) brush.advertise();
            return h.isConnect();
        });
    }

    /** Drops the sandbox's BLE singletons and starts them as App.onCreate does. */
    private static void startBle() throws Exception {
        for (String[] f : new String[][]{{"RxBleHelper", "mInstance"}, {"ObserBleListener", "mInstance"}, {"ObserBleListener", "macString"}}) {
            Field field = Class.forName("com.bradavan.romantoothbrush.ble." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        ObserBleListener.getInstance();
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Intent next(Activity a, int id) {
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    private static String snackbar(Activity a) {
        waitFor(() -> a.findViewById(android.support.design.R.id.snackbar_text) != null);
        return text(a, android.support.design.R.id.snackbar_text);
    }
}
