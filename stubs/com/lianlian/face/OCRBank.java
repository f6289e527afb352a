package com.lianlian.face;

import android.graphics.Bitmap;

/**
 * 替身（stand-in）：连连的银行卡识别引擎（原为本地库，这里拿不到）。
 * 卡片由 {@link CardEngine} 从预览帧里找出；银行卡只有一面，每一帧合格的卡片都裁出交给监听。
 */
public class OCRBank extends CardEngine<OCRBank.OcrDetListener> {

    public interface OcrDetListener {
        boolean detSuccess(Bitmap card, float brightScore, float focusScore, float exposureValue);

        void detSuccessScore(float brightScore, float focusScore, float exposureValue);
    }

    public boolean cardDet(byte[] nv21, int width, int height, DetectionInfo info, float minFocusScore) {
        Card card = find(nv21, width, height, info, minFocusScore);
        boolean valid = card != null && info.lightType == 1 && !info.isNeedFocus;
        OcrDetListener l = listener;
        if (valid && l != null) {
            l.detSuccessScore(info.brightScore, info.focusScore, info.exposure);
            l.detSuccess(card.bitmap(), info.brightScore, info.focusScore, info.exposure);
        }
        return valid;
    }
}
