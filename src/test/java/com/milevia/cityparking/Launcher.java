/*
 * Starts the app as the home screen would, inside Robolectric. It reads the launch intent from the
 * package manager, runs that activity through its full setup, drains pending main-thread work,
 * then finds the WebView in the view tree and prints the URL it last loaded.
 */
package com.milevia.cityparking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app in its Robolectric host: mvn -q test -Dtest=Launcher */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, intent).setup().get();
        // Page loads and fragment work are posted to the main looper, so the looper is drained
        // before the WebView is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = findWebView(activity.getWindow().getDecorView());
        System.out.println(main.getSimpleName() + " loaded " + shadowOf(webView).getLastLoadedUrl());
    }

    private static WebView findWebView(View view) {
        // Searches depth-first and returns the first WebView found, or null when the tree holds
        // none.
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
