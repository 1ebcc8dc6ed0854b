package com.milevia.cityparking.fragment;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import e.g0;
import e.j;
import e.k;

import java.io.IOException;

class WxShareCallback implements k {

    final BaseWebFragment.JSInterface jsInterface;
    final WXMediaMessage message;
    final IWXAPI api;
    final SendMessageToWX.Req request;

    WxShareCallback(BaseWebFragment.JSInterface jsInterface, WXMediaMessage message, IWXAPI api, SendMessageToWX.Req request) {
        this.jsInterface = jsInterface;
        this.message = message;
        this.api = api;
        this.request = request;
    }

    @Override
    public void a(j call, g0 response) {
        try {
            // The thumbnail must be on the message before sendReq; reading the body can throw
            // IOException.
            byte[] thumData = response.a().e();
            message.thumbData = thumData;
            // sendReq is posted to the UI thread because this method is not called on it.
            jsInterface.webFragment.requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    api.sendReq(request);
                }
            });
        } catch (IOException e) {
            // If the body cannot be read, nothing is shared.
            e.printStackTrace();
        }

    }

    @Override
    public void b(j call, IOException e) {

    }
}
