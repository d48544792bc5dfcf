/*
 * Live brushing screen. It keeps the display on and registers an observer with the RxBleHelper
 * from getInstance. It redraws the wheel, star rating and tip text whenever a matching
 * notification arrives. initUiFromday starts everything at zero, and each qualifying packet passes
 * its last byte to updateDayUi. onDestroy removes the observer again.
 */
package com.bradavan.romantoothbrush.activitys;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradavan.romantoothbrush.App;
import com.bradavan.romantoothbrush.R;
import com.bradavan.romantoothbrush.ble.RxBleDeviceObserver;
import com.bradavan.romantoothbrush.ble.RxBleHelper;
import com.bradavan.romantoothbrush.fragment.HomeFragment;
import com.bradavan.romantoothbrush.utils.DateUtils;
import com.bradavan.romantoothbrush.utils.MyUtils;
import com.bradavan.romantoothbrush.views.DayWheelView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_brushing)
public class BrushingActivity extends BaseActivity {

    @ViewById(R.id.daywheelview)
    DayWheelView mDaywheelview;
    @ViewById(R.id.ratingbar)
    RatingBar mRatingbar;

    @ViewById(R.id.tvtime)
    TextView timeTv;
    @ViewById(R.id.tvtips)
    TextView tipsTv;
    @ViewById(R.id.tvdate)
    TextView dateTv;
    @ViewById(R.id.activity_brushing)
    RelativeLayout brushlayout;

    @ViewById(R.id.title_text)
    TextView mTitleView;

    private RxBleHelper mRxBleHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the views load so the screen stays awake for the whole session.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @AfterViews
    void initactivity() {
        mTitleView.setText(R.string.brushing);
        mRxBleHelper = RxBleHelper.getInstance(this);
        // mBleDeviceObserver is a field initializer, so it already exists when views are bound.
        mRxBleHelper.addRxBleDeviceObserver(mBleDeviceObserver);
        initUiFromday();
    }

    @Click(R.id.back_iv)
    void OnClick(View view) {
        switch (view.getId()) {
            case R.id.back_iv:
                // Clears auto-enter in App before closing this screen by hand.
                App.getInstance().setAutoEnter(false);
                finish();
                break;
        }
    }

    private RxBleDeviceObserver mBleDeviceObserver = new RxBleDeviceObserver(){
        @Override
        public void onNotify(byte[] bytes) {
            super.onNotify(bytes);
            try {
                // Only 17-byte packets whose byte at index 4 equals 0x05 are used. Any exception
                // is caught and printed so a malformed packet does not stop the observer.
                if (bytes.length == 17 && bytes[4] == 0x05
                ){
                    // Masking reads the byte unsigned: 0xC8 gives 200 instead of -56, so usetime
                    // ranges from 0 to 255.
                    int usetime = bytes[bytes.length - 1] & 0xFF;
                    updateDayUi(usetime);
                }
            }catch (Throwable throwable){
                throwable.printStackTrace();
            }
        }
    };

    /**
     * 初始化空的day数据
     */
    private void initUiFromday() {
        Long timemills = System.currentTimeMillis();
        String hour = DateUtils.getFormatdate("HH", timemills);
        setBackground(hour);
        // Resets the wheel and shows zero rating and zero use time until the first packet arrives.
        mDaywheelview.restView();
        mRatingbar.setRating(0);
        tipsTv.setText(getString(R.string.brushing_use_time, 0f));
        dateTv.setText(DateUtils.getFormatdate("yyyy/MM/dd EEEE", System.currentTimeMillis()));
        // "KK" is a 12-hour clock from 00 to 11, so 13:05 shows as "01:05 " followed by the AM/PM
        // text from DateUtils.
        timeTv.setText(DateUtils.getFormatdate("KK:mm ", timemills) + DateUtils.getAMorPM(timemills));
    }

    /**
     * 获显示不同时间的背景
     * @param hour
     */
    private void setBackground(String hour) {
        // "HH" yields 00 to 23. Hours before HomeFragment.NIGHT_HOUR get the day images; the rest
        // get the night images.
        if(Integer.parseInt(hour)<HomeFragment.NIGHT_HOUR){
            brushlayout.setBackgroundResource(R.drawable.home_bg);
            mDaywheelview.setBackgroundDrawabe(R.drawable.home_bg1);
        }else{
            brushlayout.setBackgroundResource(R.drawable.night_bg);
            mDaywheelview.setBackgroundDrawabe(R.drawable.night_bg1);
        }
    }

    /**
     * 更新view的显示数据
     * @param usetime
     */
    private void updateDayUi(int usetime) {
        Long timemills = System.currentTimeMillis();
        String hour = DateUtils.getFormatdate("HH", timemills);
        setBackground(hour);
        timeTv.setText(DateUtils.getFormatdate("KK:mm ", timemills) + DateUtils.getAMorPM(timemills));
        // The tip shows the value returned by MyUtils.getcoverminute for usetime, passed as a
        // Float into the format string.
        tipsTv.setText(getString(R.string.brushing_use_time, Float.valueOf(MyUtils.getcoverminute(usetime))));
        // A zero reading leaves the wheel as it was instead of setting a zero height.
        if (usetime != 0){
            mDaywheelview.setHeightValue(usetime);
        }
        mRatingbar.setRating(getRatingValue(usetime));
        dateTv.setText(DateUtils.getFormatdate("yyyy/MM/dd EEEE", timemills));
    }

    private float getRatingValue(int usetime) {
        // Scales linearly: 48 gives 2.0 stars and 120 gives 5.0.
        return usetime / 24f;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters so the helper stops delivering packets to this finished activity.
        mRxBleHelper.removeRxBleDeviceObserver(mBleDeviceObserver);
    }
}
