package com.milevia.cityparking.hn.wxapi;

import com.milevia.cityparking.activity.BaseWXPayEntryActivity;

/**
 * 微信支付回调
 */
public class WXPayEntryActivity extends BaseWXPayEntryActivity {

}
