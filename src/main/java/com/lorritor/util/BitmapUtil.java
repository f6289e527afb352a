/*
 * Delegates to Utils.bitmap2Bytes, which encodes the bitmap as JPEG at quality 95.
 */
package com.lorritor.util;

import android.graphics.Bitmap;

/**
 * 图片工具
 */
public class BitmapUtil {

    /**
     * 上传用的图片字节（JPEG）
     */
    public static byte[] bitmap2Bytes(Bitmap bitmap) {
        return Utils.bitmap2Bytes(bitmap);
    }
}
