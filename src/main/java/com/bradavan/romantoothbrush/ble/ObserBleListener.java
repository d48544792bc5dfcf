/*
 * Keeps the app linked to one stored toothbrush over BLE and sends it framed hex commands. A
 * single instance registers an observer with RxBleHelper. A scan result matching macString
 * triggers a connect, a successful connect stops scanning and sends a time sync, and a disconnect
 * restarts scanning through reconnect. Command methods build a frame with getcommon, and writedata
 * fills in its CRC and writes it to characteristic FFE1. macString, isScanning and mBleHelper are
 * static state shared by the singleton and its observer.
 */
package com.bradavan.romantoothbrush.ble;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.bradavan.romantoothbrush.App;
import com.bradavan.romantoothbrush.db.DeviceTable;
import com.bradavan.romantoothbrush.db.UserTable;
import com.bradavan.romantoothbrush.utils.BinaryUtils;
import com.bradavan.romantoothbrush.utils.DateUtils;
import com.bradavan.romantoothbrush.utils.MyUtils;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleScanResult;

import java.util.UUID;

import rx.functions.Action1;

public class ObserBleListener {
    private static final String TAG = "ObserBleListener";

    /**
     * volatile lets the double-checked locking in getInstance hand out only a fully built
     * instance.
     */
    private static volatile ObserBleListener mInstance;
    static RxBleHelper mBleHelper;
    private static String mUid;
    /**
     * 存储需要连接的蓝牙MAC地址
     */
    static String macString;
    /**
     * Message code the observer's handler uses to clear isScanning.
     */
    static int SCANSTATE = 0x11;
    /**
     * Set once a connect starts from a scan result, so later results do not start more connects;
     * cleared after 3 s or on connect success.
     */
    static boolean isScanning=false;

    /**
     * 获取实例
     */
    public static ObserBleListener getInstance() {
        if (mInstance == null) {
            synchronized (ObserBleListener.class) {
                if (mInstance == null) {
                    mInstance = new ObserBleListener();
                }
            }
        }
        return mInstance;
    }


    /**
     * Instance field initializers run before this body, so mBleDeviceObserver already exists when
     * it is registered. Scanning starts only if a user is signed in and their current device has a
     * non-empty MAC.
     */
    private ObserBleListener() {
        mBleHelper = RxBleHelper.getInstance(App.getInstance());
        mBleHelper.addRxBleDeviceObserver(mBleDeviceObserver);
        if (App.getInstance().getCurrentUser() != null) {
            mUid = App.getInstance().getCurrentUser().getUid();
            DeviceTable mDevice = App.getInstance().getCurrentDevice();
            if (mDevice != null && !mDevice.getMac().isEmpty()) {
                macString = mDevice.getMac();
                mBleHelper.startBleScan();
            }
        }
    }

    public void reconnect() {
        UserTable mUser = App.getInstance().getCurrentUser();
        // With no signed-in user or no stored device, macString is cleared and scan results no
        // longer trigger a connect.
        DeviceTable device = mUser == null ? null : DeviceTable.getDevice(mUser.getUid());
        if (device != null) {
            macString = device.getMac();
            mBleHelper.startBleScan();
        }else {
            macString=null;
        }
    }

