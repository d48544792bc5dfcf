/*
 * Builds and shows a dialog with two side-by-side NumberPicker columns, one for provinces and one
 * for the chosen province's cities, with a thin divider line above and below. The setters only
 * store values, and show() reads them while it builds the pickers. The listener is the exception:
 * it is read only when OK is pressed. Moving the province column refills the city column and
 * resets it to its first city. On OK the listener gets the province and the city at the two
 * pickers' current indexes.
 */
package com.bradavan.romantoothbrush.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bradavan.romantoothbrush.R;
import com.bradavan.romantoothbrush.beans.AddressZoneResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Address dialog with a province column and a column of the chosen province's cities. There is no
 * county column, so the listener always gets a null county.
 */
public class MyAddressPicker {

    public interface OnAddressPickListener {
        void onAddressPicked(AddressZoneResult.ProvinceBean province, AddressZoneResult.CityBean city, AddressZoneResult.CityBean county);
    }

    private final Activity mActivity;
    private final List<AddressZoneResult.ProvinceBean> mProvinces;
    private int mLineColor;
    /**
     * Each column is added with zero width, so these weights share out the whole row; 0.5 and 0.5
     * split it evenly.
     */
    private float mProvinceWeight = 0.5f, mCityWeight = 0.5f;
    private int mTextSize;
    private int mTextColor;
    /**
     * Matched against the items' names in show(); a null or unknown name selects index 0.
     */
    private String mSelectedProvince, mSelectedCity;
    private OnAddressPickListener mListener;

    public MyAddressPicker(Activity activity, List<AddressZoneResult.ProvinceBean> provinces) {
        mActivity = activity;
        mProvinces = provinces;
    }

    public void setLineColor(int color) {
        mLineColor = color;
    }

    public void setColumnWeight(double provinceWeight, double cityWeight) {
        mProvinceWeight = (float) provinceWeight;
        mCityWeight = (float) cityWeight;
    }

    /** In sp. */
    public void setTextSize(int size) {
        mTextSize = size;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    /** Only province and city columns exist, so this changes nothing. */
    public void setHideCounty(boolean hide) {
    }

    public void setSelectedItem(String province, String city) {
        mSelectedProvince = province;
        mSelectedCity = city;
    }

    public void setOnAddressPickListener(OnAddressPickListener listener) {
        mListener = listener;
    }

    public void show() {
        NumberPicker provincePicker = newPicker();
        NumberPicker cityPicker = newPicker();
        // The city column depends on the province index, so the province is resolved first; with
        // no matching city, index 0 is used.
        int province = indexOf(mProvinces, mSelectedProvince);
        fill(provincePicker, mProvinces, province);
        fill(cityPicker, cities(province), indexOf(cities(province), mSelectedCity));
        // The new list resets the city column to index 0, because the earlier city index may not
        // exist in it.
        provincePicker.setOnValueChangedListener((picker, oldVal, newVal) -> fill(cityPicker, cities(newVal), 0));

        LinearLayout columns = new LinearLayout(mActivity);
        columns.addView(provincePicker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, mProvinceWeight));
        columns.addView(cityPicker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, mCityWeight));
        LinearLayout content = new LinearLayout(mActivity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(line());
        content.addView(columns);
        content.addView(line());

        new AlertDialog.Builder(mActivity)
                .setView(content)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // With no areas loaded yet, or a province without cities, nothing is picked.
                    List<AddressZoneResult.CityBean> cityList = cities(provincePicker.getValue());
                    if (mListener != null && !cityList.isEmpty()) {
                        mListener.onAddressPicked(mProvinces.get(provincePicker.getValue()), cityList.get(cityPicker.getValue()), null);
                    }
                })
                .show();
    }

    private NumberPicker newPicker() {
        NumberPicker picker = new NumberPicker(mActivity);
        // Choose by scrolling only, not by typing.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // NumberPicker's text color and size setters exist only from API 29, so older devices keep
        // the default text; a color of 0, or a size of 0 or less, also keeps the default.
        if (Build.VERSION.SDK_INT >= 29) {
            if (mTextColor != 0) {
                picker.setTextColor(mTextColor);
            }
            if (mTextSize > 0) {
                // Converts sp to pixels for the current display, e.g. 16 sp becomes 32 px at a
                // scaled density of 2.0.
                picker.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, mTextSize, mActivity.getResources().getDisplayMetrics()));
            }
        }
        return picker;
    }

    private View line() {
        View line = new View(mActivity);
        line.setBackgroundColor(mLineColor);
        // Full width and 2 pixels tall; with the default color 0 the line is transparent.
        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
        return line;
    }

    private List<AddressZoneResult.CityBean> cities(int province) {
        // An index past the end, as with an empty province list, or a province whose city list is
        // null gives an empty list, never null.
        List<AddressZoneResult.CityBean> cities = province < mProvinces.size() ? mProvinces.get(province).getCity() : null;
        return cities != null ? cities : new ArrayList<>();
    }

    private static String name(Object item) {
        // Items must be ProvinceBean or CityBean; anything else is cast to CityBean.
        return item instanceof AddressZoneResult.ProvinceBean
                ? ((AddressZoneResult.ProvinceBean) item).getName() : ((AddressZoneResult.CityBean) item).getName();
    }

    private static int indexOf(List<?> items, String name) {
        for (int i = 0; i < items.size(); i++) {
            if (name != null && name.equals(name(items.get(i)))) {
                return i;
            }
        }
        return 0;
    }

    private static void fill(NumberPicker picker, List<?> items, int selected) {
        // There is always at least one slot, so an empty list shows one blank row and the range
        // 0..0 stays valid; three cities give three names and a maximum of 2.
        String[] names = new String[Math.max(items.size(), 1)];
        names[0] = "";
        for (int i = 0; i < items.size(); i++) {
            names[i] = name(items.get(i));
        }
        // Displayed values must be cleared before the range shrinks below their count.
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(names.length - 1);
        picker.setDisplayedValues(names);
        // selected is either an index from indexOf on the same list or 0, so it lies inside the
        // range just set.
        picker.setValue(selected);
        // Set after the range, which older NumberPickers reset it from.
        picker.setWrapSelectorWheel(false);
    }
}
