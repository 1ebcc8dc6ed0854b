// Stand-in for the JPush SDK (not served by Maven Central): the SDK's message receiver base, which
// handles nothing here.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    /**
     * Empty here; JPush's base receiver dispatches incoming messages to its callbacks.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
