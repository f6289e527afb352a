package com.lorritor;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lorritor.component.OCRComponent;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.IDResponse;
import com.lorritor.ui.ConfirmFragment;
import com.lorritor.ui.SuperActivity;
import com.lorritor.util.Utils;

import org.json.JSONObject;

/**
 * 身份证识别：相机与清晰度配置、正反面交给身份服务识别、反面失败计数，两面都通过后结束这一步
 */
public class OcrPresenter {
    private static final int FRONT = 0, BACK = 1, CAMERA_CONFIG = 2, MODEL_CONFIG = 3;
    // 反面识别失败这么多次时结束流程
    private static final int MAX_BACK_FAILED = 5;

    public interface OcrPresenterCallback {
        void onWaiting(boolean isShow);

        void onUploadFailed(BaseResponse response);

        void onFrontSend(BaseResponse response);

        void onBackSend(BaseResponse response);

        long getExpendTime();

        void onConfigBack(BaseResponse result);

        void onModelConfig(BaseResponse response);
    }

    private final OcrPresenterCallback view;
    private final SuperActivity host;
    private final OCRComponent component;
    private AsyncTask<Void, Void, BaseResponse> upload;
    // 上传开始的时间，置 0 后迟到的回答不再处理
    private long startTime;
    private int backFailed;
    private BaseResponse front, back;

    public OcrPresenter(OcrPresenterCallback view, SuperActivity host, OCRComponent component) {
        this.view = view;
        this.host = host;
        this.component = component == null ? new OCRComponent() : component;
    }

    public void requestCameraConfig() {
        post("camera_config", device(), CAMERA_CONFIG);
    }

    public void requestModelConfig() {
        post("model_config", device(), MODEL_CONFIG);
    }

    /**
     * 上传正面：整张卡片与人像
     */
    public void sendFront(Bitmap card, Bitmap face) {
        JsonObject body = new JsonObject();
        body.addProperty("front", base64(card));
        body.addProperty("face", base64(face));
        body.addProperty("hide_sensitive", component.getHideSensitive());
        body.addProperty("extension_info", component.getExtensionInfo());
        body.addProperty("notify_url", component.getNotifyUrl());
        upload("ocr_front", body, FRONT);
    }

    public void sendBack(Bitmap card) {
        JsonObject body = new JsonObject();
        body.addProperty("back", base64(card));
        body.addProperty("vilidate_expired", component.isVilidateExpired());
        body.addProperty("expend_time", view.getExpendTime());
        upload("ocr_back", body, BACK);
    }

    /**
     * 手动填写时的初值：已识别的姓名与号码
     */
    public String getCardManualData() {
        JsonObject data = new JsonObject();
        try {
            JSONObject read = new JSONObject(front == null ? "{}" : front.toJson());
            data.addProperty("id_name", read.optString("id_name"));
            data.addProperty("id_number", read.optString("id_number"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data.toString();
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void cancel() {
        if (upload != null) {
            upload.cancel(true);
        }
    }

    /**
     * 两面都通过：需要确认页时先确认姓名，否则把识别结果交给调用方
     */
    public void complete() {
        if (component.isShowConfirm() && component.confirmAble()) {
            IDResponse idResponse = new Gson().fromJson(back.toJson(), IDResponse.class);
            host.showConfirm(back.toJson(), ConfirmFragment.newInstance(idResponse, component.isShowConfirmIdNumber()));
        } else {
            host.optionBack(component.getAuthOp(), back.toJson());
        }
    }

    /**
     * 反面识别失败的次数：3 次时提示扫描反面，5 次时结束流程
     */
    public int getState() {
        return backFailed;
    }

    public void release() {
        startTime = 0;
        cancel();
    }

    private JsonObject device() {
        JsonObject body = new JsonObject();
        body.addProperty("model", Build.MODEL);
        return body;
    }

    private static String base64(Bitmap bitmap) {
        return Base64.encodeToString(Utils.bitmap2Bytes(bitmap), Base64.NO_WRAP);
    }

    private void upload(String api, JsonObject body, int what) {
        startTime = System.currentTimeMillis();
        view.onWaiting(true);
        upload = post(api, body, what);
    }

    private AsyncTask<Void, Void, BaseResponse> post(final String api, final JsonObject body, final int what) {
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
                if (what == CAMERA_CONFIG) {
                    view.onConfigBack(response);
                } else if (what == MODEL_CONFIG) {
                    view.onModelConfig(response);
                } else if (token == startTime) {
                    uploaded(what, response);
                }
            }
        }.execute();
    }

    private void uploaded(int what, BaseResponse response) {
        view.onWaiting(false);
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
            if (backFailed == MAX_BACK_FAILED) {
                host.optionBack(-1, response.toJson());
            }
        }
    }
}
