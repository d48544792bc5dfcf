/*
 * Shows one day's brushing detail in a two-page pager, with dot indicators and a background that
 * follow the selected page. The date comes from the launching intent. Once views are bound and the
 * current user's device is found, the adapter is built and that day's records are requested
 * through Retrofit on an IO thread. On the main thread, the first record may fill the day page and
 * the last record the night page. Each is used only when its hour falls on the matching side of
 * HomeFragment.NIGHT_HOUR.
 */
package com.bradavan.romantoothbrush.activitys;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bradavan.romantoothbrush.App;
import com.bradavan.romantoothbrush.R;
import com.bradavan.romantoothbrush.beans.UserList;
import com.bradavan.romantoothbrush.db.DeviceTable;
import com.bradavan.romantoothbrush.db.UserTable;
import com.bradavan.romantoothbrush.fragment.DayFragment;
import com.bradavan.romantoothbrush.fragment.DayFragment_;
import com.bradavan.romantoothbrush.fragment.HomeFragment;
import com.bradavan.romantoothbrush.fragment.NightFragment;
import com.bradavan.romantoothbrush.fragment.NightFragment_;
import com.bradavan.romantoothbrush.retrofit.AccessRequestService;
import com.bradavan.romantoothbrush.retrofit.ParamsHelper;
import com.bradavan.romantoothbrush.retrofit.ServiceGenerator;
import com.bradavan.romantoothbrush.utils.DateUtils;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@EActivity(R.layout.activity_detail)
public class DetailActivity extends BaseActivity {

    @ViewById(R.id.viewPager)
    ViewPager detailViewPager;

    private DisplayMetrics dispaly;

    @ViewById(R.id.ivdot1)
    ImageView dot1Iv;
    @ViewById(R.id.ivdot2)
    ImageView dot2Iv;
    @ViewById(R.id.activity_detail)
    RelativeLayout detailLayout;
    private DetailPagerAdapter viewPagerAdapter;

    /**
     * Intent extra keys; SLASH_DATE is read only when DETAILS_DATE is present.
     */
    public static final String DETAILS_DATE = "details_date";
    public static final String SLASH_DATE = "slash_date";
    public String detaildate;
    public String slashdate;
    private DeviceTable mDevice;

    public AccessRequestService accessRequestService = ServiceGenerator.createService(AccessRequestService.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the DETAILS_DATE extra, both detaildate and slashdate stay null.
        if (getIntent().hasExtra(DETAILS_DATE)) {
            detaildate = getIntent().getStringExtra(DETAILS_DATE);
            slashdate = getIntent().getStringExtra(SLASH_DATE);
        }
    }