    private RxBleDeviceObserver mBleDeviceObserver = new RxBleDeviceObserver() {
        // Bound to the main looper, so the delayed flag reset and the post-connect sync run on the
        // main thread whatever thread delivers callbacks.
        private Handler mHandler=new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what==SCANSTATE){
                    isScanning=false;
                }
            }
        };

        @Override
        public void onScanBleDevice(RxBleScanResult rxBleScanResult) {
            super.onScanBleDevice(rxBleScanResult);
            // Skips results while a connect is pending or up; for example, the target seen twice
            // within 3 s yields one connect call.
            if (!isScanning&&!mBleHelper.isConnect()) {
                String macAddress = BinaryUtils.getMac(rxBleScanResult.getBleDevice().getMacAddress());
                //扫描到指定的蓝牙设备则连接蓝牙
                if (macString != null && macString.equalsIgnoreCase(macAddress)) {
                    getInstance().connect(rxBleScanResult.getBleDevice().getMacAddress());
                    isScanning=true;
                    //3秒后重置扫描标志
                    mHandler.sendEmptyMessageDelayed(SCANSTATE,3000);
                }
            }
        }

        @Override
        public void onConnectSuccess(RxBleConnection rxBleConnection) {
            super.onConnectSuccess(rxBleConnection);
            isScanning=false;
            //停止扫描
            mBleHelper.stopBleScan();
            // Sends the time sync 300 ms after connecting; if the link drops before then,
            // sendSetData builds the frame but writes nothing.
            mHandler.postDelayed(()->{
                sendSetData();
            },300);
        }


        @Override
        public void onDisconnected() {
            super.onDisconnected();
            // Rescans for the stored device, or clears the target when there is none.
            reconnect();
        }

        @Override
        public void onNotify(byte[] bytes) {
            super.onNotify(bytes);

        }

        @Override
        public void onBleOpen() {
            super.onBleOpen();
        }

        @Override
        public void onBleClose() {
            super.onBleClose();
        }
    };

    /**
     * A null device or empty MAC keeps the previous target; no scan is started here.
     */
    public void setMacString(DeviceTable mDevice) {
        if (mDevice != null && !mDevice.getMac().isEmpty()) {
            macString = mDevice.getMac();
        }
    }

    /**
     * Connects at once without comparing against macString; the observer calls this after matching
     * the target.
     */
    public void connect(String mac) {
        mBleHelper.connect(mac);
    }



    public void disconnect() {

        if (mBleHelper.isConnect()) {
            mBleHelper.disconnect();
        }
    }

    /**
     * 设置工作模式
     *
     */
    public void operatingMode(String mode) {
        // The frame becomes A5 5A 00 00 01 00 02 00 followed by 01 and the mode hex.
        StringBuilder sb = new StringBuilder();
        getcommon(sb, "01", "02");
        sb.append("01").append(mode);
        byte[] setBytes = BinaryUtils.hexStringToBytes(sb.toString());
        // When not connected, the frame is built and dropped; the other commands behave the same
        // way.
        if (mBleHelper.isConnect()) {
            writedata(setBytes, mBleHelper.getRxBleConnection());
        }
    }

    /**
     * 设置数据同步
     */
    public void sendSetData() {
        String dateString = DateUtils.getTime();

        StringBuilder sb = new StringBuilder();
        getcommon(sb, "04", "08");

        // Two zero bytes come before the six time fields.
        sb.append("00").append("00");
        // Takes six two-character slices of dateString from index 2 to 14, skipping its first two
        // characters: i=0 reads [2,4) and i=5 reads [12,14).
        for (int i = 0; i < 6; i++) {
            sb.append(MyUtils.string2byteString(dateString.substring((i + 1) * 2, (i + 2) * 2)));
        }


        byte[] setBytes = BinaryUtils.hexStringToBytes(sb.toString());

        if (mBleHelper.isConnect()) {
            writedata(setBytes, mBleHelper.getRxBleConnection());
        }

    }

    /**
     * 读取记录数据
     */

    public void readRecord(String no) {
        StringBuilder sb = new StringBuilder();
        getcommon(sb, "06", "02");
        // Type 06 with length 02, then 01 and the record number no.
        sb.append("01").append(no);

        byte[] readBytes = BinaryUtils.hexStringToBytes(sb.toString());
        if (mBleHelper.isConnect()) {
            writedata(readBytes, mBleHelper.getRxBleConnection());
        }
    }

    /**
     * 读取电池电量
     */

    public void readbatteryData() {
        StringBuilder sb = new StringBuilder();
        getcommon(sb, "02", "03");
        // Three payload bytes, 01 00 00, matching the length 03 in the header.
        sb.append("010000");

        byte[] batteryBytes = BinaryUtils.hexStringToBytes(sb.toString());
        if (mBleHelper.isConnect()) {
            writedata(batteryBytes, mBleHelper.getRxBleConnection());
        }

    }

    /**
     * 写设备
     */
    private void writedata(byte[] mdata, final RxBleConnection connection) {

        // A null connection sends nothing.
        if (connection != null) {
            byte[] crcbyte;
            // The CRC is computed while bytes 2 and 3 still hold the 00 00 placeholders from
            // getcommon, then written over them, so its value covers zeros in those positions.
            crcbyte = MyUtils.getCrc(mdata);
            mdata[2] = crcbyte[0];
            mdata[3] = crcbyte[1];

            Log.d(TAG, "writedata: 发送的数据为 " + BinaryUtils.bytesToHexString(mdata));
            // FFE1 on the standard Bluetooth base UUID; each write is its own subscription, and
            // its result is only logged.
            connection.writeCharacteristic(UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB"), mdata)
                    .subscribe(new Action1<byte[]>() {
                        @Override
                        public void call(byte[] bytes) {
                            Log.d(TAG, "call: " + BinaryUtils.bytesToHexString(bytes));
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {

                        }
                    });

        }

    }

    private static void getcommon(StringBuilder sb, String type, String length) {

        // Eight-byte header: A5 5A, two zero bytes that writedata replaces with the CRC, then
        // type, 00, length, 00. For example, type 02 and length 03 give A5 5A 00 00 02 00 03 00.
        sb.append("A5").append("5A").append("0000").append(type).append("00").append(length).append("00");
    }
}
