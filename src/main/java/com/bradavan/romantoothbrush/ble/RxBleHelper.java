/*
 * A single shared helper wraps an RxAndroidBle client to scan for, connect to and receive
 * notifications from one BLE device at a time, passing events to registered RxBleDeviceObserver
 * instances. Adapter on and off broadcasts go from BLEDeviceBroadcastReceiver into a main-looper
 * handler, which calls onBleOpen or onBleClose on observers. Scans, connections and notifications
 * are subscribed through RxJava, and their results are routed into the private on… dispatch
 * methods. A connection counts as made only after services are discovered and notifications on
 * mNotificationUUID are set up. Only then are mConnectedDevice and mRxBleConnection filled in, and
 * a DISCONNECTED state clears them again and reports onDisconnected.
 */
package com.bradavan.romantoothbrush.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bradavan.romantoothbrush.utils.BinaryUtils;
import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.RxBleDeviceServices;
import com.polidea.rxandroidble.RxBleScanResult;
import com.polidea.rxandroidble.exceptions.BleScanException;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;

public class RxBleHelper {

    /**
     * Device whose notification setup has succeeded. It is null while a connection is still being
     * set up and is cleared on DISCONNECTED; isConnect and getCurrentDevice read it.
     */
    RxBleDevice mConnectedDevice;
    /**
     * app 级别的oncontext
     */
    private Context mApplicationContext;

    private RxBleClient mRxBleClient;
    /**
     * 扫描订阅
     */
    private Subscription mScanSubscription;
    /**
     * 与某一个部件建立连接时的订阅
     */
    private Subscription mConnectSubscription;
    private CopyOnWriteArrayList<RxBleDeviceObserver> mRxBleDeviceObservers;
    private final BLEDeviceBroadcastReceiver mBroadcastReceiver;

    /**
     * Device from the latest connect call. State and setup callbacks compare their captured device
     * with it, so that events from an older device are ignored.
     */
    RxBleDevice mConnectingDevice;
    /**
     * Characteristic whose notifications onConnection subscribes to once services are discovered;
     * each payload it delivers goes to onNotify.
     */
    UUID mNotificationUUID = UUID
            .fromString("0000FFE1-0000-1000-8000-00805F9B34FB");

    /**
     * Declared volatile so the double-checked locking in getInstance never publishes a reference
     * to a partly built instance.
     */
    private static volatile RxBleHelper mInstance;
    /**
     * Codes that BLEDeviceBroadcastReceiver posts to mMyHandler; MyHandler acts only on the first
     * two.
     */
    private static final int MSG_WHAT_BLE_OFF = 0x100;
    private static final int MSG_WHAT_BLE_ON = 0x101;
    private static final int MSG_WHAT_DEVICE_DATA_OVER = 0x102;

    /**
     * Returns null until notification setup on the latest connection succeeds, and null again
     * after a DISCONNECTED state.
     */
    public RxBleConnection getRxBleConnection() {
        return mRxBleConnection;
    }

    /**
     * 当前设备的连接
     */
    RxBleConnection mRxBleConnection;
    /**
     * Only getInstance calls this. Field initializers, including mMyHandler, run before this body,
     * so the handler already exists when the receiver is registered.
     */
    private RxBleHelper(Context applicationContext) {
        mApplicationContext = applicationContext;
        mRxBleClient = RxBleClient.create(mApplicationContext);
        mRxBleDeviceObservers = new CopyOnWriteArrayList<>();
        mBroadcastReceiver =  new BLEDeviceBroadcastReceiver();
        IntentFilter intent = new IntentFilter();
        intent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mApplicationContext.registerReceiver(mBroadcastReceiver, intent);

    }
    /**
     * Only the first call's context is used, and its application context is kept rather than an
     * Activity; contexts passed in later calls are ignored.
     */
    public static RxBleHelper getInstance(Context applicationContext) {
        if (mInstance == null) {
            synchronized (RxBleHelper.class) {
                if (mInstance == null) {
                    mInstance = new RxBleHelper(applicationContext.getApplicationContext());
                }
            }
        }
        return mInstance;
    }
    /**
     * Null and duplicate listeners are ignored, so each observer is called at most once per event.
     * The copy-on-write list lets an observer add or remove itself inside a callback, because each
     * dispatch loop iterates a snapshot.
     */
    public void addRxBleDeviceObserver(RxBleDeviceObserver listener) {
        if (listener != null && !mRxBleDeviceObservers.contains(listener)) {
            mRxBleDeviceObservers.add(listener);
        }
    }

    /**
     * Null or unregistered listeners are ignored.
     */
    public void removeRxBleDeviceObserver(RxBleDeviceObserver listener) {
        if (listener != null && mRxBleDeviceObservers.contains(listener)) {
            mRxBleDeviceObservers.remove(listener);
        }
    }


