/*
 * Shows a fixed-size web page in a centered dialog that the user cannot dismiss, and lets the
 * page's script call into the app through a JavaScript bridge. The window is sized in onCreate
 * from the screen size and the percentages given to the constructor. onCreate then configures the
 * WebView and installs a client that intercepts the upgradeapp scheme and shows an error overlay
 * when the main page fails to load; the URL is loaded last. Bridge methods run on a WebView
 * thread, not the main thread, so most of them post a numbered message to the handler field. The
 * handler runs on the main thread and answers by calling a named global callback function in the
 * page. The dialog must have been shown, so that onCreate has set webView, before any bridge call
 * arrives.
 */
package com.milevia.cityparking.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.milevia.cityparking.activity.WebActivity;
import com.milevia.cityparking.common.DeviceInfo;
import com.milevia.cityparking.common.PolicyManager;
import com.milevia.cityparking.newxy.R;
import com.milevia.cityparking.util.AppConfig;
import com.milevia.cityparking.util.AppFileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WebDialog extends Dialog {

    /**
     * Loaded only once, at the end of onCreate; the error overlay reloads the current page through
     * webView rather than reusing this field.
     */
    private String url;
    private MyWebView webView;
    /**
     * Percent of the screen's pixel width and height. Multiplying before dividing keeps integer
     * precision: 80 and 60 on a 1080x2400 screen give 864x1440.
     */
    private int widthPercent, heightPercent;
    private LinearLayout errorLayout;

    public WebDialog(Context context, String url, int widthPercent, int heightPercent) {
        super(context, R.style.centerDialogStyle);
        this.url = url;
        this.widthPercent = widthPercent;
        this.heightPercent = heightPercent;
    }

    private void openByBrowser(Uri uri) {
        try {
            String data = uri.toString();
            //使用系统的浏览器打开链接
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.split("url=")[1]));
            System.out.println("openByBrowser -> " + data.split("url=")[1]);
            getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "跳转失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true only for the upgradeapp scheme, which tells the WebView not to load it; any
     * other URI returns false and loads normally. The build channel picks a store package, which
     * is opened only if it is installed; one channel chooses by device brand instead, and every
     * other case falls back to openByBrowser.
     */
    private boolean handleUpgradeScheme(Uri uri) {
        String channel = AppFileUtils.getAppChannel(getContext());
        if (uri.getScheme().equals("upgradeapp")) {
            if (channel.equals("oppo") && AppFileUtils.isAppInstalled(getContext(), "com.oppo.market")) {
                AppFileUtils.openAppMarket(getContext(), getContext().getPackageName(), "com.oppo.market");
            } else if (channel.equals("huawei") && AppFileUtils.isAppInstalled(getContext(), "com.huawei.appmarket")) {
                AppFileUtils.openAppMarket(getContext(), getContext().getPackageName(), "com.huawei.appmarket");
            } else if (channel.equals("xiaomi") && AppFileUtils.isAppInstalled(getContext(), "com.xiaomi.market")) {
                AppFileUtils.openAppMarket(getContext(), getContext().getPackageName(), "com.xiaomi.market");
            } else if (channel.equals("360") && AppFileUtils.isAppInstalled(getContext(), "com.qihoo.appstore")) {
                AppFileUtils.openAppMarket(getContext(), getContext().getPackageName(), "com.qihoo.appstore");
            } else if (channel.equals("tencent") && AppFileUtils.isAppInstalled(getContext(), "com.tencent.android.qqdownloader")) {
                AppFileUtils.openAppMarket(getContext(), getContext().getPackageName(), "com.tencent.android.qqdownloader");
            } else if (channel.equals("guiyang")) {
                // Lowercased so that the brand comparisons below ignore case.
                String brand = Build.BRAND.toLowerCase();
                if (brand.equals("oppo") && AppFileUtils.isAppInstalled(getContext(), "com.oppo.market")) {
                    AppFileUtils.openAppMarket(getContext(), getContext().getPackageName(), "com.oppo.market");
                } else if (brand.equals("huawei") && AppFileUtils.isAppInstalled(getContext(), "com.huawei.appmarket")) {
                    AppFileUtils.openAppMarket(getContext(), getContext().getPackageName(), "com.huawei.appmarket");
                } else if (brand.equals("xiaomi") && AppFileUtils.isAppInstalled(getContext(), "com.xiaomi.market")) {
                    AppFileUtils.openAppMarket(getContext(), getContext().getPackageName(), "com.xiaomi.market");
                } else {
                    openByBrowser(uri);
                }
            } else {
                openByBrowser(uri);
            }

            // True even if the launch failed, since openByBrowser reports its own failure with a
            // toast and the WebView must still not navigate to the scheme.
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_webview);

        Window window = getWindow();

        // A transparent window background lets the layout's own background and shape show around
        // the content.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setGravity(Gravity.CENTER);

        WindowManager.LayoutParams params = window.getAttributes();
        int width = getContext().getResources().getDisplayMetrics().widthPixels;
        int height = getContext().getResources().getDisplayMetrics().heightPixels;

        params.width = width * widthPercent / 100;
        params.height = height * heightPercent / 100;
        window.setAttributes(params);

        // Together with the key listener, these keep the dialog open until page script calls
        // cancelDialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes both the down and the up event of Back, so the dialog's default
                // cancel-on-back never runs.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });

        webView = findViewById(R.id.webView);
        errorLayout = findViewById(R.id.ll_error_webpage);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        // These two settings let page script request new windows without a user gesture.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setTextZoom(100);
        webSettings.setAllowFileAccessFromFileURLs(false);

        String userAgent = webSettings.getUserAgentString();
        // The suffix lets the page tell from its user agent that it is running inside this client.
        webSettings.setUserAgentString(userAgent + " Platform/MileviaClient");

        webView.setWebViewClient(new WebViewClient() {

            // The legacy callback. On M and later the default request-based overload forwards
            // main-frame errors here, so returning early prevents handling the same error twice;
            // on older platforms this is the only path and shows the overlay for any error.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return;
                }
                errorLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // 在这里进行无网络占位页面
                    if (request.isForMainFrame()) {
                        errorLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default handling cancels the load on certificate errors
                super.onReceivedSslError(view, handler, error);
            }

            // Both overloads route through handleUpgradeScheme; returning true cancels the
            // navigation.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (handleUpgradeScheme(uri)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }


            // String-based overload, used by platforms older than the request-based callback.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if (handleUpgradeScheme(uri)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

        });
        webView.setWebChromeClient(new WebChromeClient());
        // Page script reaches the bridge methods as window.NativeAPI.methodName(...).
        webView.addJavascriptInterface(new NativeApiBridge(), "NativeAPI");
        // The overlay acts as a retry button: tapping it reloads whatever page the WebView last
        // attempted.
        errorLayout.setOnClickListener(v -> webView.reload());
        // Loaded after the clients and the bridge are installed, so the first page already sees
        // NativeAPI and its load errors are caught.
        webView.loadUrl(url);
    }

    /**
     * A non-static inner class, so it can reach the dialog's handler and context. Methods that
     * touch the dialog or the WebView post message codes 1 to 6, which match the cases in
     * handleMessage.
     */
    public class NativeApiBridge {
        @JavascriptInterface
        public void cancelDialog() {
            handler.sendEmptyMessage(1);
        }

        @JavascriptInterface
        public void exitApp() {
            // Ends the whole process at once, without closing the dialog or any activity first.
            System.exit(0);
        }

        /**
         * Opens WebActivity with the given URL. parseBoolean returns true only for "true" in any
         * letter case, so null or any other text gives nativeback false. An empty or null URL does
         * nothing.
         */
        @JavascriptInterface
        public void openInNewWindow(String url, String nativeback) {
            if (!TextUtils.isEmpty(url)) {
                Intent intent = new Intent(getContext(), WebActivity.class);
                intent.putExtra("url", url);
                try {
                    intent.putExtra("nativeback", Boolean.parseBoolean(nativeback));
                } catch (Exception e) {
                    intent.putExtra("nativeback", true);
                }
                getContext().startActivity(intent);
            }
        }

        /**
         * Returns nothing to the caller; the value arrives later through the page's
         * getUniqueIdCallback. The three getters below work the same way.
         */
        @JavascriptInterface
        public void getUniqueId() {
            handler.sendEmptyMessage(2);
        }

        @JavascriptInterface
        public void getAppVersion() {
            handler.sendEmptyMessage(3);
        }

        @JavascriptInterface
        public void getAppChannel() {
            handler.sendEmptyMessage(4);
        }

        @JavascriptInterface
        public void getPolicyVersion() {
            handler.sendEmptyMessage(5);
        }

        /**
         * Runs directly on the bridge thread, with no handler round trip.
         */
        @JavascriptInterface
        public void setPolicyVersion(String ver) {
            PolicyManager.getInstance().setVersion(ver);
        }

        /**
         * Expects a comma-separated list of names. An empty or null argument returns without any
         * requestPermissionCallback, so the page gets no answer in that case.
         */
        @JavascriptInterface
        public void requestPermission(String permissions) {
            if (TextUtils.isEmpty(permissions)) return;
            Message msg = handler.obtainMessage(6);
            msg.obj = permissions;
            msg.sendToTarget();
        }
    }

    /**
     * Built with no Looper argument, so it binds to the thread that constructs the dialog,
     * normally the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    WebDialog.this.cancel();
                    break;
                case 2:
                    // The value is placed between single quotes in a call expression, so the page
                    // must define a global getUniqueIdCallback. The evaluation result is ignored.
                    webView.evaluateJavascript("javascript:getUniqueIdCallback('" + DeviceInfo.getUniqueId(getContext()) + "')", value -> {

                    });
                    break;
                case 3:
                    webView.evaluateJavascript("javascript:getAppVersionCallback('" + AppFileUtils.getAppVersion(getContext()) + "')", value -> {

                    });
                    break;
                case 4:
                    webView.evaluateJavascript("javascript:getAppChannelCallback('" + AppFileUtils.getAppChannel(getContext()) + "')", value -> {

                    });
                    break;
                case 5:
                    webView.evaluateJavascript("javascript:getPolicyVersionCallback('" + PolicyManager.getInstance().getVersion() + "')", value -> {

                    });
                    break;
                case 6:
                    // Each name is looked up in AppConfig.permissionMap and expanded into its
                    // Android permissions; empty and unmapped names are skipped. For "camera,,foo"
                    // with only camera mapped, only camera's entries are requested.
                    String names = msg.obj.toString();
                    String[] permissions = names.split(",");
                    List<String> permissionList = new ArrayList<>();
                    for (String s : permissions) {
                        if (!TextUtils.isEmpty(s)) {
                            if (AppConfig.permissionMap.get(s) != null) {
                                permissionList.addAll(Arrays.asList(AppConfig.permissionMap.get(s)));
                            }
                        }
                    }
                    // If no name was mapped, the page gets false together with the original names
                    // string, and no system request is made.
                    if (permissionList.size() == 0) {
                        webView.evaluateJavascript("javascript:requestPermissionCallback(false,'" + names + "')", value -> {

                        });
                        return;
                    }
                    XXPermissions permissionInstance = XXPermissions.with(getContext());
                    permissionInstance.permission(permissionList);
                    permissionInstance.request(new OnPermissionCallback() {
                        @Override
                        public void onGranted(List<String> permissions, boolean all) {
                            if (all) {
                                webView.evaluateJavascript("javascript:requestPermissionCallback(true,'')", value -> {

                                });
                            }
                        }

                        @Override
                        public void onDenied(List<String> permissions, boolean never) {
                            if (permissions.contains("android.permission.WRITE_EXTERNAL_STORAGE")) {
                                permissions.remove("android.permission.WRITE_EXTERNAL_STORAGE");
                            }
                            StringBuffer stringBuffer = new StringBuffer();
                            for (int i = 0; i < permissions.size(); i++) {
                                String item = permissions.get(i).toLowerCase();
                                if (item.contains("camera")) {
                                    stringBuffer.append("camera");
                                } else if (item.contains("location")) {
                                    stringBuffer.append("location");
                                } else if (item.contains("external_storage")) {
                                    stringBuffer.append("file");
                                } else if (item.contains("phone_state")) {
                                    stringBuffer.append("phone_state");
                                } else if (item.contains("record_audio")) {
                                    stringBuffer.append("record");
                                }
                                if (i < permissions.size() - 1) {
                                    stringBuffer.append(",");
                                }
                            }
                            webView.evaluateJavascript("javascript:requestPermissionCallback(false,'" + stringBuffer.toString() + "')", value -> {

                            });
                        }
                    });
                    break;
            }
        }
    };
}
