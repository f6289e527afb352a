package com.lianlian.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;

/**
 * 替身（stand-in）：连连引擎的人像查找（原为本地库）。
 * 人像为查找范围里成片的暗像素：暗像素够多、外接框里够密时，裁出外接框。
 */
public class FaceUtil {
    private static final int DARK = 100;

    public static void init(Context context) {
    }

    public static Bitmap findFaceInBitmap1(Bitmap src, Rect search) {
        int[] pixels = new int[src.getWidth() * src.getHeight()];
        src.getPixels(pixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
        Rect face = findFace(pixels, src.getWidth(), search);
        return face == null ? null : Bitmap.createBitmap(src, face.left, face.top, face.width(), face.height());
    }

    /**
     * 图片先转 degrees 度再查找
     */
    public static Bitmap findFaceInBitmap1(Bitmap src, int degrees, Rect search) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return findFaceInBitmap1(Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true), search);
    }

    /**
     * @return search 里暗像素的外接框；暗像素不到范围的 4% 或不到外接框的 40% 时为 null
     */
    static Rect findFace(int[] argb, int width, Rect search) {
        Rect box = null;
        int count = 0;
        for (int y = Math.max(search.top, 0); y < Math.min(search.bottom, argb.length / width); y++) {
            for (int x = Math.max(search.left, 0); x < Math.min(search.right, width); x++) {
                int c = argb[y * width + x];
                if ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000 < DARK) {
                    count++;
                    if (box == null) {
                        box = new Rect(x, y, x + 1, y + 1);
                    } else {
                        box.union(x, y);
                        box.union(x + 1, y + 1);
                    }
                }
            }
        }
        if (box == null || count * 25 < search.width() * search.height() || count * 5 < box.width() * box.height() * 2) {
            return null;
        }
        return box;
    }
}
