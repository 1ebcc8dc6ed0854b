/*
 * Runs the payment, login, mini program and share bridge calls end to end inside Robolectric. The
 * Alipay result is set by the test, and requests to WeChat are counted from log lines. WeChat
 * results arrive through the entry activities and reach the page script by broadcast. Work that
 * finishes off the main thread is awaited with waitFor.
 */
package com.milevia.cityparking.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.alipay.sdk.app.PayTask;
import com.milevia.cityparking.newxy.wxapi.WXEntryActivity;
import com.milevia.cityparking.newxy.wxapi.WXPayEntryActivity;
import com.milevia.cityparking.util.AppConfig;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class PayShareTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    private static long sentRequests() {
        // Counts log lines that begin with sendReq; the tests use this count as the number of
        // requests sent to WeChat.
        return ShadowLog.getLogs().stream().filter(log -> log.msg.startsWith("sendReq")).count();
    }

    @Test
    public void aliPayAnswersUnpaidUnlessATestSaysOtherwise() throws Exception {
        startMain();
        api().payByAli("order=1");
        // The Alipay answer arrives off the main thread, so the test waits until a script has been
        // evaluated.
        waitFor(() -> lastJs() != null);
        // The default status 6001 reaches the page together with its cancel text.
        assertEquals("javascript:payResult('6001','用户取消')", lastJs());
        try {
            PayTask.setResultStatus("9000");
            api().payByAli("order=2");
            waitFor(() -> lastJs().contains("9000"));
            assertEquals("javascript:payResult('9000','支付成功')", lastJs());
        } finally {
            // The status is restored so that later tests see the default again.
            PayTask.setResultStatus("6001");
        }
    }

    @Test
    public void wxPayResultReachesThePage() throws Exception {
        startMain();
        api().payByWx("wxpay1", "partner", "prepay", "nonce", "1700000000", "sign");
        // The app id sent by the page is kept in AppConfig.wxAppId.
        assertEquals("wxpay1", AppConfig.wxAppId);
        assertEquals(1, sentRequests());
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        resp.errCode = -2;
        // The entry activity finishes and the result travels on to the page, with -2 described as
        // cancelled.
        entry.onResp(resp);
        idle();
        assertTrue(entry.isFinishing());
        assertEquals("javascript:payResult('-2','用户取消')", lastJs());
        resp.errCode = -1;
        // When WeChat supplies errStr, that text becomes the description.
        resp.errStr = "余额不足";
        Robolectric.buildActivity(WXPayEntryActivity.class).setup().get().onResp(resp);
        idle();
        assertEquals("javascript:payResult('-1','余额不足')", lastJs());

        // a sender without the app's signature permission, as another app is, is not heard
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        // The success payload sent here must not reach the page, so the last script is still the
        // -1 answer.
        app.createPackageContext("com.example.other", 0).sendBroadcast(new Intent("ACTION_WX_PAY_RESULT").putExtra("errCode", "0").putExtra("description", "支付成功"));
        idle();
        assertEquals("javascript:payResult('-1','余额不足')", lastJs());
    }

    @Test
    public void wxLoginCodeReachesThePage() {
        startMain();
        api().getOpenId("wxlogin1");
        assertEquals(1, sentRequests());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = "CODE9";
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        entry.onResp(resp);
        idle();
        assertTrue(entry.isFinishing());
        // The login code reaches the page as a JSON object holding errCode and code.
        assertEquals("javascript:getOpenIdCallBack({\"errCode\":0,\"code\":\"CODE9\"})", lastJs());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The result broadcast is limited to the app's own package.
        assertEquals(app.getPackageName(), sent.get(sent.size() - 1).getPackage());
    }

    @Test
    public void miniProgramClosingWeChatReloadsThePage() {
        startMain();
        api().launchWXMiniProgram("wxmini1", "gh_1", "pages/index", 0);
        assertEquals(1, sentRequests());
        int reloads = shadowWeb().getReloadInvocations();
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.extMsg = "close_wechat:done";
        Robolectric.buildActivity(WXEntryActivity.class).setup().get().onResp(resp);
        idle();
        // The close_wechat:done message reloads the page once; a null extMsg adds no reload.
        assertEquals(reloads + 1, shadowWeb().getReloadInvocations());
        resp.extMsg = null;
        Robolectric.buildActivity(WXEntryActivity.class).setup().get().onResp(resp);
        idle();
        assertEquals(reloads + 1, shadowWeb().getReloadInvocations());
    }

    @Test
    public void shareFetchesTheThumbnailOrUsesTheLogo() throws Exception {
        startMain();
        // With an empty thumbnail URL, the share request goes out at once and nothing is
        // downloaded.
        api().share("0", "title", "desc", "", "https://parking.example/s", "wxshare1");
        assertEquals(1, sentRequests());

        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[]{1, 2, 3})));
        server.start();
        api().share("1", "title", "desc", server.url("/thumb.png").toString(), "https://parking.example/s", "wxshare1");
        // The thumbnail is fetched from the given URL first; the send follows later off the main
        // thread, so the test waits for it.
        assertEquals("/thumb.png", server.takeRequest().getPath());
        waitFor(() -> sentRequests() == 2);
        String unreachable = server.url("/thumb.png").toString();
        // After shutdown, connections to the same URL are refused.
        server.shutdown();

        api().share("1", "title", "desc", unreachable, "https://parking.example/s", "wxshare1");
        Thread.sleep(500);
        idle();
        // With the download failing, no further request is sent within the half second waited.
        assertEquals(2, sentRequests());

        // the page is left before the thumbnail arrives: the share still goes out
        MockWebServer slow = new MockWebServer();
        // Delaying the headers by 300 ms leaves time to remove the fragment while the download is
        // still running.
        slow.enqueue(new MockResponse().setHeadersDelay(300, TimeUnit.MILLISECONDS).setBody(new Buffer().write(new byte[]{4})));
        slow.start();
        try {
            api().share("1", "title", "desc", slow.url("/thumb.png").toString(), "https://parking.example/s", "wxshare1");
            slow.takeRequest();
            // commitNow removes the fragment at once, before the thumbnail arrives.
            activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
            waitFor(() -> sentRequests() == 3);
        } finally {
            slow.shutdown();
        }
    }
}
