// Stand-in for the AMap location SDK (a device service, not served by Maven Central): it takes
// the newest last known fix of the platform LocationManager and hands it to the listener on the
// main thread, or error code 12 when there is none. The privacy calls and the WebView assistant
// location are plain no-ops.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

public class AMapLocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private boolean started;

    public AMapLocationClient(Context context) throws Exception {
        this.context = context.getApplicationContext();
    }

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
    }

    /**
     * Ignored here; AMap refuses to create a client until agreement is given.
     */
    public static void updatePrivacyAgree(Context context, boolean isAgree) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /**
     * Delivers one last known fix, unlike AMap, which keeps locating and calls the listener
     * repeatedly.
     */
    public void startLocation() {
        started = true;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getAllProviders()) {
            try {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (best == null || fix.getTime() > best.getTime())) best = fix;
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        AMapLocation location = best != null ? new AMapLocation(best) : new AMapLocation(12, "no location fix");
        handler.post(() -> {
            if (started && listener != null) listener.onLocationChanged(location);
        });
    }

    public void stopLocation() {
        started = false;
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    public void startAssistantLocation(WebView webView) {
    }

    public void stopAssistantLocation() {
    }
}
