/*
 * Error log under a fixed tag; String.valueOf turns a null message into "null" instead of failing.
 */
package com.lorritor.util;

import android.util.Log;

import com.lorritor.HashUtil;

/**
 * 调试错误日志，打开 HashUtil.debugEnabled 时输出
 */
public class DebugLog {
    public static void e(String msg) {
        if (HashUtil.debugEnabled) Log.e("udcredit", String.valueOf(msg));
    }
}
