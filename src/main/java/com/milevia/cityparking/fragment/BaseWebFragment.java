/*
 * Hosts one or more stacked WebViews in a single container, each optionally keyed by a container
 * tag, and exposes a JavaScript bridge named NativeAPI through which pages reach native features
 * such as payment, WeChat login, sharing and mini programs, runtime permissions, location,
 * scanning, photo picking, push aliases and status-bar styling. Bridge calls arrive off the main
 * thread, so they either use runOnUiThread or post numbered messages to messageHandler, which owns
 * every change to the WebView stack, the history bookmarks and the refresh state. Results go back
 * to the page by evaluating named JavaScript callbacks on currentWebView. initView must run before
 * initListener, because setupWebView adds pages to the container found there; onDestroyView
 * unregisters the receiver and destroys every page.
 */
package com.milevia.cityparking.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.jpush.android.api.JPushInterface;

import com.alipay.sdk.app.PayTask;
import com.amap.api.location.AMapLocationClient;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.hjq.permissions.XXPermissions;
import com.milevia.cityparking.App;
import com.milevia.cityparking.activity.PDFReaderActivity;
import com.milevia.cityparking.activity.WebActivity;
import com.milevia.cityparking.util.AppConfig;
import com.milevia.cityparking.util.AppFileUtils;
import com.milevia.cityparking.web.OcrHelper;
import com.milevia.cityparking.callback.WebViewCallback;
import com.milevia.cityparking.common.AppManager;
import com.milevia.cityparking.common.DeviceInfo;
import com.milevia.cityparking.common.PolicyManager;
import com.milevia.cityparking.newxy.R;
import com.milevia.cityparking.widget.MyWebView;
import com.milevia.cityparking.widget.PhotoPickDialog;
import com.milevia.cityparking.widget.TipsDialog;
import com.milevia.cityparking.widget.WebDialog;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The fields below are shared by the WebView clients, the bridge and messageHandler, and
 * messageHandler only reads or changes them on the thread it was built on.
 */
public class BaseWebFragment extends BaseFragment {
    private SwipeRefreshLayout refreshLayout;
    private FrameLayout webContainer;
    /**
     * The page that bridge callbacks, reloads and back navigation act on. setupWebView, message 7,
     * navigateBack and loadUrlInCurrent reassign it, so it always points at whichever page was
     * last shown or created.
     */
    protected MyWebView currentWebView;
    /**
     * currentTag is reported to the page by message 8. pushContainerTag names a second container
     * that jpushReceiver notifies besides "default"; it stays null until the page sets it.
     */
    private String currentTag, pushContainerTag;
    private LinearLayout errorLayout;
    private FrameLayout loadingLayout;//加载进度条布局
    private ImageView loadingImage;
    /**
     * Stays null until Glide finishes decoding the loading animation, which is why every start and
     * stop call on it checks for null first.
     */
    private GifDrawable loadingGif;//加载动画
    /**
     * nativeBack comes from the "nativeback" argument. When it is true, every in-page navigation
     * opens in a newly stacked page rather than the current one. nativeBackBtnEnabled decides
     * whether a back gesture is handled natively or handed to the page.
     */
    private boolean nativeBack, nativeBackBtnEnabled = true;//原生返回，是否启用原生返回导航键
    /**
     * Maps a tag to a back-forward list index. It is recorded by setWebTag (message 3) and
     * consumed by backToWebTag (message 4) to jump several history entries at once.
     */
    private Map<String, Integer> tagIndexHistory = new HashMap<>();//保存每容器浏览历史index
    /**
     * Holds the pending file-chooser callback until onActivityResult answers request 102. It is
     * cleared afterwards so the same callback is never answered twice.
     */
    private ValueCallback<Uri[]> fileCallback;
    private WebViewCallback titleListener;//网页标题监听
    private PhotoPickDialog avatarDialog;//拍照从手机相册选择Dialog
    private AMapLocationClient locationClient;//无感知定位
    /**
     * The last value seen in onProgressChanged. Message 9 reads it to decide whether the delayed
     * loading overlay is still needed.
     */
    private int progress;//进度条值
    /**
     * Set by the page through message 2. While false, onScrollChanged leaves the refresh layout's
     * enabled state alone.
     */
    private boolean refreshEnabled;//SwipeRefreshLayout是否启用
    /**
     * Converts dp to px, e.g. a 56 dp bottom gap at density 3.0 becomes 168 px in message 7.
     */
    private float density;//dp与px像素密度比例
    /**
     * Tagged pages only. Untagged pages stacked in nativeBack mode live only as container
     * children, so navigateBack can pop them while tagged pages stay.
     */
    private Map<String, MyWebView> webViewsByTag = new HashMap<>();//每个容器对应的webView集合
    private TipsDialog locationDialog;
    private OcrHelper ocrHelper;//OCR识别
    /**
     * Only the most recent WebDialog is kept, so cancelDialog and onDestroyView can close only
     * that one.
     */
    private WebDialog dialog;

    /**
     * 私有函数
     */
    private void openDefaultPage(String url) {
        // Always builds a new page and stacks it on top of the container through setupWebView.
        // Only the first call claims the "default" tag; later calls leave the tag null, and
        // navigateBack relies on that null tag to pop those pages.
        MyWebView webView = new MyWebView(requireContext());

        if (webViewsByTag.get("default") == null) {
            webView.setWebTag("default");
            webViewsByTag.put("default", webView);
        }

        currentTag = "default";
        setupWebView(url, webView, 0);
    }

