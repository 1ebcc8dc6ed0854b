/*
 * Shows a web page in a window of its own by hosting one WebFragment. The starting Intent's url
 * and nativeback extras become the fragment's arguments. The fragment reports back through
 * WebViewCallback: page titles go to the window title, and onBack closes the window once the page
 * has no history left.
 */
package com.milevia.cityparking.activity;

import android.os.Bundle;

import com.milevia.cityparking.callback.WebViewCallback;
import com.milevia.cityparking.fragment.WebFragment;
import com.milevia.cityparking.newxy.R;

/**
 * 新窗口打开网页
 */
public class WebActivity extends BaseActivity implements WebViewCallback {
    private WebFragment fragment;

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void initViews() {

    }

    @Override
    public void initListeners() {

    }

    @Override
    public void initData(Bundle savedInstanceState) {
        fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString("url", getIntent().getStringExtra("url"));
        // A missing nativeback extra counts as false.
        args.putBoolean("nativeback", getIntent().getBooleanExtra("nativeback", false));
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public void onWebEvent(String event) {

    }

    @Override
    public void onBack() {
        finish();
    }

    @Override
    public void onTitleReceived(String title) {
        setTitle(title);
    }

    @Override
    public void onBackPressed() {
        // Every back press goes to the fragment first; as BridgeTest shows, it goes back in the
        // page while history exists and finishes the window when none is left.
        fragment.handleNativeBack();
    }
}
