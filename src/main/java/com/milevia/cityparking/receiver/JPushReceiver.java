/*
 * Turns JPush SDK broadcasts into app behaviour by branching on the intent action in onReceive,
 * after logging every extra through formatBundle. Registration, rich-push and connection actions
 * are only logged. Custom messages and received notifications both relay a bare
 * "com.milevia.cityparking.action.jpush" broadcast. An opened notification is routed by the url,
 * newPage and nativeback fields of its EXTRA JSON to MainActivity alone or to WebActivity stacked
 * above MainActivity.
 */
package com.milevia.cityparking.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.milevia.cityparking.activity.MainActivity;
import com.milevia.cityparking.activity.WebActivity;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any exception thrown below, including one from formatBundle when the intent has no
		// extras bundle, reaches the empty handler at the end and is not logged.
		try{
			
			
			Bundle bundle = intent.getExtras();
			Log.d("JPushReceiver", "[JPushReceiver] onReceive - " + intent.getAction() + ", extras: " + formatBundle(bundle));

			if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
			
				String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
				Log.d("JPushReceiver", "[JPushReceiver] 接收Registration Id : " + regId);

			} else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
				
				Log.d("JPushReceiver", "[JPushReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));
				
				// The same action with no extras is sent for received notifications too, so
				// listeners cannot tell the two cases apart.
				Intent jpushIntent = new Intent("com.milevia.cityparking.action.jpush");
				context.sendBroadcast(jpushIntent);
				
				
			} else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
				
				Log.d("JPushReceiver", "[JPushReceiver] 接收到推送下来的通知");
				int notificationId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
				Log.d("JPushReceiver", "[JPushReceiver] 接收到推送下来的通知的ID: " + notificationId);
				
				Intent jpushIntent = new Intent("com.milevia.cityparking.action.jpush");
				context.sendBroadcast(jpushIntent);
				
			} else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
				
				Log.d("JPushReceiver", "[JPushReceiver] 用户点击打开了通知");

				try {
			
					// A notification without EXTRA opens MainActivity; a malformed one ends in the
					// catch below, and no activity is opened.
					String extra = bundle.getString("cn.jpush.android.EXTRA");
					JSONObject jsonObject = new JSONObject(TextUtils.isEmpty(extra) ? "{}" : extra);
					String url = "";
					String newPage = "";
					String nativeback = "";
					for (Iterator<String> it = jsonObject.keys(); it.hasNext();) {
		
						String key = it.next();
						
						if (key.equals("url")) {
							url = jsonObject.optString("url", "");
						}
						
						if (key.equals("newPage")) {
							newPage = jsonObject.optString("newPage", "");
						}
						
						if (key.equals("nativeback")) {
							nativeback = jsonObject.optString("nativeback", "");
						}
						
					}
					
					Intent mainIntent;
					
					// startsWith("http") admits both http and https urls; a url without a scheme
					// falls through to a plain MainActivity.
					if (!TextUtils.isEmpty(url) && (url.startsWith("http"))) {
						
						// newPage must be exactly "true"; a value such as "True" or "1" takes the
						// else branch, which passes the url to MainActivity with defaultWeb set.
						if (!TextUtils.isEmpty(newPage) && newPage.equals("true")) {
							
							Intent[] intents = new Intent[2];
							
							mainIntent = new Intent(context, MainActivity.class);
							// FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not
							// an activity; CLEAR_TOP removes activities above an existing
							// MainActivity.
							mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							
							Intent webIntent = new Intent(context, WebActivity.class);
							webIntent.putExtra("url", url);		
							try {
								
								// Boolean.parseBoolean ignores case, so "TRUE" gives true and any
								// other text, such as "yes", gives false; an empty value leaves
								// the extra unset.
								if (!TextUtils.isEmpty(nativeback)) {
									webIntent.putExtra("nativeback", Boolean.parseBoolean(nativeback));
								}
								
							} catch (Exception e) {
								webIntent.putExtra("nativeback", false);
							}
							
							intents[0] = mainIntent;
							intents[1] = webIntent;
							
							// The array forms a back stack: WebActivity is shown first and back
							// returns to MainActivity beneath it.
							context.startActivities(intents);
							
							// Returning skips the single start below, which would otherwise open
							// MainActivity once more.
							return;
						} else {
							
							mainIntent = new Intent(context, MainActivity.class);
							mainIntent.putExtra("url", url);
							mainIntent.putExtra("defaultWeb", true);
						}
						
					} else {
						
						mainIntent = new Intent(context, MainActivity.class);
					}
					
					mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					
					context.startActivity(mainIntent);
						
			    } catch (Exception e) {
			        
			    	Log.e("JPushReceiver", "Get message extra JSON error!");
			    }

			} else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
				
				Log.d("JPushReceiver", "[JPushReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));
				
			} else if("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
				
				// The flag reads false when the extra is absent.
				boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
				Log.w("JPushReceiver", "[JPushReceiver]" + intent.getAction() +" connected state change to "+connected);
				
			} else {
				
				Log.d("JPushReceiver", "[JPushReceiver] Unhandled intent - " + intent.getAction());
			}
			
		} catch (Exception e) {
			
		}
	}

	// 打印所有的 intent extra 数据
	private static String formatBundle(Bundle bundle) {
		// Emits one "\nkey:..., value:..." line per extra, reading int and boolean entries with
		// their typed getters.
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			}else if(key.equals("cn.jpush.android.CONNECTION_CHANGE")){
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			} else if (key.equals("cn.jpush.android.EXTRA")) {
				if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
					Log.i("JPushReceiver", "This message has no Extra data");

					continue;
				}

				// Malformed JSON logs an error and adds nothing, while other keys are still
				// printed; {"url":"a","newPage":"true"} appends two lines, both labelled with the
				// EXTRA key.
				try {
					JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
					Iterator<String> it = json.keys();

					while (it.hasNext()) {
						String myKey = it.next();
						sb.append("\nkey:" + key + ", value: [" + myKey + " - " +json.optString(myKey) + "]");
					}
				} catch (JSONException e) {
					Log.e("JPushReceiver", "Get message extra JSON error!");
				}

			} else {
				sb.append("\nkey:" + key + ", value:" + bundle.get(key));
			}
		}
		return sb.toString();
	}

}
