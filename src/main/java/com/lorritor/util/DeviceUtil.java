/*
 * Builds a small JSON of model, OS release, device id and package name; device_id is whatever
 * DeviceUtil2 holds, so it is empty before DeviceUtil2.init runs.
 */
package com.lorritor.util;

import android.content.Context;
import android.os.Build;

import com.lorritor.DeviceUtil2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备指纹（上传图片的请求头 fp_info）
 */
public enum DeviceUtil {
    INSTANCE;

    /**
     * @return 机型、系统版本、设备标识与应用包名的 JSON
     */
    public String putParams(Context context) throws JSONException {
        return new JSONObject()
                .put("model", Build.MODEL)
                .put("os", "Android " + Build.VERSION.RELEASE)
                .put("device_id", DeviceUtil2.getDeviceId())
                .put("package", context.getPackageName())
                .toString();
    }
}
