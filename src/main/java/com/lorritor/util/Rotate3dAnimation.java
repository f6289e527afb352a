/*
 * Animation that interpolates an angle and applies it as a 3D rotation about the X or Y axis
 * through a given center, while moving along Z between 0 and depthZ.
 */
package com.lorritor.util;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 绕 X 轴或 Y 轴的 3D 翻转
 */
public class Rotate3dAnimation extends Animation {
    /**
     * Any other rotateAxis value rotates about X.
     */
    public static final int ROTATE_Y_AXIS = 1;

    private final float fromDegrees, toDegrees, centerX, centerY, depthZ;
    private final int rotateAxis;
    private final boolean reverse;
    private Camera camera;

    public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, int rotateAxis, boolean reverse) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.depthZ = depthZ;
        this.rotateAxis = rotateAxis;
        this.reverse = reverse;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The Camera is created here, and the framework calls initialize before it applies the
        // transformation.
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // e.g. from 0 to 90 degrees at interpolatedTime 0.5 gives 45 degrees.
        float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
        Matrix matrix = t.getMatrix();
        camera.save();
        // reverse 为 true 时由远及近
        camera.translate(0, 0, reverse ? depthZ * (1 - interpolatedTime) : depthZ * interpolatedTime);
        if (rotateAxis == ROTATE_Y_AXIS) {
            camera.rotateY(degrees);
        } else {
            camera.rotateX(degrees);
        }
        // save and restore leave the Camera unchanged after each frame, so every frame starts from
        // the same state.
        camera.getMatrix(matrix);
        camera.restore();
        // The pre-translation and post-translation move the pivot to (centerX, centerY), so the
        // view turns around that point rather than its top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
