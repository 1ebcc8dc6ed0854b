package com.milevia.cityparking.pujiang.wxapi;

import com.milevia.cityparking.activity.BaseWXEntryActivity;

/**
 * 登录及分享
 */
public class WXEntryActivity extends BaseWXEntryActivity {


}
