// Stand-in for the AMap navigation SDK (a navigation engine, not served by Maven Central): a
// plain navigator. It reports init success to each added listener, answers calculateDriveRoute
// with onCalculateRouteSuccess(int[]) when a start and an end are given, else with
// onCalculateRouteFailure, and records the route and the type startNavi was given. It computes
// no real route and gives no guidance.
package com.amap.api.navi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapException;
import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;

public class AMapNavi {
    private static AMapNavi instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AMapNaviListener> listeners = new ArrayList<>();
    private final List<NaviLatLng> route = new ArrayList<>();
    private int naviType = -1;
    private boolean paused;

    public static synchronized AMapNavi getInstance(Context context) throws AMapException {
        if (!NaviSetting.privacyAgreed) throw new AMapException("privacy not agreed");
        if (instance == null) instance = new AMapNavi();
        return instance;
    }

    public static synchronized void destroy() {
        if (instance != null) instance.listeners.clear();
        instance = null;
    }

    public void addAMapNaviListener(AMapNaviListener listener) {
        listeners.add(listener);
        handler.post(() -> {
            if (listeners.contains(listener)) listener.onInitNaviSuccess();
        });
    }

    /**
     * Ignored; no voice or navigation text is ever produced here.
     */
    public void setUseInnerVoice(boolean isUseInnerVoice, boolean isCallBackText) {
    }

    public int strategyConvert(boolean avoidCongestion, boolean avoidHighway, boolean avoidCost, boolean prioritiseHighway, boolean multipleRoute) {
        int strategy = 0;
        boolean[] flags = {avoidCongestion, avoidHighway, avoidCost, prioritiseHighway, multipleRoute};
        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) strategy |= 1 << i;
        }
        return strategy;
    }

    /**
     * Ignores strategy and always reports route id 12, unlike AMap, which computes a real route
     * and reports its ids.
     */
    public boolean calculateDriveRoute(List<NaviLatLng> from, List<NaviLatLng> to, List<NaviLatLng> wayPoints, int strategy) {
        boolean ok = from != null && to != null && !from.isEmpty() && !to.isEmpty()
                && !from.contains(null) && !to.contains(null);
        route.clear();
        if (ok) {
            route.add(from.get(0));
            if (wayPoints != null) route.addAll(wayPoints);
            route.add(to.get(to.size() - 1));
        }
        for (AMapNaviListener listener : new ArrayList<>(listeners)) {
            handler.post(() -> {
                if (ok) listener.onCalculateRouteSuccess(new int[]{12});
                else listener.onCalculateRouteFailure(2);
            });
        }
        return ok;
    }

    /** The start, way and end points of the last route calculated. */
    public List<NaviLatLng> getRoute() {
        return route;
    }

    /**
     * Calls no onStartNavi and gives no guidance, unlike AMap, which starts navigating along the
     * route.
     */
    public boolean startNavi(int type) {
        if (route.isEmpty()) return false;
        naviType = type;
        paused = false;
        return true;
    }

    /** The type startNavi was last given, -1 when none is running. */
    public int getNaviType() {
        return naviType;
    }

    public boolean isPaused() {
        return paused;
    }

    public void pauseNavi() {
        paused = true;
    }

    public void resumeNavi() {
        paused = false;
    }

    public void stopNavi() {
        naviType = -1;
    }
}
