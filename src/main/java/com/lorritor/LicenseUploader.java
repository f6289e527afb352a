/*
 * Builds request names from the card prefix on top of CardPresenter; for example, "drive" gives
 * drive_front, drive_back and drive_submit. Front and back uploads follow the token rules there,
 * while submit and camera config answers come back through answered().
 */
package com.lorritor;

import android.graphics.Bitmap;

import com.google.gson.JsonObject;
import com.lorritor.module.BaseResponse;
import com.lorritor.ui.SuperActivity;

/**
 * 驾驶证、行驶证识别：正页、副页（只识别正页时没有副页）交给身份服务识别，最后提交，提交的回答交给调用方
 */
public abstract class LicenseUploader extends CardPresenter {
    /**
     * This value is above BACK, so the submit answer skips the upload token check and reaches
     * answered().
     */
    private static final int SUBMIT = 3;
    // 身份服务里这种证件的接口名前缀
    private final String card;
    private final int authOp;
    private final String[] fields;

    LicenseUploader(CardView view, SuperActivity host, String card, int authOp, String... fields) {
        super(view, host);
        this.card = card;
        this.authOp = authOp;
        this.fields = fields;
    }

    public void queryConfig() {
        requestCameraConfig();
    }

    void uploadFront(JsonObject body) {
        upload(card + "_front", body, FRONT);
    }

    public void uploadBack(Bitmap back) {
        upload(card + "_back", image("back", back), BACK);
    }

    /**
     * 手动填写时的初值：正页已识别的字段
     */
    public String getResultText() {
        return manualData(fields);
    }

    public void setRequestToken(long token) {
        setStartTime(token);
    }

    public void cancelUpload() {
        cancel();
    }

    public void submitResult() {
        post(card + "_submit", new JsonObject(), SUBMIT);
    }

    public void invalidateRequest() {
        release();
    }

    @Override
    void answered(int what, BaseResponse response) {
        if (what == SUBMIT) {
            // A successful submit reports this card's auth op, so the host moves on. A failed one
            // reports -1 and ends the flow.
            host.optionBack(response.isSuccess() ? authOp : -1, response.toJson());
        } else {
            super.answered(what, response);
        }
    }
}
