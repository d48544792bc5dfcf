/*
 * A home-screen fragment that shows the current user's brushing data in three modes. Day mode
 * shows one session on a wheel with a rating and times. Week and month modes show line charts of
 * each day's earliest daytime start and latest evening start. Data is requested through the host
 * MainActivity's accessRequestService on an io thread and delivered on the main thread. The
 * battery level comes from BLE notifications that are put together from two packets. The injected
 * views must exist before initfragment builds the date arrays and runs the first fetch, and
 * onDestroyView removes each listener that initfragment added.
 */
package com.bradavan.romantoothbrush.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradavan.romantoothbrush.App;
import com.bradavan.romantoothbrush.R;
import com.bradavan.romantoothbrush.activitys.BrushingActivity_;
import com.bradavan.romantoothbrush.activitys.DetailActivity;
import com.bradavan.romantoothbrush.activitys.DetailActivity_;
import com.bradavan.romantoothbrush.activitys.MainActivity;
import com.bradavan.romantoothbrush.beans.PointData;
import com.bradavan.romantoothbrush.beans.UserList;
import com.bradavan.romantoothbrush.beans.UserStatistics;
import com.bradavan.romantoothbrush.ble.ObserBleListener;
import com.bradavan.romantoothbrush.ble.RxBleDeviceObserver;
import com.bradavan.romantoothbrush.ble.RxBleHelper;
import com.bradavan.romantoothbrush.db.DeviceTable;
import com.bradavan.romantoothbrush.db.UserTable;
import com.bradavan.romantoothbrush.listeners.UserInfo;
import com.bradavan.romantoothbrush.retrofit.ParamsHelper;
import com.bradavan.romantoothbrush.utils.BinaryUtils;
import com.bradavan.romantoothbrush.utils.DateUtils;
import com.bradavan.romantoothbrush.utils.MyUtils;
import com.bradavan.romantoothbrush.utils.PicassoLoadUtils;
import com.bradavan.romantoothbrush.utils.SnackbarUtil;
import com.bradavan.romantoothbrush.views.DayWheelView;
import com.bradavan.romantoothbrush.views.LineView;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.ViewsById;
import org.androidannotations.annotations.res.ColorRes;
import org.androidannotations.annotations.res.DrawableRes;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@EFragment(R.layout.fragment_home)
public class HomeFragment extends Fragment implements UserInfo.OnUserInfoChangeListener, MainActivity.RefreshDayData {

    /**
     * Turns a calendar pick into the slash date shown by the detail screen. Only the dialog's
     * main-thread callback uses it.
     */
    private static final DateFormat FORMATTER = new SimpleDateFormat("yyyy/MM/dd");
    private Context mContext;
    private DeviceTable mDevice;
    private MainActivity mActivity;

    @ViewsById({R.id.tvday, R.id.tvweek, R.id.tvmonth})
    List<TextView> textViews;
    @ColorRes(R.color.text_sel)
    int selcolor;
    @ColorRes(R.color.text_nor)
    int notselcolor;
    @DrawableRes(R.drawable.icon_bluecircle)
    Drawable daydrawable;
    @DrawableRes(R.drawable.icon_pinkcircle)
    Drawable nightdrawable;
    @DrawableRes(R.drawable.icon_greycircle)
    Drawable nodrawable;
    @ColorRes(R.color.blue_point)
    int blue;
    @ColorRes(R.color.pink_point)
    int pink;
    @ColorRes(R.color.grey_point)
    int grey;

    @ViewById(R.id.layoutday)
    RelativeLayout dayLayout;
    @ViewById(R.id.layoutweek)
    LinearLayout weekLayout;
    @ViewById(R.id.layoutmonth)
    LinearLayout monthLayout;

    @ViewById(R.id.layoutmode)
    LinearLayout modeLayout;
    /**
     * Selected tab: 1 is day, 2 is week, 3 is month. It is set only in onCreate and by the tab
     * clicks, so it keeps its value when the view is rebuilt.
     */
    private int mode;
    /**
     * True while the day view uses the night style. Day fetches then pick the last evening session
     * instead of the first daytime one.
     */
    private boolean isNight;

