/*
 * Handles the camera permission result for a scan request made from the web page. A grant starts
 * the scanner activity from the web fragment, and a denial shows a toast. The fragment is reached
 * through the JSInterface passed to the constructor.
 */
package com.milevia.cityparking.fragment;

import android.content.Intent;
import android.widget.Toast;

import com.hjq.permissions.OnPermissionCallback;
import com.milevia.lib.scannner.CaptureActivity;

import java.util.List;

class CameraPermissionCallback implements OnPermissionCallback {
    final BaseWebFragment.JSInterface jsInterface;

    CameraPermissionCallback(BaseWebFragment.JSInterface jsInterface) {
        this.jsInterface = jsInterface;
    }


    @Override
    public void onGranted(List<String> permissions, boolean all) {
        Intent intent = new Intent(jsInterface.webFragment.requireActivity(), CaptureActivity.class);
        // Request code 101 tags the scan, so its result comes back to the fragment's
        // onActivityResult under that code.
        jsInterface.webFragment.startActivityForResult(intent, 101);
    }

    @Override
    public void onDenied(List<String> permissions, boolean never) {
        Toast.makeText(jsInterface.webFragment.requireContext(), "相机权限被禁用", Toast.LENGTH_SHORT).show();
    }
}
