/*
 * One-method callback for the manually taken photo; implementations must accept a null bitmap.
 */
package com.lorritor.api;

import android.graphics.Bitmap;

/**
 * 手动拍照的结果，取消时为 null
 */
public interface OnCameraPortraitCallback {
    void callBack(Bitmap bitmap);
}