    //userinfo
    @ViewById(R.id.ivuser)
    ImageView userIv;
    @ViewById(R.id.tvname)
    TextView nameTv;
    @ViewById(R.id.tvtoothbrush)
    TextView toothbrushTv;
    @ViewById(R.id.tvbrushhead)
    TextView brushheadTv;
    @ViewById(R.id.tvbattery)
    TextView batteryTv;
    @ViewById(R.id.tvswitch)
    TextView switchTv;

    //dayView
    @ViewById(R.id.ratingbar)
    RatingBar mRatingbar;
    @ViewById(R.id.tvtips)
    TextView tipsTv;
    @ViewById(R.id.tvdate)
    TextView dateTv;
    @ViewById(R.id.tvtime)
    TextView timeTv;
    @ViewById(R.id.daywheelview)
    DayWheelView mDaywheelview;

    //weekview
    @ViewById(R.id.tvweekday)
    TextView weekdayTv;
    @ViewsById({R.id.tvmon, R.id.tvtue, R.id.tvwed, R.id.tvthu, R.id.tvfri, R.id.tvsat, R.id.tvsun})
    List<TextView> weektvlist;
    @ViewById(R.id.weekdaylineview)
    LineView weekdayLineview;
    @ViewById(R.id.weeknighttlineview)
    LineView weeknighttLineview;
    /**
     * Parallel arrays indexed 0 for Monday to 6 for Sunday, filled by initweekday: day label,
     * yyyyMMdd key for requests and matching, and yyyy/MM/dd for display.
     */
    private String[] week_of_dayArr;
    private String[] week_of_dateArr;
    private String[] week_of_dateArr2;

    //monthview
    @ViewById(R.id.tvyearmonth)
    TextView yearmonthTv;
    @ViewById(R.id.monthdaylineview)
    LineView monthdayLineview;
    @ViewById(R.id.monthnightlineview)
    LineView monthnighttLineview;
    /**
     * One yyyyMMdd key per day of the current month. It is sized in initfragment before initmonth
     * fills it.
     */
    private String[] month_of_dateArr;
    /**
     * Chart points that week and month modes share. Each mode switch rebuilds them with one
     * placeholder per date, so datetolist and ishasvalue can index them by position.
     */
    private List<PointData> daytimelist, nighttimelist;

    /**
     * Marks that the day request has already fallen back to the device's last use date. It stops
     * dayResult from retrying that date forever.
     */
    private boolean isfromlast;

    //Battery
    private String dataStr;
    /**
     * Last battery percentage as text. It is kept so a rebuilt view can show it at once, without
     * waiting for a new notification.
     */
    private String percentValue;
    /**
     * Raw battery reading that maps to 100 percent. A reading of 21 gives (21 / 42) * 100 = 50.
     */
    public static final float MAX_BATTERY = 42f;
    /**
     * Session starts at or after this hour count as evening, in both the day view and the charts.
     */
    public static final int NIGHT_HOUR = 18;
    @ViewById(R.id.tv2)
    TextView mTv2;

