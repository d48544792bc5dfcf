// Stands in for the toothbrush device (one brush, "RM01"), played through Robolectric's Bluetooth shadows:
// it advertises, accepts the connection, keeps the frames the app writes and answers them as the brush does.
package com.bradavan.romantoothbrush.brush;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.bradavan.romantoothbrush.utils.MyUtils;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

public class BrushStub {
    private static final UUID FFE0 = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB"),
            FFE1 = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB"),
            CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    /** Its address, "AA:BB:CC:DD:EE:FF" (the API stand-in binds a MAC to one user: use one per test). */
    public final String mac;
    /** Mode byte and battery level (out of 42) the brush reports; mode follows the app's mode frames. */
    public volatile int mode, battery = 42;
    /** When set, the next service discovery fails (and the flag is cleared). */
    public volatile boolean failDiscovery;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final List<byte[]> writes = new CopyOnWriteArrayList<>();
    private final Queue<byte[]> records = new ConcurrentLinkedQueue<>();
    private volatile LocalDateTime clock;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    private BluetoothGattCharacteristic ffe1;
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Also sets up the phone side: Bluetooth on, location on, location permission granted. */
    public BrushStub(String mac) {
        this.mac = mac;
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName("RM01");
        shadowOf(device).setGattConnectionInterceptor(g -> {
            BluetoothGattService service = new BluetoothGattService(FFE0, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            ffe1 = new BluetoothGattCharacteristic(FFE1, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            ffe1.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
            service.addCharacteristic(ffe1);
            shadowOf(g).addDiscoverableService(service);
            shadowOf(g).allowCharacteristicNotification(ffe1);
            app = shadowOf(g).getGattCallback();
            shadowOf(g).setGattCallback(new Radio());
            gatt = g;
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            shadowOf(g).notifyConnection(mac);
        });
    }

    /** Delivers one advertisement to the app's LE scan, once the scan has started (10 s limit). */
    public void advertise() {
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(adapter).getLeScanCallbacks().isEmpty()) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("the app does not scan");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks())
            callback.onLeScan(device, -50, new byte[]{5, 9, 'R', 'M', '0', '1'});
    }

    /** Stores a brushing record: start time, seconds brushed, the two frequency nibbles in one byte, their times. */
    public void addRecord(LocalDateTime at, int seconds, int frequencies, int time1, int time2) {
        records.add(new byte[]{(byte) (at.getYear() % 100), (byte) at.getMonthValue(), (byte) at.getDayOfMonth(),
                (byte) at.getHour(), (byte) at.getMinute(), (byte) seconds, 0, (byte) frequencies, (byte) time1, (byte) time2});
    }

    /** A live brushing packet: seconds brushed so far (delivered when the main looper runs). */
    public void sendBrushing(int seconds) {
        byte[] b = frame(5, 9, 17);
        b[16] = (byte) seconds;
        send(b);
    }

    /** The frames the app wrote with a valid CRC, in order. */
    public List<byte[]> writes() {
        return writes;
    }

    /** The brush's clock as last set by a time sync frame, or null. */
    public LocalDateTime clock() {
        return clock;
    }

    public boolean connected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    private void received(byte[] f) {
        if (f == null || f.length < 8 || f[0] != (byte) 0xA5 || f[1] != 0x5A) return;
        byte[] crc = f.clone();
        crc[2] = crc[3] = 0;
        crc = MyUtils.getCrc(crc);
        if (crc[0] != f[2] || crc[1] != f[3]) return;
        writes.add(f.clone());
        switch (f[4]) {
            case 4:
                clock = LocalDateTime.of(2000 + f[10], f[11], f[12], f[13], f[14], f[15]);
                break;
            case 1:
                mode = f[9];
                break;
            case 2: {
                byte[] b = frame(3, 15, 23);
                b[8] = 1;
                b[9] = (byte) mode;
                b[22] = (byte) battery;
                send(b);
                break;
            }
            case 6: {
                byte[] b = frame(7, 11, 19), r = records.poll();
                if (r != null) {
                    System.arraycopy(r, 0, b, 8, r.length);
                    b[18] = (byte) (records.size() + 1);
                }
                send(b);
                break;
            }
        }
    }

    private static byte[] frame(int type, int length, int size) {
        byte[] b = new byte[size];
        b[0] = (byte) 0xA5;
        b[1] = 0x5A;
        b[4] = (byte) type;
        b[6] = (byte) length;
        return b;
    }

    /**
     * Fills in the CRC and notifies in parts of at most 20 bytes, from the main looper: as over a real radio,
     * the answer comes after the app's current callback (which may still be subscribing to notifications).
     */
    private void send(byte[] b) {
        byte[] crc = MyUtils.getCrc(b);
        b[2] = crc[0];
        b[3] = crc[1];
        main.post(() -> {
            for (int i = 0; i < b.length; i += 20) {
                byte[] part = Arrays.copyOfRange(b, i, Math.min(b.length, i + 20));
                ffe1.setValue(part);
                app.onCharacteristicChanged(gatt, ffe1, part);
            }
        });
    }

    /** Passes the radio's callbacks on to the app's BLE library; a write is answered once the library has seen it. */
    private class Radio extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            app.onConnectionStateChange(g, status, state);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            boolean fail = failDiscovery;
            failDiscovery = false;
            app.onServicesDiscovered(g, fail ? BluetoothGatt.GATT_FAILURE : status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] f = c.getValue();
            app.onCharacteristicWrite(g, c, status);
            received(f);
        }
    }
}
