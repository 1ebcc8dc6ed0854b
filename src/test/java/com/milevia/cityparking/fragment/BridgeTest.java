/*
 * Calls each NativeAPI method on the started main page and checks the script sent back to the
 * page, along with side effects. These include finishing the window or exiting the process, values
 * kept in SharedPreferences across a restart, permission answers, back handling, cookies, new
 * windows and the push alias.
 */
package com.milevia.cityparking.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import com.milevia.cityparking.activity.MainActivity;
import com.milevia.cityparking.activity.WebActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BridgeTest extends AppTestBase {

    @Test
    public void closeWindowFinishesAndExitAppEndsTheProcess() {
        startMain();
        api().closeWindow();
        assertTrue(activity.isFinishing());
        // exitApp ends the process through System.exit, so it runs under assertExits rather than
        // directly.
        assertExits(() -> api().exitApp());
    }

    @Test
    public void informationCallbacks() {
        startMain();
        api().getAppChannel();
        // Each answer is a script that calls a page function named after the bridge method plus
        // Callback, with string values quoted.
        assertEquals("javascript:getAppChannelCallback('newxy')", lastJs());
        api().getAppVersion();
        assertEquals("javascript:getAppVersionCallback('1.0.0')", lastJs());
        api().getDeviceInfo();
        // Device info is passed as an unquoted JSON object literal; only the order of its keys is
        // checked.
        assertTrue(lastJs(), lastJs().matches("javascript:getDeviceInfoCallback\\(\\{.*\"brand\".*\"model\".*\"systemVersion\".*\\}\\)"));
        api().getStatusBarHeight();
        assertTrue(lastJs(), lastJs().matches("javascript:getStatusBarHeightCallback\\(\\d+\\)"));
        api().getUniqueId();
        String first = lastJs();
        // 36 characters of hex digits and dashes, which is the form UUID.randomUUID() produces.
        assertTrue(first, first.matches("javascript:getUniqueIdCallback\\('[0-9a-f-]{36}'\\)"));
        // A second start reads back the stored id, so the answer must repeat exactly.
        startMain();
        api().getUniqueId();
        assertEquals(first, lastJs());
    }

    @Test
    public void policyVersionIsKeptAcrossRestarts() {
        startMain();
        api().getPolicyVersion();
        // With nothing saved yet, the page gets an empty quoted string.
        assertEquals("javascript:getPolicyVersionCallback('')", lastJs());
        api().setPolicyVersion("3");
        // The version is kept in SharedPreferences, so it survives finishing the activity and
        // starting it again.
        activity.finish();
        startMain();
        api().getPolicyVersion();
        assertEquals("javascript:getPolicyVersionCallback('3')", lastJs());
    }

    @Test
    public void requestPermissionAnswers() {
        startMain();
        grant(Manifest.permission.CAMERA);
        api().requestPermission("camera");
        assertEquals("javascript:requestPermissionCallback(true,'')", lastJs());

        api().requestPermission("camera,location,record");
        // The denial goes back through onRequestPermissionsResult, and the page then gets false
        // followed by a list of names.
        answerPermissions(false);
        assertEquals("javascript:requestPermissionCallback(false,'location,location,record')", lastJs());

        api().requestPermission("bluetooth,nfc");
        // Names that AppConfig.permissionMap does not contain are answered false at once, without
        // waiting for the user.
        assertEquals("javascript:requestPermissionCallback(false,'bluetooth,nfc')", lastJs());
    }

    @Test
    public void nativeBackButtonCanBeHandedToThePage() {
        MainActivity main = startMain();
        shadowWeb().setCanGoBack(true);
        // The flag arrives as the string "false". After that, a back press calls the page's
        // onNativeBack even while the WebView still has history.
        api().setNativeBackBtnEnable("false");
        main.onBackPressed();
        assertEquals("javascript:onNativeBack()", lastJs());
        assertEquals(0, shadowWeb().getGoBackInvocations());
    }

    @Test
    public void storeCookieForTheAppOrigin() {
        startMain();
        api().storeCookie("token", "abc123");
        // The stored cookie is expected on any path under the app's web origin.
        assertTrue(CookieManager.getInstance().getCookie("https://app.example/any").contains("token=abc123"));
    }

    @Test
    public void openInNewWindowStartsWebActivity() {
        startMain();
        api().openInNewWindow("https://parking.example/a");
        Intent one = shadowActivity().getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), one.getComponent().getClassName());
        assertEquals("https://parking.example/a", one.getStringExtra("url"));
        // When only the URL is given, nativeback defaults to true.
        assertTrue(one.getBooleanExtra("nativeback", false));

        api().openInNewWindow("https://parking.example/b", "false");
        Intent two = shadowActivity().getNextStartedActivity();
        assertEquals("https://parking.example/b", two.getStringExtra("url"));
        assertFalse(two.getBooleanExtra("nativeback", true));
        // An empty URL starts no activity.
        api().openInNewWindow("");
        assertNull(shadowActivity().getNextStartedActivity());
    }

    @Test
    public void webActivityShowsTheUrlAndClosesWhenNoHistoryIsLeft() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("url", "https://parking.example/page").putExtra("nativeback", true);
        WebActivity window = start(WebActivity.class, intent);
        // WebActivity passes its url extra to the fragment, which loads it.
        assertEquals("https://parking.example/page", shadowWeb().getLastLoadedUrl());
        shadowWeb().setCanGoBack(true);
        window.onBackPressed();
        // With history present, back goes back in the page; with none, the window finishes.
        assertEquals(1, shadowWeb().getGoBackInvocations());
        shadowWeb().setCanGoBack(false);
        window.onBackPressed();
        assertTrue(window.isFinishing());
    }

    @Test
    public void jpushAliasIsSetAndDeleted() {
        startMain();
        Context app = RuntimeEnvironment.getApplication();
        api().setJPushAlias("device-7");
        idle();
        assertEquals("device-7", app.getSharedPreferences("jpush", Context.MODE_PRIVATE).getString("alias", null));
        // An empty alias removes the stored alias instead of saving an empty string.
        api().setJPushAlias("");
        idle();
        assertNull(app.getSharedPreferences("jpush", Context.MODE_PRIVATE).getString("alias", null));
    }
}
