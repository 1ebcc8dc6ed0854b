/*
 * Holds settings that the web bridge and native code share: the WeChat app id, which the page
 * supplies through the bridge (PayShareTest checks this after payByWx), and the table that maps
 * the page's permission names to Android permissions.
 */
package com.milevia.cityparking.util;

import android.Manifest;

import java.util.HashMap;
import java.util.Map;

public class AppConfig {
    //微信APPID，由网页调用微信功能时传入
    public static String wxAppId;

    //网页权限名与系统权限的对应关系
    public static final Map<String, String[]> permissionMap = new HashMap<>();

    static {
        // One page name can stand for several system permissions. The page may ask for several
        // names at once, comma-separated, as in "camera,location,record".
        permissionMap.put("camera", new String[]{Manifest.permission.CAMERA});
        permissionMap.put("location", new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
        permissionMap.put("file", new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        permissionMap.put("phone_state", new String[]{Manifest.permission.READ_PHONE_STATE});
        permissionMap.put("record", new String[]{Manifest.permission.RECORD_AUDIO});
    }
}
