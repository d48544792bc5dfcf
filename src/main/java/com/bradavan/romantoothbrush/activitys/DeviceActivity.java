/*
 * Shows the signed-in user's current brush device, or an empty state, and lets the user bind,
 * unbind or log out. After the views are bound, the screen first draws from the device cached in
 * App. It then fetches the bound-device list off the main thread and, in bindlistResult, replaces
 * the user's stored DeviceTable rows and reselects the current device. Unbinding asks for
 * confirmation, calls the server, and clears local and Bluetooth state only when the reply
 * succeeds. Each resume asks to turn Bluetooth on if it is off, and storage and coarse-location
 * permissions are requested at startup.
 */
package com.bradavan.romantoothbrush.activitys;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradavan.romantoothbrush.App;
import com.bradavan.romantoothbrush.R;
import com.bradavan.romantoothbrush.beans.DeviceList;
import com.bradavan.romantoothbrush.ble.ObserBleListener;
import com.bradavan.romantoothbrush.ble.RxBleHelper;
import com.bradavan.romantoothbrush.db.DeviceTable;
import com.bradavan.romantoothbrush.db.UserTable;
import com.bradavan.romantoothbrush.result.BaseResult;
import com.bradavan.romantoothbrush.retrofit.AccessRequestService;
import com.bradavan.romantoothbrush.retrofit.ParamsHelper;
import com.bradavan.romantoothbrush.retrofit.ServiceGenerator;
import com.bradavan.romantoothbrush.utils.Activitystack;
import com.bradavan.romantoothbrush.utils.SnackbarUtil;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@EActivity(R.layout.activity_device)
public class DeviceActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    @ViewById(R.id.activity_device)
    LinearLayout parentLayout;
    @ViewById(R.id.title_text)
    TextView mTitleView;
    @ViewById(R.id.nolayout)
    LinearLayout Nolayout;
    @ViewById(R.id.haslayout)
    LinearLayout HasLayout;
    @ViewById(R.id.back_iv)
    ImageView backIv;
    @ViewById(R.id.tvname)
    TextView nameTv;
    private AccessRequestService accessRequestService = ServiceGenerator.createService(AccessRequestService.class);
    private RxBleHelper mRxBleHelper;

    /**
     * Last device shown on screen. It can be null, and the unbind paths read it, so they are only
     * reached while a device is shown.
     */
    private DeviceTable mCurrentDevice;
    private static final int REQUEST_PERMISSION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void initactivity() {
        mTitleView.setText(R.string.my_device);
        // Draws from the cached device right away so the screen is not blank while the network
        // request runs.
        mCurrentDevice = App.getInstance().getCurrentDevice();
        if (mCurrentDevice == null) {
            setShowLayout(false);
        } else {
            nameTv.setText(mCurrentDevice.getName());
            setShowLayout(true);
        }
        // Created before getBindList, which adds its subscription to it through addSubscription.
        createCompositeSubscription();
        // Assigned here, before onResume and before any bindlistResult failure path use it.
        mRxBleHelper = RxBleHelper.getInstance(this);
        getBindList();
        requestpermission();
    }

    private void getBindList() {
        Observable<DeviceList> bindlistObservable = accessRequestService.getDeviceList(ParamsHelper.buildUserInfoParams());
        // subscribeOn runs the request on the IO scheduler, and observeOn delivers both the result
        // and the error on the main thread, because both callbacks touch views.
        Subscription bindlistSubscription = bindlistObservable.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(devicelist -> bindlistResult(devicelist), throwable -> Netfailure(throwable));
        addSubscription(bindlistSubscription);
    }

    final void bindlistResult(DeviceList devicelist) {
        // errcode 0 means success. Any other code stops scanning and shows the empty state without
        // touching stored rows.
        if (devicelist.errcode == 0) {
            UserTable mCurrentUser = App.getInstance().getCurrentUser();
            // Clears this user's rows before reinserting so the local table mirrors the server
            // list. Without it, repeated refreshes would pile up duplicates and keep unbound
            // devices.
            DeviceTable.deleteAll(mCurrentUser.getUid());
            for (DeviceList.DataBean device : devicelist.getData()) {
                DeviceTable table = new DeviceTable();
                table.setUid(mCurrentUser.getUid());
                table.setMac(device.getMac());
                table.setBrush_head_day(device.getBrush_head_day());
                table.setName(device.getName());
                table.setUsed_day(device.getUsed_day());
                table.setUsed_time(device.getUsed_time());
                table.setLast_use_date(device.getLast_use_date());
                table.save();
            }
            // Picks the current device from the rows just saved and shares it with the Bluetooth
            // listener and App, so the other screens see the same selection.
            DeviceTable currentDevice = DeviceTable.getDevice(mCurrentUser.getUid());
            ObserBleListener.getInstance().setMacString(currentDevice);
            App.getInstance().setCurrentDevice(currentDevice);
            mCurrentDevice = App.getInstance().getCurrentDevice();
            // An empty list from the server leaves no device: the empty layout is shown.
            if (mCurrentDevice != null)
                nameTv.setText(mCurrentDevice.getName());
            setShowLayout(mCurrentDevice != null);
        } else {
            mRxBleHelper.stopBleScan();
            setShowLayout(false);
        }
    }

    /**
     * Switches between the device panel and the empty panel. The back arrow is shown only while a
     * device is shown.
     */
    private void setShowLayout(boolean isshow) {
        if (isshow) {
            Nolayout.setVisibility(View.GONE);
            HasLayout.setVisibility(View.VISIBLE);
            backIv.setVisibility(View.VISIBLE);
        } else {
            Nolayout.setVisibility(View.VISIBLE);
            HasLayout.setVisibility(View.GONE);
            backIv.setVisibility(View.GONE);
        }
    }

    final void unbindresult(BaseResult baseResult) {
        // On success, local state is cleared in this order: UI, other screens, stored row, cached
        // device, then the Bluetooth link. The stored row is deleted using mCurrentDevice's uid
        // and MAC, read before App's copy is set to null.
        if (baseResult.errcode == 0) {
            setShowLayout(false);
            // Closes every other screen on the stack except this one. The match uses the name of
            // the generated DeviceActivity_ subclass, since that is the class actually running.
            Activitystack.finishOther(DeviceActivity_.class.getSimpleName());
            DeviceTable.deleteDevice(mCurrentDevice.getUid(), mCurrentDevice.getMac());
            App.getInstance().setCurrentDevice(null);
            ObserBleListener.getInstance().disconnect();
        } else {
            // A failed unbind keeps the device shown and only displays the server's message.
            SnackbarUtil.ShowShortAlertSnackbar(parentLayout, baseResult.errmsg);
        }
    }

    @Click(R.id.back_iv)
    void back() {
        finish();
    }

    final void Netfailure(Throwable throwable) {
        super.netfailure(throwable, parentLayout);
    }

    @Click({R.id.tvbind, R.id.tvlogout, R.id.tvunbind})
    void OnClick(View view) {
        switch (view.getId()) {
            case R.id.tvbind:
                ScanActivity_.intent(this).start();
                break;
            case R.id.tvlogout:
                logout();
                break;
            case R.id.tvunbind:
                // With no device shown there is nothing to unbind. This also keeps unbinddevice
                // from reading a null mCurrentDevice.
                if (mCurrentDevice != null)
                    showAlertDialog();
                break;
        }
    }

    private void unbinddevice() {
        // The device is identified to the server by its MAC only.
        Observable<BaseResult> unbindObservable = accessRequestService.unbind(ParamsHelper.buildChangeBrushHead(mCurrentDevice.getMac()));
        Subscription unbindSubscription = unbindObservable.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(baseResult -> unbindresult(baseResult), throwable -> Netfailure(throwable));
        addSubscription(unbindSubscription);
    }

    private void showAlertDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.tips).titleGravity(GravityEnum.CENTER)
                .content(R.string.unbind_tips).contentColorRes(R.color.content_dlg_color)
                .contentGravity(GravityEnum.CENTER)
                .positiveText(R.string.ok).positiveColorRes(R.color.positive_dlg_btn_color)
                .negativeText(R.string.cancel).negativeColorRes(R.color.negative_dlg_btn_color)
                .onPositive((dialog, which) -> {
                    // The request starts before the dialog closes. Its result arrives later, on
                    // the main thread, in unbindresult.
                    unbinddevice();
                    dialog.cancel();
                })
                .onNegative((dialog, which) -> dialog.cancel())
                .show();
    }

    private void logout() {
        new MaterialDialog.Builder(this)
                .content(R.string.are_you_sure_logout).contentColorRes(R.color.content_dlg_color)
                .contentGravity(GravityEnum.START)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
                .positiveText(R.string.ok).positiveColorRes(R.color.positive_dlg_btn_color)
                .negativeText(R.string.cancel).negativeColorRes(R.color.negative_dlg_btn_color)
                .onPositive((dialog, which) -> {
                    // Marks the stored user with type 2 and clears the cached user before closing
                    // all screens, so the login screen starts with no current user.
                    UserTable mCurrentUser = App.getInstance().getCurrentUser();
                    mCurrentUser.type = 2;
                    mCurrentUser.save();
                    App.getInstance().setCurrentUser(null);
                    Activitystack.finishAll();
                    Intent loginintent = new Intent(this, LoginActivity_.class);
                    startActivity(loginintent);
                    dialog.cancel();
                })
                .onNegative((dialog, which) -> dialog.cancel())
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a cancelled Bluetooth-enable request is handled here. Any other result, including a
        // granted enable, goes to the base class.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED) {
            // user declined to enable Bluetooth: the resume that follows does not ask again
            btDeclined = true;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    private int REQUEST_ENABLE_BT = 3;
    private boolean btDeclined;

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so the enable prompt reappears each time the screen returns
        // while Bluetooth is off, except straight after the user declined it.
        if (!btDeclined && !mRxBleHelper.isOpenBle(this)) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, REQUEST_ENABLE_BT);
        }
        // Reset on every resume, so the skip applies only to the single resume that follows a
        // decline. For example: decline, then resume, and no prompt appears; leave and come back,
        // and the prompt appears again.
        btDeclined = false;
    }

    /**
     * The annotation makes EasyPermissions call this method again once all permissions for code 1
     * are granted. By then hasPermissions is true and nothing more happens.
     */
    @AfterPermissionGranted(REQUEST_PERMISSION)
    private void requestpermission() {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, getString(R.string.apppermission_request), REQUEST_PERMISSION, perms);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the system result so EasyPermissions can dispatch the granted and denied
        // callbacks below and rerun the annotated method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }
}
