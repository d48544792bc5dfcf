// Stand-in for ShareSDK's Platform: showUser authorizes at once and reports onComplete.
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {
    private final String name;
    private final PlatformDb db;
    private PlatformActionListener listener;
    private boolean authorized;

    Platform(String name) {
        this.name = name;
        db = new PlatformDb(name);
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return db;
    }

    public void setPlatformActionListener(PlatformActionListener l) {
        listener = l;
    }

    public void SSOSetting(boolean disable) {
    }

    public boolean isAuthValid() {
        return authorized;
    }

    /** Clears the authorization only; the user id stays the same. */
    public void removeAccount() {
        authorized = false;
    }

    /**
     * Completes at once with empty data; ShareSDK fetches asynchronously.
     */
    public void showUser(String account) {
        authorized = true;
        if (listener != null) listener.onComplete(this, 0, new HashMap<>());
    }
}
