/*
 * Keeps the privacy-policy version string in the Application's "policy" SharedPreferences;
 * getVersion returns an empty string until a version has been saved.
 */
package com.milevia.cityparking.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.milevia.cityparking.App;

/**
 * 隐私政策版本，保存在SharedPreferences中
 */
public class PolicyManager {
    private static final PolicyManager instance = new PolicyManager();

    public static PolicyManager getInstance() {
        return instance;
    }

    private SharedPreferences preferences() {
        // The preferences are looked up through App.getInstance() on every call, so this works
        // only after the Application has been created.
        return App.getInstance().getSharedPreferences("policy", Context.MODE_PRIVATE);
    }

    public String getVersion() {
        return preferences().getString("version", "");
    }

    public void setVersion(String version) {
        preferences().edit().putString("version", version).apply();
    }
}
