// Stand-in for the channel's OCR (bank card, ID card) and web-map SDK, which no registry serves:
// it keeps what it is handed (the bound WebView, the last request with its values, and whether
// it was released). It recognises no text, draws no map and binds no bridge of its own.
package com.milevia.cityparking.web;

import android.content.Context;
import android.webkit.WebView;

/**
 * OCR识别与地图
 */
public class OcrHelper {
    private final Context context;
    private WebView webView;
    private String request;//最近一次请求：bankCard、idCard、map
    private String[] values;
    private boolean released;

    public OcrHelper(Context context) {
        this.context = context;
    }

    public void bindWebView(WebView webView) {
        this.webView = webView;
    }

    public void openMap(String startPoint, String endPoint) {
        request = "map";
        values = new String[]{startPoint, endPoint};
    }

    public void release() {
        released = true;
    }

    public void scanBankCard() {
        request = "bankCard";
        values = new String[0];
    }

    public void scanIdCard(String type) {
        request = "idCard";
        values = new String[]{type};
    }
}
