/*
 * Draws a ring arc over the preview: a ValueAnimator runs sweep from 0 to 360 degrees, and each
 * update calls invalidate, so the arc grows clockwise from the top.
 */
package com.lorritor.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 盖在圆形预览上的圆环：活体完成时转一圈
 */
public class CircleSurfaceViewOver extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator animator = ValueAnimator.ofFloat(0, 360);
    private float sweep;

    public CircleSurfaceViewOver(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
        paint.setColor(Color.parseColor("#3F7FDF"));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                sweep = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
    }

    /**
     * Set the duration before startAnimator; otherwise the animator's default duration applies.
     */
    public void setAnimatorDuration(int duration) {
        animator.setDuration(duration);
    }

    public void startAnimator() {
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is inset by 4, half of the 8 px stroke, so the stroke stays inside the view;
        // e.g. a 200 px view gives a radius of 96.
        float radius = Math.min(getWidth(), getHeight()) / 2f - 4;
        // A start angle of -90 is the top of the circle; with sweep at 0 before the animation
        // starts, nothing is drawn.
        canvas.drawArc(getWidth() / 2f - radius, getHeight() / 2f - radius, getWidth() / 2f + radius, getHeight() / 2f + radius, -90, sweep, false, paint);
    }
}
