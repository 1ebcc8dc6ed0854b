/*
 * Takes one-shot location fixes for the whole app through a single location client that is built
 * lazily and then reused. Each result stops the client again, and a successful fix goes to
 * whichever listener is set at that moment. clear stops and destroys the client and drops the
 * listener, so the next startLocation builds a fresh client.
 */
package com.milevia.cityparking.common;

import android.util.Log;

import com.amap.api.location.AMapLocationClient;
import com.milevia.cityparking.App;

/**
 * 单次定位，结果交给定位监听
 */
public class AppManager {
    private static final AppManager instance = new AppManager();
    private AMapLocationClient locationClient;
    private LocationListener locationListener;

    public static AppManager getInstance() {
        return instance;
    }

    public void setLocationListener(LocationListener listener) {
        this.locationListener = listener;
    }

    public void startLocation() {
        try {
            // The client is built on App.getInstance(), so the Application's onCreate must already
            // have run.
            if (locationClient == null) {
                locationClient = new AMapLocationClient(App.getInstance());
                locationClient.setLocationListener(location -> {
                    locationClient.stopLocation();
                    // A nonzero error code is only logged, and the listener hears nothing for that
                    // fix.
                    if (location.getErrorCode() != 0) {
                        Log.e("AppManager", "location error " + location.getErrorCode() + ": " + location.getErrorInfo());
                    } else if (locationListener != null) {
                        locationListener.onLocation(location.getLatitude(), location.getLongitude());
                    }
                });
            }
            locationClient.startLocation();
        } catch (Exception e) {
            // Any exception from building or starting the client is printed and swallowed, so the
            // caller gets no sign of failure.
            e.printStackTrace();
        }
    }

    //停止并释放定位
    public void clear() {
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
            locationClient = null;
        }
        locationListener = null;
    }

    public interface LocationListener {
        void onLocation(double latitude, double longitude);
    }
}
