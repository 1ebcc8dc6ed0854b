package com.milevia.cityparking.fragment;

import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

class WxShareCallback implements Callback {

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
    public void onResponse(Call call, Response response) {
        try {
            // The thumbnail must be on the message before sendReq; reading the body can throw
            // IOException.
            message.thumbData = response.body().bytes();
            // sendReq is posted to the UI thread because this method is not called on it; the main
            // looper is used because the page may have been left before the thumbnail arrived.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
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
    public void onFailure(Call call, IOException e) {

    }
}
