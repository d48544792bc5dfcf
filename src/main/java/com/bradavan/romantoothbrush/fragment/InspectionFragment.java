/*
 * Drives a two-page card ViewPager whose current page is chosen either by the brush/charge text
 * buttons or by swiping, with both paths repainting the button highlight and the dot indicators.
 * While its views exist, it listens to BLE notifications, joins a two-packet battery frame and
 * writes the percentage onto card 0. Confirming a brush-head replacement posts a request; on
 * success it refetches the device list, rewrites the user's local device rows and refreshes the
 * brush figures on card 0. The lifecycle order is onAttach, which caches the context and activity,
 * then initfragment, which registers the BLE observer, then onDestroyView, which unregisters it.
 */
package com.bradavan.romantoothbrush.fragment;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradavan.romantoothbrush.App;
import com.bradavan.romantoothbrush.R;
import com.bradavan.romantoothbrush.activitys.MainActivity_;
import com.bradavan.romantoothbrush.adapters.CardPagerAdapter;
import com.bradavan.romantoothbrush.beans.DeviceList;
import com.bradavan.romantoothbrush.ble.ObserBleListener;
import com.bradavan.romantoothbrush.ble.RxBleDeviceObserver;
import com.bradavan.romantoothbrush.ble.RxBleHelper;
import com.bradavan.romantoothbrush.db.DeviceTable;
import com.bradavan.romantoothbrush.db.UserTable;
import com.bradavan.romantoothbrush.gallery.ShadowTransformer;
import com.bradavan.romantoothbrush.result.BaseResult;
import com.bradavan.romantoothbrush.retrofit.ParamsHelper;
import com.bradavan.romantoothbrush.utils.BinaryUtils;
import com.bradavan.romantoothbrush.utils.SnackbarUtil;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.ViewsById;
import org.androidannotations.annotations.res.ColorRes;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

@EFragment(R.layout.fragment_inspection)
public class InspectionFragment extends Fragment {

    /**
     * Rebuilt on every indicator redraw, with one dot for each of the PAGE_NUM pages.
     */
    private ImageView[] dots;
    @ViewById(R.id.viewPagerCountDots)
    LinearLayout llViewPagerDots;

    @ViewById(R.id.viewPager)
    ViewPager mViewPager;

    @SystemService
    LayoutInflater layoutInflater;

    @ViewById(R.id.inspectionfragment)
    LinearLayout parentlayout;

    private RxBleHelper mRxBleHelper;

    /**
     * Holds the two selector buttons that settextbackgroud toggles between the selected and
     * unselected styles.
     */
    @ViewsById({R.id.tvbrush, R.id.tvcharge})
    List<TextView> textViews;

    @ColorRes(R.color.text_sel)
    int selcolor;
    @ColorRes(R.color.text_nor)
    int notselcolor;

    private MainActivity_ mActivity;

    /**
     * 电池电量
     */
    private String percentValue;

    /**
     * 牙刷数据
     */
    public String dataStr;

    private CardPagerAdapter mCardAdapter;
    private ShadowTransformer mCardShadowTransformer;

    /**
     * Sets both the number of cards added to the adapter and the number of indicator dots.
     */
    private static final int PAGE_NUM = 2;

    private Context mContext;

    /**
     * Replaced by the reloaded device in bindlistResult, and read for its MAC and brush
     * statistics.
     */
    private DeviceTable mCurrentDevice;

