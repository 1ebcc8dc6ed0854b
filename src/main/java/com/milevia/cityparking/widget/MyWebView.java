/*
 * A WebView that forwards scroll changes to an optional SwipeListener and reports horizontal
 * swipes that start at a screen edge. onTouchEvent records where a gesture goes down and feeds
 * every event to a VelocityTracker. On up or cancel it checks for a fast, mostly horizontal
 * movement that began within 50 px of an edge and covered more than a third of the screen width.
 * The event is then always passed on to WebView's own handling. Both constructors route the
 * Context through getFixedContext, which on API 21 and 22 swaps in a context built from a fresh
 * Configuration.
 */
package com.milevia.cityparking.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.webkit.WebView;

/**
 * 自定义 WebView
 */
public class MyWebView extends WebView {
    private SwipeListener listener;
    private String webTag;//用于标记 webview
    /**
     * Obtained lazily on the first touch event, then recycled and set to null at up or cancel, so
     * each gesture starts with a new tracker.
     */
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    /**
     * Screen width in pixels, used for the edge zones and the one-third distance. It stays 0 if
     * resources were null at construction and is then filled in on the first touch.
     */
    private int screenWidth;
    public MyWebView(Context context, AttributeSet attrs) {
        super(getFixedContext(context), attrs);
        if (getFixedContext(context).getResources() != null) {
            screenWidth = getFixedContext(context).getResources().getDisplayMetrics().widthPixels;
        }
    }

    public MyWebView(Context context) {
        // Passes null attrs; the two-argument constructor applies getFixedContext again to the
        // already fixed context.
        this(getFixedContext(context), null);
    }

    /**
     *  在 Android 5.x（API 21、22）上改用以新 Configuration 创建的 Context，其余版本原样返回
     * @param context
     * @return
     */
    public static Context getFixedContext(Context context) {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.LOLLIPOP && sdk < Build.VERSION_CODES.M) {
            return context.createConfigurationContext(new Configuration());
        } else {
            return context;
        }
    }

    public String getWebTag() {
        return webTag;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The listener is told only after the WebView has updated its own scroll position.
        if(listener!=null) listener.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        // Every event, including the down, is added so the computed velocity covers the whole
        // gesture.
        velocityTracker.addMovement(event);
        if (screenWidth == 0) {
            screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A unit of 1000 gives pixels per second, so the 120 threshold below means 120
                // px/s.
                velocityTracker.computeCurrentVelocity(1000);
                //  横向距离大于纵向距离 && 横向速度大于纵向速度 && 横向速度 > 120 时视为侧滑
                if (listener != null) {
                    if (Math.abs(event.getX() - downX) > Math.abs(event.getY() - downY)
                            && Math.abs(velocityTracker.getXVelocity()) > Math.abs(velocityTracker.getYVelocity())
                            && Math.abs(velocityTracker.getXVelocity()) > 120) {
                        // Example on a 1080 px screen: screenWidth / 3 is 360 (integer division).
                        // A right swipe must go down at x < 50 and end more than 360 px to the
                        // right. A left swipe must go down at x > 1030 and end more than 360 px to
                        // the left.
                        if (downX < 50 && event.getX() - downX > screenWidth / 3) {
                            // 从左边缘向右滑动超过三分之一屏宽
                            listener.onSwipeRight();
                        } else if (downX > screenWidth - 50 && downX - event.getX() > screenWidth / 3) {
                            // 从右边缘向左滑动超过三分之一屏宽
                            listener.onSwipeLeft();
                        }
                    }
                }
                // Always non-null here, because it was obtained at the top of this call; releasing
                // it closes out this gesture's tracking.
                if (velocityTracker != null) {
                    velocityTracker.clear();
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
        }
        // Swipe detection never consumes the event itself, so the WebView's normal scrolling and
        // tapping still receive it.
        return super.onTouchEvent(event);
    }

    public void setSwipeListener(SwipeListener listener) {
        this.listener = listener;
    }

    public void setWebTag(String webTag) {
        this.webTag = webTag;
    }

    public interface SwipeListener{
        void onSwipeLeft();
        void onSwipeRight();
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }
}
