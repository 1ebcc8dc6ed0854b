/*
 * Handles the location permission result and answers the page through its requestLocationCallback
 * JavaScript function. A full grant with location services on starts a location fix that sends the
 * latitude and longitude to the page. With services off, the request is recorded on the fragment
 * as pending. A denial sends 0,0 and shows a toast.
 */
package com.milevia.cityparking.fragment;

import android.widget.Toast;

import com.hjq.permissions.OnPermissionCallback;
import com.milevia.cityparking.common.AppManager;

import java.util.List;

class LocationPermissionCallback implements OnPermissionCallback {
    final BaseWebFragment.JSInterface jsInterface;

    LocationPermissionCallback(BaseWebFragment.JSInterface jsInterface) {
        this.jsInterface = jsInterface;
    }

    @Override
    public void onGranted(List<String> permissions, boolean all) {
        // A partial grant does nothing here, so the page gets no callback.
        if (all) {
            //全部授权
            if (jsInterface.webFragment.checkLocationEnabled(true)) {
                AppManager.getInstance().setLocationListener((latitude, longitude) ->
                        jsInterface.webFragment.currentWebView.evaluateJavascript("javascript:requestLocationCallback('" + latitude + "','" + longitude + "')", value -> {
                        }));
                AppManager.getInstance().startLocation();
            } else {
                // The request is stored on the fragment and nothing is sent to the page yet.
                jsInterface.webFragment.pendingRequest = "requestLocation";
            }
        }
    }

    @Override
    public void onDenied(List<String> permissions, boolean never) {
        // A denial still answers the page, with both coordinates set to 0.
        jsInterface.webFragment.currentWebView.evaluateJavascript("javascript:requestLocationCallback('0','0')", value -> {
        });
        Toast.makeText(jsInterface.webFragment.requireContext(), "位置权限被禁用", Toast.LENGTH_SHORT).show();
    }
}
