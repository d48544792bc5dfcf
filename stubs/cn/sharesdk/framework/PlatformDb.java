// Stand-in for ShareSDK's PlatformDb: a user id per platform, made once and kept on this device.
package cn.sharesdk.framework;

import android.content.SharedPreferences;

import java.util.UUID;

public class PlatformDb {
    private final String platform;

    PlatformDb(String platform) {
        this.platform = platform;
    }

    public String getUserId() {
        SharedPreferences sp = ShareSDK.context.getSharedPreferences("sharesdk_stub", 0);
        String id = sp.getString(platform, null);
        if (id == null) {
            id = platform + "_" + UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(platform, id).apply();
        }
        return id;
    }
}
