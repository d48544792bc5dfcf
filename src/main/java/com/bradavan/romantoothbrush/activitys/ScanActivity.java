/*
 * Runs the screen for finding and binding a toothbrush over Bluetooth LE. initactivity registers a
 * scan observer and starts a scan with a 15-second timeout. Devices whose name contains "RM" fill
 * a list, and picking a row stops the scan and remembers that device. The bind button then sends
 * the device MAC and name to the server, and a zero errcode connects, saves a DeviceTable row and
 * restarts the app at MainActivity_. Four show methods switch the visible pane between no-result,
 * scanning, device list and binding, and onDestroy undoes the observer, scan and subscriptions.
 */
package com.bradavan.romantoothbrush.activitys;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradavan.romantoothbrush.App;
import com.bradavan.romantoothbrush.R;
import com.bradavan.romantoothbrush.adapters.ScanAdapter;
import com.bradavan.romantoothbrush.ble.ObserBleListener;
import com.bradavan.romantoothbrush.ble.RxBleDeviceObserver;
import com.bradavan.romantoothbrush.ble.RxBleHelper;
import com.bradavan.romantoothbrush.db.DeviceTable;
import com.bradavan.romantoothbrush.db.UserTable;
import com.bradavan.romantoothbrush.result.BaseResult;
import com.bradavan.romantoothbrush.retrofit.AccessRequestService;
import com.bradavan.romantoothbrush.retrofit.ParamsHelper;
import com.bradavan.romantoothbrush.retrofit.ServiceGenerator;
import com.bradavan.romantoothbrush.utils.Activitystack;
import com.bradavan.romantoothbrush.utils.BinaryUtils;
import com.bradavan.romantoothbrush.utils.SnackbarUtil;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.RxBleScanResult;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.ViewsById;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

@EActivity(R.layout.activity_scan)
public class ScanActivity extends BaseActivity {
    @ViewById(R.id.title_text)
    TextView mTitleView;
    /**
     * The list order follows the id order, so index 0 is the no-result pane and index 1 is the
     * scanning pane in every show method below.
     */
    @ViewsById({R.id.not_layout, R.id.scan_layout})
    List<RelativeLayout> relativeLayouts;
    @ViewById(R.id.ivscan)
    ImageView scanIv;
    @ViewById(R.id.bind_layout)
    RelativeLayout bindLayout;
    @ViewById(R.id.ivbind)
    ImageView bindIv;
    @ViewById(R.id.layoutdevice)
    LinearLayout deviceLayout;
    @ViewById(R.id.bleRecyclerView)
    RecyclerView mRecyclerView;
    @ViewById(R.id.activity_scan)
    LinearLayout parentLayout;

    private AccessRequestService accessRequestService;
    private CompositeSubscription compositeSubscription;
    private ScanAdapter mScanAdapter;
    private AnimationDrawable scananimationdrawable;
    private AnimationDrawable bindanimationdrawable;
    private RxBleHelper rxBleHelper;
    /**
     * Set only by a row's bind click; while it is null the bind button does nothing.
     */
    private RxBleDevice bindBleDevice;
    /**
     * Handed to ScanAdapter in initactivity, and read by the timeout and device-layout checks to
     * decide whether any result exists.
     */
    private List<RxBleScanResult> scanResultList;
    private DeviceTable mCurrentDevice;
    /**
     * 15 * 1000 = 15000 ms, how long a scan may find nothing before the no-result pane appears.
     */
    private static final long TIME_OUT_VALUE = 15 * 1000;
    private static final int TIME_OUT_MSG = 6;

    /**
     * Runs before view injection, so the service, subscription container and list already exist
     * when initactivity uses them.
     */
    public ScanActivity() {
        accessRequestService = ServiceGenerator.createService(AccessRequestService.class);
        compositeSubscription = new CompositeSubscription();
        scanResultList = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void initactivity() {
        mTitleView.setText(R.string.bind_tooth);
        scananimationdrawable = (AnimationDrawable) scanIv.getDrawable();
        bindanimationdrawable = (AnimationDrawable) bindIv.getDrawable();
        rxBleHelper = RxBleHelper.getInstance(this);
        rxBleHelper.addRxBleDeviceObserver(mRxBleDeviceObserver);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .build());
        mScanAdapter = new ScanAdapter(scanResultList);
        mRecyclerView.setAdapter(mScanAdapter);
        mScanAdapter.setOnBindClickListener(position -> bindClicklistner(position));
        // Started last, after the observer is registered and the adapter attached, so scan
        // callbacks always find a ready adapter.
        scanDevice();


    }

