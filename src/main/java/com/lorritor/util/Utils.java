/*
 * Static helpers: SharedPreferences under one fixed private name, camera lookup by facing, JPEG
 * encoding and keyboard hiding.
 */
package com.lorritor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayOutputStream;

/**
 * SDK 的偏好设置、相机与图片工具
 */
public class Utils {
    private static final String PREF_NAME = "udcredit_sdk";

    private static SharedPreferences pref(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getSharedPref(Context context, String key, String def) {
        return pref(context).getString(key, def);
    }

    public static long getSharedPref(Context context, String key, long def) {
        return pref(context).getLong(key, def);
    }

    public static void saveSharedPref(Context context, String key, String value) {
        // apply writes to disk in the background, but a read right after it already sees the new
        // value.
        pref(context).edit().putString(key, value).apply();
    }

    public static void saveSharedPref(Context context, String key, long value) {
        pref(context).edit().putLong(key, value).apply();
    }

    public static void saveSharedPref(Context context, String key, float value) {
        pref(context).edit().putFloat(key, value).apply();
    }

    /**
     * 打开前置或后置摄像头，info 填入它的信息；没有时返回 null
     */
    public static Camera openCamera(boolean front, Camera.CameraInfo info) {
        int facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        // Returns the first camera with the requested facing; info holds the last camera checked,
        // which is the match when one is found.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                // Camera.open can throw when the camera is in use or access is denied, and that
                // exception reaches the caller.
                return Camera.open(i);
            }
        }
        // With no camera of that facing, the result is null and info keeps the data of the last
        // camera checked.
        return null;
    }

    /**
     * 图片压成 JPEG
     */
    public static byte[] bitmap2Bytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality is fixed at 95 on the 0 to 100 scale.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    public static void hideInput(Context context, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A null manager is skipped, so the call does nothing.
        if (imm != null) {
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }
}
