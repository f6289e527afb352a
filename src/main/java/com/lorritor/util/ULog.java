/*
 * Info and error logging that prints only while HashUtil.debugEnabled is true; the one-argument i
 * uses a fixed default tag.
 */
package com.lorritor.util;

import android.util.Log;

import com.lorritor.HashUtil;

/**
 * 调试日志，打开 HashUtil.debugEnabled 时输出
 */
public class ULog {
    public static void i(String tag, String msg) {
        if (HashUtil.debugEnabled) Log.i(tag, msg);
    }

    public static void i(String msg) {
        i("udcredit", msg);
    }

    public static void e(String tag, String msg) {
        if (HashUtil.debugEnabled) Log.e(tag, msg);
    }
}
