/*
 * Hosts the app's single web page in a WebFragment and bridges native events into it.
 * initListeners registers a receiver for the pay and mini-program broadcasts sent by the WeChat
 * entry activities; it forwards pay results to the page or reloads it. initData creates the
 * fragment and loads any http url passed in the launching intent, and onNewIntent does the same
 * for later intents. Back presses are handed to the fragment, and onBack implements a double-press
 * exit.
 */
package com.milevia.cityparking.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import cn.jpush.android.api.JPushInterface;

import com.milevia.cityparking.callback.WebViewCallback;
import com.milevia.cityparking.common.AppManager;
import com.milevia.cityparking.fragment.WebFragment;
import com.milevia.cityparking.newxy.R;

public class MainActivity extends BaseActivity implements WebViewCallback {
    /**
     * Time of the last back press that showed the exit hint. It is zero until then, so the first
     * press always just shows the hint.
     */
    private long lastBackPressTime;
    private WebFragment fragment;

    /**
     * Uses fragment, which initData assigns right after initListeners registers this receiver.
     */
    private BroadcastReceiver payResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent!=null) {
                // ACTION_WX_PAY_RESULT carries errCode and description strings from the pay entry
                // activity. ACTION_WX_MINIPROGRAM carries no extras and only triggers a reload of
                // the current page.
                if(intent.getAction().equals("ACTION_WX_PAY_RESULT")){
                    String code = intent.getStringExtra("errCode");
                    String description = intent.getStringExtra("description");
                    fragment.sendPayResult(code, description);
                }else if(intent.getAction().equals("ACTION_WX_MINIPROGRAM")){
                    fragment.reloadCurrent();
                }
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void initViews() {

    }

    @Override
    public void initListeners() {
        IntentFilter filter=new IntentFilter();
        filter.addAction("ACTION_WX_PAY_RESULT");
        // Both actions share one receiver, so onReceive must branch on the action.
        filter.addAction("ACTION_WX_MINIPROGRAM");
        //只接收持有本应用签名权限的发送方(即本应用)的广播
        registerReceiver(payResultReceiver, filter, getPackageName() + ".permission.WX_RESULT", null);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        JPushInterface.setBadgeNumber(this, 0);
        fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString("url", "https://parking.example/carowner/app/index.html");
        args.putBoolean("nativeback", false);
        fragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment);
        transaction.commit();

        // A launching url is accepted only if it is non-empty and starts with http. defaultWeb
        // stays false unless the intent carries that extra.
        if(getIntent().hasExtra("url")){
            if(fragment!=null){
                String url = getIntent().getStringExtra("url");
                boolean defaultWeb=false;
                if(getIntent().hasExtra("defaultWeb")){
                    defaultWeb=getIntent().getBooleanExtra("defaultWeb", true);
                }
                if(!TextUtils.isEmpty(url) && url.startsWith("http")) {
                    //冷启动时fragment尚未创建视图，待窗口显示后再加载
                    boolean fromNotify = defaultWeb;
                    getWindow().getDecorView().post(() -> fragment.loadUrlInCurrent(url, fromNotify));
                }
            }
        }
    }

    @Override
    public void onTitleReceived(String title) {

    }

    @Override
    public void onWebEvent(String event) {

    }

    @Override
    public void onBack() {
        // Two presses within 2000 ms exit. With presses at t=0 and t=1500 ms, the process is
        // killed; with presses at t=0 and t=2500 ms, the second press only shows the hint again
        // and restarts the window.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            this.finish();
            // After finishing, the process is killed and the VM exits, so nothing of the app keeps
            // running.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling is never called, so the fragment decides every back press.
        if (fragment != null) {
            fragment.handleNativeBack();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This mirrors the registration in initListeners; without it, the receiver would stay tied
        // to a destroyed activity.
        unregisterReceiver(payResultReceiver);
        AppManager.getInstance().clear();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This is the same url check as initData, but the url loads immediately, because a reused
        // activity already has the fragment's view.
        if(intent.hasExtra("url")){
            if(fragment!=null){
                String url = intent.getStringExtra("url");
                boolean defaultWeb=false;
                if(intent.hasExtra("defaultWeb")){
                    defaultWeb=intent.getBooleanExtra("defaultWeb", true);
                }
                if(!TextUtils.isEmpty(url) && url.startsWith("http")) {
                    fragment.loadUrlInCurrent(url, defaultWeb);
                }
            }
        }
    }
}
