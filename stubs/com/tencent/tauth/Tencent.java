package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 替身（stand-in）：QQ互联开放SDK的入口（登录/分享服务，此处拿不到真SDK）。只有程序用到的成员。
 * 分享时和真SDK一样，带结果启动QQ的分享界面；QQ回传的结果由 {@link #onActivityResultData}
 * 转成监听器的 onComplete / onCancel / onError。没有任何回答是它自己给的。
 * QQ的回传：RESULT_OK 加 "result"（"complete" / "cancel" / "error"），
 * "response"（JSON）或 "errorCode" / "errorMsg" / "errorDetail"；RESULT_CANCELED 为取消。
 */
public class Tencent {
    public static final int REQUEST_QQ_SHARE = 10103;
    public static final int REQUEST_QZONE_SHARE = 10104;
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final String ACTION_SHARE = "com.tencent.mobileqq.action.SHARE";

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener, REQUEST_QQ_SHARE);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener, REQUEST_QZONE_SHARE);
    }

    private void share(Activity activity, Bundle params, IUiListener listener, int requestCode) {
        Intent intent = new Intent(ACTION_SHARE);
        intent.setPackage(QQ_PACKAGE);
        intent.putExtra("appid", appId);
        intent.putExtras(params);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            listener.onError(new UiError(-6, "未安装QQ", null));
        }
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        // Only the two share request codes are handled in this stub, and any other code returns
        // false. The QQ Connect SDK also handles its other requests through this method, such as
        // the result of a QQ login.
        if (requestCode != REQUEST_QQ_SHARE && requestCode != REQUEST_QZONE_SHARE) return false;
        String result = data == null ? null : data.getStringExtra("result");
        if (resultCode != Activity.RESULT_OK || result == null || "cancel".equals(result)) {
            listener.onCancel();
        } else if ("error".equals(result)) {
            listener.onError(new UiError(data.getIntExtra("errorCode", -1),
                    data.getStringExtra("errorMsg"), data.getStringExtra("errorDetail")));
        } else {
            String response = data.getStringExtra("response");
            try {
                listener.onComplete(new JSONObject(response == null ? "{}" : response));
            } catch (JSONException e) {
                listener.onError(new UiError(-4, "返回数据错误", response));
            }
        }
        return true;
    }
}
