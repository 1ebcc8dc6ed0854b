/*
 * Receives WeChat payment results. The SDK parses the launching or new intent and calls onResp,
 * which turns a pay response into an ACTION_WX_PAY_RESULT broadcast carrying the error code as a
 * string and a readable description, then finishes. MainActivity listens for that broadcast and
 * passes both values to its web page.
 */
package com.milevia.cityparking.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.milevia.cityparking.util.AppConfig;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public abstract class BaseWXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api= WXAPIFactory.createWXAPI(this, AppConfig.wxAppId);
        api.handleIntent(getIntent(),this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent keeps getIntent pointing at the latest callback when this
        // activity instance is reused.
        setIntent(intent);
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // Responses of any other type are ignored, and the activity stays open.
        if(resp.getType()==ConstantsAPI.COMMAND_PAY_BY_WX){
            Log.d("WXPayEntryActivity", "onPayFinish,errCode="+resp.errCode);
            Intent intent=new Intent();
            intent.setAction("ACTION_WX_PAY_RESULT");
            // The code is put as a String, and MainActivity reads it with getStringExtra, so both
            // sides must keep this type.
            intent.putExtra("errCode", String.valueOf(resp.errCode));
            String description;
            // The SDK's own errStr is used when it is present. Only an empty one falls back to a
            // fixed text chosen by code: ERR_USER_CANCEL gives the user-cancelled text, and any
            // unlisted code gives the unknown-failure text.
            if(TextUtils.isEmpty(resp.errStr)){
                switch (resp.errCode){
                    case BaseResp.ErrCode.ERR_OK:
                        description="支付成功";
                        break;
                    case BaseResp.ErrCode.ERR_COMM:
                        description="支付失败";
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        description="用户取消";
                        break;
                    default:
                        description="其他未知失败";
                        break;
                }
            }else{
                description=resp.errStr;
            }
            intent.putExtra("description", description);
            sendBroadcast(intent);
            finish();
        }
    }
}
