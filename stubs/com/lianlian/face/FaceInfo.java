package com.lianlian.face;

/**
 * 替身（stand-in）：连连活体引擎的人脸信息（原为本地库的结构），由 {@link FaceAr#faceDet} 填写，
 * 帧间隔与错误提示由调用方写。
 */
public class FaceInfo {
    /** 相机出帧、检测的平均间隔（毫秒） */
    public float cameraTime, frameTime;
    public String errorString;
    public int faceCount;
    public boolean hasFace;
    /** 整张脸都在检测区域里 */
    public boolean isFaceToScreen;
    /** 人脸框（竖屏预览的像素） */
    public int faceX, faceY, faceSize;
}
