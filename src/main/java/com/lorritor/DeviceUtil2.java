/*
 * Holds one device identifier for log headers and the device JSON: init reads the Android ID and
 * falls back to a random UUID when it is empty, and getDeviceId returns "" until init has run.
 */
package com.lorritor;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * 设备标识（日志头用），SDK 启动时取得
 */
public class DeviceUtil2 {
    private static String deviceId = "";

    public static void init(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceId = TextUtils.isEmpty(id) ? UUID.randomUUID().toString() : id;
    }

    public static String getDeviceId() {
        return deviceId;
    }
}
