/*
 * Checks, under Robolectric, the number and date helpers in MyUtils and DateUtils, chart drawing,
 * and how records split into day and night. Rec is a Canvas that records each RectF drawBitmap and
 * each drawText call while a view draws onto a bitmap. The chart tests lay a view out at a fixed
 * size and compare those recorded coordinates with values worked out from that size. The day/night
 * test reuses the seeding and activity helpers from HomeJobsTest.
 */
package com.bradavan.romantoothbrush;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import com.bradavan.romantoothbrush.activitys.DetailActivity_;
import com.bradavan.romantoothbrush.activitys.MainActivity_;
import com.bradavan.romantoothbrush.beans.PointData;
import com.bradavan.romantoothbrush.fragment.DayFragment_;
import com.bradavan.romantoothbrush.fragment.NightFragment_;
import com.bradavan.romantoothbrush.utils.DateUtils;
import com.bradavan.romantoothbrush.utils.MyUtils;
import com.bradavan.romantoothbrush.views.DayWheelView;
import com.bradavan.romantoothbrush.views.LineView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static com.bradavan.romantoothbrush.HomeJobsTest.*;
import static com.bradavan.romantoothbrush.TestSupport.*;
import static org.junit.Assert.*;

/** The rules the charts rest on: time conversions, where the wheel and line charts put values, the day/night split. */
@RunWith(RobolectricTestRunner.class)
public class ChartRulesTest {

    /** Keeps the markers (bitmap, centre) and texts (text, x, size) a view draws. */
    static class Rec extends Canvas {
        /**
         * at holds marker centres and matches marks by index; texts, sizes and textAt share
         * another index, one entry per drawText call.
         */
        final List<Bitmap> marks = new ArrayList<>();
        final List<String> texts = new ArrayList<>();
        final List<Float> sizes = new ArrayList<>();
        final List<float[]> at = new ArrayList<>(), textAt = new ArrayList<>();

        Rec(View v) {
            // The view draws once, here, onto an 800×800 bitmap larger than any layout used below,
            // so a fresh Rec is needed after every change to the view.
            super(Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888));
            v.draw(this);
        }

        @Override
        public void drawBitmap(Bitmap b, Rect src, RectF dst, Paint p) {
            marks.add(b);
            at.add(new float[]{dst.centerX(), dst.centerY()});
        }