    @AfterViews
    void initactivity() {
        // Must run before getdaydata, because addSubscription needs the composite to exist.
        createCompositeSubscription();
        dispaly = getResources().getDisplayMetrics();
        UserTable mCurrentUser = App.getInstance().getCurrentUser();
        // Requires a logged-in user in App. Without a device for that uid, no adapter is set and
        // no data is fetched.
        mDevice = DeviceTable.getDevice(mCurrentUser.getUid());
        if (mDevice != null) {
            viewPagerAdapter = new DetailPagerAdapter(getSupportFragmentManager());
            detailViewPager.setAdapter(viewPagerAdapter);
            // A limit of 2 covers both pages, so neither fragment's view is torn down while
            // swiping between them.
            detailViewPager.setOffscreenPageLimit(2);
            detailViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    Log.d(TAG, "onPageScrolled: positionOffset:"+positionOffset +"positionOffsetPixels : "+positionOffsetPixels);
                }

                @Override
                public void onPageSelected(int position) {
                    // Dots and background both follow the selected index: 0 is the day page, 1 the
                    // night page.
                    changedot(position);
                    changebackdround(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            // Fetched once the pager has laid out its pages, whose views dayResult fills.
            detailViewPager.post(() -> getdaydata(detaildate));
        }
    }

    /**
     * 拉取天得数据
     * @param date
     */
    private void getdaydata(final String date) {
        // The request carries the device's MAC and the date string passed in by the caller.
        Observable<UserList> daydata = accessRequestService.getUseList(ParamsHelper.buildUseDay(mDevice.getMac(), date));
        // subscribeOn runs the request on the IO scheduler, and observeOn delivers results and
        // errors on the main thread, so dayResult and netfailure can touch views. The subscription
        // is tracked so onDestroy cancels it.
        addSubscription(daydata.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(userList -> dayResult(userList),throwable -> netfailure(throwable)));
    }

    /**
     * 网络请求失败
     * @param throwable
     */
    final void netfailure(Throwable throwable){
        // Anchors the shared network-error snackbar on the root layout.
        netfailure(throwable,detailLayout);
    }

    /**
     * 网络返回数据
     */
    final void dayResult(UserList userList){
        // A nonzero errcode or an empty data list is ignored without any message.
        if (userList.getErrcode() == 0 && !userList.getData().isEmpty()){
            List<UserList.DataBean> usedatalist = userList.getData();
            // Only the first record is checked for the day page and only the last for the night
            // page; with a single record, both checks look at the same entry.
            UserList.DataBean firstUseData = usedatalist.get(0);
            // stime is a string of seconds multiplied into milliseconds. For example, "1000"
            // becomes 1000000L before its hour is formatted.
            String dayhour = DateUtils.getFormatdate("HH",Long.valueOf(firstUseData.getStime()) * 1000L);
            if (Integer.parseInt(dayhour) < HomeFragment.NIGHT_HOUR){
                updateUifromday(firstUseData);
            }
            UserList.DataBean lastUseData = usedatalist.get(usedatalist.size()-1);
            String nighthour = DateUtils.getFormatdate("HH",Long.valueOf(lastUseData.getStime()) * 1000L);
            // A last record before NIGHT_HOUR leaves the night page untouched, just as a first
            // record at or after it leaves the day page untouched.
            if (Integer.parseInt(nighthour) >= HomeFragment.NIGHT_HOUR){
                updateUifromnight(lastUseData);
            }
        }
    }

    private void updateUifromnight(UserList.DataBean lastUseData) {
        // getItem returns the array entry that instantiateItem keeps pointing at the pager's live
        // fragment, so the update reaches the page actually shown.
        NightFragment nightFragment = (NightFragment)viewPagerAdapter.getItem(1);
        nightFragment.updateUI(lastUseData);
    }

    private void updateUifromday(UserList.DataBean firstUseData) {
        DayFragment dayFragment = (DayFragment)viewPagerAdapter.getItem(0);
        dayFragment.updateUI(firstUseData);
    }

    /**
     * 改变背景色
     * @param position
     */
    private void changebackdround(int position) {
        // Position 0 uses the day colour and position 1 the night colour.
        if (position == 0){
            detailLayout.setBackgroundResource(R.color.nav_bg);
        }else if (position == 1){
            detailLayout.setBackgroundResource(R.color.nav_bg_night);
        }
    }

    @Click(R.id.back_iv)
    void OnClick(View view){
        switch (view.getId()){
            case R.id.back_iv:
                finish();
                break;
        }
    }

    private void changedot(int position) {
        if (position == 0){
            dot1Iv.setImageResource(R.drawable.circle_selimageview);
            dot2Iv.setImageResource(R.drawable.circle_norimageview);
        }else if(position == 1){
            dot1Iv.setImageResource(R.drawable.circle_norimageview);
            dot2Iv.setImageResource(R.drawable.circle_selimageview);
        }
    }

    /**
     * Fragments are created once with the adapter, and getItem returns those same instances rather
     * than new ones. The pager's own page, which the fragment manager restores when the activity is
     * recreated, replaces its entry in fragments.
     */
    private class DetailPagerAdapter extends FragmentPagerAdapter {
        /**
         * Fixed at two, matching the length of the fragments array.
         */
        public static final int PAGER_SIZE = 2;
        public Fragment[] fragments = {
                new DayFragment_(),
                new NightFragment_()};

        public DetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return PAGER_SIZE;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return fragments[position] = (Fragment) super.instantiateItem(container, position);
        }
    }

}
