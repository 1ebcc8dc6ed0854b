// Stand-in for the AMap navigation SDK (not served by Maven Central): the privacy settings; the
// navigator refuses to start until the user's agreement is given here.
package com.amap.api.navi;

import android.content.Context;

public class NaviSetting {
    static boolean privacyAgreed;

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgreed = isAgree;
    }
}
