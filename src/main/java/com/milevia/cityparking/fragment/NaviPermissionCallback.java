/*
 * Keeps the start and end coordinates, which arrive as strings from the web page, until the
 * location permission result comes in. On a grant, and only when the location check passes, it
 * parses them into NaviLatLng points and opens NaviActivity with both points as extras. On a
 * denial it shows a toast and does not navigate.
 */
package com.milevia.cityparking.fragment;

import android.content.Intent;
import android.widget.Toast;

import com.amap.api.navi.model.NaviLatLng;
import com.hjq.permissions.OnPermissionCallback;
import com.milevia.cityparking.activity.NaviActivity;

import java.util.List;

class NaviPermissionCallback implements OnPermissionCallback {
    final BaseWebFragment.JSInterface jsInterface;
    final String startLatitude;
    final String startLongitude;
    final String endLatitude;
    final String endLongitude;

    NaviPermissionCallback(BaseWebFragment.JSInterface jsInterface, String startLatitude, String startLongitude, String endLatitude, String endLongitude) {
        this.jsInterface = jsInterface;
        this.startLatitude = startLatitude;
        this.startLongitude = startLongitude;
        this.endLatitude = endLatitude;
        this.endLongitude = endLongitude;
    }

    @Override
    public void onGranted(List<String> permissions, boolean all) {
        // If the location check fails, nothing starts and nothing is reported to the page.
        if (jsInterface.webFragment.checkLocationEnabled(true)) {
            try {
                Intent intent = new Intent(jsInterface.webFragment.requireActivity(), NaviActivity.class);
                // parseDouble accepts text such as "31.25". Null or non-numeric text throws, the
                // catch below prints the error, and no activity opens.
                NaviLatLng start = new NaviLatLng(Double.parseDouble(startLatitude), Double.parseDouble(startLongitude));
                NaviLatLng end = new NaviLatLng(Double.parseDouble(endLatitude), Double.parseDouble(endLongitude));
                // The start and end points go to NaviActivity under these two keys.
                intent.putExtra("startNaviLatLng", start);
                intent.putExtra("endNaviLatLng", end);
                jsInterface.webFragment.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDenied(List<String> permissions, boolean never) {
        Toast.makeText(jsInterface.webFragment.requireContext(), "位置权限被禁用，无法开启导航", Toast.LENGTH_SHORT).show();
    }
}
