/*
 * Base class for the bridge tests. It starts activities as the app does, drains the main looper,
 * and keeps the activity and its first fragment, so helpers can reach the WebView, its NativeAPI
 * object and the last script it evaluated. Further helpers answer permission requests, wait for
 * background work and catch System.exit. After each test, static state that would outlive that
 * test's application is reset.
 */
package com.milevia.cityparking.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.milevia.cityparking.activity.MainActivity;
import com.milevia.cityparking.common.AppManager;
import com.milevia.cityparking.widget.MyWebView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Starts activities as the app does and reaches the fragment, its WebView and its NativeAPI. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected FragmentActivity activity;
    protected BaseWebFragment fragment;

    @After
    public void releaseProcessState() throws Exception {
        // Clears any exit-blocking security manager left behind, so no later test inherits one.
        System.setSecurityManager(null);
        // the process outlives each test's application and its folders
        AppManager.getInstance().clear();
        // FileProvider caches its path roots per authority in a static map. Clearing the map makes
        // the next test resolve roots against its own folders, and the AppManager singleton is
        // emptied for the same reason.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    protected <T extends FragmentActivity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, resume and visible; idle then runs the
        // work those steps posted.
        T started = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        activity = started;
        // Assumes the first fragment is the web fragment; any other fragment in first place fails
        // this cast.
        fragment = (BaseWebFragment) started.getSupportFragmentManager().getFragments().get(0);
        return started;
    }

    protected MainActivity startMain() {
        return start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    protected MyWebView web() {
        return fragment.currentWebView;
    }

    protected ShadowWebView shadowWeb() {
        return shadowOf(web());
    }

    protected BaseWebFragment.JSInterface api() {
        // The object registered on the WebView under the name NativeAPI; tests call its methods
        // directly, as the page would.
        return (BaseWebFragment.JSInterface) shadowWeb().getJavascriptInterface("NativeAPI");
    }

    protected String lastJs() {
        // Every bridge answer is read from here; it is null until a script has been evaluated.
        return shadowWeb().getLastEvaluatedJavascript();
    }

    protected ShadowActivity shadowActivity() {
        return shadowOf(activity);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 500 rounds of a 10 ms sleep followed by a looper drain, which is about five
        // seconds, before giving up.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached");
    }

    /** Runs the action and asserts that it ends the process through System.exit. */
    @SuppressWarnings("removal")
    protected static void assertExits(Runnable action) {
        // Every permission check passes except exit, which throws. A System.exit call therefore
        // unwinds out of the action instead of ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            // An AssertionError is not a SecurityException, so it escapes the catch below and
            // fails the test.
            throw new AssertionError("System.exit was not called");
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(null);
        }
    }

    /** Answers the last system permission request, as the user would. */
    protected void answerPermissions(boolean grant) {
        idle();
        ShadowActivity.PermissionsRequest request = shadowActivity().getLastRequestedPermission();
        // Every permission in the request gets the same answer, all granted or all denied.
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The answer is delivered straight to the activity, as the system would deliver it after
        // the dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    protected static void grant(String... permissions) {
        // Granting the permissions beforehand means the app's own check finds them granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }
}
