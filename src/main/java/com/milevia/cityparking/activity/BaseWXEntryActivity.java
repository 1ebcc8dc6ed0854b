/*
 * Receives WeChat SDK callbacks in an activity with no layout of its own. onCreate and onNewIntent
 * both pass the current intent to the SDK, which calls back onResp, and onResp turns mini-program,
 * share and login results into broadcasts before finishing. The class is abstract, so a concrete
 * subclass is what actually gets launched.
 */
package com.milevia.cityparking.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.milevia.cityparking.util.AppConfig;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public abstract class BaseWXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API handle is created with the configured app id before the first intent is parsed,
        // and onNewIntent reuses this same field.
        api= WXAPIFactory.createWXAPI(this, AppConfig.wxAppId);
        api.handleIntent(getIntent(),this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes getIntent return the newest callback rather than the
        // one that first created the activity.
        setIntent(intent);
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            String extMsg = ((WXLaunchMiniProgram.Resp) resp).extMsg;
            // Only an extMsg starting with close_wechat sends the broadcast and closes the
            // activity. MainActivity reloads its page on that broadcast, and any other
            // mini-program reply leaves this activity open.
            if(extMsg != null && extMsg.startsWith("close_wechat")){//关闭微信
                Intent intent=new Intent("ACTION_WX_MINIPROGRAM");
                sendBroadcast(intent);
                finish();
            }
        } else if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            finish();
        } else if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            // The authorization code and the error code travel as extras. Response types not
            // matched here are ignored and do not finish the activity.
            SendAuth.Resp r=(SendAuth.Resp)resp;
            Intent intent=new Intent("com.milevia.cityparking.action.wx_auth");
            intent.setPackage(getPackageName());//登录授权码只发给本应用
            intent.putExtra("errCode", resp.errCode);
            intent.putExtra("code", r.code);
            sendBroadcast(intent);
            finish();
        }
    }
}
