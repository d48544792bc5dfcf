/*
 * Robolectric tests of the Bluetooth frames exchanged with a BrushStub. They check the exact
 * frames the app writes after connecting and on restore, and how a status reply updates the
 * battery and mode on screen. They also check that brushing records read from the brush reach the
 * server once the brush is bound. sent() collects the written frames of one type as
 * space-separated hex.
 */
package com.bradavan.romantoothbrush;

import android.app.Activity;

import com.bradavan.romantoothbrush.activitys.MainActivity_;
import com.bradavan.romantoothbrush.activitys.SettingActivity_;
import com.bradavan.romantoothbrush.beans.UserList;
import com.bradavan.romantoothbrush.brush.BrushStub;
import com.bradavan.romantoothbrush.utils.BinaryUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import static com.bradavan.romantoothbrush.BrushSyncTest.batteryOn;
import static com.bradavan.romantoothbrush.BrushSyncTest.connectedMain;
import static com.bradavan.romantoothbrush.BrushSyncTest.useList;
import static com.bradavan.romantoothbrush.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BleFrameTest {
    @Before
    public void setUp() {
        api();
    }

    /** The frames of one type the brush received, as hex. */
    private static String sent(BrushStub brush, int type) {
        StringBuilder sb = new StringBuilder();
        // Byte 4 of each frame is taken as its type.
        for (byte[] f : brush.writes()) if (f[4] == type) sb.append(BinaryUtils.bytesToHexString(f)).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void framesTheAppWrites() throws Exception {
        BrushStub brush = new BrushStub("A4:C1:38:00:F0:01");
        brush.mode = 4;
        connectedMain(brush, "13800002001", true);
        // Waits until a type 6 frame has been written and the brush's clock is set before checking
        // any frame.
        waitFor(() -> !sent(brush, 6).isEmpty() && brush.clock() != null);
        assertEquals("A55A004B02000300010000", sent(brush, 2));
        assertEquals("A55A25B8060002000101", sent(brush, 6));
        String sync = sent(brush, 4);
        // Hex uses two characters per byte, so 32 characters is a 16-byte frame, and substring(8,
        // 20) covers bytes 4 to 9, starting at the type byte.
        assertEquals(32, sync.length());
        assertEquals("A55A", sync.substring(0, 4));
        assertEquals("040008000000", sync.substring(8, 20));
        assertTrue(Math.abs(Duration.between(brush.clock(), LocalDateTime.now()).getSeconds()) < 60);
        Activity setting = startActivity(SettingActivity_.class);
        setting.findViewById(R.id.tvrestore).performClick();
        waitFor(() -> brush.mode == 1);
        assertEquals("A55A240F010002000101", sent(brush, 1));
    }

    @Test
    public void statusFrameInTwoNotifications() throws Exception {
        BrushStub brush = new BrushStub("A4:C1:38:00:F0:02");
        brush.battery = 21;
        MainActivity_ main = connectedMain(brush, "13800002002", true).get();
        // Battery 21 on the stub shows as 50 on the home fragment, and 42 below shows as 100.
        waitFor(() -> main.getString(R.string.battery_value, "50").equals(batteryOn(main, "homefragment")));
        brush.battery = 42;
        brush.mode = 4;
        Activity setting = startActivity(SettingActivity_.class);
        waitFor(() -> text(setting, R.id.tvfrequence).equals(setting.getString(R.string.massage_the_gums)));
        // The battery read while settings opens also reaches the main screen.
        assertEquals(main.getString(R.string.battery_value, "100"), batteryOn(main, "homefragment"));
    }

    @Test
    public void recordsKeptUntilUploaded() throws Exception {
        BrushStub brush = new BrushStub("A4:C1:38:00:F0:03");
        LocalDateTime at = LocalDate.now().minusDays(1).atTime(21, 5);
        brush.addRecord(at, 100, 0x35, 40, 80);
        brush.addRecord(at.plusMinutes(30), 0, 0x11, 0, 0);
        ActivityController<MainActivity_> main = connectedMain(brush, "13800002003", false);
        // The type 6 frame checked above is 20 hex characters, so with frames that size a length
        // over 60 needs at least three of them; the dialog must also have been shown and closed.
        waitFor(() -> sent(brush, 6).length() > 60 && ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        bindOnServer(brushMac(brush), brushName(brush));
        // Pausing and resuming the main screen after binding on the server makes it upload the
        // stored records.
        main.pause().resume();
        waitFor(() -> useList(brush, at.toLocalDate()) != null);
        List<UserList.DataBean> list = useList(brush, at.toLocalDate());
        assertEquals(1, list.size());
        UserList.DataBean r = list.get(0);
        // stime is the record's start time as epoch seconds in the device's time zone.
        assertEquals(String.valueOf(at.atZone(ZoneId.systemDefault()).toEpochSecond()), r.getStime());
        // 0x35 comes back as minimum 3 and maximum 5; the second, all-zero record does not appear
        // in the list.
        assertEquals("100 3 5 40 80", r.getUsed_time() + " " + r.getMin_frequency() + " " + r.getMax_frequency() + " "
                + r.getMin_frequency_time() + " " + r.getMax_frequency_time());
    }
}
