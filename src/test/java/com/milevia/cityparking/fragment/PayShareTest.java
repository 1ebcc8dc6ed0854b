package com.milevia.cityparking.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.shadows.ShadowLog;

public class PayShareTest extends AppTestBase {

    private static long sentRequests() {
        return ShadowLog.getLogs().stream().filter(log -> log.msg.startsWith("sendReq")).count();
    }

    @Test
    public void aliPayAnswersUnpaidUnlessATestSaysOtherwise() throws Exception {
        startMain();
        api().payByAli("order=1");
        waitFor(() -> lastJs() != null);
        assertEquals("javascript:payResult('6001','用户取消')", lastJs());
        try {
            PayTask.setResultStatus("9000");
            api().payByAli("order=2");
            waitFor(() -> lastJs().contains("9000"));
            assertEquals("javascript:payResult('9000','支付成功')", lastJs());
        } finally {
            PayTask.setResultStatus("6001");
        }
    }

    @Test
    public void wxPayResultReachesThePage() {
        startMain();
        api().payByWx("wxpay1", "partner", "prepay", "nonce", "1700000000", "sign");
        assertEquals("wxpay1", AppConfig.wxAppId);
        assertEquals(1, sentRequests());
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        resp.errCode = -2;
        entry.onResp(resp);
        idle();
        assertTrue(entry.isFinishing());
        assertEquals("javascript:payResult('-2','用户取消')", lastJs());
        resp.errCode = -1;
        resp.errStr = "余额不足";
        Robolectric.buildActivity(WXPayEntryActivity.class).setup().get().onResp(resp);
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
        assertEquals("javascript:getOpenIdCallBack({\"errCode\":0,\"code\":\"CODE9\"})", lastJs());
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
        assertEquals(reloads + 1, shadowWeb().getReloadInvocations());
    }

    @Test
    public void shareFetchesTheThumbnailOrUsesTheLogo() throws Exception {
        startMain();
        api().share("0", "title", "desc", "", "https://parking.example/s", "wxshare1");
        assertEquals(1, sentRequests());

        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[]{1, 2, 3})));
        server.start();
        api().share("1", "title", "desc", server.url("/thumb.png").toString(), "https://parking.example/s", "wxshare1");
        assertEquals("/thumb.png", server.takeRequest().getPath());
        waitFor(() -> sentRequests() == 2);
        String unreachable = server.url("/thumb.png").toString();
        server.shutdown();

        api().share("1", "title", "desc", unreachable, "https://parking.example/s", "wxshare1");
        Thread.sleep(500);
        idle();
        assertEquals(2, sentRequests());
    }
}
