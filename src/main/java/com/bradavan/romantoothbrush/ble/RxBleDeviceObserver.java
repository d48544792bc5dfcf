/*
 * Base callback class for BLE scan, connection, notification and adapter on/off events; every
 * method is empty, so subclasses override only the events they need.
 */
package com.bradavan.romantoothbrush.ble;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleScanResult;

/**
 * 蓝牙状态回调
 */
public class RxBleDeviceObserver {
    /**
     * 扫描到蓝牙
     */
    public void onScanBleDevice(RxBleScanResult rxBleScanResult) {

    }

    /**
     * 扫描失败
     */
    public void onScanFailure(int failure) {

    }

    /**
     * 连接成功
     */
    public void onConnectSuccess(RxBleConnection connection) {

    }

    /**
     * 连接断开
     */
    public void onDisconnected() {

    }

    /**
     * 收到通知包
     */
    public void onNotify(byte[] data) {

    }

    /**
     * Like the other hooks, it does nothing unless overridden.
     */
    public void onBleClose() {

    }

    public void onBleOpen() {

    }
}
