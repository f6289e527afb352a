package com.lianlian.face;

import android.content.Context;
import android.graphics.Rect;

/**
 * 替身（stand-in）：连连的活体检测引擎（原为本地库，这里拿不到）。一切由传入的前置摄像头 NV21 帧算出（转竖屏见 ImageUtil）：
 * 检测区域里有成片的暗像素（同 FaceUtil）即有人脸，有无变化时报告 onDetFace，没有人脸的每一帧报告 onLoseFace；
 * 检测动作时，相邻两帧里亮度变化超过 PIXEL_DIFF 的像素多于人脸框的 ACTION_PERCENT% 即做了当前动作，
 * 每次 setType 后只报一次；微笑用同样的量，由 detectFaceSmile 报告。
 */
public class FaceAr {
    /** 微笑的动作编号（setType） */
    private static final int SMILE = 1;
    private static final int PIXEL_DIFF = 40;
    private static final int ACTION_PERCENT = 1;

    public interface FaceChangeListener {
        void onDetFace(boolean isHasFace);

        void onLoseFace();
    }

    private volatile FaceChangeListener listener;
    private Rect clip;
    private volatile int type = -1;
    private volatile boolean done, smiled;
    // 上一帧检测区域的灰度，没有人脸时为 null
    private int[] last;
    private boolean hadFace;
    private byte[] frame;
    private int frameWidth, frameHeight;

    public void init(Context context, FaceChangeListener listener, Rect clipRect) {
        this.listener = listener;
        clip = new Rect(clipRect);
    }

    /**
     * 当前要检测的动作
     */
    public void setType(int type) {
        this.type = type;
        done = smiled = false;
    }

    /**
     * @return 当前动作完成时为 1，否则为 0
     */
    public int faceDet(byte[] nv21, int width, int height, FaceInfo info, boolean checkAction) {
        frame = nv21;
        frameWidth = width;
        frameHeight = height;
        Rect r = new Rect(clip);
        r.intersect(0, 0, height, width);
        int[] argb = ImageUtil.argb(nv21, width, height, r), luma = ImageUtil.luma(argb);
        Rect face = FaceUtil.findFace(argb, r.width(), new Rect(0, 0, r.width(), r.height()));
        info.hasFace = face != null;
        info.faceCount = info.hasFace ? 1 : 0;
        info.isFaceToScreen = info.hasFace && face.left > 0 && face.top > 0 && face.right < r.width() && face.bottom < r.height();
        if (info.hasFace) {
            info.faceX = r.left + face.left;
            info.faceY = r.top + face.top;
            info.faceSize = Math.max(face.width(), face.height());
        }
        FaceChangeListener l = listener;
        if (l != null && info.hasFace != hadFace) {
            l.onDetFace(info.hasFace);
        }
        if (l != null && !info.hasFace) {
            l.onLoseFace();
        }
        hadFace = info.hasFace;
        int changed = 0;
        for (int i = 0; last != null && info.hasFace && i < luma.length; i++) {
            if (Math.abs(luma[i] - last[i]) > PIXEL_DIFF) changed++;
        }
        last = info.hasFace ? luma : null;
        if (!checkAction || done || !info.hasFace || changed * 100 <= face.width() * face.height() * ACTION_PERCENT) {
            return 0;
        }
        done = true;
        smiled = type == SMILE;
        return smiled ? 0 : 1;
    }

    /**
     * @return 当前动作为微笑且已笑过时为 1（只报一次）
     */
    public int detectFaceSmile() {
        if (!smiled) {
            return 0;
        }
        smiled = false;
        return 1;
    }

    /**
     * 调试用：把最近一帧存成图片
     */
    public void saveVideo(String path) {
        if (frame != null) {
            ImageUtil.saveBitmap(path + ".png", ImageUtil.byte2Bitmap(frame, frameWidth, frameHeight));
        }
    }

    public void release() {
        listener = null;
    }
}
