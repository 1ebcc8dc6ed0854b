package com.milevia.cityparking.jianshi.wxapi;

import com.milevia.cityparking.activity.BaseWXPayEntryActivity;

/**
 * 微信支付回调
 */
public class WXPayEntryActivity extends BaseWXPayEntryActivity {
    
}
