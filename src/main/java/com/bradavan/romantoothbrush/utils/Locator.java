/*
 * Reports one location to a Listener using the network provider. A missing LocationManager, a
 * missing permission or a disabled provider gives onLocationNotFound at once. A cached last-known
 * fix gives onLocationFound at once. Otherwise a single update is requested, and its result
 * arrives later on the main thread.
 */
package com.bradavan.romantoothbrush.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

/**
 * 取一次位置：先取最近已知位置，没有则请求一次更新；无权限或定位不可用时回调 onLocationNotFound。
 */
public class Locator {
    public enum Method {
        NETWORK
    }

    public interface Listener {
        void onLocationFound(Location location);

        void onLocationNotFound();
    }

    private final Context mContext;

    public Locator(Context context) {
        mContext = context;
    }

    public void getLocation(Method method, final Listener listener) {
        String provider = LocationManager.NETWORK_PROVIDER;
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // In these cases the listener is called before getLocation returns.
        if (manager == null || !hasPermission() || !manager.isProviderEnabled(provider)) {
            listener.onLocationNotFound();
            return;
        }
        // A cached fix answers at once; no new fix is requested then.
        Location last = manager.getLastKnownLocation(provider);
        if (last != null) {
            listener.onLocationFound(last);
            return;
        }
        // Callbacks run on the main looper. If no fix arrives and the provider stays enabled,
        // neither listener method is called.
        manager.requestSingleUpdate(provider, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationFound(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
                // Turning the provider off while the request waits is reported as not found.
                listener.onLocationNotFound();
            }
        }, Looper.getMainLooper());
    }

    private boolean hasPermission() {
        // Either coarse or fine location permission is accepted here.
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
