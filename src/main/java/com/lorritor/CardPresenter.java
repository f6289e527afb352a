/*
 * Base for the card presenters. upload() stamps startTime, shows waiting and posts an AsyncTask
 * whose NetworkClient call runs off the main thread. Each task keeps the startTime it was created
 * with. Back on the main thread, front and back answers are handled only if startTime still has
 * that value, while higher codes always go to answered(), which subclasses override.
 */
package com.lorritor;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorritor.module.BaseResponse;
import com.lorritor.ui.SuperActivity;
import com.lorritor.util.Utils;

/**
 * 证件识别的公共部分：向身份服务请求（上传计时，超时或失败后迟到的回答作废）、相机配置、反面失败计数
 */
public abstract class CardPresenter {
    /**
     * Codes above BACK mark requests that are not card uploads, and post() routes them to
     * answered() without the startTime check.
     */
    static final int FRONT = 0, BACK = 1, CAMERA_CONFIG = 2;
    // 反面识别失败这么多次时结束流程
    private static final int MAX_BACK_FAILED = 5;

    /**
     * 识别页：上传中、上传失败、正反面的结果、相机配置
     */
    public interface CardView {
        void onWaiting(boolean isShow);

        void onUploadFailed(BaseResponse response);

        void onFrontSend(BaseResponse response);

        void onBackSend(BaseResponse response);

        long getExpendTime();

        void onConfigBack(BaseResponse result);
    }

    final CardView view;
    final SuperActivity host;
    private AsyncTask<Void, Void, BaseResponse> upload;
    // 上传开始的时间，置 0 后迟到的回答不再处理
    private long startTime;
    /**
     * Counts failed back recognitions and is only ever incremented, so failures add up across
     * retries for this presenter.
     */
    private int backFailed;
    BaseResponse front, back;

    CardPresenter(CardView view, SuperActivity host) {
        this.view = view;
        this.host = host;
    }

    public void requestCameraConfig() {
        post("camera_config", device(), CAMERA_CONFIG);
    }

    /**
     * Any new value, 0 included, makes the token held by a pending upload stale, so that upload's
     * answer is dropped.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void cancel() {
        // Only the most recent upload task is held, so camera config and other post() calls are
        // not cancelled here.
        if (upload != null) {
            upload.cancel(true);
        }
    }

    /**
     * 反面识别失败的次数：3 次时提示扫描反面，5 次时结束流程
     */
    public int getBackCount() {
        return backFailed;
    }

    public void release() {
        startTime = 0;
        cancel();
    }

    /**
     * 手动填写时的初值：正面识别出的这些字段
     */
    String manualData(String... keys) {
        // With no front answer yet, parsing "{}" gives every key an empty string. For example,
        // keys ("bank_card_no", "bank_name") with only the number read give
        // {"bank_card_no":"...","bank_name":""}.
        JsonObject read = JsonParser.parseString(front == null ? "{}" : front.toJson()).getAsJsonObject();
        JsonObject data = new JsonObject();
        for (String key : keys) {
            data.addProperty(key, read.has(key) ? read.get(key).getAsString() : "");
        }
        return data.toString();
    }

    JsonObject device() {
        JsonObject body = new JsonObject();
        body.addProperty("model", Build.MODEL);
        return body;
    }

    static String base64(Bitmap bitmap) {
        // NO_WRAP keeps the Base64 text free of line breaks.
        return Base64.encodeToString(Utils.bitmap2Bytes(bitmap), Base64.NO_WRAP);
    }

    /**
     * 只有一张图片的请求体
     */
    static JsonObject image(String key, Bitmap bitmap) {
        JsonObject body = new JsonObject();
        body.addProperty(key, base64(bitmap));
        return body;
    }

    void upload(String api, JsonObject body, int what) {
        startTime = System.currentTimeMillis();
        view.onWaiting(true);
        upload = post(api, body, what);
    }

    AsyncTask<Void, Void, BaseResponse> post(final String api, final JsonObject body, final int what) {
        // Captured once here. Any later change by upload(), setStartTime() or release() makes this
        // task's FRONT or BACK answer be ignored.
        final long token = startTime;
        return new AsyncTask<Void, Void, BaseResponse>() {
            @Override
            protected void onPreExecute() {
                TaskManager.getInstance().addTask(this);
            }

            @Override
            protected BaseResponse doInBackground(Void... voids) {
                return NetworkClient.INSTANCE.call(api, body);
            }

            @Override
            protected void onPostExecute(BaseResponse response) {
                if (what > BACK) {
                    answered(what, response);
                } else if (token == startTime) {
                    uploaded(what, response);
                }
            }
        }.execute();
    }

    /**
     * 上传以外的请求的回答：这里是相机配置
     */
    void answered(int what, BaseResponse response) {
        view.onConfigBack(response);
    }

    private void uploaded(int what, BaseResponse response) {
        view.onWaiting(false);
        // A response with this ret code is reported as an upload failure before the FRONT/BACK
        // handling. It therefore neither replaces front nor counts as a back failure.
        if ("900002".equals(response.getRet_code())) {
            view.onUploadFailed(response);
        } else if (what == FRONT) {
            front = response;
            view.onFrontSend(response);
        } else {
            if (response.isSuccess()) {
                back = response;
            } else {
                backFailed++;
            }
            view.onBackSend(response);
            // The == test fires once, on exactly the fifth failure. Failures 1 to 4 only call
            // onBackSend; the fifth also ends the flow with -1 and that response.
            if (backFailed == MAX_BACK_FAILED) {
                host.optionBack(-1, response.toJson());
            }
        }
    }
}
