/*
 * Reads the installed app's versionCode through the App instance's package manager, falling back
 * to 0.
 */
package com.bradavan.romantoothbrush.utils;

import android.content.pm.PackageManager;

import com.bradavan.romantoothbrush.App;

public class VersionUtil {
    /**
     * 应用的 versionCode
     */
    public static int getVersionCode() {
        App app = App.getInstance();
        try {
            // Flags 0 ask for no extra package details.
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
