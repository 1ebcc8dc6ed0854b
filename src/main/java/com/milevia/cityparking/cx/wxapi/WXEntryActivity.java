/*
 * Empty subclass that puts BaseWXEntryActivity in this package's wxapi path and inherits all of
 * its behavior.
 */
package com.milevia.cityparking.cx.wxapi;

import com.milevia.cityparking.activity.BaseWXEntryActivity;

public class WXEntryActivity extends BaseWXEntryActivity {

}
