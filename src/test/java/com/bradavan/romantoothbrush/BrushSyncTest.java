/*
 * Robolectric tests that drive the app's Bluetooth scan, bind and sync paths against a BrushStub
 * and the test API that setUp starts through api(). connectedMain gives syncOnStart a signed-in
 * user whose brush is stored locally, and bound on the server if asked. It returns a MainActivity
 * already linked to the brush. useList and batteryOn read results back, from the server's per-day
 * use list and from a tab fragment's view. Tests can then compare what the brush held with what
 * the app uploaded and shows.
 */
package com.bradavan.romantoothbrush;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bradavan.romantoothbrush.activitys.MainActivity_;
import com.bradavan.romantoothbrush.activitys.ScanActivity_;
import com.bradavan.romantoothbrush.beans.UserList;
import com.bradavan.romantoothbrush.ble.RxBleDeviceObserver;
import com.bradavan.romantoothbrush.ble.RxBleHelper;
import com.bradavan.romantoothbrush.brush.BrushStub;
import com.polidea.rxandroidble.exceptions.BleScanException;
import com.bradavan.romantoothbrush.db.DeviceTable;
import com.bradavan.romantoothbrush.db.UserTable;
import com.bradavan.romantoothbrush.retrofit.ParamsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.bradavan.romantoothbrush.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrushSyncTest {
    @Before
    public void setUp() {
        api();
    }

    /** A signed-in user whose stored device is the brush, the app started; MainActivity connected to the brush. */
    static ActivityController<MainActivity_> connectedMain(BrushStub brush, String phone, boolean bound) {
        UserTable user = signIn(phone, "abc123");
        // Only a bound brush is registered on the server; the local device row in the next step is
        // written either way.
        if (bound) bindOnServer(brushMac(brush), brushName(brush));
        storeDevice(user, brushMac(brush), brushName(brush));
        startBle();
        ActivityController<MainActivity_> main = Robolectric.buildActivity(MainActivity_.class).setup();
        // The brush advertises only after MainActivity is set up, and waitFor then polls until the
        // shared RxBleHelper reports a connection, so callers get an activity that is already
        // linked.
        brush.advertise();
        waitFor(() -> RxBleHelper.getInstance(main.get()).isConnect());
        return main;
    }

    static List<UserList.DataBean> useList(BrushStub brush, LocalDate date) {
        // Asks the server for one day of the brush's records and blocks for the first response.
        // The day is written as yyyyMMdd by stripping the dashes from LocalDate.toString, so
        // 2026-03-05 becomes 20260305.
        return service().getUseList(ParamsHelper.buildUseDay(brushMac(brush), date.toString().replace("-", ""))).toBlocking().first().getData();
    }

    /** The battery text on a tab's fragment, null while it has none. */
    static String batteryOn(MainActivity_ main, String tab) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag(tab);
        return f == null || f.getView() == null ? null : text(f.getView(), R.id.tvbattery);
    }

    @Test
    public void scanAndBind() throws Exception {
        BrushStub brush = new BrushStub("A4:C1:38:00:17:01");
        UserTable user = signIn("13800001701", "abc123");
        startBle();
        Activity scan = startActivity(ScanActivity_.class);
        // After 15 s of idle time with nothing advertising, the not-found layout must be showing.
        idleFor(15000);
        assertEquals(View.VISIBLE, scan.findViewById(R.id.not_layout).getVisibility());
        scan.findViewById(R.id.tvretry).performClick();
        assertEquals(View.VISIBLE, scan.findViewById(R.id.scan_layout).getVisibility());
        waitFor(() -> {
            brush.advertise();
            return scan.findViewById(R.id.layoutdevice).getVisibility() == View.VISIBLE;
        });
        brush.advertise();
        RecyclerView list = scan.findViewById(R.id.bleRecyclerView);
        // Several advertisements have been sent by now, yet the list must hold exactly one row for
        // the brush.
        waitFor(() -> list.getChildCount() > 0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("RM01001701", text(list.getChildAt(0), R.id.tvname));
        list.getChildAt(0).findViewById(R.id.tvbind).performClick();
        // The row's bind control is clicked before the screen's bind button; the test then waits
        // for both the stub and RxBleHelper to report the link.
        scan.findViewById(R.id.btnbind).performClick();
        waitFor(() -> brush.connected() && RxBleHelper.getInstance(scan).isConnect());
        assertEquals(MainActivity_.class.getName(), nextStartedName(scan));
        // The mac is kept without colons: A4:C1:38:00:17:01 becomes A4C138001701, both in
        // DeviceTable and in the server's device list.
        assertEquals("A4C138001701", DeviceTable.getDevice(user.getUid()).getMac());
        assertEquals("A4C138001701", service().getDeviceList(ParamsHelper.buildUserInfoParams()).toBlocking().first().getData().get(0).getMac());
    }

    @Test
    public void failedScanIsReportedAndTheNextScanStarts() throws Exception {
        BrushStub brush = new BrushStub("A4:C1:38:00:17:02");
        UserTable user = signIn("13800001702", "abc123");
        storeDevice(user, brushMac(brush), brushName(brush));
        // Switched off through the Robolectric shadow before startBle, so the adapter is already
        // disabled when the app scans.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        startBle(); // the app's scan for the stored brush fails
        List<Integer> failures = new ArrayList<>();
        // The observer is added after startBle; idle() then lets the pending failure reach it, and
        // exactly one BLUETOOTH_DISABLED code must arrive.
        RxBleHelper.getInstance(App.getInstance()).addRxBleDeviceObserver(new RxBleDeviceObserver() {
            @Override
            public void onScanFailure(int failure) {
                failures.add(failure);
            }
        });
        idle();
        assertEquals(Collections.singletonList(BleScanException.BLUETOOTH_DISABLED), failures);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Activity scan = startActivity(ScanActivity_.class);
        brush.advertise();
        waitFor(() -> ((RecyclerView) scan.findViewById(R.id.bleRecyclerView)).getAdapter().getItemCount() == 1);
    }

    @Test
    public void syncOnStart() throws Exception {
        BrushStub brush = new BrushStub("A4:C1:38:00:19:01");
        LocalDateTime at = LocalDate.now().atTime(8, 30);
        // Two sessions today, at 08:30 and 20:30; the second one's 135 and 150 are checked below
        // as the server's used_time and max_frequency_time.
        brush.addRecord(at, 120, 0x35, 40, 80);
        brush.addRecord(at.plusHours(12), 135, 0x24, 30, 150); // bytes over 127: unsigned
        brush.battery = 21;
        MainActivity_ main = connectedMain(brush, "13800001901", true).get();
        // The 08:30 start on the home screen shows that the brush's records reached the app; the
        // server is queried only after it appears.
        waitFor(() -> text(main, R.id.tvtime).equals("08:30 AM"));
        List<UserList.DataBean> records = useList(brush, at.toLocalDate());
        assertEquals(2, records.size());
        assertEquals("135", records.get(1).getUsed_time());
        assertEquals("150", records.get(1).getMax_frequency_time());
        // The app must also have set the brush's clock to within a minute of the device time.
        assertTrue(Math.abs(Duration.between(brush.clock(), LocalDateTime.now()).getSeconds()) < 60);
        // The stub's battery is 21, yet the text must be the battery_value string formatted with
        // 50.
        String battery = main.getString(R.string.battery_value, "50");
        assertEquals(battery, text(main, R.id.tvbattery));
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        waitFor(() -> battery.equals(batteryOn(main, "inspectionfragment")));
    }
}
