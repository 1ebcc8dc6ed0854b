/*
 * Shows turn-by-turn driving navigation between a start point and an end point passed in the
 * intent. initData reads the points, sets the navigation SDK privacy flags, gets the shared
 * AMapNavi instance and registers this activity as its listener. The SDK then calls
 * onInitNaviSuccess, which requests a drive route, and onCalculateRouteSuccess, which starts GPS
 * guidance. Most listener callbacks are left empty, and the lifecycle methods pause, resume and
 * tear down both the navigator and its view.
 */
package com.milevia.cityparking.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.amap.api.maps.AMapException;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewListener;
import com.amap.api.navi.NaviSetting;
import com.amap.api.navi.enums.NaviType;
import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapModelCross;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviRouteNotifyData;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.milevia.cityparking.newxy.R;

import java.util.ArrayList;
import java.util.List;

public class NaviActivity extends BaseActivity implements AMapNaviListener, AMapNaviViewListener {

    private AMapNaviView naviView;
    private AMapNavi navi;
    /**
     * Becomes true only once guidance has started, so onResume resumes guidance only after a route
     * exists.
     */
    private boolean naviStarted;
    /**
     * Each point list holds at most one point taken from the intent. wayPoints always stays empty,
     * so routes have no intermediate stops.
     */
    private List<NaviLatLng> startPoints=new ArrayList<>();
    private List<NaviLatLng> endPoints=new ArrayList<>();
    private List<NaviLatLng> wayPoints=new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.activity_navi;
    }

    @Override
    public void initViews() {
        naviView = findViewById(R.id.naviView);
    }

    @Override
    public void initListeners() {

    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Intent intent=getIntent();
        // A missing extra leaves its list empty, and the route is still requested with the empty
        // list.
        if(intent.hasExtra("startNaviLatLng")){
            NaviLatLng start=intent.getParcelableExtra("startNaviLatLng");
            startPoints.add(start);
        }
        if(intent.hasExtra("endNaviLatLng")){
            NaviLatLng end=intent.getParcelableExtra("endNaviLatLng");
            endPoints.add(end);
        }
        // The privacy flags are set before the navigator instance is requested.
        NaviSetting.updatePrivacyShow(this, true, true);
        NaviSetting.updatePrivacyAgree(this, true);
        try {
            navi = AMapNavi.getInstance(this);
        } catch (AMapException e) {
            e.printStackTrace();
        }
        // If getInstance threw, navi is still null. The activity then shows a toast and closes
        // before any listener or view setup happens.
        if(navi==null){
            Toast.makeText(getApplicationContext(), "初始化导航失败", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        navi.addAMapNaviListener(this);
        navi.setUseInnerVoice(true, false);
        // The navigation view's lifecycle is forwarded by hand: onCreate here, and onResume,
        // onPause and onDestroy below.
        naviView.onCreate(savedInstanceState);
        naviView.setAMapNaviViewListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(navi!=null) {
            // Guidance stops before the shared navigator is destroyed. Both calls are skipped when
            // initialization failed.
            navi.stopNavi();
            AMapNavi.destroy();
        }
        naviView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(naviStarted) {
            navi.resumeNavi();
        }
        naviView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Guidance pauses whenever the activity leaves the foreground and resumes in onResume once
        // naviStarted is set.
        navi.pauseNavi();
        naviView.onPause();
    }

    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo aMapNaviTrafficFacilityInfo) {

    }

    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] aMapNaviTrafficFacilityInfos) {

    }

    @Override
    public void hideCross() {

    }

    @Override
    public void hideLaneInfo() {

    }

    @Override
    public void hideModeCross() {

    }

    @Override
    public void notifyParallelRoad(int i) {

    }

    /**
     * Arrival does nothing here, so the screen stays open until navigation is cancelled.
     */
    @Override
    public void onArriveDestination() {

    }

    @Override
    public void onArrivedWayPoint(int i) {

    }

    /**
     * Route failures are not reported, so the screen simply stays without guidance.
     */
    @Override
    public void onCalculateRouteFailure(int i) {

    }

    @Override
    public void onCalculateRouteFailure(AMapCalcRouteResult aMapCalcRouteResult) {

    }

    @Override
    public void onCalculateRouteSuccess(AMapCalcRouteResult aMapCalcRouteResult) {

    }

    /**
     * This overload receives the computed route ids. Any success starts guidance with real GPS
     * positions rather than emulation, and then sets naviStarted.
     */
    @Override
    public void onCalculateRouteSuccess(int[] ints) {
        navi.startNavi(NaviType.GPS);
        naviStarted=true;
    }

    @Override
    public void onEndEmulatorNavi() {

    }

    @Override
    public void onGetNavigationText(int i, String s) {

    }

    @Override
    public void onGetNavigationText(String s) {

    }

    @Override
    public void onGpsOpenStatus(boolean b) {

    }

    @Override
    public void onGpsSignalWeak(boolean b) {

    }

    @Override
    public void onInitNaviFailure() {

    }

    @Override
    public void onInitNaviSuccess() {
        // If strategyConvert throws, strategy stays 0 and that value is passed to the route
        // request instead.
        int strategy = 0;
        try {
            strategy = navi.strategyConvert(true, false, false, false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Uses the start list, the end list and the always-empty waypoint list filled in initData.
        navi.calculateDriveRoute(startPoints, endPoints, wayPoints, strategy);
    }

    @Override
    public void onLocationChange(AMapNaviLocation aMapNaviLocation) {

    }

    @Override
    public void onMapTypeChanged(int i) {

    }

    @Override
    public void onNaviInfoUpdate(NaviInfo naviInfo) {

    }

    @Override
    public void onNaviRouteNotify(AMapNaviRouteNotifyData aMapNaviRouteNotifyData) {

    }

    @Override
    public void onPlayRing(int i) {

    }

    @Override
    public void onReCalculateRouteForTrafficJam() {

    }

    @Override
    public void onReCalculateRouteForYaw() {

    }

    @Override
    public void onServiceAreaUpdate(AMapServiceAreaInfo[] aMapServiceAreaInfos) {

    }

    @Override
    public void showCross(AMapNaviCross aMapNaviCross) {

    }

    @Override
    public void showLaneInfo(AMapLaneInfo aMapLaneInfo) {

    }

    @Override
    public void showLaneInfo(AMapLaneInfo[] aMapLaneInfos, byte[] bytes, byte[] bytes1) {

    }

    @Override
    public void showModeCross(AMapModelCross aMapModelCross) {

    }

    @Override
    public void updateCameraInfo(AMapNaviCameraInfo[] aMapNaviCameraInfos) {

    }

    @Override
    public void updateIntervalCameraInfo(AMapNaviCameraInfo aMapNaviCameraInfo, AMapNaviCameraInfo aMapNaviCameraInfo1, int i) {

    }

    @Override
    public void onNaviSetting() {

    }

    /**
     * Cancelling in the navigation view closes the screen, and onDestroy then stops and destroys
     * the navigator.
     */
    @Override
    public void onNaviCancel() {
        finish();
    }

    @Override
    public boolean onNaviBackClick() {
        return false;
    }

    @Override
    public void onNaviMapMode(int i) {

    }

    @Override
    public void onNaviTurnClick() {

    }

    @Override
    public void onNextRoadClick() {

    }

    @Override
    public void onScanViewButtonClick() {

    }

    @Override
    public void onLockMap(boolean b) {

    }

    @Override
    public void onNaviViewLoaded() {

    }

    @Override
    public void onNaviViewShowMode(int i) {

    }

    /**
     * Nothing happens here, because naviStarted is set in onCalculateRouteSuccess instead.
     */
    @Override
    public void onStartNavi(int i) {

    }

    @Override
    public void onTrafficStatusUpdate() {

    }

    @Override
    public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo aimLessModeCongestionInfo) {

    }

    @Override
    public void updateAimlessModeStatistics(AimLessModeStat aimLessModeStat) {

    }
}
