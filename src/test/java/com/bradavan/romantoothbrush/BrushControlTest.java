/*
 * Robolectric tests of the device, settings, mode and brushing screens against a BrushStub, and of
 * how RxBleHelper connects and disconnects. Most tests start with bound(). It signs a user in and
 * binds a brush, whose MAC is built from the phone number, both on the server and in the local
 * table. It then starts BLE and, if asked, waits until the app is connected. The settings screen
 * shows the mode from the brush's status and writes a restore or a new mode to it; without a
 * connection both end in a not-connected message and nothing is written.
 */
package com.bradavan.romantoothbrush;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.RatingBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradavan.romantoothbrush.activitys.BrushingActivity_;
import com.bradavan.romantoothbrush.activitys.DeviceActivity;
import com.bradavan.romantoothbrush.activitys.DeviceActivity_;
import com.bradavan.romantoothbrush.beans.DeviceList;
import com.bradavan.romantoothbrush.activitys.FrequenceActivity_;
import com.bradavan.romantoothbrush.activitys.LoginActivity_;
import com.bradavan.romantoothbrush.activitys.MainActivity_;
import com.bradavan.romantoothbrush.activitys.ScanActivity_;
import com.bradavan.romantoothbrush.activitys.SettingActivity;
import com.bradavan.romantoothbrush.activitys.SettingActivity_;
import com.bradavan.romantoothbrush.ble.ObserBleListener;
import com.bradavan.romantoothbrush.ble.RxBleDeviceObserver;
import com.bradavan.romantoothbrush.ble.RxBleHelper;
import com.bradavan.romantoothbrush.brush.BrushStub;
import com.bradavan.romantoothbrush.db.DeviceTable;
import com.bradavan.romantoothbrush.db.UserTable;
import com.bradavan.romantoothbrush.retrofit.ParamsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static com.bradavan.romantoothbrush.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrushControlTest {
    /**
     * Set by bound(): brush is the stub the app talks to, and name is its device name.
     */
    private BrushStub brush;
    private UserTable user;
    private String name;

    @Before
    public void setUp() {
        api();
        Application app = RuntimeEnvironment.getApplication();
        // The storage permission and the Bluetooth LE feature are set on Robolectric's shadows
        // before any screen starts.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @Test
    public void settingsShowModeOpenScreensAndRestore() throws Exception {
        bound("13800001401", true);
        brush.mode = 2;
        SettingActivity_ a = startActivity(SettingActivity_.class);
        assertEquals(name, text(a, R.id.tvdevicename));
        // Mode 2 on the brush shows the sterilization and whitening label once the status has been
        // read.
        waitFor(() -> a.getString(R.string.sterilization_whitening).equals(text(a, R.id.tvfrequence)));
        assertEquals(DeviceActivity_.class.getName(), startedByClick(a, R.id.layoutdevice).getComponent().getClassName());
        assertEquals(FrequenceActivity_.class.getName(), startedByClick(a, R.id.layoutfrequence).getComponent().getClassName());
        a.findViewById(R.id.tvrestore).performClick();
        waitFor(() -> brush.mode == 1);
    }

    @Test
    public void settingsMapEveryModeOfTheStatusFrame() throws Exception {
        bound("13800001402", true);
        SettingActivity_ a = startActivity(SettingActivity_.class);
        // names is indexed by mode, so modes 0 and 3 both show the auto induction label.
        int[] names = {R.string.auto_induction, R.string.strong_clean, R.string.sterilization_whitening,
                R.string.auto_induction, R.string.massage_the_gums, R.string.sensitive_care};
        // The order puts 0 after 1 and 3 after 4, so every step changes the label and each wait
        // sees the new status, not the previous one.
        for (int mode : new int[]{1, 0, 2, 4, 3, 5}) {
            brush.mode = mode;
            // Asks the brush for a fresh status so the changed mode is read.
            ObserBleListener.getInstance().readbatteryData();
            waitFor(() -> a.getString(names[mode]).equals(text(a, R.id.tvfrequence)));
            // The frequency screen gets the raw mode number as its FREQUENCE_MODE extra.
            assertEquals(mode, startedByClick(a, R.id.layoutfrequence).getIntExtra(SettingActivity.FREQUENCE_MODE, -1));
        }
    }

    @Test
    public void modeChoiceIsWrittenToTheBrush() throws Exception {
        bound("13800001501", true);
        brush.mode = 4;
        SettingActivity_ s = startActivity(SettingActivity_.class);
        waitFor(() -> s.getString(R.string.massage_the_gums).equals(text(s, R.id.tvfrequence)));
        FrequenceActivity_ f = startActivity(FrequenceActivity_.class, startedByClick(s, R.id.layoutfrequence));
        // Mode 4 selects the massage option when the mode screen opens.
        assertTrue(f.findViewById(R.id.tvmassage).isSelected());
        assertFalse(f.findViewById(R.id.tvauto).isSelected());
        f.findViewById(R.id.tvsensitive).performClick();
        // Picking sensitive care writes mode 5 to the brush and moves the selection.
        waitFor(() -> brush.mode == 5);
        assertTrue(f.findViewById(R.id.tvsensitive).isSelected());
        assertFalse(f.findViewById(R.id.tvmassage).isSelected());
    }

    @Test
    public void withoutConnectionRestoreAndModeChoiceSendNothing() throws Exception {
        bound("13800001502", false);
        SettingActivity_ s = startActivity(SettingActivity_.class);
        s.findViewById(R.id.tvrestore).performClick();
        expectSnackbar(s, R.string.not_connect);
        Intent i = startedByClick(s, R.id.layoutfrequence);
        // With no status read, the extra is 0, which selects the auto option.
        assertEquals(0, i.getIntExtra(SettingActivity.FREQUENCE_MODE, -1));
        FrequenceActivity_ f = startActivity(FrequenceActivity_.class, i);
        assertTrue(f.findViewById(R.id.tvauto).isSelected());
        f.findViewById(R.id.tvstrong).performClick();
        expectSnackbar(f, R.string.not_connect);
        // The selection stays on auto after the refused choice, and the stub records no writes at
        // all.
        assertTrue(f.findViewById(R.id.tvauto).isSelected());
        assertTrue(brush.writes().isEmpty());
    }

    @Test
    public void deviceUnbindDisconnectsAndBindOpensScan() throws Exception {
        bound("13800001601", true);
        DeviceTable before = App.getInstance().getCurrentDevice();
        DeviceActivity_ a = startActivity(DeviceActivity_.class);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(name, text(a, R.id.tvname));
        assertEquals(View.VISIBLE, a.findViewById(R.id.haslayout).getVisibility());
        // Waits until the screen has replaced App's current device with a new object before
        // unbinding.
        waitFor(() -> App.getInstance().getCurrentDevice() != before);
        a.findViewById(R.id.tvunbind).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming the unbind drops the BLE link, clears the local row and App's device, and
        // removes the binding on the server, which then answers the device list with 400011.
        waitFor(() -> !brush.connected());
        assertEquals(View.VISIBLE, a.findViewById(R.id.nolayout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.haslayout).getVisibility());
        assertNull(DeviceTable.getDevice(user.getUid()));
        assertNull(App.getInstance().getCurrentDevice());
        assertEquals(400011, service().getDeviceList(ParamsHelper.buildUserInfoParams()).toBlocking().first().errcode);
        assertEquals(ScanActivity_.class.getName(), startedByClick(a, R.id.tvbind).getComponent().getClassName());
    }

    @Test
    public void deviceScreenWithoutDeviceAsksForBluetoothAndLogsOut() throws Exception {
        user = signIn("13800001602", "abc123");
        startBle();
        // Bluetooth is turned off before the screen starts, so the screen asks to enable it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ActivityController<DeviceActivity_> c = Robolectric.buildActivity(DeviceActivity_.class).setup();
        DeviceActivity_ a = c.get();
        Intent ask = nextStarted(a);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        shadowOf(a).clearNextStartedActivities(); // the permission request
        c.pause();
        // The refusal arrives between pause and resume; the next resume does not ask again, but
        // the one after it does.
        shadowOf(a).receiveResult(ask, Activity.RESULT_CANCELED, null); // declined: not asked again at once
        c.resume();
        assertNull(shadowOf(a).getNextStartedActivity());
        c.pause().resume();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, nextStarted(a).getAction());
        answer(DeviceActivity.class, a, "bindlistResult", emptySuccess(DeviceList.class)); // success, no device
        assertEquals(View.VISIBLE, a.findViewById(R.id.nolayout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.back_iv).getVisibility());
        a.findViewById(R.id.tvlogout).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming logout opens login, clears the user in App and in the local table, and
        // finishes the screen.
        assertEquals(LoginActivity_.class.getName(), nextStartedName(a));
        assertNull(App.getInstance().getCurrentUser());
        assertNull(UserTable.getCurrentUser());
        assertTrue(a.isFinishing());
    }

    @Test
    public void brushPacketOpensBrushingScreenOnceWhichFollowsIt() throws Exception {
        bound("13800001801", true);
        MainActivity_ m = startActivity(MainActivity_.class);
        // A single 12-second brushing packet opens the brushing screen from the main screen.
        brush.sendBrushing(12);
        Intent i = nextStarted(m);
        assertEquals(BrushingActivity_.class.getName(), i.getComponent().getClassName());
        BrushingActivity_ b = startActivity(BrushingActivity_.class, i);
        brush.sendBrushing(72);
        // 72 s is shown as 72 / 60 = 1.2 minutes; with 60 s giving 2.5 in the next test, these
        // cases rate 2.5 per minute, so 1.2 × 2.5 = 3.
        waitFor(() -> b.getString(R.string.brushing_use_time, 1.2f).equals(text(b, R.id.tvtips)));
        assertEquals(3f, ((RatingBar) b.findViewById(R.id.ratingbar)).getRating(), 0);
        assertEquals("1′12″", ReflectionHelpers.getField(b.findViewById(R.id.daywheelview), "heightTime"));
        // The second packet went to the open brushing screen, and main started nothing more.
        assertNull(shadowOf(m).getNextStartedActivity());
    }

    @Test
    public void brushingScreenFromDayWheelMapsSecondsToMinutesRatingAndWheel() throws Exception {
        bound("13800001802", true);
        MainActivity_ m = startActivity(MainActivity_.class);
        Intent i = startedByClick(m, R.id.daywheelview);
        assertEquals(BrushingActivity_.class.getName(), i.getComponent().getClassName());
        BrushingActivity_ b = startActivity(BrushingActivity_.class, i);
        View wheel = b.findViewById(R.id.daywheelview);
        assertEquals(b.getString(R.string.brushing_use_time, 0f), text(b, R.id.tvtips));
        assertNull(ReflectionHelpers.getField(wheel, "heightTime"));
        // seconds, minutes shown, rating, wheel label
        Object[][] cases = {{60, 1f, 2.5f, "60″"}, {0, 0f, 0f, "60″"}, {150, 2.5f, 5f, "2′"}};
        for (Object[] c : cases) {
            brush.sendBrushing((int) c[0]);
            waitFor(() -> b.getString(R.string.brushing_use_time, c[1]).equals(text(b, R.id.tvtips)));
            assertEquals((float) c[2], ((RatingBar) b.findViewById(R.id.ratingbar)).getRating(), 0);
            assertEquals(c[3], ReflectionHelpers.getField(wheel, "heightTime"));
        }
        b.findViewById(R.id.back_iv).performClick();
        // Pressing back turns off App's auto-enter flag and closes the screen.
        assertFalse(App.getInstance().isAutoEnter());
        assertTrue(b.isFinishing());
    }

    @Test
    public void connectingAgainKeepsOneConnectionThatDisconnectEnds() throws Exception {
        bound("13800001603", false);
        RxBleHelper h = RxBleHelper.getInstance(App.getInstance());
        h.connect(brush.mac);
        h.connect(brush.mac); // e.g. a scan result while still connecting
        waitFor(h::isConnect);
        BrushStub other = new BrushStub("A4:C1:38:00:16:13");
        h.connect(other.mac);
        // Connecting to another MAC drops the first brush and connects the second; after 1000 ms
        // of idle time the helper still reports the second one as current.
        waitFor(() -> other.connected() && !brush.connected() && h.isConnect());
        idleFor(1000);
        assertTrue(h.isConnect());
        assertEquals(other.mac, h.getCurrentDevice().getMacAddress());
        h.disconnect();
        waitFor(() -> !other.connected());
    }

    @Test
    public void failedDiscoveryDropsTheConnection() throws Exception {
        bound("13800001604", false);
        // The stub's service discovery is set to fail; the wait ends when that flag has cleared
        // and the brush is no longer connected, and the helper must not report a connection.
        brush.failDiscovery = true;
        brush.advertise();
        waitFor(() -> !brush.failDiscovery && !brush.connected());
        assertFalse(RxBleHelper.getInstance(App.getInstance()).isConnect());
    }

    @Test
    public void disconnectAfterLogoutReachesEveryObserver() throws Exception {
        bound("13800001605", true);
        // An array, so the anonymous observer can change the count.
        int[] heard = {0};
        RxBleHelper.getInstance(App.getInstance()).addRxBleDeviceObserver(new RxBleDeviceObserver() {
            @Override
            public void onDisconnected() {
                heard[0]++;
            }
        });
        DeviceActivity_ a = startActivity(DeviceActivity_.class);
        a.findViewById(R.id.tvlogout).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertNull(App.getInstance().getCurrentUser());
        // Logout happens first, so the disconnect comes with no current user; the added observer
        // must still hear it.
        ObserBleListener.getInstance().disconnect();
        waitFor(() -> heard[0] == 1);
        assertFalse(brush.connected());
    }

    /** Signed in with a brush (its MAC from the phone) bound on the API and stored; with connect, the app connects to it. */
    private void bound(String phone, boolean connect) {
        user = signIn(phone, "abc123");
        // The last four digits of the phone form the last two MAC bytes, e.g. 13800001401 gives
        // A4:C1:38:00:14:01, so each phone gets its own brush.
        brush = new BrushStub("A4:C1:38:00:" + phone.substring(7, 9) + ":" + phone.substring(9));
        name = brushName(brush);
        bindOnServer(brushMac(brush), name);
        storeDevice(user, brushMac(brush), name);
        startBle();
        RxBleHelper h = RxBleHelper.getInstance(App.getInstance());
        // Each poll advertises again while the helper is not connected, so a missed advertisement
        // is retried until the connection is made.
        if (connect) waitFor(() -> {
            if (!h.isConnect()) brush.advertise();
            return h.isConnect();
        });
    }
}
