// Stand-in for the JPush SDK (not served by Maven Central): a plain push service that keeps the
// alias and the badge number it was given, in the SharedPreferences file "jpush".
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

    public static void setBadgeNumber(Context context, int number) {
        context.getSharedPreferences("jpush", Context.MODE_PRIVATE).edit().putInt("badge", number).apply();
    }

    /**
     * Stores the alias locally, ignoring sequence; JPush registers it with its server.
     */
    public static void setAlias(Context context, int sequence, String alias) {
        context.getSharedPreferences("jpush", Context.MODE_PRIVATE).edit().putString("alias", alias).apply();
    }

    public static void deleteAlias(Context context, int sequence) {
        context.getSharedPreferences("jpush", Context.MODE_PRIVATE).edit().remove("alias").apply();
    }
}
