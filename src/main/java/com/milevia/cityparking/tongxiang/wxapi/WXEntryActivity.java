/*
 * Declares this package's WXEntryActivity, inheriting everything from BaseWXEntryActivity
 * unchanged.
 */
package com.milevia.cityparking.tongxiang.wxapi;

import com.milevia.cityparking.activity.BaseWXEntryActivity;

public class WXEntryActivity extends BaseWXEntryActivity {
}
