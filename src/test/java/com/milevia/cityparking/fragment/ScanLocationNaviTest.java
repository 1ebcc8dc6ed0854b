/*
 * Covers the native features the page reaches through the bridge: the QR scanner, location
 * requests, page geolocation prompts, AMap navigation and the OCR helper. Scanner and location
 * tests go through startMain and api() and then answer the activity result or permission request
 * themselves. fix injects a GPS location into the shadow LocationManager before it is requested.
 * NaviActivity is built directly with its start and end extras and inspected through the AMapNavi
 * instance. The OCR test reads private fields by reflection, so it depends on the names ocrHelper,
 * request, values and released.
 */
package com.milevia.cityparking.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.enums.NaviType;
import com.amap.api.navi.model.NaviLatLng;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.milevia.cityparking.activity.NaviActivity;
import com.milevia.cityparking.newxy.R;
import com.milevia.cityparking.web.OcrHelper;
import com.milevia.lib.scannner.CaptureActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


public class ScanLocationNaviTest extends AppTestBase {
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Answers the scanner request the way CaptureActivity does, with the decoded text in the
     * "resultText" extra.
     */
    private void scanned(Intent capture, String text) {
        shadowActivity().receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("resultText", text));
    }

    @Test
    public void scannerResultGoesToThePageWithTheActor() {
        startMain();
        grant(Manifest.permission.CAMERA);
        api().openScanner();
        ShadowActivity.IntentForResult capture = shadowActivity().getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), capture.intent.getComponent().getClassName());
        // The page gets actor=carowner-app appended to the scanned url: after "?" when there is no
        // query, and after "&" when there is one, as in the id=7 case below.
        scanned(capture.intent, "https://parking.example/lot");
        // JSONObject.quote turns the expected url into a quoted JSON string literal, the form in
        // which it is passed to resolveScanner.
        assertEquals("javascript:resolveScanner(" + JSONObject.quote("https://parking.example/lot?actor=carowner-app") + ")", lastJs());
        api().openScanner();
        scanned(shadowActivity().getNextStartedActivityForResult().intent, "https://parking.example/lot?id=7");
        assertEquals("javascript:resolveScanner(" + JSONObject.quote("https://parking.example/lot?id=7&actor=carowner-app") + ")", lastJs());
    }

    @Test
    public void scannerWithoutCameraPermissionToasts() {
        startMain();
        api().openScanner();
        // Refusing the camera shows the toast instead of opening the scanner.
        answerPermissions(false);
        assertEquals("相机权限被禁用", ShadowToast.getTextOfLatestToast());
        // One queued entry is discarded here, and the assertion is that no second activity was
        // started for a result.
        shadowActivity().getNextStartedActivityForResult();
        assertNull(shadowActivity().getNextStartedActivityForResult());
    }

    @Test
    public void captureActivityReturnsTheDecodedText() {
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class).setup();
        CaptureActivity capture = controller.get();
        // A decoded QR result is fed straight into barcodeResult without a camera. The activity
        // must then finish with RESULT_OK and the text under "resultText".
        capture.barcodeResult(new BarcodeResult(new Result("https://parking.example/q", null, null, BarcodeFormat.QR_CODE), null));
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertEquals("https://parking.example/q", shadowOf(capture).getResultIntent().getStringExtra("resultText"));
    }

    private LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // simulateLocation records this as the GPS provider's latest location, which is what
        // requestLocation reports later.
        shadowOf(locationManager()).simulateLocation(location);
    }

    @Test
    public void requestLocationSendsTheFixOrZerosWhenRefused() {
        startMain();
        fix(27.1, 114.5);
        api().requestLocation();
        // A refusal still answers the page, with '0','0', so the page's callback fires either way.
        answerPermissions(false);
        assertEquals("javascript:requestLocationCallback('0','0')", lastJs());
        assertEquals("位置权限被禁用", ShadowToast.getTextOfLatestToast());

        grant(LOCATION);
        api().requestLocation();
        idle();
        // Once permission is granted, the fix set above is sent as two quoted strings, latitude
        // first: 27.1 and then 114.5.
        assertEquals("javascript:requestLocationCallback('27.1','114.5')", lastJs());
    }

    @Test
    public void pageGeolocationWaitsForTheUsersAnswer() {
        startMain();
        // The one-element array lets the lambda record the answer. It stays null until a dialog
        // button is pressed, which shows the callback waits for the user.
        Boolean[] allowed = new Boolean[1];
        shadowWeb().getWebChromeClient().onGeolocationPermissionsShowPrompt("https://other.example",
                (origin, allow, retain) -> allowed[0] = allow);
        assertNull(allowed[0]);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button reports allow as false.
        assertEquals(false, allowed[0]);
    }

    @Test
    public void locationOffAsksForSettingsThenSendsTheFixOrZeros() {
        startMain();
        grant(LOCATION);
        fix(30.5, 104.0);
        // With location switched off, requestLocation shows a dialog first, and its confirm button
        // opens the location settings screen.
        shadowOf(locationManager()).setLocationEnabled(false);
        api().requestLocation();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        ShadowActivity.IntentForResult settings = shadowActivity().getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        shadowOf(locationManager()).setLocationEnabled(true);
        // Even though the result is RESULT_CANCELED, the fix is sent because location was switched
        // on in the meantime, so the app checks the state again rather than the result code.
        shadowActivity().receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("javascript:requestLocationCallback('30.5','104.0')", lastJs());

        shadowOf(locationManager()).setLocationEnabled(false);
        api().requestLocation();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        // Cancelling the dialog answers at once with zeros.
        assertEquals("javascript:requestLocationCallback('0','0')", lastJs());
    }

    @Test
    public void startNaviOpensNavigationWithTheTwoPoints() {
        startMain();
        grant(LOCATION);
        // The arguments are longitude then latitude for the start and then the end, while
        // NaviLatLng is latitude first, so ("114.5", "27.1") becomes latitude 27.1, longitude
        // 114.5.
        api().startNavi("114.5", "27.1", "114.6", "27.2");
        Intent navi = shadowActivity().getNextStartedActivity();
        assertEquals(NaviActivity.class.getName(), navi.getComponent().getClassName());
        NaviLatLng start = navi.getParcelableExtra("startNaviLatLng");
        NaviLatLng end = navi.getParcelableExtra("endNaviLatLng");
        assertEquals(27.1, start.getLatitude(), 0);
        assertEquals(114.5, start.getLongitude(), 0);
        assertEquals(27.2, end.getLatitude(), 0);
        assertEquals(114.6, end.getLongitude(), 0);
        // A coordinate that does not parse as a number means no navigation activity is started.
        api().startNavi("east", "27.1", "114.6", "27.2");
        assertNull(shadowActivity().getNextStartedActivity());
    }

    @Test
    public void naviActivityRoutesThenGuidesAndFollowsItsLifecycle() throws Exception {
        NaviLatLng start = new NaviLatLng(27.1, 114.5);
        NaviLatLng end = new NaviLatLng(27.2, 114.6);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NaviActivity.class)
                .putExtra("startNaviLatLng", start).putExtra("endNaviLatLng", end);
        ActivityController<NaviActivity> controller = Robolectric.buildActivity(NaviActivity.class, intent).setup();
        idle();
        AMapNavi navi = AMapNavi.getInstance(controller.get());
        // The calculated route holds the two points, start and end, and guidance starts in GPS
        // mode.
        assertEquals(2, navi.getRoute().size());
        assertEquals(27.2, navi.getRoute().get(1).getLatitude(), 0);
        assertEquals(NaviType.GPS, navi.getNaviType());
        // Pausing and resuming the activity pauses and resumes navigation along with it.
        controller.pause();
        assertTrue(navi.isPaused());
        controller.resume();
        assertTrue(!navi.isPaused());
        controller.get().onNaviCancel();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        // After destroy the nav type reads -1, the same as in the next test, where guidance never
        // started.
        assertEquals(-1, navi.getNaviType());
    }

    @Test
    public void naviActivityWithoutAStartPointDoesNotGuide() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NaviActivity.class)
                .putExtra("endNaviLatLng", new NaviLatLng(27.2, 114.6));
        ActivityController<NaviActivity> controller = Robolectric.buildActivity(NaviActivity.class, intent).setup();
        idle();
        AMapNavi navi = AMapNavi.getInstance(controller.get());
        // Without startNaviLatLng no route is calculated and guidance never starts.
        assertTrue(navi.getRoute().isEmpty());
        assertEquals(-1, navi.getNaviType());
        controller.destroy();
    }

    @Test
    public void ocrAndWebMapCallsReachTheFragmentsHelper() {
        startMain();
        // Each bridge call stores its request name in request and its arguments in values,
        // overwriting the previous call's, so each assertion checks only the most recent call.
        OcrHelper ocr = (OcrHelper) ReflectionHelpers.getField(fragment, "ocrHelper");
        api().scanBankCard();
        assertEquals("bankCard", (String) ReflectionHelpers.getField(ocr, "request"));
        api().scanIDCard("front");
        assertEquals("idCard", (String) ReflectionHelpers.getField(ocr, "request"));
        assertArrayEquals(new String[]{"front"}, (String[]) ReflectionHelpers.getField(ocr, "values"));
        api().openWebviewMap("114.057865,22.543096", "113.934528,22.520040");
        assertEquals("map", (String) ReflectionHelpers.getField(ocr, "request"));
        assertArrayEquals(new String[]{"114.057865,22.543096", "113.934528,22.520040"}, (String[]) ReflectionHelpers.getField(ocr, "values"));
        // releaseSDK only sets the helper's released flag. The last request and values stay as
        // they were.
        api().releaseSDK();
        assertTrue((Boolean) ReflectionHelpers.getField(ocr, "released"));
    }
}
