/*
 * Clips a SurfaceView's drawing to the largest centered circle, e.g. a 300×400 view gets a radius
 * of 150 around (150, 200).
 */
package com.lorritor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * 圆形的相机预览（放在 FrameLayout 里，页面按预览比例改它的宽高）
 */
public class CircleSurfaceView extends SurfaceView {
    private final Path circle = new Path();

    public CircleSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void draw(Canvas canvas) {
        // The path is rebuilt on every draw, so a change of size takes effect on the next frame.
        circle.reset();
        circle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.clipPath(circle);
        super.draw(canvas);
    }
}
