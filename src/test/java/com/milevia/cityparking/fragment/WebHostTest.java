/*
 * Checks how the host activity and its MyWebView containers handle links, loading and error
 * layers, pull to refresh, status bar style, file choosing, edge swipes, named containers, history
 * tags and the push broadcast. Most tests call startMain and then drive the web view client, the
 * chrome client or the bridge directly, and read results from the shadow of the current web view.
 * web() and shadowWeb() follow whichever container is on top, so they change once a new page or
 * container is shown. request builds a WebResourceRequest from a dynamic proxy, and timed
 * behaviour is checked by advancing the main looper clock by exact durations.
 */
package com.milevia.cityparking.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.milevia.cityparking.activity.PDFReaderActivity;
import com.milevia.cityparking.activity.WebActivity;
import com.milevia.cityparking.newxy.R;
import com.milevia.cityparking.widget.MyWebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

public class WebHostTest extends AppTestBase {

    /**
     * The proxy answers getUrl and isForMainFrame and returns null for every other method, so the
     * code under test is expected to call only these two.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebHostTest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url)
                        : method.getName().equals("isForMainFrame") ? mainFrame : null);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void linksOpenAppsPdfReaderOrANewDefaultPage() {
        startMain();
        assertFalse(web().getSettings().getAllowFileAccessFromFileURLs());
        WebViewClient client = shadowWeb().getWebViewClient();
        // A tel: link is handed to an ACTION_VIEW intent with the same data and is consumed.
        assertTrue(client.shouldOverrideUrlLoading(web(), request("tel:10086", true)));
        Intent dial = shadowActivity().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        // checkActivities(true) makes a start with no handler throw, so the app-scheme link below
        // reaches its failure toast and is still consumed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web(), "alipays://platformapi/startapp"));
        assertEquals("跳转失败,请检查应用是否安装", ShadowToast.getTextOfLatestToast());

        // An upper-case .PDF still counts as a PDF, and it opens PDFReaderActivity with the full
        // url.
        assertTrue(client.shouldOverrideUrlLoading(web(), request("https://parking.example/doc/a.PDF", true)));
        Intent pdf = shadowActivity().getNextStartedActivity();
        assertEquals(PDFReaderActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals("https://parking.example/doc/a.PDF", pdf.getStringExtra("url"));
        // In the main activity a plain https link returns false, so it loads in place.
        assertFalse(client.shouldOverrideUrlLoading(web(), request("https://parking.example/next", true)));

        // In WebActivity the same link is consumed and loaded in a new MyWebView stacked in
        // webContainer. Back removes that view and shows the first again instead of finishing the
        // activity.
        start(WebActivity.class, new Intent(activity, WebActivity.class).putExtra("url", "https://parking.example/w").putExtra("nativeback", true));
        MyWebView first = web();
        assertTrue(shadowWeb().getWebViewClient().shouldOverrideUrlLoading(first, request("https://parking.example/next", true)));
        assertNotSame(first, web());
        assertEquals("https://parking.example/next", shadowWeb().getLastLoadedUrl());
        assertEquals(2, ((ViewGroup) view(R.id.webContainer)).getChildCount());
        activity.onBackPressed();
        assertEquals(1, ((ViewGroup) view(R.id.webContainer)).getChildCount());
        assertEquals(first, web());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void loadingLayerAndErrorLayoutWithRetry() {
        startMain();
        WebViewClient client = shadowWeb().getWebViewClient();
        client.onPageStarted(web(), "https://parking.example/slow", null);
        // The loading layer is delayed: 1900 ms after onPageStarted it is still INVISIBLE, and by
        // 2100 ms it is VISIBLE, so the delay lies between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(View.INVISIBLE, view(R.id.fl_loading).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, view(R.id.fl_loading).getVisibility());
        // Finishing the page hides the layer again and tells the page it is shown.
        client.onPageFinished(web(), "https://parking.example/slow");
        assertEquals(View.INVISIBLE, view(R.id.fl_loading).getVisibility());
        assertEquals("javascript:onNativePageShowCallback()", lastJs());

        // The error carries the host-lookup code with the description "offline".
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "offline";
            }
        };
        // An error for a sub-resource (isForMainFrame false) leaves the error layout hidden, and
        // only a main-frame error shows it.
        client.onReceivedError(web(), request("https://parking.example/img.png", false), error);
        assertEquals(View.GONE, view(R.id.ll_error_webpage).getVisibility());
        client.onReceivedError(web(), request("https://parking.example/slow", true), error);
        assertEquals(View.VISIBLE, view(R.id.ll_error_webpage).getVisibility());
        int reloads = shadowWeb().getReloadInvocations();
        // A tap on the error layout hides it, shows the loading layer and reloads exactly once.
        view(R.id.ll_error_webpage).performClick();
        assertEquals(View.GONE, view(R.id.ll_error_webpage).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.fl_loading).getVisibility());
        assertEquals(reloads + 1, shadowWeb().getReloadInvocations());
    }

    @Test
    public void pullToRefreshFollowsThePageAndScrolling() {
        startMain();
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) view(R.id.swipeRefreshLayout);
        // Refresh is off until the page enables it. After that it is on only while the web view is
        // at the top: scrollY 400 turns it off and 0 turns it back on.
        assertFalse(refresh.isEnabled());
        api().setNativeRefreshEnable("true");
        idle();
        assertTrue(refresh.isEnabled());
        web().scrollTo(0, 400);
        assertFalse(refresh.isEnabled());
        web().scrollTo(0, 0);
        assertTrue(refresh.isEnabled());
        // Once the page disables refresh, returning to the top no longer turns it back on.
        api().setNativeRefreshEnable("false");
        idle();
        web().scrollTo(0, 0);
        assertFalse(refresh.isEnabled());
    }

    @Test
    public void pageStyleSetsStatusBar() {
        startMain();
        View decor = activity.getWindow().getDecorView();
        // Style 1 sets a transparent status bar at once and lays content out under it. The system
        // UI flags are applied after a delay, so the clock is advanced 100 ms before checking.
        api().setPageStyle(1);
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE, decor.getSystemUiVisibility());
        // Style 2 keeps that layout and adds the light status bar flag.
        api().setPageStyle(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE, decor.getSystemUiVisibility());
        // Style 0 sets a white status bar and keeps only the light status bar flag, dropping the
        // fullscreen layout.
        api().setPageStyle(0);
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, decor.getSystemUiVisibility());
    }

    @Test
    public void fileChooserReturnsThePickedUriOrNull() {
        startMain();
        // The empty array is the starting value, so the later null shows that cancelling delivered
        // null rather than never calling back.
        AtomicReference<Uri[]> picked = new AtomicReference<>(new Uri[0]);
        shadowWeb().getWebChromeClient().onShowFileChooser(web(), picked::set, null);
        Intent chooser = shadowActivity().getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri image = Uri.parse("content://media/external/images/media/5");
        // The data Uri of the result is handed back to the page as a one-element array.
        shadowActivity().receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[]{image}, picked.get());

        shadowWeb().getWebChromeClient().onShowFileChooser(web(), picked::set, null);
        shadowActivity().receiveResult(shadowActivity().getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(picked.get());
    }

    /**
     * DOWN, MOVE to the midpoint and UP, 20 ms apart and all at y 100, make a purely horizontal
     * swipe.
     */
    private void swipe(float fromX, float toX) {
        web().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        web().onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        web().onTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void edgeSwipesGoBackOrTellThePage() {
        startMain();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        shadowWeb().setCanGoBack(true);
        // A swipe from the left edge to the right goes back when there is history. A swipe from
        // the right edge leftwards tells the page with onSlideToLeft. A swipe starting mid-screen
        // does nothing, so goBack stays at 1.
        swipe(10, width - 10);
        assertEquals(1, shadowWeb().getGoBackInvocations());
        swipe(width - 10, 10);
        assertEquals("javascript:onSlideToLeft()", lastJs());
        swipe(width / 2f, width - 10);
        assertEquals(1, shadowWeb().getGoBackInvocations());
    }

    @Test
    public void containersAreCreatedShownAndNamed() {
        startMain();
        MyWebView home = web();
        // Creates the "orders" container on top, loads its url and sets its bottom margin to 50 dp
        // times density, for example 100 pixels at a density of 2.0.
        api().createOrShowContainer("orders", "https://parking.example/orders", 50);
        idle();
        assertEquals("orders", web().getWebTag());
        assertEquals("https://parking.example/orders", shadowWeb().getLastLoadedUrl());
        int margin = ((ViewGroup.MarginLayoutParams) web().getLayoutParams()).bottomMargin;
        assertEquals((int) (50 * activity.getResources().getDisplayMetrics().density), margin);
        api().getCurrentContainerTag();
        idle();
        assertEquals("javascript:getCurrentContainerTagCallback('orders')", lastJs());

        // The "default" tag shows the original home view again, moves it to the top of
        // webContainer and tells it that it is shown.
        api().createOrShowContainer("default", home.getUrl(), 0);
        idle();
        assertEquals(home, web());
        assertEquals("javascript:onNativePageShowCallback()", lastJs());
        ViewGroup container = (ViewGroup) view(R.id.webContainer);
        assertEquals(home, container.getChildAt(container.getChildCount() - 1));
        // An existing tag given a new url loads that url into the existing container.
        api().createOrShowContainer("orders", "https://parking.example/orders/2", 50);
        idle();
        assertEquals("https://parking.example/orders/2", shadowWeb().getLastLoadedUrl());
    }

    @Test
    public void webTagsAndHistory() {
        startMain();
        shadowWeb().pushEntryToHistory("https://parking.example/list");
        // setWebTag marks the current history entry. backToWebTag goes back to it, and an unknown
        // tag falls back to a single goBack.
        api().setWebTag("list");
        idle();
        shadowWeb().pushEntryToHistory("https://parking.example/detail");
        shadowWeb().pushEntryToHistory("https://parking.example/pay");
        int before = web().copyBackForwardList().getCurrentIndex();
        api().backToWebTag("list");
        idle();
        assertTrue(web().copyBackForwardList().getCurrentIndex() < before);
        int backs = shadowWeb().getGoBackInvocations();
        api().backToWebTag("unknown");
        idle();
        assertEquals(backs + 1, shadowWeb().getGoBackInvocations());
        api().clearWebHistory();
        idle();
        assertTrue(shadowWeb().wasClearHistoryCalled());
    }

    @Test
    public void pushBroadcastReachesDefaultAndPushContainers() {
        startMain();
        MyWebView home = web();
        api().createOrShowContainer("messages", "https://parking.example/messages", 0);
        idle();
        // The push broadcast runs the callback both in the default container and in the container
        // named by setPushContainerTag, which here is also the top one.
        api().setPushContainerTag("messages");
        activity.sendBroadcast(new Intent("com.milevia.cityparking.action.jpush"));
        idle();
        assertEquals("javascript:onReceiveMessageCallback()", shadowOf(home).getLastEvaluatedJavascript());
        assertEquals("javascript:onReceiveMessageCallback()", lastJs());
    }
}
