package com.lianlian.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

/**
 * 替身（stand-in）：连连各证件识别引擎（OCR、OCRBank、OCRDrive、OCRVehicle，原为本地库，这里拿不到）共用的检测。
 * 一切由传入的 NV21 预览帧算出（后置摄像头转 90 度为竖屏）：取景框每条边附近有明暗对比即找到这条边，
 * 卡片像素的梯度为清晰度，过亮像素的比例为反光，平均灰度为亮度。
 */
public abstract class CardEngine<L> {
    private static final int EDGE_CONTRAST = 50;

    volatile L listener;
    private final Rect roi = new Rect();

    public void init(Context context) {
    }

    public void setOcrDetListener(L listener) {
        this.listener = listener;
    }

    public void release() {
        listener = null;
    }

    /**
     * 竖屏预览里的识别区域
     */
    public void setRoi(int x, int y, int w, int h) {
        roi.set(x, y, x + w, y + h);
    }

    /**
     * 识别区域在预览界面上的位置（界面宽对应竖屏预览的宽，即预览的高）
     */
    public void getFrame(int viewHeight, int viewWidth, int previewWidth, int previewHeight, int orientation, Rect out) {
        float scale = viewWidth / (float) previewHeight;
        out.set((int) (roi.left * scale), (int) (roi.top * scale), (int) (roi.right * scale), (int) (roi.bottom * scale));
    }

    /**
     * 找卡片：填写 info 的四条边、亮度、清晰度与反光
     *
     * @return 四条边都找到时竖屏里的卡片，否则 null
     */
    Card find(byte[] nv21, int width, int height, DetectionInfo info, float minFocusScore) {
        Frame frame = new Frame(nv21, width, height);
        int top = frame.edge(roi, 0), bottom = frame.edge(roi, 1), left = frame.edge(roi, 2), right = frame.edge(roi, 3);
        info.topEdge = top >= 0;
        info.bottomEdge = bottom >= 0;
        info.leftEdge = left >= 0;
        info.rightEdge = right >= 0;
        info.brightScore = frame.mean(roi);
        info.lightType = info.brightScore < 40 ? -1 : 1;
        info.focusScore = info.exposure = 0;
        info.isNeedFocus = false;
        if (!info.detected() || right <= left || bottom <= top) {
            return null;
        }
        Card card = new Card(frame.argb(new Rect(left, top, right + 1, bottom + 1)), right + 1 - left, bottom + 1 - top);
        int[] luma = new int[card.argb.length];
        int bright = 0;
        for (int i = 0; i < luma.length; i++) {
            luma[i] = (Color.red(card.argb[i]) * 299 + Color.green(card.argb[i]) * 587 + Color.blue(card.argb[i]) * 114) / 1000;
            if (luma[i] >= 250) bright++;
        }
        info.exposure = bright / (float) luma.length;
        info.focusScore = sharpness(luma, card.width, card.height);
        info.isNeedFocus = info.focusScore < minFocusScore;
        return card;
    }

    /**
     * 竖屏里的卡片像素
     */
    static class Card {
        final int[] argb;
        final int width, height;

        Card(int[] argb, int width, int height) {
            this.argb = argb;
            this.width = width;
            this.height = height;
        }

        Bitmap bitmap() {
            return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * 清晰度：灰度梯度的均方根
     */
    static float sharpness(int[] luma, int w, int h) {
        double sum = 0;
        for (int y = 0; y < h - 1; y++) {
            for (int x = 0; x < w - 1; x++) {
                int dx = luma[y * w + x + 1] - luma[y * w + x], dy = luma[(y + 1) * w + x] - luma[y * w + x];
                sum += dx * dx + dy * dy;
            }
        }
        return (float) Math.sqrt(sum / ((w - 1) * (h - 1)));
    }

    /**
     * 竖屏看到的一帧：竖屏 (px, py) 为传感器的 (py, height - 1 - px)
     */
    private static class Frame {
        final byte[] nv21;
        final int width, height;

        Frame(byte[] nv21, int width, int height) {
            this.nv21 = nv21;
            this.width = width;
            this.height = height;
        }

        int luma(int px, int py) {
            return nv21[(height - 1 - px) * width + py] & 0xff;
        }

        float mean(Rect r) {
            long sum = 0;
            for (int y = r.top; y < r.bottom; y += 2) {
                for (int x = r.left; x < r.right; x += 2) {
                    sum += luma(x, y);
                }
            }
            return sum / (float) (((r.height() + 1) / 2) * ((r.width() + 1) / 2));
        }

        /**
         * 从取景框的一边（0 上，1 下，2 左，3 右）向里找明暗变化，返回边所在的行或列，找不到为 -1
         */
        int edge(Rect r, int side) {
            boolean rows = side < 2;
            int depth = (rows ? r.height() : r.width()) / 4;
            float first = 0;
            for (int d = 0; d < depth; d++) {
                int at = side == 0 ? r.top + d : side == 1 ? r.bottom - 1 - d : side == 2 ? r.left + d : r.right - 1 - d;
                long sum = 0;
                int n = 0;
                for (int i = (rows ? r.left + r.width() / 4 : r.top + r.height() / 4); i < (rows ? r.right - r.width() / 4 : r.bottom - r.height() / 4); i += 2, n++) {
                    sum += rows ? luma(i, at) : luma(at, i);
                }
                float mean = sum / (float) n;
                if (d == 0) {
                    first = mean;
                } else if (d >= 2 && Math.abs(mean - first) >= EDGE_CONTRAST) {
                    return at;
                }
            }
            return -1;
        }

        int[] argb(Rect r) {
            return ImageUtil.argb(nv21, width, height, r, false);
        }
    }
}
