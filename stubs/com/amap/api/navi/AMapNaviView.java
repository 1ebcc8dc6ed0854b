// Stand-in for the AMap navigation SDK (a map renderer, not served by Maven Central): a plain
// view that follows its host's lifecycle and tells its listener when it is loaded; it draws no map.
package com.amap.api.navi;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AMapNaviView extends FrameLayout {
    private AMapNaviViewListener listener;

    public AMapNaviView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAMapNaviViewListener(AMapNaviViewListener listener) {
        this.listener = listener;
    }

    /**
     * Reports loaded at once and draws no map, unlike AMap's view, which renders navigation.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (listener != null) listener.onNaviViewLoaded();
    }

    public void onResume() {
        setKeepScreenOn(true);
    }

    public void onPause() {
        setKeepScreenOn(false);
    }

    public void onDestroy() {
        listener = null;
    }
}