    //BLE
    private RxBleHelper mRxBleHelper;
    /**
     * Builds a battery frame from two notifications. A first packet that qualifies is stored as
     * hex in dataStr, and the next packet is appended to it.
     */
    private RxBleDeviceObserver mBleDeviceObserver = new RxBleDeviceObserver() {
        @Override
        public void onNotify(byte[] bytes) {
            super.onNotify(bytes);
            try {
                // A pending first half exists, so this packet is treated as the second half. The
                // combined bytes are parsed once, and dataStr is then cleared whether or not they
                // matched.
                if (!TextUtils.isEmpty(dataStr)) {
                    dataStr = dataStr + BinaryUtils.bytesToHexString(bytes);
                    byte[] newBytes = BinaryUtils.hexStringToBytes(dataStr);
                    // Only a combined frame of exactly 23 bytes with 3 at index 4 is read. Its
                    // last byte is the battery reading, truncated to a whole percent.
                    if (newBytes.length == 23 && newBytes[4] == 3){
                        int battery = newBytes[22];
                        percentValue = String.valueOf((int) ((battery / MAX_BATTERY) * 100));
                        batteryTv.setText(getString(R.string.battery_value, percentValue));
                    }
                    dataStr = null;
                }
                // Runs after the completion check, so a packet that closes one frame can also
                // start the next. A packet needs more than 6 bytes, 3 at index 4, and a byte at
                // index 6 above 12 to start one.
                if (bytes.length > 6 && bytes[6] + 8 > 20 && bytes[4] == 3) {
                    dataStr = BinaryUtils.bytesToHexString(bytes);
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here.
        mActivity = (MainActivity) getActivity();
        mContext = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here and not in initfragment, so a rebuilt view returns to the tab the user last
        // chose.
        mode = 1;
    }

    @AfterViews
    void initfragment() {
        // Each new view starts in the day style, matching the layout call just below and the
        // backgrounds from the layout file.
        isNight = false;

        mActivity.setLayoutmainDay();

        week_of_dayArr = new String[7];
        week_of_dateArr = new String[7];
        week_of_dateArr2 = new String[7];
        daytimelist = new ArrayList<>();
        nighttimelist = new ArrayList<>();

        initweekday();

        // Lets MainActivity call updata to refresh the day view. onDestroyView clears it again.
        mActivity.setRefreshDayData(this);

        //month
        int countday = DateUtils.getCurrentMonthDayCount();

        // All four charts get the current month's day count, the week charts included.
        weekdayLineview.setCount(countday);
        weeknighttLineview.setCount(countday);
        monthdayLineview.setCount(countday);
        monthnighttLineview.setCount(countday);

        month_of_dateArr = new String[countday];
        initmonth();

        UserTable mCurrentUser = App.getInstance().getCurrentUser();
        // mDevice must be set before switchmode below, because every fetch builds its request from
        // mDevice.getMac(). The current user and device must not be null here.
        mDevice = App.getInstance().getCurrentDevice();
        PicassoLoadUtils.picassoload(mContext, userIv, mCurrentUser.getIcon());
        String nickname = mCurrentUser.getNick();
        nameTv.setText(nickname);
        toothbrushTv.setText(getString(R.string.tooth_brush) + mDevice.getUsed_day() + getString(R.string.day));
        brushheadTv.setText(getString(R.string.brush_head) + mDevice.getBrush_head_day() + getString(R.string.day));
        if (!TextUtils.isEmpty(percentValue))
            batteryTv.setText(getString(R.string.battery_value, percentValue));

        UserInfo.getInstance().addUserInfoChangeListener(this);

        // Starts the first fetch for the remembered mode.
        switchmode(mode);

        Typeface typeFace2 = Typeface.createFromAsset(getResources().getAssets(), "fonts/BebasNeueBold.ttf");
        mTv2.setTypeface(typeFace2);

        mRxBleHelper = mActivity.getRxBleHelper();
        // Registered before the read request, so the battery reply reaches onNotify. The read is
        // sent only while the link is connected.
        mRxBleHelper.addRxBleDeviceObserver(mBleDeviceObserver);
        if (mRxBleHelper.isConnect()){
            ObserBleListener.getInstance().readbatteryData();
        }
    }

    @Click({R.id.daywheelview, R.id.tvswitch, R.id.tvyearmonth, R.id.tvday, R.id.tvweek, R.id.tvmonth})
    void OnClick(View view) {
        switch (view.getId()) {
            case R.id.daywheelview:
                Intent intent = new Intent(mContext, BrushingActivity_.class);
                startActivity(intent);
                break;
            case R.id.tvswitch:
                // Swaps the activity layout, the day background, the wheel background and the
                // button label to the other style.
                if (isNight == false) {
                    mActivity.setLayoutmainNight();
                    dayLayout.setBackgroundResource(R.drawable.night_bg);
                    switchTv.setText(R.string.switch_day);
                    mDaywheelview.setBackgroundDrawabe(R.drawable.night_bg1);
                } else {
                    mActivity.setLayoutmainDay();
                    dayLayout.setBackgroundResource(R.drawable.home_bg);
                    switchTv.setText(R.string.switch_night);
                    mDaywheelview.setBackgroundDrawabe(R.drawable.home_bg1);
                }
                // Refetches day data under the new style. isNight is flipped after this call, but
                // the result arrives later on the main thread, so dayResult sees the new value.
                modeday();

                isNight = isNight ? false : true;
                break;
            case R.id.tvyearmonth:
                SimpleCalendarDialogFragment dialogfragment = new SimpleCalendarDialogFragment();
                dialogfragment.show(mActivity.getSupportFragmentManager(), "simple_calendar");

                break;
            case R.id.tvday:
                // Each tab sets mode before switchmode, because statisticsResult reads mode when
                // the response arrives.
                mode = 1;
                switchmode(mode);
                break;
            case R.id.tvweek:
                mode = 2;
                switchmode(mode);
                break;
            case R.id.tvmonth:
                mode = 3;
                switchmode(mode);
                break;
        }
    }

    @Click({R.id.layoutmon, R.id.layouttue, R.id.layoutwed, R.id.layoutthu, R.id.layoutfri, R.id.layoutsat, R.id.layoutsun})
    void weekClick(View view) {

        // Defaults to Monday. Each case below picks the index that matches the layout's day,
        // Monday 0 through Sunday 6.
        String date = week_of_dateArr[0];
        String slashdate = week_of_dateArr2[0];
        boolean ishavevalue = false;
        switch (view.getId()) {
            case R.id.layoutmon:
                date = week_of_dateArr[0];
                slashdate = week_of_dateArr2[0];
                ishavevalue = ishasvalue(0);
                break;
            case R.id.layouttue:
                date = week_of_dateArr[1];
                slashdate = week_of_dateArr2[1];
                ishavevalue = ishasvalue(1);
                break;
            case R.id.layoutwed:
                date = week_of_dateArr[2];
                slashdate = week_of_dateArr2[2];
                ishavevalue = ishasvalue(2);
                break;
            case R.id.layoutthu:
                date = week_of_dateArr[3];
                slashdate = week_of_dateArr2[3];
                ishavevalue = ishasvalue(3);
                break;
            case R.id.layoutfri:
                date = week_of_dateArr[4];
                slashdate = week_of_dateArr2[4];
                ishavevalue = ishasvalue(4);
                break;
            case R.id.layoutsat:
                date = week_of_dateArr[5];
                slashdate = week_of_dateArr2[5];
                ishavevalue = ishasvalue(5);
                break;
            case R.id.layoutsun:
                date = week_of_dateArr[6];
                slashdate = week_of_dateArr2[6];
                ishavevalue = ishasvalue(6);
                break;
        }
        // Opens the detail screen only for a day whose day or night chart point holds a real time.
        // Otherwise a snackbar says there is no data.
        if (ishavevalue) {
            DetailActivity_.intent(this).extra(DetailActivity.DETAILS_DATE, date).extra(DetailActivity.SLASH_DATE, slashdate).start();
        } else {
            SnackbarUtil.ShowShortAlertSnackbar(modeLayout, getString(R.string.the_day_no_brush_data));
        }
    }

    /**
     * Reads the week lists that modeweek filled. "00:00" is the placeholder, and datetolist
     * overwrites it with a real HH:mm value when the server has data for that day.
     */
    private boolean ishasvalue(int position) {
        boolean hasvalueday = false;
        boolean hasvaluenight = false;
        if (!(daytimelist.get(position).getValue().equals("00:00"))) {
            hasvalueday = true;
        }
        if (!(nighttimelist.get(position).getValue().equals("00:00"))) {
            hasvaluenight = true;
        }
        return hasvalueday || hasvaluenight;
    }

    @Override
    public void updata() {
        modeday();
    }

    /**
     * A static nested DialogFragment, so the framework can recreate it without an outer
     * HomeFragment instance.
     */
    public static class SimpleCalendarDialogFragment extends DialogFragment implements OnDateSelectedListener {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_basic, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            MaterialCalendarView widget =
                    (MaterialCalendarView) view.findViewById(R.id.calendarView);
            // Opens with today selected and sends later picks to onDateSelected.
            widget.setTileSizeDp(42);

            Calendar instance = Calendar.getInstance();
            widget.setSelectedDate(instance.getTime());

            widget.setOnDateChangedListener(this);
        }

        @Override
        public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
            // Deselection events and dates later than now do nothing.
            if (!selected) {
                return;
            }
            // Future dates are ignored
            if (date.getCalendar().getTimeInMillis() > System.currentTimeMillis()){
                return;
            }
            String slashdate = FORMATTER.format(date.getDate());
            // Removes the slashes to get the yyyyMMdd form that weekClick also passes. The dialog
            // closes after the detail screen starts.
            String date1 = slashdate.replace("/", "");
            DetailActivity_.intent(this).extra(DetailActivity.DETAILS_DATE, date1).extra(DetailActivity.SLASH_DATE, slashdate).start();
            dismiss();
        }
    }

    /**
     * Mode 1 brings back whichever activity style isNight says. Modes 2 and 3 switch the activity
     * to the day layout when night is on, but isNight stays true, so going back to day restores
     * the night style.
     */
    private void switchmode(int mode) {
        switch (mode) {
            case 1:
                if (isNight){
                    mActivity.setLayoutmainNight();
                }else {
                    mActivity.setLayoutmainDay();
                }
                modeday();
                break;
            case 2:
                if (isNight){
                    mActivity.setLayoutmainDay();
                }
                modeweek();
                break;
            case 3:
                if (isNight){
                    mActivity.setLayoutmainDay();
                }
                modemonth();
                break;
        }
    }

    public void modeday() {
        // Always loads today. isfromlast is reset after the asynchronous request is sent and
        // before its result is handled, so each refresh may fall back once.
        String currentDate = DateUtils.getCurrentDate();
        settextcolor(R.id.tvday);
        dayLayout.setVisibility(View.VISIBLE);
        weekLayout.setVisibility(View.GONE);
        monthLayout.setVisibility(View.GONE);

        getdaydata(currentDate);

        isfromlast = false;
    }

    private void modeweek() {

        settextcolor(R.id.tvweek);
        dayLayout.setVisibility(View.GONE);
        weekLayout.setVisibility(View.VISIBLE);
        monthLayout.setVisibility(View.GONE);

        // Seven placeholder points per chart, at x = i with y 0. Days the server does not return
        // keep "00:00" and draw as zero.
        daytimelist.clear();
        nighttimelist.clear();
        for (int i = 0; i < week_of_dateArr.length; i++) {
            PointData point = new PointData();
            point.setValue("00:00");
            point.set(i, 0);
            point.setIshave(false);
            daytimelist.add(point);

            PointData nightpoint = new PointData();
            nightpoint.setValue("00:00");
            nightpoint.set(i, 0);
            nightpoint.setIshave(false);

            nighttimelist.add(nightpoint);
        }

        // Requests the range from Monday to Sunday in yyyyMMdd form.
        getstatisticsdata(week_of_dateArr[0], week_of_dateArr[week_of_dateArr.length - 1]);

    }

    private void modemonth() {

        settextcolor(R.id.tvmonth);
        dayLayout.setVisibility(View.GONE);
        weekLayout.setVisibility(View.GONE);
        monthLayout.setVisibility(View.VISIBLE);

        daytimelist.clear();
        nighttimelist.clear();
        // One placeholder pair for each day of the month, so the chart has a point for every day
        // even without data.
        for (int i = 0; i < month_of_dateArr.length; i++) {
            PointData point = new PointData();
            point.setValue("00:00");
            point.set(i, 0);
            point.setIshave(false);
            daytimelist.add(point);

            PointData nightpoint = new PointData();
            nightpoint.setValue("00:00");
            nightpoint.set(i, 0);
            nightpoint.setIshave(false);

            nighttimelist.add(nightpoint);
        }

        // Requests the range from the first to the last day of the current month.
        getstatisticsdata(month_of_dateArr[0], month_of_dateArr[month_of_dateArr.length - 1]);
    }


    private void getdaydata(String date) {
        // The request carries the device MAC and the date. It runs on an io thread and delivers to
        // dayResult or netfailure on the main thread. The subscription is held in the activity's
        // compositeSubscription.
        Observable<UserList> dayObserval = mActivity.accessRequestService.getUseList(ParamsHelper.buildUseDay(mDevice.getMac(), date));
        mActivity.compositeSubscription.add(dayObserval.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(userList -> dayResult(userList), throwable -> netfailure(throwable)));
    }

    /**
     * In day mode this shows the first session of the list, if it started before NIGHT_HOUR. In
     * night mode it shows the last session, if it started at or after NIGHT_HOUR. Otherwise it
     * shows zeros. An empty list with errcode 0 is taken as an error.
     */
    final void dayResult(UserList userList) {
        if (userList.getErrcode() == 0 && !userList.getData().isEmpty()) {
            List<UserList.DataBean> usedatalist = userList.getData();

            if (!isNight) {
                UserList.DataBean firstUseData = usedatalist.get(0);
                // stime is in seconds and is multiplied by 1000 for milliseconds. A session at
                // 19:xx gives hour 19, which is not below 18, so the day view shows zeros.
                String hour = DateUtils.getFormatdate("HH", Long.valueOf(firstUseData.getStime()) * 1000);
                if (Integer.parseInt(hour) < NIGHT_HOUR) {
                    updateUifromday(firstUseData);
                } else {
                    initUiFromday();
                }
            } else {
                UserList.DataBean lastUseData = usedatalist.get(usedatalist.size() - 1);
                String hour = DateUtils.getFormatdate("HH", Long.valueOf(lastUseData.getStime()) * 1000);
                if (Integer.parseInt(hour) >= NIGHT_HOUR) {
                    updateUifromday(lastUseData);
                } else {
                    initUiFromday();
                }
            }

        } else {
            // With no data for today, the request is repeated once for the device's last use date.
            // If that also comes back empty, or no last date exists, the view is zeroed.
            String lastday = mDevice.getLast_use_date();
            if (!(isfromlast) && (!TextUtils.isEmpty(lastday))) {
                isfromlast = true;
                getdaydata(mDevice.getLast_use_date());
            } else {
                initUiFromday();
            }
        }

    }

    private void getstatisticsdata(String start, String end) {
        // Same pattern as getdaydata, using a date range. The result fills whichever of
        // daytimelist and nighttimelist the current mode just rebuilt.
        Observable<UserStatistics> statisticsObserval = mActivity.accessRequestService.getUseStatistics(ParamsHelper.buildUseList(mDevice.getMac(), start, end));
        mActivity.compositeSubscription.add(statisticsObserval.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(userStatistics -> statisticsResult(userStatistics), throwable -> netfailure(throwable)));
    }

    void statisticsResult(UserStatistics userStatistics) {
        if (userStatistics.getErrcode() == 0) {
            List<UserStatistics.DataBean> datalist = userStatistics.getData();
            // Week matching stops at the first entry for each date.
            if (mode == 2) {

                for (int i = 0; i < week_of_dateArr.length; i++) {
                    String date = week_of_dateArr[i];
                    for (int j = 0; j < datalist.size(); j++) {
                        UserStatistics.DataBean data = datalist.get(j);
                        if (date.equals(data.getDate())) {
                            datetolist(i, data);
                            break;
                        }
                    }
                }

                weekdayLineview.setdatalist(daytimelist);
                weeknighttLineview.setdatalist(nighttimelist);
            } else if (mode == 3) {
                // Month matching has no break, so every entry that matches a date is applied in
                // order, and later entries overwrite fields earlier ones set.
                for (int i = 0; i < month_of_dateArr.length; i++) {
                    String date = month_of_dateArr[i];
                    for (int j = 0; j < datalist.size(); j++) {
                        UserStatistics.DataBean data = datalist.get(j);
                        if (date.equals(data.getDate())) {
                            datetolist(i, data);
                        }
                    }
                }

                monthdayLineview.setdatalist(daytimelist);
                monthnighttLineview.setdatalist(nighttimelist);
            }
        } else {
            // On a server error the charts still get the placeholder lists, so they draw all zeros
            // and not stale data.
            if (mode == 2) {
                weekdayLineview.setdatalist(daytimelist);
                weeknighttLineview.setdatalist(nighttimelist);
            } else if (mode == 3) {
                monthdayLineview.setdatalist(daytimelist);
                monthnighttLineview.setdatalist(nighttimelist);
            }
        }
    }

    /**
     * The earliest start is used for the day point when it falls before NIGHT_HOUR. The latest
     * start is used for the night point when it is at or after NIGHT_HOUR. With minhour 7.5 and
     * maxhour 21.2 both points are set. With 8 and 12 only the day point is set. With 19 and 22
     * only the night point is set, from the latest start.
     */
    private void datetolist(int x, UserStatistics.DataBean data) {
        float maxhour = MyUtils.getcoverhour(Long.valueOf(data.getMax_stime()) * 1000);
        float minhour = MyUtils.getcoverhour(Long.valueOf(data.getMin_stime()) * 1000);
        String maxValue = DateUtils.getFormatdate("HH:mm", Long.valueOf(data.getMax_stime()) * 1000);
        String minValue = DateUtils.getFormatdate("HH:mm", Long.valueOf(data.getMin_stime()) * 1000);
        PointData daypoint = daytimelist.get(x);
        PointData nightpoint = nighttimelist.get(x);
        if (minhour < NIGHT_HOUR) {
            daypoint.setValue(minValue);
            daypoint.setY(minhour);
            daypoint.setIshave(true);
            if (maxhour >= NIGHT_HOUR) {
                nightpoint.setValue(maxValue);
                nightpoint.setY(maxhour);
                nightpoint.setIshave(true);
            }
        } else {
            nightpoint.setValue(maxValue);
            nightpoint.setY(maxhour);
            nightpoint.setIshave(true);
        }
    }

    private void initUiFromday() {
        // Clears the wheel and shows today's date with a zero rating. The time label shows PM in
        // night style and AM in day style.
        mDaywheelview.restView();
        mRatingbar.setRating(0);
        tipsTv.setText(getString(R.string.today_use_time) + "0.00" + getString(R.string.minute));
        dateTv.setText(DateUtils.getFormatdate("yyyy/MM/dd EEEE", System.currentTimeMillis()));
        if (isNight)
            timeTv.setText("00:00 PM");
        else
            timeTv.setText("00:00 AM");
    }

    private void updateUifromday(UserList.DataBean userdata) {
        updateDayUi(userdata.getUsed_time(), userdata.getStime());
        int maxvalue = Integer.parseInt(userdata.getMax_frequency_time());
        int minvalue = Integer.parseInt(userdata.getMin_frequency_time());
        // A zero frequency value is skipped, so the wheel keeps whatever value it already held for
        // that side.
        if (!(maxvalue == 0)) {
            mDaywheelview.setHeightValue(maxvalue);
        }
        if (!(minvalue == 0)) {
            mDaywheelview.setLowValue(minvalue);
        }

        mRatingbar.setRating(getRatingValue(userdata));
    }

    private float getRatingValue(UserList.DataBean usedata) {
        // used_time divided by 24. For example, 120 gives a rating of 5.0 and 60 gives 2.5.
        int usetime = Integer.parseInt(usedata.getUsed_time());
        return usetime / 24f;
    }


    final void netfailure(Throwable throwable) {
        // Shared error handler for both request types; it only shows a snackbar and leaves the
        // current view unchanged.
        SnackbarUtil.ShowShortAlertSnackbar(modeLayout, getString(R.string.net_error));
    }

    private void updateDayUi(String minvalue, String time) {
        // Seconds converted to milliseconds. In SimpleDateFormat terms the KK pattern gives hours
        // 00 to 11, so a 13:05 start shows as 01:05 followed by the marker from
        // DateUtils.getAMorPM.
        Long timemills = Long.valueOf(time) * 1000;
        tipsTv.setText(getString(R.string.today_use_time) + MyUtils.getcoverminute(minvalue) + getString((R.string.minute)));
        dateTv.setText(DateUtils.getFormatdate("yyyy/MM/dd EEEE", timemills));
        timeTv.setText(DateUtils.getFormatdate("KK:mm", timemills) + " " + DateUtils.getAMorPM(timemills));
    }

    /**
     * Only the tab whose id matches gets the oval background and the selected color. Resource 0
     * clears the background of the others.
     */
    private void settextcolor(int viewid) {
        for (TextView tv : textViews) {
            if (tv.getId() == viewid) {
                tv.setBackgroundResource(R.drawable.shape_oval_sel);
                tv.setTextColor(selcolor);
            } else {
                tv.setBackgroundResource(0);
                tv.setTextColor(notselcolor);
            }
        }
    }

    /**
     * True only when the night style is on and the day tab is showing.
     */
    public boolean isdayandnight() {
        if (isNight && mode == 1)
            return true;
        else
            return false;
    }

    private void initweekday() {
        // Weeks start on Monday, so index 0 is Monday. For i = 2 the timestamp is Monday plus 2
        // days and 12 hours, which is Wednesday noon.
        long mondaytime = DateUtils.getCurrentWeekMonday();
        for (int i = 0; i < week_of_dayArr.length; i++) {

            // Noon of each day, stepped by a fixed 86400 seconds from Monday: on a DST change the
            // timestamp shifts an hour but stays within the same calendar day.
            long timestamp = mondaytime + (86400 * i + 43200) * 1000L;

            week_of_dayArr[i] = DateUtils.getDayString(timestamp);
            week_of_dateArr[i] = DateUtils.getFormatdate("yyyyMMdd", timestamp);
            week_of_dateArr2[i] = DateUtils.getFormatdate("yyyy/MM/dd", timestamp);

        }
        // Header text: Monday's slash date, then Sunday's day label.
        weekdayTv.setText(week_of_dateArr2[0] + "—" + week_of_dayArr[6]);
        for (int i = 0; i < week_of_dayArr.length; i++) {
            // weektvlist is declared Monday through Sunday, which matches the array order.
            weektvlist.get(i).setText(week_of_dayArr[i]);

        }

    }

    //month
    private void initmonth() {
        // Header shows the current year and month. The charts' x range is set to the day count, so
        // a 30-day month gives 30.
        String cuurentDate = DateUtils.getFormatdate("yyyy/MM", System.currentTimeMillis());
        yearmonthTv.setText(cuurentDate);

        long monthtime = DateUtils.getCurrentMonthOneDay();

        for (int i = 0; i < month_of_dateArr.length; i++) {

            // Noon of day i+1 of the month, in yyyyMMdd form; a DST change moves it by an hour only.
            long timestamp = monthtime + (86400 * i + 43200) * 1000L;
            month_of_dateArr[i] = DateUtils.getFormatdate("yyyyMMdd", timestamp);
        }
        monthdayLineview.setMaxx(month_of_dateArr.length);
        monthnighttLineview.setMaxx(month_of_dateArr.length);
    }

    @Override
    public void onIconChange() {
        UserTable mCurrentUser = App.getInstance().getCurrentUser();
        PicassoLoadUtils.picassoload(mContext, userIv, mCurrentUser.getIcon());
    }

    @Override
    public void onNameChange() {
        // Reloads the nickname when the user's name changes.
        UserTable mCurrentUser = App.getInstance().getCurrentUser();
        nameTv.setText(mCurrentUser.getNick());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes each registration from initfragment. A rebuilt view registers again, so each view
        // keeps a single registration. This assumes initfragment has run, because mRxBleHelper is
        // set there.
        UserInfo.getInstance().removeUserInfoChangeListener(this);
        mRxBleHelper.removeRxBleDeviceObserver(mBleDeviceObserver);
        mActivity.setRefreshDayData(null);
    }

    @Override
    public void onDestroy() {
        // Only calls the superclass; all cleanup is done in onDestroyView.
        super.onDestroy();
    }
}
