package com.lianlian.face;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * 替身（stand-in）：连连的身份证识别引擎（原为本地库，这里拿不到）。
 * 卡片由 {@link CardEngine} 从预览帧里找出；卡片右侧有人像为正面、没有为反面；
 * 每次 setType 后，第一张合格的那一面从帧里裁出交给监听。
 */
public class OCR extends CardEngine<OCR.OcrDetListener> {

    public interface OcrDetListener {
        boolean detSuccess(int result, Bitmap card, Bitmap face, float brightScore, float focusScore, float exposureValue);

        void detSuccessScore(float brightScore, float focusScore, float exposureValue);
    }

    private int type;
    private volatile boolean armed;

    /**
     * 要识别的一面：0 正面，1 反面
     */
    public void setType(int type) {
        this.type = type;
        armed = true;
    }

    public boolean cardDet(byte[] nv21, int width, int height, DetectionInfo info, float minFocusScore, int clarityLevel, float targetExposure) {
        Card card = find(nv21, width, height, info, minFocusScore);
        if (card == null) {
            return false;
        }
        Rect face = FaceUtil.findFace(card.argb, card.width, new Rect(card.width * 6 / 10, 0, card.width, card.height));
        int side = face == null ? 1 : 0;
        info.isHasFront |= side == 0;
        info.isHasBack |= side == 1;
        boolean valid = side == type && info.lightType == 1 && !info.isNeedFocus && (targetExposure <= 0 || info.exposure <= targetExposure);
        OcrDetListener l = listener;
        if (valid && armed && l != null) {
            armed = false;
            info.cardType = type;
            Bitmap cardBitmap = card.bitmap();
            Bitmap faceBitmap = face == null ? null : Bitmap.createBitmap(cardBitmap, face.left, face.top, face.width(), face.height());
            l.detSuccessScore(info.brightScore, info.focusScore, info.exposure);
            l.detSuccess(type, cardBitmap, faceBitmap, info.brightScore, info.focusScore, info.exposure);
        }
        return valid;
    }

    /**
     * 驾驶证、行驶证的识别（OCRDrive、OCRVehicle）：不查反光
     */
    public boolean cardDet(byte[] nv21, int width, int height, DetectionInfo info, float minFocusScore) {
        return cardDet(nv21, width, height, info, minFocusScore, 0, 0);
    }
}