    /**
     * Reassembles a battery frame that arrives split across two notifications, using dataStr as
     * the pending buffer between calls.
     */
    private RxBleDeviceObserver mBleDeviceObserver = new RxBleDeviceObserver() {
        @Override
        public void onNotify(byte[] bytes) {
            super.onNotify(bytes);
            try {
                // A pending first packet means this notification is treated as its continuation,
                // whatever its contents.
                if (!TextUtils.isEmpty(dataStr)) {
                    // Appending hex text and converting it back concatenates the two packets'
                    // bytes.
                    dataStr += BinaryUtils.bytesToHexString(bytes);
                    byte[] datas = BinaryUtils.hexStringToBytes(dataStr);
                    // Only an exact 23-byte frame of type 0x03 is accepted. For example, a 20-byte
                    // packet followed by a 3-byte packet gives 23 bytes, and byte 22 holds the
                    // battery reading.
                    if (datas.length == 23 && datas[4] == 0x03) {
                        int battery = datas[22];
                        int rate = (int) ((battery / HomeFragment.MAX_BATTERY) * 100);
                        percentValue = String.valueOf(rate);
                        updateBattery();
                    }

                    // The buffer is dropped after one continuation attempt whether or not it
                    // matched, so a mismatched pair cannot grow the buffer forever.
                    dataStr = null;
                }

                // A frame start is recognised when byte 6 plus 8 exceeds 20 (for example 15 + 8 =
                // 23). Because this check runs after the continuation block, a packet that
                // finishes a frame can also start a new one.
                if (bytes.length > 6 && bytes[6] + 8 > 20 && bytes[4] == 0x03) {
                    dataStr = BinaryUtils.bytesToHexString(bytes);
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    public InspectionFragment() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // The cast fails for any host activity other than MainActivity_, and the rest of the
        // fragment depends on that activity's BLE helper and request service.
        mActivity = (MainActivity_) getActivity();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registration made in initfragment; mRxBleHelper is only assigned there.
        mRxBleHelper.removeRxBleDeviceObserver(mBleDeviceObserver);
    }

    /**
     * Runs once the injected views exist. It builds the cards before wiring the pager, then asks
     * for a battery reading only when BLE is already connected.
     */
    @AfterViews
    void initfragment() {

        mActivity.setLayoutmainDay();

        mCurrentDevice = App.getInstance().getCurrentDevice();

        mCardAdapter = new CardPagerAdapter();
        for (int i = 0; i < PAGE_NUM; i++) {
            mCardAdapter.addCardItem();
        }
        mCardAdapter.setOnReplaceListener(new CardPagerAdapter.ReplaceListener() {
            @Override
            public void replace() {
                replacelistener();
            }
        });
        mCardShadowTransformer = new ShadowTransformer(mViewPager, mCardAdapter);

        mViewPager.setAdapter(mCardAdapter);
        mViewPager.setPageTransformer(false, mCardShadowTransformer);
        // With only two pages, a limit of 3 keeps every page attached, so card 0 is not recreated
        // when the user swipes away from it.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                showViewByScroll(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mRxBleHelper = mActivity.getRxBleHelper();
        mRxBleHelper.addRxBleDeviceObserver(mBleDeviceObserver);
        if (mRxBleHelper.isConnect()) {
            ObserBleListener.getInstance().readbatteryData();
        }

        // Starts on the brush page so the highlight, brush data and dots are painted for the first
        // time.
        showViewByButton(0);

    }

    /**
     * 判断是否替换牙刷头
     */
    private void replacelistener() {
        // A confirmation dialog. Only the positive button sends the change-brush-head request, and
        // it does so only when a current device exists. Either button closes the dialog.
        new MaterialDialog.Builder(mContext)
                .content(R.string.are_you_sure_replace_brush)
                .contentColorRes(R.color.content_dlg_color)
                .contentGravity(GravityEnum.START)
                .positiveText(R.string.ok)
                .positiveColorRes(R.color.positive_dlg_btn_color)
                .negativeText(R.string.cancel)
                .negativeColorRes(R.color.negative_dlg_btn_color)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (mCurrentDevice != null) {
                            Observable<BaseResult> replaceObserval = mActivity.accessRequestService.changeBrushHead(ParamsHelper.buildChangeBrushHead(mCurrentDevice.getMac()));
                            mActivity.compositeSubscription.add(replaceObserval.subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Action1<BaseResult>() {
                                        @Override
                                        public void call(BaseResult baseResult) {
                                            replaceResult(baseResult);
                                        }
                                    }, new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {
                                            netFailure(throwable);
                                        }
                                    }));
                        }
                        dialog.cancel();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * A result with errcode 0 triggers a device-list reload so the card shows the reset brush-head
     * figures. Any other code is ignored without a message.
     */
    final void replaceResult(BaseResult baseResult) {
        if (baseResult.errcode == 0) {
            getBindList();
        }
    }

    /**
     * The throwable is not inspected; every failed request shows the same short network-error
     * snackbar.
     */
    final void netFailure(Throwable throwable) {
        SnackbarUtil.ShowShortAlertSnackbar(parentlayout, getString(R.string.net_error));
    }

    /**
     * 获取设备列表
     */
    private void getBindList() {
        // Requests the current user's device list and hands a successful response to
        // bindlistResult on the main thread.
        Observable<DeviceList> bindlistObservable = mActivity.accessRequestService.getDeviceList(ParamsHelper.buildUserInfoParams());
        mActivity.compositeSubscription.add(bindlistObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<DeviceList>() {
                    @Override
                    public void call(DeviceList devicelist) {
                        bindlistResult(devicelist);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        netFailure(throwable);
                    }
                }));
    }

    /**
     * Replaces, rather than merges, the user's stored devices: all rows for the uid are deleted,
     * then one row is saved per server entry. The current device is then chosen again from the
     * database.
     */
    final void bindlistResult(DeviceList devicelist) {
        if (devicelist.errcode == 0) {
            UserTable mCurrentUser = App.getInstance().getCurrentUser();
            DeviceTable.deleteAll(mCurrentUser.getUid());
            for (int i = 0; i < devicelist.getData().size(); i++) {
                DeviceList.DataBean dataBean = devicelist.getData().get(i);
                DeviceTable deviceTable = new DeviceTable();
                deviceTable.setUid(mCurrentUser.getUid());
                deviceTable.setMac(dataBean.getMac());
                deviceTable.setBrush_head_day(dataBean.getBrush_head_day());
                deviceTable.setName(dataBean.getName());
                deviceTable.setUsed_day(dataBean.getUsed_day());
                deviceTable.setUsed_time(dataBean.getUsed_time());
                deviceTable.setLast_use_date(dataBean.getLast_use_date());
                deviceTable.save();
            }
            App.getInstance().setCurrentDevice(DeviceTable.getDevice(mCurrentUser.getUid()));
            mCurrentDevice = App.getInstance().getCurrentDevice();
            updateBrushData();
        }
    }

    /**
     * Does nothing until a battery frame has set percentValue, or while card 0 has no view.
     */
    private void updateBattery() {
        LinearLayout linearLayout = mCardAdapter.getCardViewAt(0);
        if (linearLayout != null && !TextUtils.isEmpty(percentValue)) {
            TextView batteryTv = (TextView) linearLayout.findViewById(R.id.tvbattery);
            batteryTv.setText(getString(R.string.battery_value, percentValue));
        }
    }

    private void updateBrushData() {
        LinearLayout linearLayout = mCardAdapter.getCardViewAt(0);
        if (linearLayout != null && mCurrentDevice != null) {
            TextView useTv = (TextView) linearLayout.findViewById(R.id.tvuse);
            TextView totalTv = (TextView) linearLayout.findViewById(R.id.tvtotal);
            // The brush-head day count fills the used_day string, and the used time fills the
            // used_time string.
            String useday = mCurrentDevice.getBrush_head_day();
            String totaltime = mCurrentDevice.getUsed_time();
            useTv.setText(getString(R.string.used_day, useday));
            totalTv.setText(getString(R.string.used_time, totaltime));
        }
    }

    /**
     * Also refreshes the battery text, so every page change reapplies the latest percentage.
     */
    private void drawPageSelectionIndicators(int mPosition) {
        updateBattery();
        if (llViewPagerDots != null) {
            llViewPagerDots.removeAllViews();
        }
        dots = new ImageView[PAGE_NUM];
        for (int i = 0; i < PAGE_NUM; i++) {
            dots[i] = new ImageView(mContext);
            if (i == mPosition) {
                dots[i].setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.circle_selimageview));
            } else {
                dots[i].setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.circle_norimageview));
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins are given in pixels, so the 6-pixel gap between dots varies with screen
            // density.
            params.setMargins(6, 0, 6, 0);
            llViewPagerDots.addView(dots[i], params);
        }

    }

    @Click({R.id.tvbrush, R.id.tvcharge})
    void OnClick(View view) {
        switch (view.getId()) {
            case R.id.tvbrush:
                showViewByButton(0);
                break;
            case R.id.tvcharge:
                showViewByButton(1);
                break;
        }

    }

    /**
     * Any position other than 0 highlights the charge button. When the page actually changes,
     * setCurrentItem also fires onPageSelected, which redraws the highlight and dots a second
     * time.
     */
    private void showViewByButton(int position) {
        switch (position) {
            case 0:

                settextbackgroud(R.id.tvbrush);
                break;
            default:

                settextbackgroud(R.id.tvcharge);
                break;
        }
        updateBrushData();
        mViewPager.setCurrentItem(position);
        drawPageSelectionIndicators(position);
    }

    /**
     * Unlike the button path, this path does not refresh the brush data.
     */
    private void showViewByScroll(int position) {
        switch (position) {
            case 0:

                settextbackgroud(R.id.tvbrush);
                break;
            default:

                settextbackgroud(R.id.tvcharge);
                break;
        }
        drawPageSelectionIndicators(position);
    }

    /**
     * Exactly one button (the one whose id matches) gets the oval background and selected colour;
     * the other is reset.
     */
    private void settextbackgroud(int viewid) {
        for (TextView tv : textViews) {
            if (tv.getId() == viewid) {
                tv.setBackgroundResource(R.drawable.shape_oval_sel);
                tv.setTextColor(selcolor);
            } else {
                // Resource id 0 removes the background.
                tv.setBackgroundResource(0);
                tv.setTextColor(notselcolor);
            }
        }

    }
}
