/*
 * Common base for the app's activities: onCreate sets the layout from getLayoutId, then calls
 * initViews, initListeners and initData in that order, so listeners and data loading can rely on
 * the views already being found.
 */
package com.milevia.cityparking.activity;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {

    public abstract int getLayoutId();
    public abstract void initViews();
    public abstract void initListeners();
    public abstract void initData(Bundle savedInstanceState);

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        // A font scale other than 1, such as 1.3, makes the resources take a default
        // configuration, which pins fontScale back to 1 so text ignores the system setting.
        if(resources.getConfiguration().fontScale!=1f){
            Configuration configuration =new Configuration();
            configuration.setToDefaults();
            resources.updateConfiguration(configuration,resources.getDisplayMetrics());
        }
        return resources;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initViews();
        initListeners();
        initData(savedInstanceState);
    }
}
