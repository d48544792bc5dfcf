/*
 * Holds process-wide state: the running application in a static reference, the logged-in user row,
 * that user's device row, and an auto-enter flag. onCreate sets up the inspection, database and
 * sharing libraries first. It then loads the user and, only when one exists, that user's device.
 * Screens then read both through getInstance().
 */
package com.bradavan.romantoothbrush;

import android.app.Application;

import cn.sharesdk.framework.ShareSDK;

import com.activeandroid.ActiveAndroid;
import com.bradavan.romantoothbrush.ble.ObserBleListener;
import com.bradavan.romantoothbrush.db.DeviceTable;
import com.bradavan.romantoothbrush.db.UserTable;
import com.facebook.stetho.Stetho;

import org.androidannotations.annotations.EApplication;

@EApplication
public class App extends Application {
    /**
     * Set in onCreate, so getInstance returns null until the application has been created.
     */
    private static App mRef;

    public static App getInstance() {
        return mRef;
    }

    private DeviceTable mCurrentDevice;
    private UserTable currentUser;

    /**
     * Starts true; BrushingActivity sets it to false when the user presses back there.
     */
    private boolean isAutoEnter = true;

    @Override
    public void onCreate() {
        super.onCreate();
        mRef  = this;
        Stetho.initializeWithDefaults(this);// 提供数据库网络查看的
        ActiveAndroid.initialize(this);// 提供数据库的
        ShareSDK.initSDK(this);// 提供第三方分享的
        // Runs after ActiveAndroid.initialize because loading the user queries the database.
        initCurrentUser();
        // Skipped when no user is stored, since initCurrentDevice dereferences currentUser for its
        // uid.
        if (currentUser !=null){
            initCurrentDevice();
        }
        ObserBleListener.getInstance();
        Thread.setDefaultUncaughtExceptionHandler(AppUncaughtExceptionHandler.getInstance());
    }

    private void initCurrentUser() {
        UserTable currentUser = UserTable.getCurrentUser();
        setCurrentUser(currentUser);
    }

    private void initCurrentDevice() {
        // The device is looked up by the current user's uid, so it changes only when a different
        // user is loaded.
        DeviceTable device = DeviceTable.getDevice(currentUser.getUid());
        setCurrentDevice(device);
    }

    public void setCurrentDevice(DeviceTable device) {
        this.mCurrentDevice = device;
    }

    public DeviceTable getCurrentDevice() {
        return mCurrentDevice;
    }

    public UserTable getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(UserTable currentUser) {
        this.currentUser = currentUser;
    }

    public boolean isAutoEnter() {
        return isAutoEnter;
    }

    public void setAutoEnter(boolean autoEnter) {
        isAutoEnter = autoEnter;
    }
}
