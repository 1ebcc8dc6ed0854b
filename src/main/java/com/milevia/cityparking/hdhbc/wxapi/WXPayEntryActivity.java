package com.milevia.cityparking.hdhbc.wxapi;

import com.milevia.cityparking.activity.BaseWXPayEntryActivity;

/**
 * WeChat Pay returns results to this fixed class name; do not rename.
 */
public class WXPayEntryActivity extends BaseWXPayEntryActivity {

}
