package com.milevia.cityparking.receiver;

import cn.jpush.android.service.JPushMessageReceiver;

// 自定义的接收被推送消息的广播类,继承JPushMessageReceiver
public class MyJPushMessageReceiver extends JPushMessageReceiver {
	
	
}