    /**
     * Stops the scan before showing the binding pane, so late scan results cannot swap the pane
     * back to the device list.
     */
    private void bindClicklistner(int position) {
        stopScan();
        showbindlayout();
        RxBleScanResult itemResult = mScanAdapter.getItemResult(position);
        bindBleDevice = itemResult.getBleDevice();
    }

    @Click({R.id.back_iv, R.id.tvretry, R.id.btnbind})
    void OnClick(View view) {
        switch (view.getId()) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.tvretry:
                scanDevice();
                break;
            case R.id.btnbind:
                if (bindBleDevice != null) {
                    String macAddress = bindBleDevice.getMacAddress();
                    Observable<BaseResult> bindObservable
                            = accessRequestService.bind(ParamsHelper.buildBind(BinaryUtils.getMac(macAddress), getDeviceName(bindBleDevice)));
                    // The request runs on an io thread and its result is delivered on the main
                    // thread, because bindResult and netFailure touch views; clearing
                    // compositeSubscription in onDestroy drops a pending reply.
                    compositeSubscription.add(bindObservable.observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(o -> bindResult(o), t -> netFailure(t)));
                }
                break;
        }
    }

    final void netFailure(Throwable throwable) {
        super.netfailure(throwable, parentLayout);
    }

    /**
     * errcode 0 means success: connect to the chosen MAC, then persist it; any other code only
     * shows the server's errmsg and leaves the binding pane open.
     */
    final void bindResult(BaseResult baseResult) {
        if (baseResult.errcode == 0) {
            rxBleHelper.connect(bindBleDevice.getMacAddress());
            bindsuccess();
        } else {
            SnackbarUtil.ShowShortAlertSnackbar(parentLayout, baseResult.errmsg);
        }
    }

    /**
     * Stores the new device with its used-time, used-day and brush-head-day counters all set to
     * "0", owned by the current user's uid.
     */
    private void bindsuccess() {
        UserTable mCurrentUser = App.getInstance().getCurrentUser();
        DeviceTable device = new DeviceTable();
        device.setMac(BinaryUtils.getMac(bindBleDevice.getMacAddress()));
        device.setUid(mCurrentUser.getUid());
        device.setName(getDeviceName(bindBleDevice));
        device.setUsed_time("0");
        device.setUsed_day("0");
        device.setBrush_head_day("0");
        device.save();
        // The current device is read back from the database by uid rather than using the unsaved
        // local object.
        App.getInstance().setCurrentDevice(DeviceTable.getDevice(mCurrentUser.getUid()));
        ObserBleListener.getInstance().reconnect();//重连
        // All tracked activities are finished before MainActivity_ starts, so it opens as a new
        // screen with no earlier screens behind it.
        Activitystack.finishAll();
        Intent intent = new Intent(this, MainActivity_.class);
        startActivity(intent);
    }

    private RxBleDeviceObserver mRxBleDeviceObserver = new RxBleDeviceObserver() {
        @Override
        public void onScanBleDevice(RxBleScanResult rxBleScanResult) {
            super.onScanBleDevice(rxBleScanResult);
            Log.d(TAG, "onScanBleDevice: "+rxBleScanResult.getBleDevice().getName());
            // Devices with no advertised name are skipped, and among named ones only names
            // containing "RM" are listed.
            if (rxBleScanResult.getBleDevice().getName() != null) {
                if (rxBleScanResult.getBleDevice().getName().contains("RM")) {
                    // The list pane appears only once scanResultList already holds a result and
                    // that pane is still hidden, which stops the scanning animation.
                    if (scanResultList.size() > 0 && deviceLayout.getVisibility() == View.GONE) {
                        showdevicelayout();
                    }
                    // Duplicate advertisements are dropped by comparing MAC addresses, so each
                    // device appears once however often it is seen.
                    for (RxBleScanResult mresult : mScanAdapter.getScanList()) {
                        if (mresult.getBleDevice().getMacAddress()
                                .equals(rxBleScanResult.getBleDevice().getMacAddress())) {
                            return;
                        }
                    }
                    mScanAdapter.addResult2Adapter(rxBleScanResult);
                }
            }

        }

        @Override
        public void onConnectSuccess(RxBleConnection rxBleConnection) {
            super.onConnectSuccess(rxBleConnection);
        }

        @Override
        public void onDisconnected() {
            super.onDisconnected();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
        stopAnimation(scananimationdrawable);
        stopAnimation(bindanimationdrawable);
    }

    /**
     * Handles the delayed TIME_OUT_MSG posted by scanDevice on the thread that created this
     * activity.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == TIME_OUT_MSG) {
                // Shows the no-result pane and stops scanning only when nothing was found and that
                // pane is not already showing; otherwise the timeout is ignored.
                if (scanResultList.size() == 0 && relativeLayouts.get(0).getVisibility() == View.GONE) {
                    shownotlayout();
                    stopScan();//停止扫描
                }
            }
        }
    };

    private void scanDevice() {
        rxBleHelper.startBleScan();//开启扫描
        showscanlayout();
        //删除扫描时间
        mHandler.removeMessages(TIME_OUT_MSG);
        mHandler.sendEmptyMessageDelayed(TIME_OUT_MSG, TIME_OUT_VALUE);
    }

    private void stopScan() {
        rxBleHelper.stopBleScan();
    }

    /**
     * Each show method makes exactly one of the four panes visible and starts or stops the
     * animation that belongs to it.
     */
    private void showscanlayout() {
        startAnimation(scananimationdrawable);
        relativeLayouts.get(0).setVisibility(View.GONE);
        relativeLayouts.get(1).setVisibility(View.VISIBLE);
        deviceLayout.setVisibility(View.GONE);
        bindLayout.setVisibility(View.GONE);
    }

    private void shownotlayout() {
        stopAnimation(scananimationdrawable);
        relativeLayouts.get(0).setVisibility(View.VISIBLE);
        relativeLayouts.get(1).setVisibility(View.GONE);
        deviceLayout.setVisibility(View.GONE);
        bindLayout.setVisibility(View.GONE);
    }

    private void showdevicelayout() {
        stopAnimation(scananimationdrawable);
        relativeLayouts.get(0).setVisibility(View.GONE);
        relativeLayouts.get(1).setVisibility(View.GONE);
        deviceLayout.setVisibility(View.VISIBLE);
        bindLayout.setVisibility(View.GONE);
    }

    private void showbindlayout() {
        startAnimation(bindanimationdrawable);
        relativeLayouts.get(0).setVisibility(View.GONE);
        relativeLayouts.get(1).setVisibility(View.GONE);
        deviceLayout.setVisibility(View.GONE);
        bindLayout.setVisibility(View.VISIBLE);
    }


    /**
     * Both helpers check isRunning first, so repeated pane changes never restart a running
     * animation or stop one twice.
     */
    private void stopAnimation(AnimationDrawable animationDrawable) {
        if (animationDrawable.isRunning()) {
            animationDrawable.stop();
        }
    }

    private void startAnimation(AnimationDrawable animationDrawable) {
        if (!animationDrawable.isRunning()) {
            animationDrawable.start();
        }
    }

    /**
     * Removing the observer added in initactivity keeps scan callbacks from reaching a destroyed
     * activity, and clearing the subscriptions drops any bind reply still in flight.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        rxBleHelper.removeRxBleDeviceObserver(mRxBleDeviceObserver);
        stopScan();
        compositeSubscription.clear();
    }

    /**
     * Appends the second half of the formatted MAC to the advertised name. For example, if getMac
     * returns the 12-character "AABBCCDDEEFF" and the name is "RMx", substring(6, 12) gives
     * "DDEEFF" and the result is "RMxDDEEFF". With an odd length such as 13, the start index is 6,
     * so 7 characters are taken.
     */
    private String getDeviceName(RxBleDevice mRxBleDevice) {
        String deviceName = mRxBleDevice.getName();
        String deviceMac = BinaryUtils.getMac(mRxBleDevice.getMacAddress());
        String macname = deviceMac.substring(deviceMac.length() / 2, deviceMac.length());
        return deviceName + macname;
    }
}
