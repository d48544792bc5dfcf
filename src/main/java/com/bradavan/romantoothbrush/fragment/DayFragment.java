package com.bradavan.romantoothbrush.fragment;

import com.bradavan.romantoothbrush.R;

import org.androidannotations.annotations.EFragment;

/**
 * Day page of DetailActivity: NightFragment's record screen with the day layout.
 */
@EFragment(R.layout.fragment_day)
public class DayFragment extends NightFragment {
}