    /**
     * Static, so it reaches the observers through the singleton field mInstance rather than
     * through an outer-instance reference.
     */
    private static class MyHandler extends Handler {

        public MyHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            // MSG_WHAT_DEVICE_DATA_OVER has no case and is dropped. For example, turning Bluetooth
            // off broadcasts STATE_TURNING_OFF and then STATE_OFF. The first posts
            // MSG_WHAT_DEVICE_DATA_OVER and nothing happens; the second posts MSG_WHAT_BLE_OFF,
            // and each observer gets onBleClose.
            switch (msg.what) {
                case MSG_WHAT_BLE_OFF:
                    for (RxBleDeviceObserver observer : mInstance.mRxBleDeviceObservers) {
                        observer.onBleClose();
                    }
                    break;
                case MSG_WHAT_BLE_ON:
                    for (RxBleDeviceObserver observer : mInstance.mRxBleDeviceObservers) {
                        observer.onBleOpen();
                    }
                    break;
            }
        }
    }

    /**
     * Bound to the main looper, so handleMessage and the observer calls it makes run on the main
     * thread.
     */
    private MyHandler mMyHandler = new MyHandler(Looper.getMainLooper());

    private class BLEDeviceBroadcastReceiver  extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR is the fallback when the extra is absent; like the transitional states, it
                // falls to the default branch.
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch(blueState) {
                    case BluetoothAdapter.STATE_OFF:
                        mMyHandler.sendEmptyMessage(MSG_WHAT_BLE_OFF);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        mMyHandler.sendEmptyMessage(MSG_WHAT_BLE_ON);
                        break;
                    default:
                        mMyHandler.sendEmptyMessage(MSG_WHAT_DEVICE_DATA_OVER);
                        break;
                }
            }
        }
    }


    /**
     * Does nothing unless a connection has finished notification setup, so data written before
     * that point or after DISCONNECTED is dropped.
     */
    private void onWriteToBleDevice(UUID writeUUid, byte[] data) {
        if (mRxBleConnection != null) {
            mRxBleConnection.writeCharacteristic(writeUUid, data);
        }
    }
    /**
     * Each dispatcher walks the observers in registration order; an observer that throws stops the
     * later ones from being called for that event.
     */
    private void onScanBleDevice(RxBleScanResult rxBleScanResult) {
        for (RxBleDeviceObserver observer : mRxBleDeviceObservers) {
            observer.onScanBleDevice(rxBleScanResult);
        }
    }

    private void onScanFailure(int error) {
        for (RxBleDeviceObserver observer : mRxBleDeviceObservers) {
            observer.onScanFailure(error);
        }
    }

    /**
     * Called after mConnectedDevice and mRxBleConnection are set, so observers can already use
     * getCurrentDevice and getRxBleConnection inside this callback.
     */
    final void onConnectSuccess(RxBleConnection connection) {
        for (RxBleDeviceObserver observer : mRxBleDeviceObservers) {
            observer.onConnectSuccess(connection);
        }
    }

    private void onDisconnected() {
        for (RxBleDeviceObserver observer : mRxBleDeviceObservers) {
            observer.onDisconnected();
        }
    }

    /**
     * Receives each payload from the mNotificationUUID characteristic, on the main thread.
     */
    final void onNotify(byte[] data) {
        for (RxBleDeviceObserver observer : mRxBleDeviceObservers) {
            observer.onNotify(data);
        }
    }

    public void startBleScan() {
        // A scan already running is left as is; call stopBleScan before scanning with a different
        // filter. A scan that ended with an error is started again.
        if (mScanSubscription == null || mScanSubscription.isUnsubscribed()) {
            // Results go to onScanResult and errors to onScanFailure(Throwable), both on the main
            // thread.
            mScanSubscription = mRxBleClient.scanBleDevices().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<RxBleScanResult>() {
                @Override
                public void call(RxBleScanResult rxBleScanResult) {
                    onScanResult(rxBleScanResult);
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    onScanFailure(throwable);
                }
            });
        }
    }

    /**
     * Works like startBleScan() but passes the service UUID to the client as a scan filter.
     * Because of the running-scan check, an unfiltered scan already running keeps running without
     * the filter.
     */
    public void startBleScan(UUID uuid) {
        if (mScanSubscription == null || mScanSubscription.isUnsubscribed()) {
            mScanSubscription = mRxBleClient.scanBleDevices(uuid).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<RxBleScanResult>() {
                @Override
                public void call(RxBleScanResult rxBleScanResult) {
                    onScanResult(rxBleScanResult);
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    onScanFailure(throwable);
                }
            });
        }
    }

    /**
     * Nulls the field so the next startBleScan starts a fresh scan.
     */
    public void stopBleScan() {
        if (mScanSubscription != null) {
            mScanSubscription.unsubscribe();
            mScanSubscription = null;
        }
    }

    /**
     * Returns false during service discovery and notification setup, because mConnectedDevice is
     * set only afterwards. It also returns false when the device object is still held but its
     * state is not CONNECTED.
     */
    public boolean isConnect() {
        return mConnectedDevice != null && mConnectedDevice.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED;
    }

    public RxBleDevice getCurrentDevice() {
        return mConnectedDevice;
    }

    /**
     * The address is resolved to a device by the client; a new address replaces mConnectingDevice,
     * and the earlier device's state listener stays subscribed but is no longer heard.
     */
    public void connect(String address) {
        // For example, connect(B) while A's connection is live ends A's subscription, makes B
        // mConnectingDevice and adds a state listener for B. Calling connect(B) again before B's
        // subscription ends then returns at the check below.
        RxBleDevice rxBleDevice = mRxBleClient.getBleDevice(address);
        boolean isCurrentDeviceAConnecting;
        if (mConnectingDevice != null && mConnectingDevice.equals(rxBleDevice)) {
            isCurrentDeviceAConnecting = true;
        } else {
            isCurrentDeviceAConnecting = false;
            mConnectingDevice = rxBleDevice;
        }
        // A connection still being made or held is kept for the same device and ended for another,
        // so mConnectSubscription always holds the open connection that disconnect ends.
        if (mConnectSubscription != null && !mConnectSubscription.isUnsubscribed()) {
            if (isCurrentDeviceAConnecting) {
                return;
            }
            mConnectSubscription.unsubscribe();
        }
        // autoConnect is false, so the connection is attempted directly rather than waiting for
        // the device to appear. Success goes to onConnection and failure to onConnectionError,
        // both on the main thread.
        mConnectSubscription = mConnectingDevice.establishConnection(mApplicationContext, false).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<RxBleConnection>() {
            @Override
            public void call(RxBleConnection rxBleConnection) {
                onConnection(rxBleConnection);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                onConnectionError(throwable);
            }
        });
        // 同一设备的状态监听只注册一次
        if (!isCurrentDeviceAConnecting) {
            // Captured so the listener can tell later whether its device is still the latest one.
            final RxBleDevice device = mConnectingDevice;
            mConnectingDevice.observeConnectionStateChanges().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<RxBleConnection.RxBleConnectionState>() {
                @Override
                public void call(RxBleConnection.RxBleConnectionState rxBleConnectionState) {
                    // Only the device connected last reports its state.
                    if (device.equals(mConnectingDevice)) {
                        onConnectionStateChange(rxBleConnectionState);
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    onConnectionStateError(throwable);
                }
            });
        }
    }

    /**
     * Only the not-connected case acts, by reporting onDisconnected to observers.
     */
    private void updateState() {
        boolean isConnect = isConnect();
        if (isConnect) {
        } else {
            onDisconnected();
        }
    }

    /**
     * Leaves mConnectSubscription set. The isUnsubscribed check in connect still sees it as ended,
     * and onConnectionStateChange nulls it when DISCONNECTED arrives.
     */
    public void disconnect() {
        if (mConnectSubscription != null) {
            mConnectSubscription.unsubscribe();
        }
    }

    /**
     * For example, a BleScanException with reason BLUETOOTH_DISABLED logs the enable-bluetooth
     * line and passes that reason on, while an IllegalStateException logs its text and passes -1.
     */
    private void onScanFailure(Throwable throwable) {
        int failure = -1;
        // Observers are told through onScanFailure(int): the reason of a scan exception, -1 for
        // other throwables.
        if (throwable instanceof BleScanException) {
            final BleScanException bleScanException = ((BleScanException) throwable);
            failure = bleScanException.getReason();
            // This switch only picks the log line; the value given to observers is already set
            // above.
            switch (bleScanException.getReason()) {
                case BleScanException.BLUETOOTH_NOT_AVAILABLE:
                    System.out.println("onScanFailure Bluetooth is not available");
                    break;
                case BleScanException.BLUETOOTH_DISABLED:
                    System.out.println("onScanFailure Enable bluetooth and try again");
                    break;
                case BleScanException.LOCATION_PERMISSION_MISSING:
                    System.out.println("onScanFailure On Android 6.0 location permission is required. Implement Runtime Permissions");
                    break;
                case BleScanException.LOCATION_SERVICES_DISABLED:
                    System.out.println("onScanFailure Location services needs to be enabled on Android 6.0");
                    break;
                case BleScanException.BLUETOOTH_CANNOT_START:
                default:
                    System.out.println("onScanFailure Unable to start scanning");
                    break;

            }
        } else {
            System.out.println("onScanFailure other error, " + throwable.toString());
        }
        onScanFailure(failure);
    }

    private void onScanResult(RxBleScanResult rxBleScanResult) {
        onScanBleDevice(rxBleScanResult);
        // getName can be null for a device that advertises no name, and the concatenation then
        // prints null.
        System.out.println("rxBleScanResult : name = " + rxBleScanResult.getBleDevice().getName() + "; address = " + rxBleScanResult.getBleDevice().getMacAddress());
    }

    /**
     * Runs service discovery, then notification setup on mNotificationUUID, and only after both
     * treats the device as connected.
     */
    private void onConnection(final RxBleConnection rxBleConnection) {
        System.out.println("rxBleConnection : onConnection");
        // The errors below drop the connection only while its device is still the one connected last.
        final RxBleDevice device = mConnectingDevice;
        // There is no observeOn here, so these discovery callbacks run on whatever thread the
        // library uses; the later steps switch to the main thread themselves.
        rxBleConnection.discoverServices().subscribe(new Action1<RxBleDeviceServices>() {
            @Override
            public void call(RxBleDeviceServices rxBleDeviceServices) {
                System.out.println("discoverServices onNext : " + rxBleDeviceServices.toString());
                // Emits an Observable of payloads once the notification is enabled, and that
                // emission is what marks the device as connected.
                rxBleConnection.setupNotification(mNotificationUUID).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(observable -> {
                            System.out.println("setupNotification ok");
                            mConnectedDevice = mConnectingDevice;
                            mRxBleConnection = rxBleConnection;
                            onConnectSuccess(rxBleConnection);
                            // Notification errors are only logged; they neither disconnect nor
                            // reach observers.
                            observable.observeOn(AndroidSchedulers.mainThread()).subscribe(bytes -> {
                                System.out.println("notification data is : " + bytesToHex(bytes));
                                onNotify(bytes);
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                System.out.println("notification data error : " + throwable.toString());
                                }
                            });
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                if (device.equals(mConnectingDevice)) {
                                    disconnect();
                                }
                                System.out.println("setupNotification error : " + throwable.toString());
                            }
                        });
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // As with a failed notification setup, the connection is dropped.
                if (device.equals(mConnectingDevice)) {
                    disconnect();
                }
                System.out.println("discoverServices Error : " + throwable.toString());
            }
        }, new Action0() {
            @Override
            public void call() {
                System.out.println("discoverServices : onComplete");
            }
        });
    }

    /**
     * Other errors are only logged. The match is on the throwable's text rather than its type, so
     * any throwable whose toString contains that class name ends the current connection
     * subscription.
     */
    private void onConnectionError(Throwable throwable) {
        System.out.println("rxBleConnectionError : " + throwable.toString());
        if (throwable.toString().contains("BleAlreadyConnectedException")) {
            disconnect();
        }

    }

    /**
     * Only DISCONNECTED acts; every other state is just logged.
     */
    private void onConnectionStateChange(RxBleConnection.RxBleConnectionState rxBleConnectionState) {
        System.out.println("rxBleConnectionStateChange : " + rxBleConnectionState.toString());
        if (rxBleConnectionState == RxBleConnection.RxBleConnectionState.DISCONNECTED) {
            // On DISCONNECTED the fields are cleared before updateState, so isConnect returns
            // false and observers receive onDisconnected.
            mConnectSubscription = null;
            mConnectedDevice = null;
            mRxBleConnection = null;
            updateState();
        }
    }

    private void onConnectionStateError(Throwable throwable) {
        System.out.println("rxBleConnectionState Error : " + throwable.toString());
    }

    /**
     * Used to format notification payloads for the log line in onConnection.
     */
    public String bytesToHex(byte[] bytes) {
        return BinaryUtils.bytesToHexString(bytes);
    }
    /**
     * 检查当前手机是否支持ble 蓝牙,以及是否打开
     */
    public boolean isOpenBle(Context context) {
        // BluetoothManager exists only from API 18 (JELLY_BEAN_MR2), so older systems return
        // false, as does a null context.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || context == null) {
            return false;
        }
        // 使用此方法检测手机是否支持BLE 蓝牙
        boolean isOpen = false;
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // For API level 18 and above, get a reference to
            // BluetoothAdapter through BluetoothManager.
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter myBluetoothAdapter = bluetoothManager.getAdapter();
            // A device with no Bluetooth adapter gets null here and returns false; so does an
            // adapter that is switched off.
            if (myBluetoothAdapter != null && myBluetoothAdapter.isEnabled()) {
                isOpen = true;
            }
        }

        return isOpen;
    }


}