        @Override
        public void drawText(String text, float x, float y, Paint p) {
            texts.add(text);
            sizes.add(p.getTextSize());
            textAt.add(new float[]{x, y});
        }
    }

    static View inflate(int layout) {
        // The application context wrapped in AppTheme lets the layout's themed attributes resolve;
        // the view has no parent and no size until the caller lays it out.
        return LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)).inflate(layout, null);
    }

    @Test
    public void conversions() {
        // Seconds to minutes with two decimals: 90 gives 1.50 and the string 48 gives 0.80.
        assertEquals("1.50", MyUtils.getcoverminute(90));
        assertEquals("0.80", MyUtils.getcoverminute("48"));
        // Two-digit year, month, day, hour and minute are joined after 20; a null hour and minute
        // leave only the date.
        String d = MyUtils.getDate("26", "03", "05", "07", "30");
        assertEquals("202603050730", d);
        assertEquals("20260305", MyUtils.getDate("26", "03", "05", null, null));
        // getTimeStampbyDate returns seconds, so the value is scaled to ms and must format back to
        // the same string; 07:30 is 7.5 hours.
        long t = Long.parseLong(MyUtils.getTimeStampbyDate(d)) * 1000;
        assertEquals(d, DateUtils.getFormatdate("yyyyMMddHHmm", t));
        assertEquals(7.5f, MyUtils.getcoverhour(t), 0);
        assertEquals("03/05", DateUtils.getDayString(t));
        long now = System.currentTimeMillis(), monday = DateUtils.getCurrentWeekMonday(), first = DateUtils.getCurrentMonthOneDay();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(monday);
        assertEquals(Calendar.MONDAY, c.get(Calendar.DAY_OF_WEEK));
        // Monday of this week at 00:00, no later than now and less than seven days before it; the
        // month's first day is also at 00:00.
        assertTrue(monday <= now && now - monday < 7 * 86400000L);
        assertEquals("0000", DateUtils.getFormatdate("HHmm", monday));
        assertEquals(DateUtils.getFormatdate("yyyyMM", now) + "010000", DateUtils.getFormatdate("yyyyMMddHHmm", first));
    }

    @Test
    public void dayWheelPutsSecondsOnTheDial() {
        DayWheelView w = inflate(R.layout.fragment_night).findViewById(R.id.wheelview);
        w.layout(0, 0, 400, 400);
        w.setLowValue(30);
        w.setHeightValue(60);
        Rec c = new Rec(w);
        float r = 200 - c.at.get(0)[0]; // 30 s: left end of the dial, 60 s: top
        // The dial makes a full turn over 120 s, a quarter per 30 s (0 bottom, 30 left, 60 top, 90
        // right), so r is the radius the markers sit on.
        assertTrue(r > 100);
        assertMark(c, 0, 200 - r, 200, "30″", -1);
        assertMark(c, 1, 200, 200 - r, "60″", -1);
        w.setLowValue(-5);
        w.setHeightValue(150);
        c = new Rec(w); // both clamped: 0 and 120 s at the bottom
        assertMark(c, 0, 200, 200 + r, "0″", 1);
        assertMark(c, 1, 200, 200 + r, "2′", 1);
        // restView clears the low value, so with only the high one set a single marker is drawn,
        // 90 s on the right with a minute-and-second label.
        w.restView();
        w.setHeightValue(90);
        c = new Rec(w);
        assertEquals(1, c.marks.size());
        assertMark(c, 0, 200 + r, 200, "1′30″", 1);
        // A layout without android:textSize: the labels are 14sp.
        DayWheelView plain = new DayWheelView(w.getContext(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.backgroudDrawable, "@drawable/home_bg1").addAttribute(R.attr.lowspoint, "@drawable/icon_bluecircle").build());
        plain.layout(0, 0, 400, 400);
        plain.setLowValue(30);
        c = new Rec(plain);
        // Index 1 is the first marker's label, after the dial's own text at index 0.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, plain.getResources().getDisplayMetrics()), c.sizes.get(1), 0.5f);
    }

    /** Marker i at (x, y), its label (after the dial's own "0″") on the side given. */
    static void assertMark(Rec c, int i, float x, float y, String label, int side) {
        // Positions may be off by up to a pixel; the label's side is the sign of its x minus the
        // marker's x.
        assertEquals(x, c.at.get(i)[0], 1);
        assertEquals(y, c.at.get(i)[1], 1);
        assertEquals(label, c.texts.get(i + 1));
        assertEquals(side, Math.signum(c.textAt.get(i + 1)[0] - x), 0);
    }

    @Test
    public void lineViewPutsHoursInRows() {
        LineView v = inflate(R.layout.fragment_home).findViewById(R.id.weekdaylineview);
        v.layout(0, 0, 700, 240); // 7 columns of 100, 24 rows of 10
        List<PointData> points = new ArrayList<>();
        // x is a day column and y an hour; here a point counts as having data only when its hour
        // is above 0, so the midnight point is drawn empty and labelled 00:00.
        float[][] xy = {{0, 23}, {1, 0}, {6, 8.5f}};
        for (float[] p : xy) {
            PointData d = new PointData();
            d.set(p[0], p[1]);
            d.setIshave(p[1] > 0);
            d.setValue(p[1] > 0 ? "h" + p[1] : "00:00");
            points.add(d);
        }
        v.setdatalist(points);
        Rec c = new Rec(v);
        // Markers sit mid-column and mid-row counted up from the bottom, y = 240 − (h + 0.5) × 10:
        // hour 23 gives 5, hour 0 gives 235, hour 8.5 gives 150; day 6 gives x = 650.
        float[][] want = {{50, 5}, {150, 235}, {650, 150}};
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(want[i], c.at.get(i), 0.01f);
            assertEquals(want[i][0], c.textAt.get(i)[0], 0.01f);
            assertTrue(c.textAt.get(i)[1] < want[i][1]);
        }
        assertEquals(Arrays.asList("h23.0", "00:00", "h8.5"), c.texts);
        assertSame(c.marks.get(0), c.marks.get(2));
        assertNotSame(c.marks.get(0), c.marks.get(1));
        // A layout giving only miny=8: rows 8 to 23 (maxy and maxx default to 23 and 6); values turned on later.
        LineView m = new LineView(v.getContext(), Robolectric.buildAttributeSet().addAttribute(R.attr.miny, "8").build());
        m.setIsshowvalue(true);
        // Sixteen rows in 160 pixels are again 10 high, so hour 8.5 lands at 160 − (8.5 − 8 + 0.5)
        // × 10 = 150 and hour 23 at 5; the hour-0 point, below the range, is not checked.
        m.layout(0, 0, 700, 160);
        m.setdatalist(points);
        c = new Rec(m);
        assertArrayEquals(want[0], c.at.get(0), 0.01f);
        assertArrayEquals(want[2], c.at.get(2), 0.01f);
        assertEquals(Arrays.asList("h23.0", "00:00", "h8.5"), c.texts);
    }

    @Test
    public void dayAndNightSplitAtSixPm() {
        api();
        seed("15606060011", at(-1, 7), at(-1, 12), at(0, 18), at(0, 22));
        MainActivity_ a = main();
        waitFor(() -> "00:00 AM".equals(text(a, R.id.tvtime))); // today's first is at 18:00: no day record
        assertEquals("Today: 0.00 min", text(a, R.id.tvtips));
        a.findViewById(R.id.tvweek).performClick();
        // Week columns start on Monday: DAY_OF_WEEK is 1 for Sunday, so Sunday gives (1 + 5) % 7 =
        // 6 and Monday gives (2 + 5) % 7 = 0.
        int t = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        waitFor(() -> points(a, R.id.weeknighttlineview).size() > t && points(a, R.id.weeknighttlineview).get(t).ishave());
        // The night point carries the later 22:00 record, not the 18:00 one.
        assertEquals("22:00", points(a, R.id.weeknighttlineview).get(t).getValue());
        assertFalse(points(a, R.id.weekdaylineview).get(t).ishave());
        DetailActivity_ today = detail(at(0, 0));
        waitFor(() -> "10:00PM".equals(text(page(today, NightFragment_.class), R.id.tvtime)));
        assertEquals("", text(page(today, DayFragment_.class), R.id.tvtime));
        DetailActivity_ yesterday = detail(at(-1, 0)); // last record at 12:00: no night record
        waitFor(() -> "07:00AM".equals(text(page(yesterday, DayFragment_.class), R.id.tvtime)));
        assertEquals("", text(page(yesterday, NightFragment_.class), R.id.tvtime));
    }
}