    //Bitmap转换成byte数组
    private static byte[] bitmapToBytes(Bitmap bitmap, boolean needRecycle) {
        // PNG is lossless, so the quality argument of 100 has no effect. Recycling happens only
        // after compress has written every byte, and a caller that passes true must not touch the
        // bitmap again.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bitmap.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    //构造微信开放平台分享唯一标识
    private String buildTransactionId(String type) {
        // Produces the type followed by the current millisecond count, e.g. "webpage" plus the
        // digits. A null type gives the digits alone, and two calls within the same millisecond
        // give the same id.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * bottomMargin is in px and leaves a gap under the page. The method adds the view, configures
     * it, attaches the bridge and the listeners, starts loading and only then makes the view
     * current, so currentWebView is not reassigned if an earlier step throws.
     */
    private void setupWebView(String url, MyWebView webView, int bottomMargin) {
        //开启辅助定位
        if (locationClient != null) locationClient.startAssistantLocation(webView);

        FrameLayout.LayoutParams lp_webView = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp_webView.bottomMargin = bottomMargin;
        // Adding the view as the last child draws it on top. navigateBack and onDestroyView both
        // treat the last child as the visible page.
        webContainer.addView(webView, lp_webView);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);//允许使用定位服务
        webSettings.setDatabaseEnabled(true);//允许使用数据库存储
        webSettings.setDomStorageEnabled(true);//开启 DOM storage API 功能
        webSettings.setLoadWithOverviewMode(true);//按缩放操作适应屏幕
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true);//允许进行文件访问
        // A fixed 100 percent text zoom keeps the page layout independent of the system font-size
        // setting.
        webSettings.setTextZoom(100);
        webSettings.setAllowFileAccessFromFileURLs(false);
        // Appends a fixed token to the default user agent, which pages can read from
        // navigator.userAgent.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " Platform/MileviaClient");
        // For that channel, when the OCR helper exists, the helper binds the view and this method
        // does not register NativeAPI at all. Every other case gets the JSInterface bridge.
        if (AppFileUtils.getAppChannel(requireContext()).equals("guiyang") && ocrHelper != null)
            ocrHelper.bindWebView(webView);
        else{
            webView.addJavascriptInterface(new JSInterface(), "NativeAPI");//添加JS接口方法
        }

        webView.setSwipeListener(new MyWebView.SwipeListener() {
            @Override
            public void onSwipeLeft() {
                //通知网页滑动事件
                if (webView != null)
                    webView.evaluateJavascript("javascript:onSlideToLeft()", value -> {});
            }

            @Override
            public void onSwipeRight() {
                //右滑监听，处理原生返回
                handleNativeBack();
            }

            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                //监听网页上下滚动
                if (!refreshEnabled) return;
                // t is the vertical scroll offset in px. The pull-to-refresh gesture is allowed
                // only while the page sits within one touch slop of the top, e.g. with a slop of
                // 24 px, t = 30 disables it and t = 10 enables it.
                if (ViewConfiguration.get(requireContext()) != null
                        && t > ViewConfiguration.get(requireContext()).getScaledTouchSlop()) {
                    refreshLayout.setEnabled(false);
                } else {
                    refreshLayout.setEnabled(true);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Message 9 is the delayed "show loading overlay" timer. Removing it here stops
                // the overlay from appearing after the page has already finished.
                messageHandler.removeMessages(9);

                loadingLayout.setVisibility(View.INVISIBLE);
                if (loadingGif != null) loadingGif.stop();
                view.evaluateJavascript("javascript:onNativePageShowCallback()", value -> {});
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                messageHandler.removeMessages(9);
                // Removing first keeps at most one timer pending. If the page is still loading
                // after 2000 ms, message 9 shows the overlay.
                messageHandler.sendEmptyMessageDelayed(9, 2000);//2秒后仍未加载完成则显示加载动画
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // On M and later the request-based overload below is called, and its super call
                // forwards main-frame errors here. Returning early keeps one failure from being
                // handled twice.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return;
                }
                errorLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // The request-based API exists only from LOLLIPOP on. Only main-frame failures
                // show the error layout, so a broken image or script does not cover an otherwise
                // working page.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    return;
                }
                if (request.isForMainFrame()) {
                    errorLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                // The load is stopped rather than continued after a certificate failure, and this
                // handler does not show the error layout.
                handler.cancel();//证书校验失败时取消加载
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                //当加载的网页需要重定向的时候就会回调这个函数告知我们应用程序是否需要接管控制网页加载，如果应用程序接管，
                //返回true,否则返回false;使用此方法可以处理intent Scheme的请求和自定义Scheme的请求；
                final String url = request.getUrl().toString();
                // The checks run in order: these scheme prefixes first, then nativeBack, then PDF.
                // In nativeBack mode a link ending in .pdf therefore opens a new stacked page
                // rather than the PDF reader. A missing handler app throws, which the catch turns
                // into a toast.
                if (url.startsWith("tel") || url.startsWith("sms") || url.startsWith("wtai") || url.startsWith("dc") || url.startsWith("alipays")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(requireContext(), "跳转失败,请检查应用是否安装", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                } else if (nativeBack) {
                    openDefaultPage(url);
                    return true;
                } else if (url.endsWith(".pdf") || url.endsWith(".PDF")) {
                    Intent intent = new Intent(requireActivity(), PDFReaderActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                    return true;
                } else {
                    // Any other URL falls through to the default handling, which lets this WebView
                    // load it itself.
                    return super.shouldOverrideUrlLoading(view, request);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // This legacy String overload repeats the request-based rules for older platforms,
                // so both must be changed together.
                if (url.startsWith("tel") || url.startsWith("sms") || url.startsWith("wtai") || url.startsWith("dc") || url.startsWith("alipays")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(requireContext(), "跳转失败,请检查应用是否安装", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                } else if (nativeBack) {
                    openDefaultPage(url);
                    return true;
                } else if (url.endsWith(".pdf") || url.endsWith(".PDF")) {
                    Intent intent = new Intent(requireActivity(), PDFReaderActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                //由用户决定是否允许该网页获取位置
                new AlertDialog.Builder(requireContext())
                        .setMessage(origin + " 请求获取您的位置信息")
                        .setCancelable(false)
                        .setPositiveButton("允许", (d, which) -> callback.invoke(origin, true, false))
                        .setNegativeButton("拒绝", (d, which) -> callback.invoke(origin, false, false))
                        .show();
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                BaseWebFragment.this.progress = progress;
                if (progress == 100) {
                    messageHandler.removeMessages(9);
                    loadingLayout.setVisibility(View.INVISIBLE);
                    if (loadingGif != null) loadingGif.stop();
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                messageHandler.removeMessages(9);
                loadingLayout.setVisibility(View.INVISIBLE);
                if (loadingGif != null) loadingGif.stop();

                if (titleListener != null && !TextUtils.isEmpty(title)) {
                    titleListener.onTitleReceived(title);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                fileCallback = filePathCallback;

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");

                startActivityForResult(chooserIntent, 102);
                return true;
            }
        });
        webView.loadUrl(url);
        currentWebView = webView;
    }


    final boolean checkLocationEnabled(boolean showDialog) {
        // From P on, the single location master switch decides. Earlier versions count location as
        // on when either the GPS or the network provider is enabled. showDialog = false lets
        // onActivityResult recheck without prompting again.
        LocationManager locationMgr = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (locationMgr == null || !locationMgr.isLocationEnabled()) {
                showLocationSettingsDialog(showDialog);
                return false;
            } else {
                return true;
            }
        } else {
            boolean gps = locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network = locationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!gps && !network) {
                showLocationSettingsDialog(showDialog);
                return false;
            }
            return true;
        }
    }


    private void navigateBack() {
        // The current page's own history is tried first. After that, an untagged top page is
        // removed and the new top becomes current. A tagged top page, or the only remaining page,
        // hands back to the activity through titleListener.onBack.
        if (currentWebView.canGoBack()) {
            currentWebView.goBack();
        } else {
            //判断是不是有多webView层级浏览
            int count = webContainer.getChildCount();
            if (count > 1) {
                // Only pages opened by openDefaultPage after the first have a null tag, e.g.
                // default plus two nativeBack pages take two presses to unwind before onBack
                // fires.
                if (((MyWebView) webContainer.getChildAt(count - 1)).getWebTag() == null) {
                    webContainer.removeViewAt(count - 1);
                    currentWebView = (MyWebView) webContainer.getChildAt(webContainer.getChildCount() - 1);
                } else {
                    if (titleListener != null) titleListener.onBack();
                }
            } else {
                if (titleListener != null) titleListener.onBack();
            }
        }
    }


    private void showLocationSettingsDialog(boolean showDialog) {
        // One dialog is reused, but its listener is replaced on every call. Confirming opens the
        // system location settings with request 99, whose result onActivityResult rechecks.
        if (showDialog) {
            if (locationDialog == null) locationDialog = new TipsDialog(requireContext());
            locationDialog.setListener(new TipsDialog.TipsListener() {
                @Override
                public void onConfirm() {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 99);
                }

                @Override
                public void onCancel() {
                    // pendingRequest has package access, so it can be set from outside this class.
                    // A pending location request is answered with zero coordinates and cleared, so
                    // the page is not left waiting.
                    if (pendingRequest != null && pendingRequest.equals("requestLocation")) {
                        currentWebView.evaluateJavascript("javascript:requestLocationCallback('0','0')", result -> {
                        });
                        pendingRequest = null;
                    }
                    Toast.makeText(requireContext(), "位置信息未打开,不能使用定位服务", Toast.LENGTH_SHORT).show();
                }
            });
            locationDialog.show();
        }
    }


    //刷新当前网页
    public void reloadCurrent() {
        // The null check covers calls made before initListener has opened the first page.
        if (currentWebView != null) {
            currentWebView.reload();
        }
    }


    //在当前WebView中加载网页
    public void loadUrlInCurrent(String url, boolean fromNotify) {
        // With fromNotify, the "default" page is raised and made current first. If that page does
        // not exist yet, the exception is swallowed and the URL goes to whatever page is current.
        // In nativeBack mode the URL opens as a new stacked page instead.
        if (fromNotify) {//切换到默认容器并显示
            try {
                currentWebView = webViewsByTag.get("default");
                currentTag = currentWebView.getWebTag();
                webContainer.bringChildToFront(currentWebView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (currentWebView != null) {
            if (nativeBack) {
                openDefaultPage(url);
            } else {
                currentWebView.loadUrl(url);
            }
        }
    }


    /*====================
     * 处理原生业务
     ====================*/
    private BroadcastReceiver jpushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction().equals("com.milevia.cityparking.action.jpush")) {
                // The "default" page is always notified, and the container named by
                // pushContainerTag is notified too when that page exists.
                webViewsByTag.get("default").evaluateJavascript("javascript:onReceiveMessageCallback()", value -> {});
                if (pushContainerTag != null && webViewsByTag.get(pushContainerTag) != null) {
                    webViewsByTag.get(pushContainerTag).evaluateJavascript("javascript:onReceiveMessageCallback()", value -> {});
                }
            } else if (intent.getAction().equals("com.milevia.cityparking.action.wx_auth")) {
                //授权回调
                try {
                    // A missing errCode extra is reported as a user cancel. The result is embedded
                    // as a JSON object literal, e.g.
                    // getOpenIdCallBack({"errCode":0,"code":"..."}).
                    int code = intent.getIntExtra("errCode", BaseResp.ErrCode.ERR_USER_CANCEL);
                    String authCode = intent.getStringExtra("code");
                    JSONObject result = new JSONObject();
                    result.put("errCode", code);
                    result.put("code", authCode);
                    currentWebView.evaluateJavascript("javascript:getOpenIdCallBack(" + result + ")", value -> {
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Called by the right-swipe gesture and from outside. When the page has turned native back
     * off, the page receives onNativeBack and decides for itself.
     */
    public void handleNativeBack() {
        if (nativeBackBtnEnabled) {
            navigateBack();
        } else {
            if (currentWebView != null)
                currentWebView.evaluateJavascript("javascript:onNativeBack()", value -> {});
        }
    }

    /**
     * The only value compared against is "requestLocation", which marks a location request waiting
     * on the settings screen.
     */
    String pendingRequest;

    /**
     * WebView runs these annotated methods on a background thread rather than the main thread.
     * Each method therefore touches views only through runOnUiThread or through messageHandler.
     */
    public class JSInterface {
        final BaseWebFragment webFragment = BaseWebFragment.this;

        @JavascriptInterface
        public void backToWebTag(String tag) {
            // The tag travels as msg.obj to message 4, which jumps to the history index recorded
            // for it.
            Message msg = messageHandler.obtainMessage(4);
            msg.obj = tag;
            msg.sendToTarget();
        }


        @JavascriptInterface
        public void cancelDialog() {
            // The null check runs on the bridge thread, and the cancel itself runs on the main
            // thread.
            if (dialog == null) return;
            requireActivity().runOnUiThread(() -> dialog.cancel());
        }

        @JavascriptInterface
        public void clearWebHistory() {
            // Message 5 clears the back-forward history of whichever page is current when the
            // message is handled.
            messageHandler.sendEmptyMessage(5);
        }

        @JavascriptInterface
        public void closeWindow() {
            requireActivity().runOnUiThread(() -> requireActivity().finish());
        }

        /**
         * 创建或显示一个浏览容器
         *
         * @param tag    容器标识
         * @param url    网址
         * @param bottom 距页面底部距离(dp)
         */
        @JavascriptInterface
        public void createOrShowContainer(String tag, String url, int bottom) {
            // The bottom gap is still in dp here. Message 7 multiplies it by density before using
            // it as a margin.
            Message msg = messageHandler.obtainMessage(7);
            Bundle bundle = new Bundle();
            bundle.putString("tag", tag);
            bundle.putString("url", url);
            bundle.putInt("height", bottom);
            msg.setData(bundle);
            msg.sendToTarget();
        }

        @JavascriptInterface
        public void exitApp() {
            // Ends the process directly, so no lifecycle callbacks such as onDestroyView run
            // afterwards.
            int pid = android.os.Process.myPid();
            android.os.Process.killProcess(pid);
            System.exit(0);
        }

        @JavascriptInterface
        public void getAppChannel() {
            // The channel is placed inside single quotes in the script, so the page receives it as
            // a string argument.
            requireActivity().runOnUiThread(() -> currentWebView.evaluateJavascript("javascript:getAppChannelCallback('" + AppFileUtils.getAppChannel(requireContext()) + "')", value -> {
            }));
        }

        @JavascriptInterface
        public void getAppVersion() {
            requireActivity().runOnUiThread(() -> currentWebView.evaluateJavascript("javascript:getAppVersionCallback('" + AppFileUtils.getAppVersion(requireContext()) + "')", value -> {
            }));
        }

        @JavascriptInterface
        public void getAvatar() {
            // One PhotoPickDialog is shared with getPicture, and its callback and crop mode are
            // replaced on each call, so the last caller decides which JavaScript function gets the
            // image. Results reach the dialog through onActivityResult only while it is still
            // showing.
            requireActivity().runOnUiThread(() -> {
                try {
                    if (avatarDialog == null) {
                        avatarDialog = new PhotoPickDialog(requireContext());
                        avatarDialog.setFragment(BaseWebFragment.this);
                    }
                    avatarDialog.setCallback(imageData -> {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("imageData", imageData);
                            currentWebView.evaluateJavascript("javascript:onGetAvatarData(" + json.toString() + ")", value -> {
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    avatarDialog.setCropEnabled(true);
                    avatarDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

        @JavascriptInterface
        public void getCurrentContainerTag() {
            // Routed through the handler so that currentTag is read on the same thread that
            // changes it.
            messageHandler.sendEmptyMessage(8);
        }

        @JavascriptInterface
        public void getDeviceInfo() {
            requireActivity().runOnUiThread(() -> {
                // The device info is embedded as a JSON object literal, not a quoted string.
                JSONObject deviceInfo = DeviceInfo.getDeviceInfo(requireContext());
                currentWebView.evaluateJavascript("javascript:getDeviceInfoCallback(" + deviceInfo + ")", value -> {
                });
            });
        }

        @JavascriptInterface
        public void getOpenId(String appId) {
            // This overwrites the shared AppConfig.wxAppId, which pay, share and mini-program
            // calls also overwrite. The login result is answered later by jpushReceiver when an
            // auth broadcast arrives.
            AppConfig.wxAppId = appId;
            IWXAPI wxAPI = WXAPIFactory.createWXAPI(requireActivity(), AppConfig.wxAppId, true);
            wxAPI.registerApp(AppConfig.wxAppId);
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "cityparking_wx_login";
            wxAPI.sendReq(req);
        }

        @JavascriptInterface
        public void getPicture() {
            requireActivity().runOnUiThread(() -> {
                try {
                    if (avatarDialog == null) {
                        avatarDialog = new PhotoPickDialog(requireContext());
                        avatarDialog.setFragment(BaseWebFragment.this);
                    }
                    avatarDialog.setCallback(imageData -> {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("imageData", imageData);
                            currentWebView.evaluateJavascript("javascript:getPictureCallback(" + json.toString() + ")", value -> {
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    // Crop is turned off here and on in getAvatar. Because the dialog is shared,
                    // this value stays in effect until the next call changes it.
                    avatarDialog.setCropEnabled(false);
                    avatarDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

        @JavascriptInterface
        public void getPolicyVersion() {
            requireActivity().runOnUiThread(() -> currentWebView.evaluateJavascript("javascript:getPolicyVersionCallback('" + PolicyManager.getInstance().getVersion() + "')", value -> {
            }));
        }

        @JavascriptInterface
        public void getStatusBarHeight() {
            requireActivity().runOnUiThread(() -> {
                int statusBarHeight = AppFileUtils.getStatusBarHeight(requireContext());
                // The height is passed as a bare number, not a quoted string.
                currentWebView.evaluateJavascript("javascript:getStatusBarHeightCallback(" + statusBarHeight + ")", value -> {
                });
            });
        }

        @JavascriptInterface
        public void getUniqueId() {
            requireActivity().runOnUiThread(() -> currentWebView.evaluateJavascript("javascript:getUniqueIdCallback('" + DeviceInfo.getUniqueId(requireContext()) + "')", value -> {
            }));
        }

        /**
         * 调用微信api跳转到指定小程序
         *
         * @param appId           APPID
         * @param path            跳转的小程序路径
         * @param miniProgramType 小程序类型
         */
        @JavascriptInterface
        public void launchWXMiniProgram(String appId, String username, String path, int miniProgramType) {
            AppConfig.wxAppId = appId;
            IWXAPI wxAPI = WXAPIFactory.createWXAPI(requireActivity(), AppConfig.wxAppId, true);
            wxAPI.registerApp(AppConfig.wxAppId);
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = username; // 填小程序原始id
            req.path = path;//拉起小程序页面的可带参路径
            if (miniProgramType == WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE) {
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
            } else if (miniProgramType == WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST) {
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST;
            } else {
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;
            }
            // 可选打开 开发版，体验版和正式版
            wxAPI.sendReq(req);
        }


        @JavascriptInterface
        public void openInNewWindow(String url) {
            // This one-argument form always opens the new window with native back on.
            if (!TextUtils.isEmpty(url)) {
                Intent intent = new Intent(requireActivity(), WebActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("nativeback", true);
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public void openInNewWindow(String url, String nativeBack) {
            // parseBoolean yields true only for "true", ignoring case, so null or any other text
            // opens the window with native back off.
            if (!TextUtils.isEmpty(url)) {
                Intent intent = new Intent(requireActivity(), WebActivity.class);
                intent.putExtra("url", url);
                try {
                    intent.putExtra("nativeback", Boolean.parseBoolean(nativeBack));
                } catch (Exception ex) {
                    intent.putExtra("nativeback", true);
                }
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public void openScanner() {
            // The permission request must start on the main thread. The callback receives this
            // bridge instance so it can answer the page.
            String[] permissions = {Manifest.permission.CAMERA};
            requireActivity().runOnUiThread(() -> {
                XXPermissions.with(BaseWebFragment.this)
                        .permission(permissions)
                        .request(new CameraPermissionCallback(this));
            });
        }

        @JavascriptInterface
        public void openWebviewMap(String startPoint, String endPoint) {
            // Like releaseSDK, scanBankCard and scanIDCard, this does nothing when the OCR helper
            // was not created.
            if (ocrHelper != null) ocrHelper.openMap(startPoint, endPoint);
        }

        @JavascriptInterface
        public void payByAli(String orderInfo) {
            // payV2 blocks until the payment UI returns, so it runs on a new thread and reports
            // back through message 1.
            if (TextUtils.isEmpty(orderInfo)) return;
            Runnable payRunnable = () -> {
                PayTask alipay = new PayTask(requireActivity());
                Map<String, String> map = alipay.payV2(orderInfo, true);
                Log.i("map", map.toString());
                String resultStatus = map.get("resultStatus");
                /*  9000 订单支付成功
                    8000 正在处理中
                    4000 订单支付失败
                    5000 重复请求
                    6001    用户中途取消
                    6002    网络连接出错
                    6004    支付结果未知（有可能已经支付成功），请查询商户订单列表中订单的支付状态  */
                Message msg = messageHandler.obtainMessage(1);
                Bundle bundle = new Bundle();
                bundle.putString("errCode", resultStatus);
                int errCode;
                // resultStatus is mapped to an internal code only to pick a description. The page
                // receives the raw status, e.g. "6004" maps to 4 and the page gets
                // payResult('6004','正在处理中'). Unlisted statuses get -1 and the generic description.
                switch (resultStatus) {
                    case "9000":
                        errCode = 0;
                        break;
                    case "4000":
                        errCode = 1;
                        break;
                    case "6002":
                        errCode = 2;
                        break;
                    case "8000":
                        errCode = 3;
                        break;
                    case "6004":
                        errCode = 4;
                        break;
                    case "6001":
                        errCode = 5;
                        break;
                    case "5000":
                        errCode = 6;
                        break;
                    default:
                        errCode = -1;
                        break;
                }
                String resultDesc;
                switch (errCode) {
                    case 0:
                        resultDesc = "支付成功";
                        break;
                    case 1:
                        resultDesc = "支付失败";
                        break;
                    case 2:
                        resultDesc = "网络连接出错";
                        break;
                    case 3:
                    case 4:
                        resultDesc = "正在处理中";
                        break;
                    case 5:
                        resultDesc = "用户取消";
                        break;
                    case 6:
                        resultDesc = "重复请求";
                        break;
                    default:
                        resultDesc = "其他支付错误";
                        break;
                }
                bundle.putString("description", resultDesc);
                msg.setData(bundle);
                msg.sendToTarget();
            };

            Thread payThread = new Thread(payRunnable);
            payThread.start();
        }

        @JavascriptInterface
        public void payByWx(String appId, String partnerId, String prepayId, String nonceStr, String timeStamp, String sign) {
            AppConfig.wxAppId = appId;
            IWXAPI wxAPI = WXAPIFactory.createWXAPI(requireActivity(), AppConfig.wxAppId, true);
            wxAPI.registerApp(AppConfig.wxAppId);
            PayReq req = new PayReq();
            req.appId = appId;
            req.partnerId = partnerId;
            req.prepayId = prepayId;
            req.packageValue = "Sign=WXPay";
            req.nonceStr = nonceStr;
            req.timeStamp = timeStamp;
            req.sign = sign;
            wxAPI.sendReq(req);
        }

        @JavascriptInterface
        public void releaseSDK() {
            if (ocrHelper != null) ocrHelper.release();
        }

        @JavascriptInterface
        public void requestLocation() {
            // Both coarse and fine location are requested together, and the callback answers
            // through this bridge instance.
            String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
            requireActivity().runOnUiThread(() -> {
                XXPermissions.with(BaseWebFragment.this)
                        .permission(permissions)
                        .request(new LocationPermissionCallback(this));
            });
        }

        /**
         * 多个权限以逗号分隔传递，原生端需要处理
         *
         * @param names 需要的权限，例如：'permission1,permission2'
         */
        @JavascriptInterface
        public void requestPermission(String names) {
            if (TextUtils.isEmpty(names)) return;

            //处理JS传过来的权限数据，合并到一个list
            String[] nameArray = names.split(",");
            final List<String> permissions = new ArrayList<>();
            for (String name : nameArray) {
                if (!TextUtils.isEmpty(name) && AppConfig.permissionMap.get(name) != null) {
                    String[] permArray = AppConfig.permissionMap.get(name);
                    permissions.addAll(Arrays.asList(permArray));
                }
            }
            requireActivity().runOnUiThread(() -> {
                if (permissions.size() == 0) {
                    currentWebView.evaluateJavascript("javascript:requestPermissionCallback(false,'" + names + "')", value -> {
                    });
                } else {
                    XXPermissions xxPermissions = XXPermissions.with(BaseWebFragment.this);
                    xxPermissions.permission(permissions);
                    xxPermissions.request(new PermissionRequestCallback(this));
                }
            });
        }

        @JavascriptInterface
        public void scanBankCard() {
            if (ocrHelper != null) ocrHelper.scanBankCard();
        }

        @JavascriptInterface
        public void scanIDCard(String type) {
            if (ocrHelper != null) ocrHelper.scanIdCard(type);
        }

        @JavascriptInterface
        public void setJPushAlias(String deviceNo) {
            // In message 6, an empty device number deletes the alias and any other value sets it.
            // The sequence number is whole minutes since the epoch, e.g. 120000 ms gives 2.
            Message msg = messageHandler.obtainMessage(6);
            msg.obj = deviceNo;
            msg.sendToTarget();
        }

        //JavaScript方法实现
        @JavascriptInterface
        public void setNativeBackBtnEnable(String enable) {
            // Any value other than "true", ignoring case, disables native back, so swipes and
            // handleNativeBack go to the page's onNativeBack.
            try {
                nativeBackBtnEnabled = Boolean.parseBoolean(enable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void setNativeRefreshEnable(String enable) {
            // The string is parsed in message 2, which also records it in refreshEnabled for
            // onScrollChanged.
            Message msg = messageHandler.obtainMessage(2);
            msg.obj = enable;
            msg.sendToTarget();
        }

        @JavascriptInterface
        public void setPageStyle(int style) {
            // setSystemUiVisibility replaces the whole flag set. Each style sets flags now, and
            // 100 ms later messages 98, 99 or 100 replace them with a reduced set. Style 1 keeps
            // light icons, style 2 asks for dark icons from M on, and any other style returns to a
            // white status bar.
            requireActivity().runOnUiThread(() -> {
                Window window = requireActivity().getWindow();
                if (style == 1) {
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    );
                    messageHandler.sendEmptyMessageDelayed(98, 100);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (window.getStatusBarColor() != Color.TRANSPARENT)
                            window.setStatusBarColor(Color.TRANSPARENT);
                    }
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        // Up to LOLLIPOP_MR1 the status bar inset is handled by the refresh
                        // layout's top margin: 0 for the full-screen styles and the status bar
                        // height for the default style.
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) refreshLayout.getLayoutParams();
                        lp.topMargin = 0;
                        refreshLayout.setLayoutParams(lp);
                    }
                } else if (style == 2) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    } else {
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    }
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) refreshLayout.getLayoutParams();
                        lp.topMargin = 0;
                        refreshLayout.setLayoutParams(lp);
                    }
                    messageHandler.sendEmptyMessageDelayed(99, 100);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        window.setStatusBarColor(Color.TRANSPARENT);
                    }
                } else {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) refreshLayout.getLayoutParams();
                        lp.topMargin = AppFileUtils.getStatusBarHeight(requireContext());
                        refreshLayout.setLayoutParams(lp);
                    }

                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                    messageHandler.sendEmptyMessageDelayed(100, 100);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        window.setStatusBarColor(Color.WHITE);
                    }
                }
            });
        }

        @JavascriptInterface
        public void setPolicyVersion(String policyVersion) {
            // Stored in PolicyManager, whose value getPolicyVersion later returns to pages.
            PolicyManager.getInstance().setVersion(policyVersion);
        }

        @JavascriptInterface
        public void setPushContainerTag(String containerTag) {
            // Written on the bridge thread and read by jpushReceiver when a push broadcast
            // arrives.
            pushContainerTag = containerTag;
        }

        @JavascriptInterface
        public void setWebTag(String tag) {
            // Message 3 records the current page's history index under this tag for a later
            // backToWebTag call.
            Message msg = messageHandler.obtainMessage(3);
            msg.obj = tag;
            msg.sendToTarget();
        }

        /**
         * 分享网页给微信好友或朋友圈
         *
         * @param platform     0:微信好友 其他:朋友圈
         * @param title        标题
         * @param desc         描述
         * @param thumbnailUrl 图片地址
         * @param link         跳转链接
         * @param wxAppId      微信APPID
         */
        @JavascriptInterface
        public void share(String platform, String title, String desc, String thumbnailUrl, String link, String wxAppId) {
            // A platform of "0" shares to a chat and any other value to the timeline. Without a
            // thumbnail URL, the app logo is scaled to 150 by 150 and both bitmaps are recycled
            // once the bytes exist.
            AppConfig.wxAppId = wxAppId;
            IWXAPI wxAPI = WXAPIFactory.createWXAPI(requireActivity(), AppConfig.wxAppId, true);
            wxAPI.registerApp(AppConfig.wxAppId);
            WXWebpageObject wxObject = new WXWebpageObject();
            wxObject.webpageUrl = link;
            WXMediaMessage wxMsg = new WXMediaMessage(wxObject);
            wxMsg.title = title;
            wxMsg.description = desc;
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransactionId("webpage");
            req.message = wxMsg;
            if (platform.equals("0")) {
                req.scene = SendMessageToWX.Req.WXSceneSession;
            } else {
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
            }

            if (TextUtils.isEmpty(thumbnailUrl)) {
                Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.logo);
                Bitmap bmp = Bitmap.createScaledBitmap(thumb, 150, 150, true);
                thumb.recycle();
                wxMsg.thumbData = bitmapToBytes(bmp, true); // 设置缩略图
                wxAPI.sendReq(req);
            } else {//网络请求获取缩略图
                // With a thumbnail URL, the image is fetched with OkHttp, and WxShareCallback
                // receives the message, API and request to send once the download finishes.
                new Thread(() -> {
                    Request httpRequest = new Request.Builder()
                            .url(thumbnailUrl)
                            .get().build();
                    OkHttpClient okHttpClient = new OkHttpClient();
                    okHttpClient.newCall(httpRequest).enqueue(new WxShareCallback(this, wxMsg, wxAPI, req));
                }).start();
            }
        }

        @JavascriptInterface
        public void showDialog(String url, int widthPer, int heightPer) {
            // The field is replaced on every call, so an earlier dialog stays open but is no
            // longer reachable through cancelDialog.
            requireActivity().runOnUiThread(() -> {
                dialog = new WebDialog(requireContext(), url, widthPer, heightPer);
                dialog.show();
            });
        }

        @JavascriptInterface
        public void startNavi(String startLon, String startLat, String endLon, String endLat) {
            String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
            requireActivity().runOnUiThread(() -> {
                // The coordinates reach NaviPermissionCallback latitude first, the reverse of this
                // method's parameter order.
                XXPermissions.with(BaseWebFragment.this)
                        .permission(permissions)
                        .request(new NaviPermissionCallback(this, startLat, startLon, endLat, endLon));
            });
        }


        @JavascriptInterface
        public void storeCookie(String name, String value) {
            // The cookie is scoped to the scheme and host of the app's fixed start page. It has no
            // expiry attribute, so it is a session cookie.
            Uri uri = Uri.parse("https://app.example/carowner/app/index.html");
            final String COOKIES_STR = uri.getScheme() + "://" + uri.getAuthority();
            CookieManager manager = CookieManager.getInstance();
            manager.setCookie(COOKIES_STR, name + "=" + value);
            // flush persists the cookie from LOLLIPOP on, and older versions sync through
            // CookieSyncManager instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().flush();
            } else {
                CookieSyncManager.getInstance().sync();
            }
        }
    }


    @Override
    public int getLayoutId() {
        return R.layout.fragment_web;
    }

    @Override
    public void initData() {
        // Pull-to-refresh reloads whichever page is current at the moment of the gesture.
        refreshLayout.setOnRefreshListener(() -> currentWebView.reload());
        // Tapping the error layout hides it, shows the loading overlay right away and restarts the
        // animation if it has loaded, then reloads the current page.
        errorLayout.setOnClickListener(v -> {
            errorLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            if (loadingGif != null && !loadingGif.isRunning()) {
                loadingGif.start();
            }
            currentWebView.reload();
        });
    }


    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment. Every
     * numbered message is therefore handled in order on that one thread.
     */
    private Handler messageHandler = new Handler() {
        @Override
        @SuppressLint("HandlerLeak")
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    Bundle bundle = msg.getData();
                    String errCode = bundle.getString("errCode");
                    String description = bundle.getString("description");
                    // Both values are placed inside single quotes, so the page receives
                    // payResult(code, description) as strings.
                    currentWebView.evaluateJavascript("javascript:payResult('" + errCode + "','" + description + "')", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                    break;

                case 2:
                    if (refreshLayout != null) {
                        try {
                            String enableStr = (String) msg.obj;
                            // parseBoolean turns anything except "true", ignoring case, into
                            // false, which also disables the refresh gesture.
                            refreshEnabled = Boolean.parseBoolean(enableStr);
                            refreshLayout.setEnabled(refreshEnabled);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 3:
                    // Records where the page stands right now, e.g. if the page is at index 2 when
                    // it tags "list", a later backToWebTag("list") returns to index 2.
                    tagIndexHistory.put((String) msg.obj, currentWebView.copyBackForwardList().getCurrentIndex());
                    break;

                case 4:
                    String tag = (String) msg.obj;
                    int step = -1;
                    try {
                        if (!TextUtils.isEmpty(tag)) {
                            // step is the signed distance to the recorded index, e.g. recorded 2
                            // and current 5 gives -3. An empty tag keeps step at -1, and an
                            // unrecorded tag fails to unbox, which the catch sends to
                            // navigateBack.
                            step = tagIndexHistory.get(tag) - currentWebView.copyBackForwardList().getCurrentIndex();
                        }
                        if (currentWebView.canGoBackOrForward(step)) {
                            currentWebView.goBackOrForward(step);
                        } else {
                            navigateBack();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        navigateBack();
                    }
                    break;

                case 5:
                    currentWebView.clearHistory();
                    break;

                case 6:
                    String deviceNo = (String) msg.obj;
                    if (TextUtils.isEmpty(deviceNo)) {
                        // Both branches use the same minute-based sequence number.
                        JPushInterface.deleteAlias(requireActivity(), (int) (System.currentTimeMillis() / 60000));
                    } else {
                        JPushInterface.setAlias(requireActivity(), (int) (System.currentTimeMillis() / 60000), deviceNo);
                    }
                    break;
                case 7://显示新的容器
                    // The guard is needed because requireContext and setupWebView fail once the
                    // fragment is detached.
                    if (!isAdded()) return;
                    Bundle pageData = msg.getData();
                    String pageTag = pageData.getString("tag");
                    String pageUrl = pageData.getString("url");
                    // For example, a bottom of 56 at density 3.0 gives h = 168 px, applied to the
                    // error and loading layouts and to a newly created page.
                    int h = (int) (pageData.getInt("height") * density);

                    if (pageTag != null && pageUrl != null) {
                        ViewGroup.MarginLayoutParams errorParams = (ViewGroup.MarginLayoutParams) errorLayout.getLayoutParams();
                        errorParams.bottomMargin = h;
                        errorLayout.setLayoutParams(errorParams);
                        ViewGroup.MarginLayoutParams loadingParams = (ViewGroup.MarginLayoutParams) loadingLayout.getLayoutParams();
                        loadingParams.bottomMargin = h;
                        loadingLayout.setLayoutParams(loadingParams);

                        currentTag = pageTag;
                        MyWebView web;
                        // A new tag creates, registers and loads a page with that gap. An existing
                        // tag keeps its old margin and becomes current.
                        if (webViewsByTag.get(pageTag) == null) {
                            web = new MyWebView(requireContext());
                            web.setWebTag(pageTag);
                            webViewsByTag.put(pageTag, web);
                            setupWebView(pageUrl, web, h);
                        } else {
                            web = webViewsByTag.get(pageTag);
                            currentWebView = web;
                            // Reopening the same URL, or passing an empty one, only tells the page
                            // it is shown again, so it is not reloaded.
                            if ((web.getUrl() != null && web.getUrl().equals(pageUrl)) || TextUtils.isEmpty(pageUrl)) {
                                web.evaluateJavascript("javascript:onNativePageShowCallback()", value -> {});
                            } else {
                                web.loadUrl(pageUrl);
                            }
                        }
                        webContainer.bringChildToFront(web);
                    }
                    break;
                case 8:
                    currentWebView.evaluateJavascript("javascript:getCurrentContainerTagCallback('" + currentTag + "')", value -> {
                    });
                    break;
                case 9:
                    // The timer fires 2000 ms after a page starts. The overlay appears only if
                    // loading has not finished by then, and it is not restarted when it is already
                    // visible.
                    if (progress == 100) {
                        loadingLayout.setVisibility(View.INVISIBLE);
                        if (loadingGif != null) loadingGif.stop();
                    } else {
                        if (loadingLayout.getVisibility() != View.VISIBLE) {
                            loadingLayout.setVisibility(View.VISIBLE);
                            if (loadingGif != null && !loadingGif.isRunning()) loadingGif.start();
                        }
                    }
                    break;
                case 98:
                    // These three delayed messages finish setPageStyle. Each replaces the flags
                    // set 100 ms earlier and is skipped once the fragment is detached.
                    if (!isAdded()) return;
                    requireActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    break;
                case 99:
                    if (!isAdded()) return;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requireActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    } else {
                        requireActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    }
                    break;
                case 100:
                    if (!isAdded()) return;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // From M on, this leaves only the dark-icon flag set. Earlier versions
                        // keep the flags setPageStyle applied.
                        requireActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    }
                    break;
            }
        }
    };

    public void sendPayResult(String code, String desc) {
        // Posts the same message 1 that payByAli posts, so any pay result reaches the page as
        // payResult(code, desc).
        Message msg = messageHandler.obtainMessage(1);
        Bundle bundle = new Bundle();
        bundle.putString("errCode", code);
        bundle.putString("description", desc);
        msg.setData(bundle);
        msg.sendToTarget();
    }


    @Override
    public void initListener() {
        // Without arguments nothing is registered and no page is opened.
        Bundle bundle = getArguments();
        if (bundle == null) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.milevia.cityparking.action.jpush");
        filter.addAction("com.milevia.cityparking.action.wx_auth");
        requireActivity().registerReceiver(jpushReceiver, filter);


        // Without a "url" argument, the app's fixed start page is loaded.
        String url = bundle.getString("url", "https://app.example/carowner/app/index.html");
        // 配置隐私合规相关配置
        AMapLocationClient.updatePrivacyShow(requireContext(), true, true);
        // Both privacy calls come before the location client is built below. If construction
        // throws anyway, locationClient stays null and setupWebView skips it.
        AMapLocationClient.updatePrivacyAgree(requireContext(), true);
        nativeBack = bundle.getBoolean("nativeback", false);
        try {
            locationClient = new AMapLocationClient(App.getInstance().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        ocrHelper = new OcrHelper(App.getInstance().getApplicationContext());

        // The first page opens before the loading animation has decoded, so loadingGif may still
        // be null during early callbacks.
        openDefaultPage(url);
        Glide.with(requireContext())
                .asGif()
                .load(R.drawable.ic_loading)
                .override(Target.SIZE_ORIGINAL)
                .listener(new RequestListener<GifDrawable>() {

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide still place the animation into loadingImage
                        // as well as keeping it here.
                        loadingGif = resource;
                        return false;
                    }
                })
                .into(loadingImage);
    }


    @Override
    public void initView() {
        refreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        webContainer = rootView.findViewById(R.id.webContainer);
        errorLayout = rootView.findViewById(R.id.ll_error_webpage);
        loadingImage = rootView.findViewById(R.id.iv_loading);
        loadingLayout = rootView.findViewById(R.id.fl_loading);
        // Refresh starts disabled and is turned on only when the page asks through
        // setNativeRefreshEnable.
        refreshLayout.setEnabled(false);
        refreshLayout.setColorSchemeColors(Color.parseColor("#99cc00"), Color.WHITE);
        density = getResources().getDisplayMetrics().density;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is offered to the photo dialog first while it is showing, before the
        // request codes below are checked.
        if (avatarDialog != null && avatarDialog.isShowing())
            avatarDialog.handleActivityResult(requestCode, resultCode, data);

        if (requestCode == 99) {
            // Request 99 returns from the location settings screen. It is rechecked without a
            // dialog, and a waiting location request then starts locating and answers with the
            // reported longitude and latitude.
            boolean enabled = checkLocationEnabled(false);
            if (enabled) {
                if (pendingRequest != null && pendingRequest.equals("requestLocation")) {
                    AppManager.getInstance().setLocationListener((lon, lat) -> {
                        currentWebView.evaluateJavascript("javascript:requestLocationCallback('" + lon + "','" + lat + "')", value -> {
                        });
                    });
                    AppManager.getInstance().startLocation();
                    pendingRequest = null;
                }
            } else {
                Toast.makeText(requireContext(), "位置信息未打开,不能使用定位服务", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (requestCode == 101) {
                    if (data.hasExtra("resultText")) {
                        String text = data.getStringExtra("resultText");
                        System.out.println("resultText -> " + text);
                        try {
                            Uri uri = Uri.parse(text);
                            // A fixed actor parameter is appended with & when the scanned text
                            // already has a query and with ? otherwise. Text that is not a
                            // hierarchical URI throws here and is passed on unchanged.
                            if (uri.getQueryParameterNames() != null && uri.getQueryParameterNames().size() > 0) {
                                text += "&actor=carowner-app";
                            } else text += "?actor=carowner-app";
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        //扫码内容作为JS字符串字面量传入，避免注入
                        currentWebView.evaluateJavascript("javascript:resolveScanner(" + JSONObject.quote(text) + ")", value -> {
                        });
                    }
                } else if (requestCode == 102) {
                    Uri uri = data.getData();
                    // A picked image is delivered as a one-element array, and a cancel or empty
                    // result delivers null. The callback is cleared in both cases.
                    if (fileCallback != null && uri != null) {
                        fileCallback.onReceiveValue(new Uri[]{uri});
                    }
                    fileCallback = null;
                }
            } else if (requestCode == 102) {
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                }
                fileCallback = null;
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping queued handler messages keeps pending timers and bridge requests from running
        // against a destroyed fragment.
        if (avatarDialog != null && avatarDialog.isShowing()) avatarDialog.cancel();
        avatarDialog = null;
        messageHandler.removeCallbacksAndMessages(null);

        // Assistant location started in setupWebView is stopped before the client is destroyed.
        if (locationClient != null) {
            locationClient.stopAssistantLocation();
            locationClient.onDestroy();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dialog != null) dialog.cancel();
        // Unregistering assumes initListener registered the receiver, which happens only when
        // arguments were present.
        requireActivity().unregisterReceiver(jpushReceiver);
        messageHandler.removeCallbacksAndMessages(null);
        // The children are copied before removeAllViews, and each page is destroyed only after it
        // has been detached. The cast holds because only setupWebView adds children to the
        // container.
        View[] pages = new View[webContainer.getChildCount()];
        for (int i = 0; i < pages.length; i++) pages[i] = webContainer.getChildAt(i);
        webContainer.removeAllViews();
        //移除后销毁，释放网页占用的资源
        for (View page : pages) ((WebView) page).destroy();
        // Clearing the map lets a recreated view start with no stale tagged pages.
        webViewsByTag.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (titleListener == null) {
            // The host activity must implement WebViewCallback, or this cast throws.
            titleListener = (WebViewCallback) requireActivity();
        }
    }
}
