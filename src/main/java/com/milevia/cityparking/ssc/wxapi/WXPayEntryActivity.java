/*
 * Declares this package's WXPayEntryActivity, inheriting everything from BaseWXPayEntryActivity
 * unchanged.
 */
package com.milevia.cityparking.ssc.wxapi;

import com.milevia.cityparking.activity.BaseWXPayEntryActivity;

public class WXPayEntryActivity extends BaseWXPayEntryActivity {
}
