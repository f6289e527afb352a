/*
 * Keeps one static Toast: each show cancels the previous one first, and the application context is
 * used so the Toast does not hold an Activity.
 */
package com.lorritor.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 同一时间只显示一个 Toast
 */
public class ToastUtil {
    private static Toast toast;

    public static void show(Context context, String text, int duration) {
        cancel();
        toast = Toast.makeText(context.getApplicationContext(), text, duration);
        toast.show();
    }

    public static void show(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    /**
     * resId is resolved with the given context before the text overload shows it.
     */
    public static void show(Context context, int resId, int duration) {
        show(context, context.getString(resId), duration);
    }

    public static void cancel() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }
}
