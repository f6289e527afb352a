package com.lianlian.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

/**
 * 替身（stand-in）：连连的身份证识别引擎（原为本地库，这里拿不到）。
 * 一切由传入的 NV21 预览帧算出（后置摄像头转 90 度为竖屏）：取景框每条边附近有明暗对比即找到这条边，
 * 卡片像素的梯度为清晰度，过亮像素的比例为反光，卡片右侧有人像为正面、没有为反面；
 * 每次 setType 后，第一张合格的那一面从帧里裁出交给监听。
 */
public class OCR {
    private static final int EDGE_CONTRAST = 50;

    public interface OcrDetListener {
        boolean detSuccess(int result, Bitmap card, Bitmap face, float brightScore, float focusScore, float exposureValue);

        void detSuccessScore(float brightScore, float focusScore, float exposureValue);
    }

    private volatile OcrDetListener listener;
    private final Rect roi = new Rect();
    private int type;
    private volatile boolean armed;

    public void init(Context context) {
    }

    public void setOcrDetListener(OcrDetListener listener) {
        this.listener = listener;
    }

    /**
     * 要识别的一面：0 正面，1 反面
     */
    public void setType(int type) {
        this.type = type;
        armed = true;
    }

    public void release() {
        listener = null;
        armed = false;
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

    public boolean cardDet(byte[] nv21, int width, int height, DetectionInfo info, float minFocusScore, int clarityLevel, float targetExposure) {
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
            return false;
        }
        Rect card = new Rect(left, top, right + 1, bottom + 1);
        int[] argb = frame.argb(card);
        int[] luma = new int[argb.length];
        int bright = 0;
        for (int i = 0; i < argb.length; i++) {
            luma[i] = (Color.red(argb[i]) * 299 + Color.green(argb[i]) * 587 + Color.blue(argb[i]) * 114) / 1000;
            if (luma[i] >= 250) bright++;
        }
        info.exposure = bright / (float) luma.length;
        info.focusScore = sharpness(luma, card.width(), card.height());
        info.isNeedFocus = info.focusScore < minFocusScore;
        Rect faceArea = new Rect(card.width() * 6 / 10, 0, card.width(), card.height());
        Rect face = FaceUtil.findFace(argb, card.width(), faceArea);
        int side = face == null ? 1 : 0;
        info.isHasFront |= side == 0;
        info.isHasBack |= side == 1;
        boolean valid = side == type && info.lightType == 1 && !info.isNeedFocus && (targetExposure <= 0 || info.exposure <= targetExposure);
        OcrDetListener l = listener;
        if (valid && armed && l != null) {
            armed = false;
            info.cardType = type;
            Bitmap cardBitmap = Bitmap.createBitmap(argb, card.width(), card.height(), Bitmap.Config.ARGB_8888);
            Bitmap faceBitmap = face == null ? null : Bitmap.createBitmap(cardBitmap, face.left, face.top, face.width(), face.height());
            l.detSuccessScore(info.brightScore, info.focusScore, info.exposure);
            l.detSuccess(type, cardBitmap, faceBitmap, info.brightScore, info.focusScore, info.exposure);
        }
        return valid;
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
            int[] out = new int[r.width() * r.height()];
            for (int py = r.top; py < r.bottom; py++) {
                for (int px = r.left; px < r.right; px++) {
                    int x = py, y = height - 1 - px;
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
}
