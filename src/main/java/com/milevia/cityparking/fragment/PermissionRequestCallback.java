/*
 * Sends the result of a general permission request back to the page through its
 * requestPermissionCallback JavaScript function. A full grant answers true with an empty list and
 * checks location services when coarse location is among the granted permissions. A denial answers
 * false with a comma-separated list of short tags for the denied permissions.
 */
package com.milevia.cityparking.fragment;

import com.hjq.permissions.OnPermissionCallback;

import java.util.List;

class PermissionRequestCallback implements OnPermissionCallback {
    final BaseWebFragment.JSInterface jsInterface;

    PermissionRequestCallback(BaseWebFragment.JSInterface jsInterface) {
        this.jsInterface = jsInterface;
    }

    @Override
    public void onGranted(List<String> permissions, boolean all) {
        // A partial grant sends nothing from here, so the page gets no callback.
        if (all) {
            //权限全部授权
            jsInterface.webFragment.currentWebView.evaluateJavascript("javascript:requestPermissionCallback(true,'')", value -> {
            });
            //权限请求回调为true的话，可能包含定位权限
            if (permissions.contains("android.permission.ACCESS_COARSE_LOCATION")) {
                // Only ACCESS_COARSE_LOCATION triggers this check; fine location alone does not.
                jsInterface.webFragment.checkLocationEnabled(true);
            }
        }
    }

    @Override
    public void onDenied(List<String> permissions, boolean never) {
        //在业务层过滤sd卡权限
        if (permissions.contains("android.permission.WRITE_EXTERNAL_STORAGE")) {
            // This removes the entry from the list the library passed in, so write storage is
            // never reported. If it was the only denial, the page gets false with an empty list.
            permissions.remove("android.permission.WRITE_EXTERNAL_STORAGE");
        }
        StringBuffer deniedList = new StringBuffer();
        // Each permission maps to one tag by a substring of its lowercased name, checked in this
        // order. For example, CAMERA and ACCESS_FINE_LOCATION give "camera,location". A name that
        // matches no tag adds nothing but still gets its comma.
        for (int i = 0; i < permissions.size(); i++) {
            String permission = permissions.get(i).toLowerCase();
            if (permission.contains("camera")) {
                deniedList.append("camera");
            } else if (permission.contains("location")) {
                deniedList.append("location");
            } else if (permission.contains("external_storage")) {
                deniedList.append("file");
            } else if (permission.contains("phone_state")) {
                deniedList.append("phone_state");
            } else if (permission.contains("record_audio")) {
                deniedList.append("record");
            }
            if (i < permissions.size() - 1) {
                deniedList.append(",");
            }
        }
        jsInterface.webFragment.currentWebView.evaluateJavascript("javascript:requestPermissionCallback(false,'" + deniedList.toString() + "')", value -> {
        });
    }
}
