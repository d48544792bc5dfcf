/*
 * Shows the current toothbrush's name and its cleaning mode, and offers links to the device and
 * frequency screens plus a restore command. The mode comes from BLE notifications: a 23-byte reply
 * arrives in two pieces, so the first piece is kept as hex in dataStr until the next notification
 * completes it. Byte 9 of the joined reply sets fremode, which picks the displayed label and is
 * passed on to FrequenceActivity_. The observer is registered in initactivity and removed in
 * onDestroy.
 */
package com.bradavan.romantoothbrush.activitys;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradavan.romantoothbrush.App;
import com.bradavan.romantoothbrush.R;
import com.bradavan.romantoothbrush.ble.ObserBleListener;
import com.bradavan.romantoothbrush.ble.RxBleDeviceObserver;
import com.bradavan.romantoothbrush.ble.RxBleHelper;
import com.bradavan.romantoothbrush.db.DeviceTable;
import com.bradavan.romantoothbrush.utils.BinaryUtils;
import com.bradavan.romantoothbrush.utils.SnackbarUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_setting)
public class SettingActivity extends BaseActivity {
    public static final String FREQUENCE_MODE = "frequence_mode";

    @ViewById(R.id.title_text)
    TextView mTitleView;
    @ViewById(R.id.activity_setting)
    LinearLayout parentLayout;
    @ViewById(R.id.tvdevicename)
    TextView nameTv;
    @ViewById(R.id.tvfrequence)
    TextView frequenceTv;

    private DeviceTable currentDevice;
    private RxBleHelper mRxbleHelper;
    /**
     * Hex text of the first piece of a split reply; null or empty means no piece is waiting.
     */
    private String dataStr;
    /**
     * Stays 0 until a full mode reply has been parsed, so the frequency screen receives 0 before
     * then.
     */
    private int fremode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void initactivity() {
        mTitleView.setText(R.string.device_settings);
        currentDevice = App.getInstance().getCurrentDevice();
        mRxbleHelper = RxBleHelper.getInstance(this);
        mRxbleHelper.addRxBleDeviceObserver(mRxBleDeviceObserver);
        // Without a current device the name stays blank and no battery read is requested.
        if (currentDevice != null) {
            nameTv.setText(currentDevice.getName());
            ObserBleListener.getInstance().readbatteryData();
        }
    }

    @Click({R.id.back_iv, R.id.layoutdevice, R.id.layoutfrequence, R.id.tvrestore})
    void OnClick(View view) {
        switch (view.getId()) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.layoutdevice:
                DeviceActivity_.intent(this).start();
                break;
            case R.id.layoutfrequence:
                FrequenceActivity_.intent(this).extra(FREQUENCE_MODE, fremode).start();
                break;
            case R.id.tvrestore:
                // Restore sends operating mode "01" only while connected; otherwise a
                // not-connected snackbar appears and nothing is sent.
                if (!mRxbleHelper.isConnect()) {
                    SnackbarUtil.ShowShortAlertSnackbar(parentLayout, getString(R.string.not_connect));
                    return;
                }
                ObserBleListener.getInstance().operatingMode("01");
                break;
        }
    }

    private RxBleDeviceObserver mRxBleDeviceObserver = new RxBleDeviceObserver() {
        @Override
        public void onNotify(byte[] bytes) {
            super.onNotify(bytes);
            try {
                // A waiting piece is joined with this notification before any new piece is kept,
                // so the notification that starts a reply is never parsed on its own.
                if (!TextUtils.isEmpty(dataStr)) {
                    dataStr = dataStr + BinaryUtils.bytesToHexString(bytes);
                    byte[] newBytes = BinaryUtils.hexStringToBytes(dataStr);
                    // The joined reply is used only if it is exactly 23 bytes and byte 4 is 0x03.
                    // Any other length is thrown away, because dataStr is cleared below either
                    // way.
                    if (newBytes.length == 23) {
                        if (newBytes[4] == 0x03) {
                            fremode = newBytes[9];
                            String fretext = "";
                            // Modes 0, 1, 2, 4 and 5 have their own labels; 3 and any other value
                            // show the automatic-induction label.
                            switch (fremode) {
                                case 0:
                                    fretext = getString(R.string.auto_induction);
                                    break;
                                case 1:
                                    fretext = getString(R.string.strong_clean);
                                    break;
                                case 2:
                                    fretext = getString(R.string.sterilization_whitening);
                                    break;
                                case 4:
                                    fretext = getString(R.string.massage_the_gums);
                                    break;
                                case 5:
                                    fretext = getString(R.string.sensitive_care);
                                    break;
                                default:
                                    fretext = getString(R.string.auto_induction);
                                    break;
                            }
                            frequenceTv.setText(fretext);
                        }
                    }

                    // Cleared after every join attempt, so a bad second piece cannot spoil the
                    // next reply.
                    dataStr = null;
                }

                //判断数据是否超过20个字节
                if (bytes.length > 6 && bytes[6] + 8 > 20 && bytes[4] == 0x03) {
                    dataStr = BinaryUtils.bytesToHexString(bytes);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the observer added in initactivity so notifications stop updating this
        // screen's views after it is destroyed.
        mRxbleHelper.removeRxBleDeviceObserver(mRxBleDeviceObserver);
    }
}
