package com.milevia.cityparking.web;

import android.webkit.WebView;

/**
 * OCR识别与地图，由提供该能力的渠道实现
 */
public interface OcrHelper {
    void bindWebView(WebView webView);

    void openMap(String startPoint, String endPoint);

    void release();

    void scanBankCard();

    void scanIdCard(String type);
}
