/*
 * Static helpers for package, screen, file and image details: the channel and version names, the
 * status bar height, a pictures folder, timestamp file names, Base64 JPEG text, and checks for and
 * jumps to other installed apps. Package lookups that fail return an empty string or false instead
 * of throwing.
 */
package com.milevia.cityparking.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppFileUtils {

    //渠道号，取自AndroidManifest中的CHANNEL
    public static String getAppChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get("CHANNEL") != null) {
                // String.valueOf also covers a channel that the manifest stores as a number rather
                // than text.
                return String.valueOf(info.metaData.get("CHANNEL"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    //状态栏高度(px)
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // When the status_bar_height resource cannot be found, the result is 0 rather than an
        // exception.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    //图片目录
    public static File getImageDir(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir returns null when shared storage is unavailable, so a folder inside
        // the app's internal files is used instead.
        if (dir == null) dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    public static String createFileName() {
        // Locale.US keeps the digits ASCII. Names are unique only to the millisecond, so two calls
        // within the same millisecond give the same name.
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    //图片转Base64(JPEG)
    public static String encodeBitmap(Bitmap bitmap) {
        if (bitmap == null) return "";
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
        // NO_WRAP leaves out line breaks, so the text stays on one line; a null bitmap gives an
        // empty string.
        return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    //在指定应用市场中打开应用详情页
    public static void openAppMarket(Context context, String appPackage, String marketPackage) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage));
        intent.setPackage(marketPackage);
        // This flag is needed when the context is not an activity. startActivity throws
        // ActivityNotFoundException if the given market package cannot show the page.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
