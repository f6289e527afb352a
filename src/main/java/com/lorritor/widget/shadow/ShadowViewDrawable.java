/*
 * Drawable that fills a round rect with a shadow layer. onBoundsChange shrinks the rect by
 * shadowRadius on each side flagged in shadowSide, which leaves room for the shadow on those sides
 * only.
 */
package com.lorritor.widget.shadow;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * 带阴影的圆角背景：阴影只画在 ShadowProperty 指定的边
 */
public class ShadowViewDrawable extends Drawable {
    private final ShadowProperty property;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float rx, ry;
    private final RectF rect = new RectF();

    public ShadowViewDrawable(ShadowProperty property, int color, float rx, float ry) {
        this.property = property;
        this.rx = rx;
        this.ry = ry;
        paint.setColor(color);
        // The shadow radius, vertical offset and color come from the property, and the paint draws
        // the shadow itself together with the fill.
        paint.setShadowLayer(property.shadowRadius, 0, property.shadowDy, property.shadowColor);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        int r = property.shadowRadius, side = property.shadowSide;
        // e.g. bounds (0, 0, 100, 50) with radius 8 and LEFT|BOTTOM give the rect (8, 0, 100, 42).
        rect.set(bounds.left + ((side & ShadowProperty.LEFT) != 0 ? r : 0),
                bounds.top + ((side & ShadowProperty.TOP) != 0 ? r : 0),
                bounds.right - ((side & ShadowProperty.RIGHT) != 0 ? r : 0),
                bounds.bottom - ((side & ShadowProperty.BOTTOM) != 0 ? r : 0));
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(rect, rx, ry, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the shadow and the rounded corners leave partly
        // transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }
}
