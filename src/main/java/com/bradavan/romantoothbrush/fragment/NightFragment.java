/*
 * Shows one brushing record on the detail screen: a title with the host's date, the record's start
 * time, its usage time, high and low values on a wheel view, and a star rating. Once the views are
 * bound, init sets the title and the font. A caller then passes a record to updateUI, which parses
 * the record's string fields into the views.
 */
package com.bradavan.romantoothbrush.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bradavan.romantoothbrush.R;
import com.bradavan.romantoothbrush.activitys.DetailActivity;
import com.bradavan.romantoothbrush.beans.UserList;
import com.bradavan.romantoothbrush.utils.DateUtils;
import com.bradavan.romantoothbrush.utils.MyUtils;
import com.bradavan.romantoothbrush.views.DayWheelView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_night)
public class NightFragment extends Fragment {
    private Context mContext;
    private DetailActivity mActivity;
    @ViewById(R.id.title_text)
    TextView mTitleTv;
    @ViewById(R.id.wheelview)
    DayWheelView mWheelView;
    @ViewById(R.id.tv2)
    TextView mTv2;
    @ViewById(R.id.ratingbar)
    RatingBar mRatingbar;
    @ViewById(R.id.tvtime)
    TextView timeTv;
    @ViewById(R.id.tvusetime)
    TextView usetimeTv;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext=context;
        // Throws ClassCastException unless the host is DetailActivity, whose date and finish are
        // used later.
        mActivity= (DetailActivity) getActivity();
    }

    @AfterViews
    void init(){
        mTitleTv.setText(getString(R.string.brushing_records,mActivity.slashdate));
        Typeface typeFace2=Typeface.createFromAsset(getResources().getAssets(), "fonts/BebasNeueBold.ttf");
        mTv2.setTypeface(typeFace2);

    }

    @Click(R.id.back_iv)
    void OnClick(View v){
        switch (v.getId()){
            case R.id.back_iv:
                mActivity.finish();
                break;
        }
    }

    /**
     * Must run after init because it writes to bound views; each numeric string is parsed here,
     * and a non-numeric one throws NumberFormatException.
     */
    public void updateUI(UserList.DataBean userdata){
        int maxvalue=Integer.parseInt(userdata.getMax_frequency_time());
        int minvalue=Integer.parseInt(userdata.getMin_frequency_time());
        // The start time is multiplied by 1000 to give milliseconds, e.g. 1500 becomes 1500000.
        long timemills=Long.parseLong(userdata.getStime())*1000;
        String usetime=userdata.getUsed_time();
        timeTv.setText(DateUtils.getFormatdate("KK:mm",timemills)+DateUtils.getAMorPM(timemills));
        usetimeTv.setText(getString(R.string.today_use_time_minute,MyUtils.getcoverminute(usetime)));
        // A zero value skips the setter and leaves the wheel's current value in place.
        if (maxvalue!=0){
            mWheelView.setHeightValue(maxvalue);
        }
        if(minvalue!=0){
            mWheelView.setLowValue(minvalue);
        }
        mRatingbar.setRating(getRatingValue(userdata));
    }

    /**
     * Divides the used time by 24, e.g. 96 gives a rating of 4.0.
     */
    private float getRatingValue(UserList.DataBean usedata) {
      int usetime=Integer.parseInt(usedata.getUsed_time());
      return usetime/24f;
    }

}
