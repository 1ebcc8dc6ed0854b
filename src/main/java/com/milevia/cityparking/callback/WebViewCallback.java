/*
 * Lets the web fragment report page events, page titles and exhausted back history to the activity
 * hosting it.
 */
package com.milevia.cityparking.callback;

/**
 * 网页容器回调，由承载WebFragment的Activity实现
 */
public interface WebViewCallback {
    void onWebEvent(String event);

    //网页无法再返回时调用
    void onBack();

    void onTitleReceived(String title);
}
