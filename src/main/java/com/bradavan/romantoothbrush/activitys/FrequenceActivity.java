/*
 * Lists five brushing modes and marks the one passed in as an extra. A tap is ignored without a
 * live BLE connection; otherwise it sends the chosen mode to the brush as two hex digits and moves
 * the mark. Rows and mode numbers are paired by position: row i of modeTvs stands for MODES[i].
 */
package com.bradavan.romantoothbrush.activitys;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradavan.romantoothbrush.R;
import com.bradavan.romantoothbrush.ble.ObserBleListener;
import com.bradavan.romantoothbrush.ble.RxBleHelper;
import com.bradavan.romantoothbrush.utils.SnackbarUtil;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.ViewsById;

/**
 * Brushing mode choice. The rows follow MODES, the mode numbers SettingActivity maps to the same
 * strings.
 */
@EActivity(R.layout.activity_frequence)
public class FrequenceActivity extends BaseActivity {
    private static final int[] MODES = {0, 1, 2, 4, 5};

    @ViewById(R.id.title_text)
    TextView mTitleView;
    @ViewById(R.id.activity_frequence)
    LinearLayout parentLayout;
    @ViewsById({R.id.tvauto, R.id.tvstrong, R.id.tvwhitening, R.id.tvmassage, R.id.tvsensitive})
    List<TextView> modeTvs;

    /**
     * Starts as the value from the extra and is overwritten on each sent tap, so markMode shows
     * the last mode sent.
     */
    @Extra(SettingActivity.FREQUENCE_MODE)
    int mode;

    @AfterViews
    void initactivity() {
        mTitleView.setText(R.string.title_brushing_mode);
        markMode();
    }

    @Click(R.id.back_iv)
    void back() {
        finish();
    }

    @Click({R.id.tvauto, R.id.tvstrong, R.id.tvwhitening, R.id.tvmassage, R.id.tvsensitive})
    void onMode(View view) {
        // As SettingActivity's restore: nothing is sent without a live connection.
        if (!RxBleHelper.getInstance(this).isConnect()) {
            SnackbarUtil.ShowShortAlertSnackbar(parentLayout, getString(R.string.not_connect));
            return;
        }
        // indexOf gives the tapped row's position, e.g. tvmassage is row 3, so mode becomes 4.
        mode = MODES[modeTvs.indexOf(view)];
        // "%02X" turns mode 5 into "05"; the mark moves right after sending, without waiting for
        // any reply.
        ObserBleListener.getInstance().operatingMode(String.format("%02X", mode));
        markMode();
    }

    private void markMode() {
        // Unknown modes, including 3, mark auto induction as SettingActivity shows them.
        int index = 0;
        // The values in MODES are distinct, so at most one index matches; with no match index
        // stays 0.
        for (int i = 0; i < MODES.length; i++) {
            if (MODES[i] == mode) {
                index = i;
            }
        }
        for (int i = 0; i < modeTvs.size(); i++) {
            modeTvs.get(i).setSelected(i == index);
        }
    }
}
