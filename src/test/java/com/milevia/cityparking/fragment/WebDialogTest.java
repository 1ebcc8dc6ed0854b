/*
 * Tests WebDialog, the modal page that the main page opens with showDialog(url, widthPercent,
 * heightPercent), and the NativeApiBridge it registers as "NativeAPI" in its own MyWebView.
 * openDialog must run first. It opens the dialog from the main page and captures the dialog, the
 * shadow of its web view and its bridge, and the other helpers use these. dialogJs idles before
 * reading, so callbacks the bridge posts have run. channel rewrites the CHANNEL meta-data in the
 * shadow package info, and the upgrade link reads that value to pick a market.
 */
package com.milevia.cityparking.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebViewClient;

import com.milevia.cityparking.activity.WebActivity;
import com.milevia.cityparking.newxy.R;
import com.milevia.cityparking.widget.MyWebView;
import com.milevia.cityparking.widget.WebDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class WebDialogTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private WebDialog dialog;
    private ShadowWebView dialogWeb;

    private WebDialog.NativeApiBridge openDialog() {
        startMain();
        api().showDialog("https://parking.example/notice", 80, 50);
        dialog = (WebDialog) ShadowDialog.getLatestDialog();
        dialogWeb = shadowOf((MyWebView) dialog.findViewById(R.id.webView));
        // The bridge is fetched from the shadow by the name it was registered under, so the tests
        // call the same object the page would.
        return (WebDialog.NativeApiBridge) dialogWeb.getJavascriptInterface("NativeAPI");
    }

    private String dialogJs() {
        idle();
        return dialogWeb.getLastEvaluatedJavascript();
    }

    @Test
    public void showDialogSizesItAndBothSidesCanClose() {
        openDialog();
        assertTrue(dialog.isShowing());
        assertEquals("https://parking.example/notice", dialogWeb.getLastLoadedUrl());
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        // The size is a percentage of the screen in integer arithmetic: on a screen 1080 pixels
        // wide, 80 gives 1080*80/100 = 864.
        assertEquals(width * 80 / 100, dialog.getWindow().getAttributes().width);
        assertEquals(height * 50 / 100, dialog.getWindow().getAttributes().height);
        // Neither back nor a touch outside closes the dialog, so it is closed only by
        // cancelDialog, whether from the main page or from the dialog itself.
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        assertFalse(((MyWebView) dialog.findViewById(R.id.webView)).getSettings().getAllowFileAccessFromFileURLs());
        api().cancelDialog();
        assertFalse(dialog.isShowing());

        api().showDialog("https://parking.example/notice", 80, 50);
        WebDialog second = (WebDialog) ShadowDialog.getLatestDialog();
        ((WebDialog.NativeApiBridge) shadowOf((MyWebView) second.findViewById(R.id.webView)).getJavascriptInterface("NativeAPI")).cancelDialog();
        idle();
        assertFalse(second.isShowing());
    }

    @Test
    public void dialogBridgeAnswersInItsOwnWebView() {
        WebDialog.NativeApiBridge bridge = openDialog();
        bridge.getAppChannel();
        // Replies go to the dialog's web view, not the main page, and dialogJs reads them from
        // there.
        assertEquals("javascript:getAppChannelCallback('newxy')", dialogJs());
        bridge.getAppVersion();
        assertEquals("javascript:getAppVersionCallback('1.0.0')", dialogJs());
        bridge.getUniqueId();
        // The id must be 36 characters of lower-case hex digits and dashes, the textual UUID
        // shape.
        assertTrue(dialogJs().matches("javascript:getUniqueIdCallback\\('[0-9a-f-]{36}'\\)"));
        bridge.setPolicyVersion("5");
        bridge.getPolicyVersion();
        assertEquals("javascript:getPolicyVersionCallback('5')", dialogJs());

        grant(Manifest.permission.CAMERA);
        bridge.requestPermission("camera");
        // A granted permission answers true with an empty name. A refused one answers false with
        // the name that was asked for, and sensor gets false without any request being answered.
        assertEquals("javascript:requestPermissionCallback(true,'')", dialogJs());
        bridge.requestPermission("file");
        answerPermissions(false);
        assertEquals("javascript:requestPermissionCallback(false,'file')", dialogJs());
        bridge.requestPermission("sensor");
        assertEquals("javascript:requestPermissionCallback(false,'sensor')", dialogJs());

        // The string "true" becomes the boolean nativeback extra on the WebActivity that is
        // started.
        bridge.openInNewWindow("https://parking.example/rules", "true");
        Intent window = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), window.getComponent().getClassName());
        assertTrue(window.getBooleanExtra("nativeback", false));
        assertExits(bridge::exitApp);
    }

    private void channel(String name) throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString("CHANNEL", name);
    }

    @Test
    public void upgradeLinkOpensTheChannelMarketOrTheBrowser() throws Exception {
        openDialog();
        WebViewClient client = dialogWeb.getWebViewClient();
        String link = "upgradeapp://update?url=https://parking.example/app.apk";
        channel("huawei");
        PackageInfo market = new PackageInfo();
        market.packageName = "com.huawei.appmarket";
        shadowOf(app.getPackageManager()).installPackage(market);
        assertTrue(client.shouldOverrideUrlLoading(null, link));
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("com.huawei.appmarket", store.getPackage());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());

        // For this channel no market package is installed, so the link's url query parameter is
        // opened instead.
        channel("xiaomi");
        assertTrue(client.shouldOverrideUrlLoading(null, link));
        assertEquals("https://parking.example/app.apk", shadowOf(app).getNextStartedActivity().getDataString());
        // Without a url parameter the jump fails with a toast, but the link is still consumed.
        assertTrue(client.shouldOverrideUrlLoading(null, "upgradeapp://update"));
        assertEquals("跳转失败", ShadowToast.getTextOfLatestToast());
        // Any other link returns false, so the web view loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(null, "https://parking.example/other"));
    }
}
