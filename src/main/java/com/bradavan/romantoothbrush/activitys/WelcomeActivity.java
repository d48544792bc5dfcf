/*
 * Shows a welcome screen for a fixed delay and then opens either the login screen or one of two
 * device screens. With no current user, only a delayed login message is posted. With a user, the
 * bound-device request starts and the delayed main message is posted alongside it, so the reply
 * only counts if it arrives before the delay ends. A successful reply fills datalist, replaces the
 * user's stored devices and sets the current device. The handler then reads datalist to choose the
 * next screen.
 */
package com.bradavan.romantoothbrush.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.bradavan.romantoothbrush.App;
import com.bradavan.romantoothbrush.R;
import com.bradavan.romantoothbrush.beans.DeviceList;
import com.bradavan.romantoothbrush.ble.ObserBleListener;
import com.bradavan.romantoothbrush.ble.RxBleHelper;
import com.bradavan.romantoothbrush.db.DeviceTable;
import com.bradavan.romantoothbrush.db.UserTable;
import com.bradavan.romantoothbrush.retrofit.AccessRequestService;
import com.bradavan.romantoothbrush.retrofit.ParamsHelper;
import com.bradavan.romantoothbrush.retrofit.ServiceGenerator;
import com.bradavan.romantoothbrush.utils.SnackbarUtil;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class WelcomeActivity extends AppCompatActivity {
    /**
     * Message codes for the two delayed screen changes, matched against msg.what in mHandler.
     */
    private static final int MSG_WHAT_LOGIN = 100;
    private static final int MSG_WHAT_MAIN = 200;
    /**
     * Delay in milliseconds for sendEmptyMessageDelayed, so 3000 is three seconds.
     */
    private static final int MSG_DELAYED = 3000;

    private RelativeLayout parentLayout;
    private UserTable currentUser;
    /**
     * Written by bindlistResult and read by mHandler, both on the main thread, so no locking is
     * needed.
     */
    private List<DeviceList.DataBean> datalist;
    private AccessRequestService accessRequestService = ServiceGenerator.createService(AccessRequestService.class);
    private CompositeSubscription compositeSubscription = new CompositeSubscription();

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * handleMessage runs on the main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (MSG_WHAT_LOGIN == msg.what) {
                Intent intent = new Intent(WelcomeActivity.this, LoginActivity_.class);
                startActivity(intent);
                WelcomeActivity.this.finish();
            } else if (MSG_WHAT_MAIN == msg.what) {
                Intent intent = new Intent();
                // datalist stays null when the request failed, has not answered within the delay,
                // or returned a nonzero errcode, so the user is sent to DeviceActivity_ in all
                // those cases, as with an empty list.
                if (datalist == null || datalist.isEmpty()) {
                    // A BLE scan is stopped before the device screen opens.
                    RxBleHelper.getInstance(WelcomeActivity.this).stopBleScan();
                    intent.setClass(WelcomeActivity.this, DeviceActivity_.class);
                } else {
                    intent.setClass(WelcomeActivity.this, MainActivity_.class);
                }
                startActivity(intent);
                WelcomeActivity.this.finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // translucent status bar on KitKat, translucent navigation bar from Lollipop on
        Window window = getWindow();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        setContentView(R.layout.activity_welcome);
        parentLayout = (RelativeLayout) findViewById(R.id.activity_welcome);
        currentUser = App.getInstance().getCurrentUser();
        // No stored user means login is the only route, and no network request is made.
        if (currentUser == null) {
            mHandler.sendEmptyMessageDelayed(MSG_WHAT_LOGIN, MSG_DELAYED);
        } else {
            // The request starts before the delay is posted, so both run in parallel during the
            // welcome screen.
            getBindList();
            mHandler.sendEmptyMessageDelayed(MSG_WHAT_MAIN, MSG_DELAYED);
        }
    }

    private void getBindList() {
        // The request parameters come from ParamsHelper's user info.
        Observable<DeviceList> bindlistObservable = accessRequestService.getDeviceList(ParamsHelper.buildUserInfoParams());
        // The network call runs on the io scheduler while both callbacks run on the main thread,
        // where they touch views and datalist. The subscription is kept in the composite so
        // onDestroy can clear it.
        compositeSubscription.add(bindlistObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).subscribe(this::bindlistResult, this::netfailure));
    }

    /**
     * Only shows a short snackbar. datalist keeps its old value, so the later screen choice treats
     * the failure like an empty list.
     */
    final void netfailure(Throwable throwable) {
        SnackbarUtil.ShowShortAlertSnackbar(parentLayout, getString(R.string.net_error));
    }

    final void bindlistResult(DeviceList devicelist) {
        // Any nonzero errcode leaves datalist, the database and the current device untouched.
        if (devicelist.errcode == 0) {
            datalist = devicelist.getData();
            UserTable mCurrentUser = App.getInstance().getCurrentUser();
            // The user's stored rows are deleted and then rewritten from the reply, so the table
            // holds exactly the returned list for this uid.
            DeviceTable.deleteAll(mCurrentUser.getUid());
            for (DeviceList.DataBean device : devicelist.getData()) {
                DeviceTable deviceTable = new DeviceTable();
                deviceTable.setUid(mCurrentUser.getUid());
                deviceTable.setMac(device.getMac());
                deviceTable.setBrush_head_day(device.getBrush_head_day());
                deviceTable.setName(device.getName());
                deviceTable.setUsed_day(device.getUsed_day());
                deviceTable.setUsed_time(device.getUsed_time());
                deviceTable.setLast_use_date(device.getLast_use_date());
                deviceTable.save();
            }
            // A stored device for this uid is read back after the inserts, then passed to
            // ObserBleListener and made the app's current device.
            DeviceTable currentDevice = DeviceTable.getDevice(mCurrentUser.getUid());
            //将mac地址传入后台监听服务
            ObserBleListener.getInstance().setMacString(currentDevice);
            App.getInstance().setCurrentDevice(currentDevice);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the subscriptions stops a late response from writing to the database after the
        // activity is gone, and removing the messages stops the delayed screen change.
        compositeSubscription.clear();
        mHandler.removeCallbacksAndMessages(null);
    }
}
