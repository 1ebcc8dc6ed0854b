/*
 * Checks the main window. A plain start shows the home page with the bridge attached; a pushed URL
 * is loaded on a cold start and on new intents. The back key goes back in the page, then asks for
 * a second press, then ends the process.
 */
package com.milevia.cityparking.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.milevia.cityparking.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


public class MainActivityTest extends AppTestBase {
    private static final String HOME = "https://parking.example/carowner/app/index.html";

    @Test
    public void startShowsHomePageWithBridgeAndResetsBadge() {
        Context app = RuntimeEnvironment.getApplication();
        // A badge count of 5 is stored first, so the test can see startup reset it to 0.
        app.getSharedPreferences("jpush", Context.MODE_PRIVATE).edit().putInt("badge", 5).commit();
        startMain();
        assertEquals(HOME, shadowWeb().getLastLoadedUrl());
        assertNotNull(api());
        assertEquals("default", web().getWebTag());
        assertEquals(0, app.getSharedPreferences("jpush", Context.MODE_PRIVATE).getInt("badge", -1));
    }

    @Test
    public void coldStartAndNewIntentShowThePushedUrl() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("url", "https://parking.example/pushed").putExtra("defaultWeb", true);
        // The activity is built here instead of through start, so that the controller remains
        // available for newIntent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        activity = controller.get();
        fragment = (BaseWebFragment) activity.getSupportFragmentManager().getFragments().get(0);
        assertEquals("https://parking.example/pushed", shadowWeb().getLastLoadedUrl());

        controller.newIntent(new Intent().putExtra("url", "https://parking.example/second"));
        assertEquals("https://parking.example/second", shadowWeb().getLastLoadedUrl());
        // A URL with the ftp scheme is ignored, and the previous page stays loaded.
        controller.newIntent(new Intent().putExtra("url", "ftp://not-a-page"));
        assertEquals("https://parking.example/second", shadowWeb().getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInTheWebThenAsksThenExits() {
        MainActivity main = startMain();
        shadowWeb().setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, shadowWeb().getGoBackInvocations());

        shadowWeb().setCanGoBack(false);
        main.onBackPressed();
        // With no history left, the first press only shows this toast.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // A second press straight after the toast calls System.exit.
        assertExits(main::onBackPressed);
        assertTrue(main.isFinishing());
    }
}
