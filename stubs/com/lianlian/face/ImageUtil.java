package com.lianlian.face;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 替身（stand-in）：连连活体引擎的图片工具（原为本地库）。
 * 前置摄像头的 NV21 帧（传感器横放，逆时针转 90 度为竖屏）用纯 Java 转成竖屏的像素（Robolectric 的 YuvImage 写不出 JPEG）；
 * 裁图时以灰度梯度为清晰度（同 OCR），两张人像的相似度比较各自人脸（同 FaceUtil 找出）上的采样点。
 */
public class ImageUtil {
    private static final int SAMPLES = 16;

    /**
     * 竖屏预览里 clip 的部分转成图片，清晰度不到 minClarity 时 score 为 0、没有图片
     */
    public static void byte2BitmapByCheck(LLBitmap out, byte[] nv21, int width, int height, Rect clip, float minClarity, Bitmap.Config config) {
        Rect r = new Rect(clip);
        out.score = 0;
        out.bitmap = null;
        if (!r.intersect(0, 0, height, width)) {
            return;
        }
        int[] argb = argb(nv21, width, height, r);
        float clarity = CardEngine.sharpness(luma(argb), r.width(), r.height());
        if (clarity >= minClarity) {
            out.score = clarity;
            out.bitmap = Bitmap.createBitmap(argb, r.width(), r.height(), config);
        }
    }

    /**
     * 整帧转成竖屏的图片
     */
    public static Bitmap byte2Bitmap(byte[] nv21, int width, int height) {
        return Bitmap.createBitmap(argb(nv21, width, height, new Rect(0, 0, height, width)), height, width, Bitmap.Config.ARGB_8888);
    }

    /**
     * 最优图与这一帧是不是同一张脸：两边人脸上 16x16 个采样点的灰度，1 减平均差的比例（0 到 1）
     */
    public static float detectSame(Bitmap best, byte[] nv21, int width, int height) {
        int[] pixels = new int[best.getWidth() * best.getHeight()];
        best.getPixels(pixels, 0, best.getWidth(), 0, 0, best.getWidth(), best.getHeight());
        int[] a = samples(pixels, best.getWidth()), b = samples(argb(nv21, width, height, new Rect(0, 0, height, width)), height);
        float diff = 0;
        for (int i = 0; i < a.length; i++) {
            diff += Math.abs(a[i] - b[i]);
        }
        return 1 - diff / a.length / 255;
    }

    public static void saveBitmap(String path, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static int[] samples(int[] argb, int width) {
        int[] luma = luma(argb);
        Rect face = FaceUtil.findFace(argb, width, new Rect(0, 0, width, argb.length / width));
        if (face == null) {
            face = new Rect(0, 0, width, argb.length / width);
        }
        int[] out = new int[SAMPLES * SAMPLES];
        for (int i = 0; i < out.length; i++) {
            out[i] = luma[(face.top + face.height() * (2 * (i / SAMPLES) + 1) / (2 * SAMPLES)) * width + face.left + face.width() * (2 * (i % SAMPLES) + 1) / (2 * SAMPLES)];
        }
        return out;
    }

    static int[] luma(int[] argb) {
        int[] luma = new int[argb.length];
        for (int i = 0; i < argb.length; i++) {
            luma[i] = (Color.red(argb[i]) * 299 + Color.green(argb[i]) * 587 + Color.blue(argb[i]) * 114) / 1000;
        }
        return luma;
    }

    /**
     * 前置摄像头竖屏 r 里的像素：竖屏 (px, py) 为传感器的 (width - 1 - py, px)
     */
    static int[] argb(byte[] nv21, int width, int height, Rect r) {
        return argb(nv21, width, height, r, true);
    }

    /**
     * 竖屏 r 里的像素：前置摄像头竖屏 (px, py) 为传感器的 (width - 1 - py, px)，后置为 (py, height - 1 - px)
     */
    static int[] argb(byte[] nv21, int width, int height, Rect r, boolean front) {
        int[] out = new int[r.width() * r.height()];
        for (int py = r.top; py < r.bottom; py++) {
            for (int px = r.left; px < r.right; px++) {
                int x = front ? width - 1 - py : py, y = front ? px : height - 1 - px;
                int uv = width * height + (y / 2) * width + (x & ~1);
                int l = nv21[y * width + x] & 0xff, v = (nv21[uv] & 0xff) - 128, u = (nv21[uv + 1] & 0xff) - 128;
                out[(py - r.top) * r.width() + px - r.left] = Color.rgb(clamp(l + 1.402f * v), clamp(l - 0.344f * u - 0.714f * v), clamp(l + 1.772f * u));
            }
        }
        return out;
    }

    private static int clamp(float c) {
        return Math.max(0, Math.min(255, Math.round(c)));
    }
}
