package com.milevia.cityparking.kizhou.wxapi;

import com.milevia.cityparking.activity.BaseWXEntryActivity;

/**
 * 登录及分享
 */
public class WXEntryActivity extends BaseWXEntryActivity {


}
