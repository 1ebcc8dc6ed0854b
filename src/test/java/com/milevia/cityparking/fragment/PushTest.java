/*
 * Sends push broadcasts to the app's own package and checks the receiver's effects. Received
 * messages and notifications make the main page run onReceiveMessageCallback. Registration ids are
 * logged under the JPushReceiver tag. Opened notifications start MainActivity, or WebActivity
 * above it, depending on the JSON extra. push limits delivery to this package with setPackage and
 * then idles, so the receiver and anything it starts have finished before asserting. nextStarted
 * reads the application's queue of started activities, where the receiver's starts are recorded.
 */
package com.milevia.cityparking.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.milevia.cityparking.activity.MainActivity;
import com.milevia.cityparking.activity.WebActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class PushTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    private void push(String action, String key, String value) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra(key, value));
        idle();
    }

    private void opened(String extra) {
        push("cn.jpush.android.intent.NOTIFICATION_OPENED", "cn.jpush.android.EXTRA", extra);
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void messagesAndNotificationsReachThePage() {
        startMain();
        push("cn.jpush.android.intent.MESSAGE_RECEIVED", "cn.jpush.android.MESSAGE", "hello");
        assertEquals("javascript:onReceiveMessageCallback()", lastJs());
        // Evaluating a different script first means the second assertion can only pass if the
        // notification produced its own callback.
        web().evaluateJavascript("javascript:reset()", null);
        push("cn.jpush.android.intent.NOTIFICATION_RECEIVED", "cn.jpush.android.ALERT", "hi");
        assertEquals("javascript:onReceiveMessageCallback()", lastJs());
    }

    @Test
    public void registrationIsLogged() {
        push("cn.jpush.android.intent.REGISTRATION", "cn.jpush.android.REGISTRATION_ID", "reg-42");
        assertTrue(ShadowLog.getLogsForTag("JPushReceiver").stream().anyMatch(log -> log.msg.contains("reg-42")));
    }

    @Test
    public void openedNotificationShowsItsUrlInMainActivity() {
        // An https url is passed on to MainActivity with defaultWeb true. FLAG_ACTIVITY_NEW_TASK
        // is needed because the start does not come from an activity.
        opened("{\"url\":\"https://parking.example/msg/1\"}");
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("https://parking.example/msg/1", main.getStringExtra("url"));
        assertTrue(main.getBooleanExtra("defaultWeb", false));
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        opened("{\"url\":\"parking://msg/1\"}");
        Intent plain = nextStarted();
        assertEquals(MainActivity.class.getName(), plain.getComponent().getClassName());
        assertFalse(plain.hasExtra("url"));

        // A notification with no EXTRA at all still brings up MainActivity.
        push("cn.jpush.android.intent.NOTIFICATION_OPENED", "cn.jpush.android.ALERT", "no extra");
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void openedNotificationWithNewPageStacksWebActivityOnMain() {
        // newPage "true" stacks WebActivity over MainActivity, and the string "false" for
        // nativeback arrives as a boolean false extra.
        opened("{\"url\":\"https://parking.example/msg/2\",\"newPage\":\"true\",\"nativeback\":\"false\"}");
        // the shadow hands back the top of the stack first
        Intent page = nextStarted();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("https://parking.example/msg/2", page.getStringExtra("url"));
        assertFalse(page.getBooleanExtra("nativeback", true));
    }

    @Test
    public void openedNotificationWithBadExtraOpensNothing() {
        // Extra text that is not JSON is logged, and nothing is started, not even MainActivity.
        opened("not json");
        assertNull(nextStarted());
        assertTrue(ShadowLog.getLogsForTag("JPushReceiver").stream().anyMatch(log -> log.msg.contains("extra JSON error")));
    }
}
