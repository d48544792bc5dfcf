/*
 * Robolectric tests of MainActivity's header and tabs and of DetailActivity's pages, run against
 * the test API. seed signs in, binds a brush, uploads records through upload and copies the
 * server's device list into DeviceTable. upload derives every value from the record's hour, so
 * expected texts can be worked out by hand. at builds start times relative to today, and main and
 * detail start the activities. page, points, texts and tile find views or read chart data by
 * reflection. ChartRulesTest imports these helpers too.
 */
package com.bradavan.romantoothbrush;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.bradavan.romantoothbrush.activitys.DetailActivity;
import com.bradavan.romantoothbrush.activitys.DetailActivity_;
import com.bradavan.romantoothbrush.activitys.MainActivity_;
import com.bradavan.romantoothbrush.beans.DeviceList;
import com.bradavan.romantoothbrush.beans.PointData;
import com.bradavan.romantoothbrush.beans.UploadData;
import com.bradavan.romantoothbrush.beans.UserList;
import com.bradavan.romantoothbrush.ble.RxBleHelper;
import com.bradavan.romantoothbrush.db.DeviceTable;
import com.bradavan.romantoothbrush.db.UserTable;
import com.bradavan.romantoothbrush.fragment.DayFragment_;
import com.bradavan.romantoothbrush.fragment.HomeFragment_;
import com.bradavan.romantoothbrush.fragment.InspectionFragment_;
import com.bradavan.romantoothbrush.fragment.MineFragment_;
import com.bradavan.romantoothbrush.fragment.NightFragment_;
import com.bradavan.romantoothbrush.retrofit.ParamsHelper;
import com.bradavan.romantoothbrush.utils.DateUtils;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static com.bradavan.romantoothbrush.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Main screen, day / week / month views of the home tab, day detail. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * Week columns in Monday-first order, indexed by (DAY_OF_WEEK + 5) % 7 as the tests below
     * compute it.
     */
    static final int[] DAYS = {R.id.layoutmon, R.id.layouttue, R.id.layoutwed, R.id.layoutthu, R.id.layoutfri, R.id.layoutsat, R.id.layoutsun};

    @Before
    public void setUp() {
        api();
        resetUserInfo();
    }

    @Test
    public void mainScreen() {
        seed("15606060006");
        // The name and sex are set on the server before MainActivity starts, so the header and the
        // local UserTable must take them from there.
        service().setUserInfo(ParamsHelper.buildSetUserInfoParams("Ann", "2", null, null, null)).toBlocking().first();
        MainActivity_ a = main();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        waitFor(() -> "Ann".equals(text(a, R.id.tvname)));
        assertEquals(2, UserTable.getCurrentUser().getSex());
        // MainActivity's own observer must be registered with the shared RxBleHelper, checked by
        // reading both private fields.
        assertTrue(((List<?>) ReflectionHelpers.getField(RxBleHelper.getInstance(a), "mRxBleDeviceObservers")).contains(ReflectionHelpers.getField(a, "mBleDeviceObserver")));
        TabHost tabs = a.findViewById(android.R.id.tabhost);
        String[] tags = {"homefragment", "inspectionfragment", "minefragment"};
        Class<?>[] types = {HomeFragment_.class, InspectionFragment_.class, MineFragment_.class};
        // Tabs are selected from last to first; after each, the fragment under that tab's tag must
        // be of the expected type and visible.
        for (int i = 2; i >= 0; i--) {
            tabs.setCurrentTab(i);
            idle();
            Fragment f = a.getSupportFragmentManager().findFragmentByTag(tags[i]);
            assertTrue(types[i].isInstance(f) && f.isVisible());
        }
        // The three tab labels, read from every view with that id, in tab order.
        assertEquals("HomeDeviceMe", texts(tabs, R.id.textview));
    }

    @Test
    public void dayView() {
        // upload makes every value depend on the hour: the 08:00 record gives 6 × 8 = 48 s used,
        // shown as 0.80 min, with a 48″ high and an 8″ low on the wheel.
        String mac = seed("15606060007", at(-2, 8), at(-2, 20));
        MainActivity_ a = main();
        waitFor(() -> "08:00 AM".equals(text(a, R.id.tvtime))); // none today: the last use date's
        assertEquals("Today: 0.80 min", text(a, R.id.tvtips));
        assertTrue(text(a, R.id.tvdate).startsWith(DateUtils.getFormatdate("yyyy/MM/dd", at(-2, 8))));
        assertEquals(2f, ((RatingBar) a.findViewById(R.id.ratingbar)).getRating(), 0);
        View wheel = a.findViewById(R.id.daywheelview);
        assertEquals("48″", ReflectionHelpers.getField(wheel, "heightTime"));
        assertEquals("8″", ReflectionHelpers.getField(wheel, "lowTime"));
        upload(mac, at(0, 7));
        a.findViewById(R.id.tvswitch).performClick(); // no evening record today: the empty state
        // Cleared after the click, so wasInvalidated only reports a redraw made while the empty
        // evening state is applied.
        shadowOf(wheel).clearWasInvalidated();
        waitFor(() -> "00:00 PM".equals(text(a, R.id.tvtime)));
        assertNull(ReflectionHelpers.getField(wheel, "heightTime"));
        assertTrue(shadowOf(wheel).wasInvalidated());
        // With a 21:00 record today, the next switch goes to today's 07:00 day record and the one
        // after to 21:00. That record's 6 × 21 = 126 s shows as 2.10 min.
        upload(mac, at(0, 21));
        a.findViewById(R.id.tvswitch).performClick();
        waitFor(() -> "07:00 AM".equals(text(a, R.id.tvtime)));
        // The switch label names the view a click will show next, not the one on screen.
        assertEquals("Night", text(a, R.id.tvswitch));
        a.findViewById(R.id.tvswitch).performClick();
        waitFor(() -> "09:00 PM".equals(text(a, R.id.tvtime)));
        assertEquals("Day", text(a, R.id.tvswitch));
        assertEquals("Today: 2.10 min", text(a, R.id.tvtips));
    }

    @Test
    public void weekView() {
        seed("15606060008", at(0, 8), at(0, 20));
        MainActivity_ a = main();
        a.findViewById(R.id.tvweek).performClick();
        // t is today's Monday-first column and u the next one, wrapping from Sunday to Monday;
        // only today has records.
        int t = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7, u = (t + 1) % 7;
        waitFor(() -> points(a, R.id.weeknighttlineview).size() > t && points(a, R.id.weeknighttlineview).get(t).ishave());
        assertPoint(points(a, R.id.weekdaylineview).get(t), "08:00", 8);
        assertPoint(points(a, R.id.weeknighttlineview).get(t), "20:00", 20);
        assertFalse(points(a, R.id.weekdaylineview).get(u).ishave());
        // Clicking a day with data starts DetailActivity for that date; a day without data shows a
        // snackbar and starts nothing.
        a.findViewById(DAYS[t]).performClick();
        assertDetail(a, at(0, 8));
        a.findViewById(DAYS[u]).performClick();
        expectSnackbar(a, "No brushing on this day");
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void monthView() {
        seed("15606060009", at(0, 8), at(0, 20));
        MainActivity_ a = main();
        a.findViewById(R.id.tvmonth).performClick();
        // Month points are indexed from 0, so the 1st of the month is index 0.
        int d = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1;
        waitFor(() -> points(a, R.id.monthnightlineview).size() > d && points(a, R.id.monthnightlineview).get(d).ishave());
        assertPoint(points(a, R.id.monthdaylineview).get(d), "08:00", 8);
        assertPoint(points(a, R.id.monthnightlineview).get(d), "20:00", 20);
        assertEquals(DateUtils.getFormatdate("yyyy/MM", at(0, 0)), text(a, R.id.tvyearmonth));
        a.findViewById(R.id.tvyearmonth).performClick();
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("simple_calendar") != null);
        // The calendar opens as a DialogFragment tagged simple_calendar; its day tiles are in the
        // dialog's window, not the activity's.
        View dialog = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("simple_calendar")).getDialog().getWindow().getDecorView();
        waitFor(() -> tile(dialog, "1") != null);
        tile(dialog, "1").performClick();
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Only the date part goes into the intent extras, so the time of day left on first does
        // not matter.
        assertDetail(a, first.getTimeInMillis());
    }

    @Test
    public void dayDetail() {
        // Yesterday at 08:00 and 20:00: 48 s and 120 s of use, shown as 0.80 and 2.00 min.
        seed("15606060010", at(-1, 8), at(-1, 20));
        DetailActivity_ a = detail(at(-1, 0));
        View day = page(a, DayFragment_.class), night = page(a, NightFragment_.class);
        waitFor(() -> "08:00PM".equals(text(night, R.id.tvtime)));
        assertEquals("08:00AM", text(day, R.id.tvtime));
        assertEquals("Brushing time: 0.80 min", text(day, R.id.tvusetime));
        assertEquals("Brushing time: 2.00 min", text(night, R.id.tvusetime));
        assertEquals(5f, ((RatingBar) night.findViewById(R.id.ratingbar)).getRating(), 0);
        assertEquals("Brushing records " + DateUtils.getFormatdate("yyyy/MM/dd", at(-1, 0)), text(day, R.id.title_text));
        ViewPager pager = a.findViewById(R.id.viewPager);
        int[] dots = {R.drawable.circle_selimageview, R.drawable.circle_norimageview}, bg = {R.color.nav_bg, R.color.nav_bg_night};
        // Page 0 takes nav_bg and page 1 nav_bg_night; the current page's dot uses
        // circle_selimageview and the other dot circle_norimageview.
        for (int p : new int[]{1, 0}) {
            pager.setCurrentItem(p);
            assertEquals(dots[p], shadowOf(((ImageView) a.findViewById(R.id.ivdot1)).getDrawable()).getCreatedFromResId());
            assertEquals(dots[1 - p], shadowOf(((ImageView) a.findViewById(R.id.ivdot2)).getDrawable()).getCreatedFromResId());
            assertEquals(a.getResources().getColor(bg[p]), ((ColorDrawable) a.findViewById(R.id.activity_detail).getBackground()).getColor());
        }
        // recreated (e.g. rotated): the pages the fragment manager restores get the records
        DetailActivity_ b = Robolectric.buildActivity(DetailActivity_.class, a.getIntent()).setup().recreate().get();
        waitFor(() -> "08:00PM".equals(text(page(b, NightFragment_.class), R.id.tvtime)));
        assertEquals("08:00AM", text(page(b, DayFragment_.class), R.id.tvtime));
        // a success with no records changes nothing
        answer(DetailActivity.class, b, "dayResult", emptySuccess(UserList.class));
        assertEquals("08:00AM", text(page(b, DayFragment_.class), R.id.tvtime));
    }

    /** Signs in, binds a brush, uploads its records and stores the device list as WelcomeActivity does; returns the mac. */
    static String seed(String phone, long... records) {
        signIn(phone, "abc123");
        // The mac is AA plus the phone without its first three digits, so 15606060007 gives
        // AA06060007.
        String mac = "AA" + phone.substring(3);
        bindOnServer(mac, "RM-" + phone);
        upload(mac, records);
        String uid = App.getInstance().getCurrentUser().getUid();
        // Each device the server lists for this user is copied into a DeviceTable row under the
        // current uid, and the current device is then read back from that table.
        for (DeviceList.DataBean d : service().getDeviceList(ParamsHelper.buildUserInfoParams()).toBlocking().first().getData()) {
            DeviceTable t = new DeviceTable();
            t.setUid(uid);
            t.setMac(d.getMac());
            t.setName(d.getName());
            t.setBrush_head_day(d.getBrush_head_day());
            t.setUsed_day(d.getUsed_day());
            t.setUsed_time(d.getUsed_time());
            t.setLast_use_date(d.getLast_use_date());
            t.save();
        }
        App.getInstance().setCurrentDevice(DeviceTable.getDevice(uid));
        return mac;
    }

    /** One record per start time (ms), as MainActivity uploads them: used 6 s per hour of day, frequency times used and hour. */
    static void upload(String mac, long... records) {
        // No records means no server call.
        if (records.length == 0) return;
        List<UploadData> list = new ArrayList<>();
        for (long r : records) {
            UploadData u = new UploadData();
            // The hour (0 to 23) drives every value: a 20:00 record has 120 s used, a 120 s high
            // and a 20 s low; stime is in seconds.
            int h = Integer.parseInt(DateUtils.getFormatdate("H", r));
            u.setDate(DateUtils.getFormatdate("yyyyMMdd", r));
            u.setStime(String.valueOf(r / 1000));
            u.setUsed_time(String.valueOf(6 * h));
            u.setMax_frequency_time(String.valueOf(6 * h));
            u.setMin_frequency_time(String.valueOf(h));
            list.add(u);
        }
        assertEquals(0, service().addUserLog(ParamsHelper.buildUserLog(mac, new Gson().toJson(list))).toBlocking().first().errcode);
    }

    /**
     * Today shifted by day days, at hour:00:00.000 local time; at(-1, 7) is yesterday at 07:00,
     * and Calendar.add carries across month and year ends.
     */
    static long at(int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static MainActivity_ main() {
        MainActivity_ a = startActivity(MainActivity_.class);
        shadowOf(a).clearNextStartedActivities(); // the permission request
        return a;
    }

    static DetailActivity_ detail(long date) {
        // Both date forms are passed; assertDetail expects the same pair on intents the app
        // builds.
        Intent i = new Intent(App.getInstance(), DetailActivity_.class)
                .putExtra("details_date", DateUtils.getFormatdate("yyyyMMdd", date))
                .putExtra("slash_date", DateUtils.getFormatdate("yyyy/MM/dd", date));
        return startActivity(DetailActivity_.class, i);
    }

    static View page(DetailActivity_ a, Class<?> type) {
        // Matches the exact class, so a subclass does not count, and returns the first match's
        // view, which may be null before it is created; no match fails the test.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (f.getClass() == type) return f.getView();
        throw new AssertionError(type);
    }

    static void assertDetail(Activity a, long date) {
        // Consumes the next started intent and checks its target and both date extras against the
        // given day.
        Intent i = nextStarted(a);
        assertEquals(DetailActivity_.class.getName(), i.getComponent().getClassName());
        assertEquals(DateUtils.getFormatdate("yyyyMMdd", date), i.getStringExtra("details_date"));
        assertEquals(DateUtils.getFormatdate("yyyy/MM/dd", date), i.getStringExtra("slash_date"));
    }

    static void assertPoint(PointData p, String value, float hour) {
        assertTrue(p.ishave());
        assertEquals(value, p.getValue());
        // A point's y is the hour of its record.
        assertEquals(hour, p.y, 0);
    }

    /** The points a chart was handed (none yet: empty). */
    static List<PointData> points(Activity a, int id) {
        // Reads the view's private points field, which stays null until the chart is handed data.
        List<PointData> l = ReflectionHelpers.getField(a.findViewById(id), "points");
        return l == null ? new ArrayList<>() : l;
    }

    /** The texts of all views with this id. */
    static String texts(View v, int id) {
        String s = v.getId() == id ? ((TextView) v).getText().toString() : "";
        // Depth-first, in child order; any view with the id is cast to TextView.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i), id);
        return s;
    }

    /** The shown calendar day tile with this text. */
    static View tile(View v, String text) {
        // Only a shown CheckedTextView matches, so hidden tiles with the same text are skipped;
        // the first match in depth-first order wins.
        if (v instanceof CheckedTextView && v.isShown() && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = tile(((ViewGroup) v).getChildAt(i), text);
            if (r != null) return r;
        }
        return null;
    }
}
