// Stand-in for WheelPicker's WheelDatePicker: three platform NumberPickers (year, month 1-12, day) in a row.
package com.aigestudio.wheelpicker.widgets;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class WheelDatePicker extends LinearLayout {
    private final NumberPicker year, month, day;
    private boolean cyclic = true;

    public WheelDatePicker(Context context) {
        this(context, null);
    }

    public WheelDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        Calendar now = Calendar.getInstance();
        year = add(1900, 2100, now.get(Calendar.YEAR));
        month = add(1, 12, now.get(Calendar.MONTH) + 1);
        day = add(1, 31, now.get(Calendar.DAY_OF_MONTH));
        NumberPicker.OnValueChangeListener clamp = (p, o, n) -> clampDay();
        year.setOnValueChangedListener(clamp);
        month.setOnValueChangedListener(clamp);
        clampDay();
    }

    private NumberPicker add(int min, int max, int value) {
        NumberPicker p = new NumberPicker(getContext());
        p.setMinValue(min);
        p.setMaxValue(max);
        p.setValue(value);
        p.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        addView(p, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return p;
    }

    private void clampDay() {
        day.setMaxValue(new GregorianCalendar(year.getValue(), month.getValue() - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH));
        day.setWrapSelectorWheel(cyclic);
    }

    /** NumberPicker always shows three rows; the count is accepted only. */
    public void setVisibleItemCount(int count) {
    }

    /**
     * Empty in this stub. In WheelPicker, this setting fades the items away from the centre.
     */
    public void setAtmospheric(boolean atmospheric) {
    }

    /**
     * Empty in this stub. In WheelPicker, this setting draws the items on a curved, drum-like
     * wheel.
     */
    public void setCurved(boolean curved) {
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        year.setWrapSelectorWheel(cyclic);
        month.setWrapSelectorWheel(cyclic);
        day.setWrapSelectorWheel(cyclic);
    }

    /**
     * Ignored in this stub. WheelPicker uses this colour for the items that are not selected.
     */
    public void setItemTextColor(int color) {
    }

    /** NumberPicker has one text colour (API 29+); the selected colour is used for it. */
    public void setSelectedItemTextColor(int color) {
        if (Build.VERSION.SDK_INT >= 29) {
            year.setTextColor(color);
            month.setTextColor(color);
            day.setTextColor(color);
        }
    }

    public void setSelectedYear(int y) {
        year.setValue(y);
        clampDay();
    }

    /** month is 1-12. */
    public void setSelectedMonth(int m) {
        month.setValue(m);
        clampDay();
    }

    public void setSelectedDay(int d) {
        day.setValue(d);
    }

    public Date getCurrentDate() {
        return new GregorianCalendar(year.getValue(), month.getValue() - 1, day.getValue()).getTime();
    }
}
