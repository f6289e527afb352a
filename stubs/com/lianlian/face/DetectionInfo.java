package com.lianlian.face;

import android.graphics.Bitmap;

/**
 * 替身（stand-in）：连连识别引擎的检测结果（原为本地库的结构），由各证件引擎（{@link CardEngine} 的子类）的 cardDet 填写。
 */
public class DetectionInfo {
    /** 卡片的四条边是否在取景框里找到 */
    public boolean topEdge, bottomEdge, leftEdge, rightEdge;
    /** 反光（过亮像素的比例）、清晰度（像素梯度）、亮度（平均灰度） */
    public float exposure, focusScore, brightScore;
    /** 1 光线正常，-1 太暗 */
    public int lightType;
    /** 0 正面，1 反面 */
    public int cardType;
    public boolean isNeedFocus;
    public boolean isHasFront, isHasBack;
    public Bitmap frontBitmap, frontFaceBitmap, backBitmap;

    public boolean detected() {
        return topEdge && bottomEdge && leftEdge && rightEdge;
    }
}
