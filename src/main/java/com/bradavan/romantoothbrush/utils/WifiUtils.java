/*
 * Returns the Wi-Fi MAC address from the system WifiManager's current connection info.
 */
package com.bradavan.romantoothbrush.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.bradavan.romantoothbrush.App;

public class WifiUtils {
    /**
     * Wi-Fi 的 MAC 地址，没有时为空字符串
     */
    public static String getMacAddress() {
        WifiManager wifiManager = (WifiManager) App.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Each step is null-checked, so a missing service or missing connection info ends in the
        // empty string.
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        String mac = info == null ? null : info.getMacAddress();
        return mac == null ? "" : mac;
    }
}
