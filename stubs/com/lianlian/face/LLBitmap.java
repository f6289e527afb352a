package com.lianlian.face;

import android.graphics.Bitmap;

/**
 * 替身（stand-in）：连连活体引擎的图片结果（原为本地库的结构），由 {@link ImageUtil#byte2BitmapByCheck} 填写。
 */
public class LLBitmap {
    public Bitmap bitmap;
    /** 清晰度（像素梯度），不合格时为 0 */
    public float score;
}
