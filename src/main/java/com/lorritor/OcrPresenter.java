/*
 * Drives ID card recognition on top of CardPresenter. requestModelConfig fetches the model config,
 * and sendFront and sendBack upload each side with options from OCRComponent. complete passes the
 * stored back-side reply either to a confirm page or straight to the host. Replies arrive in
 * answered, which routes the MODEL_CONFIG tag to onModelConfig and every other tag to the parent.
 */
package com.lorritor;

import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lorritor.component.OCRComponent;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.IDResponse;
import com.lorritor.ui.ConfirmFragment;
import com.lorritor.ui.SuperActivity;

/**
 * 身份证识别：相机与清晰度配置、正反面交给身份服务识别、反面失败计数，两面都通过后结束这一步
 */
public class OcrPresenter extends CardPresenter {
    /**
     * Request tag for the model config reply; it must differ from the parent's FRONT and BACK tags
     * so answered can tell the replies apart.
     */
    private static final int MODEL_CONFIG = 3;

    public interface OcrPresenterCallback extends CardView {
        void onModelConfig(BaseResponse response);
    }

    private final OCRComponent component;

    public OcrPresenter(OcrPresenterCallback view, SuperActivity host, OCRComponent component) {
        super(view, host);
        // A null component falls back to a default OCRComponent, so the getters used later have an
        // object to call.
        this.component = component == null ? new OCRComponent() : component;
    }

    public void requestModelConfig() {
        post("model_config", device(), MODEL_CONFIG);
    }

    /**
     * 上传正面：整张卡片与人像
     */
    public void sendFront(Bitmap card, Bitmap face) {
        // The front body carries the card image, the face as base64 and the component's hide,
        // extension and notify options.
        JsonObject body = image("front", card);
        body.addProperty("face", base64(face));
        body.addProperty("hide_sensitive", component.getHideSensitive());
        body.addProperty("extension_info", component.getExtensionInfo());
        body.addProperty("notify_url", component.getNotifyUrl());
        upload("ocr_front", body, FRONT);
    }

    public void sendBack(Bitmap card) {
        JsonObject body = image("back", card);
        body.addProperty("vilidate_expired", component.isVilidateExpired());
        body.addProperty("expend_time", view.getExpendTime());
        upload("ocr_back", body, BACK);
    }

    /**
     * 手动填写时的初值：已识别的姓名与号码
     */
    public String getCardManualData() {
        return manualData("id_name", "id_number");
    }

    /**
     * 两面都通过：需要确认页时先确认姓名，否则把识别结果交给调用方
     */
    public void complete() {
        // The confirm page is shown only when isShowConfirm and confirmAble both hold; otherwise
        // the result goes straight to optionBack with the component's op.
        if (component.isShowConfirm() && component.confirmAble()) {
            // back's JSON is mapped to IDResponse, which keeps only id_name and id_number for the
            // confirm page.
            IDResponse idResponse = new Gson().fromJson(back.toJson(), IDResponse.class);
            host.showConfirm(back.toJson(), ConfirmFragment.newInstance(idResponse, component.isShowConfirmIdNumber()));
        } else {
            host.optionBack(component.getAuthOp(), back.toJson());
        }
    }

    @Override
    void answered(int what, BaseResponse response) {
        // Only MODEL_CONFIG is handled here; FRONT, BACK and any other tag fall through to
        // CardPresenter.
        if (what == MODEL_CONFIG) {
            ((OcrPresenterCallback) view).onModelConfig(response);
        } else {
            super.answered(what, response);
        }
    }
}
