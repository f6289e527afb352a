/*
 * Draws a camera-guide overlay: a rounded frame around a guide rectangle, a faint gradient inside
 * it, an optional black mask with the frame cut out, and green segments on each side reported by
 * the last DetectionInfo. Call setCameraPreviewRect before setGuideAndRotation, since the gradient
 * and path are only built when a preview rect is already set, and onDraw draws nothing until both
 * are set. setGuideAndRotation reads the view size, so call it after layout. setDetectionInfo
 * stores the edge flags that onDraw reads. setCheck and setGuideColor only change fields and take
 * effect on the next redraw.
 */
package com.lorritor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.lianlian.face.DetectionInfo;

public class OverlayView extends View {

    private static final String TAG = OverlayView.class.getSimpleName();

    /**
     * Stroke width in pixels for both the white frame and the green edge segments; the stroke is
     * centred on the frame outline.
     */
    private static final int GUIDE_STROKE_WIDTH = 4;

    /**
     * 每旋转90度对应的渐变方向
     */
    private static final GradientDrawable.Orientation[] GRADIENT_ORIENTATIONS = new GradientDrawable.Orientation[]{GradientDrawable.Orientation.TOP_BOTTOM, GradientDrawable.Orientation.LEFT_RIGHT, GradientDrawable.Orientation.BOTTOM_TOP, GradientDrawable.Orientation.RIGHT_LEFT,};

    /**
     * Last non-null detection result; null until setDetectionInfo is first called, and onDraw
     * skips the green segments while it is null.
     */
    private DetectionInfo mDInfo;

    /**
     * 四个角圆弧是否显示
     *
     * @see #setDetectionInfo(DetectionInfo)
     */
    private boolean[] arcsEdges;

    /**
     * 四条边是否显示
     *
     * @see #setDetectionInfo(DetectionInfo)
     */
    private boolean[] linesEdges;

    private final Paint mGuidePaint;
    private final Paint mLockedBackgroundPaint;
    private final Paint mBackgroundPaint;

    /**
     * 扫描框倒角
     */
    private float mRadius;
    /**
     * Built only in setGuideAndRotation, and only when a preview rect is already set; onDraw draws
     * it without a null check.
     */
    private GradientDrawable mGradientDrawable;
    private Rect mGuide;
    private RectF mRectF;
    private Rect mCameraPreviewRect;
    private Path mLockedBackgroundPath;
    /**
     * isCheck selects the darker 0xBB fill for one frame only, because onDraw resets it; isBlack
     * turns on the black mask and is never turned off here.
     */
    private boolean isCheck, isBlack;
    private int guideColor = 0xFFFFFFFF; // 外框颜色，默认白色
    private Rect backgroundRect;
    private Paint forePaint;
    private Paint backPaint;

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Drawing for this view runs in software, which is where onDraw's offscreen layer and the
        // XOR transfer mode are applied.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        mGuidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mLockedBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLockedBackgroundPaint.clearShadowLayer();
        mLockedBackgroundPaint.setStyle(Paint.Style.FILL);
        mLockedBackgroundPaint.setColor(0xBB000000);

        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.clearShadowLayer();
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setColor(0x66000000);

        // Twelve dp converted to pixels for the current density, e.g. 36 px at density 3.0; used
        // as the corner radius of the frame, the gradient and the cut-out.
        mRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());

        backgroundRect = new Rect();
        forePaint = new Paint();
        forePaint.setAntiAlias(true);
        forePaint.setColor(Color.WHITE);
        // XOR leaves a pixel transparent where both source and destination are opaque, so a white
        // shape drawn over the black fill punches a see-through hole.
        forePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));

        backPaint = new Paint();
        backPaint.setColor(Color.BLACK);
        backPaint.setStyle(Paint.Style.FILL);
    }

    public void useBlackBackground() {
        isBlack = true;
        invalidate();
    }

    /**
     * Applies to the next onDraw only; that draw resets the flag to false.
     */
    public void setCheck(boolean check) {
        isCheck = check;
    }

    public void setGuideColor(int color) {
        guideColor = color;
    }

    /**
     * A null argument is ignored and keeps the previous info. Each corner flag is true only when
     * both of its neighbouring edges are true, e.g. top and right give corner 1. Side flags run
     * clockwise from the top.
     */
    public void setDetectionInfo(DetectionInfo dInfo) {
        if (dInfo == null)
            return;

        mDInfo = dInfo;

        if (arcsEdges == null)
            arcsEdges = new boolean[4];

        // 四个角圆弧是否显示
        arcsEdges[0] = mDInfo.leftEdge && mDInfo.topEdge;
        arcsEdges[1] = mDInfo.topEdge && mDInfo.rightEdge;
        arcsEdges[2] = mDInfo.rightEdge && mDInfo.bottomEdge;
        arcsEdges[3] = mDInfo.bottomEdge && mDInfo.leftEdge;

        if (linesEdges == null)
            linesEdges = new boolean[4];

        // 顺时针四条边是否显示
        linesEdges[0] = mDInfo.topEdge;
        linesEdges[1] = mDInfo.rightEdge;
        linesEdges[2] = mDInfo.bottomEdge;
        linesEdges[3] = mDInfo.leftEdge;

        invalidate();
    }

    public void setCameraPreviewRect(final Rect previewRect) {
        mCameraPreviewRect = previewRect;
    }

    /**
     * The guide is taken as given and must be non-null. previewOrientation must be non-negative so
     * the gradient table index stays in range.
     */
    public void setGuideAndRotation(final Rect guide, final int previewOrientation) {
        mGuide = guide;

        mRectF = new RectF(mGuide.left, mGuide.top, mGuide.right, mGuide.bottom);

        // The black mask covers the whole view as sized at this call; called before layout, the
        // size is 0 x 0 and the mask fills nothing.
        backgroundRect.left = 0;
        backgroundRect.top = 0;
        backgroundRect.right = getWidth();
        backgroundRect.bottom = getHeight();

        if (mCameraPreviewRect != null) {
            // Each 90 degrees moves one step through the table, so 0 gives TOP_BOTTOM, 90
            // LEFT_RIGHT and 270 RIGHT_LEFT; 360 wraps back to index 0.
            final GradientDrawable.Orientation orientation =
                    GRADIENT_ORIENTATIONS[(previewOrientation / 90) % 4];

            mGradientDrawable = new GradientDrawable(orientation, new int[]{0xFFFFFFFF, 0xFF000000});
            mGradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            mGradientDrawable.setBounds(mGuide);
            mGradientDrawable.setCornerRadius(mRadius);
            // Alpha 50 out of 255 keeps the white-to-black gradient a faint tint over the preview.
            mGradientDrawable.setAlpha(50);

            mLockedBackgroundPath = new Path();
        }

        invalidate();
    }

    @Override
    public void onDraw(final Canvas canvas) {
        // Until both rects are set there is nothing to place the frame against, so the view stays
        // blank.
        if (mGuide == null || mCameraPreviewRect == null)
            return;

        canvas.save();


        // The black fill and the XOR cut-out are drawn into their own offscreen layer, so the hole
        // clears only that layer and the preview below shows through; restoreToCount then
        // composites it onto the canvas.
        if (isBlack) {
            int layerId = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);

            canvas.drawRect(backgroundRect, backPaint);

            canvas.drawRoundRect(mRectF, mRadius, mRadius, forePaint);

            canvas.restoreToCount(layerId);
        }
        mGradientDrawable.draw(canvas);

        // The darker fill is drawn once per setCheck(true) call; clearing the flag here means the
        // next redraw falls back to the lighter 0x66 fill.
        if (mDInfo != null && isCheck) {
            canvas.drawPath(mLockedBackgroundPath, mLockedBackgroundPaint);
            isCheck = false;
        } else {
            canvas.drawPath(mLockedBackgroundPath, mBackgroundPaint);
        }

        //外框
        mGuidePaint.clearShadowLayer();
        mGuidePaint.setStrokeWidth(GUIDE_STROKE_WIDTH);
        mGuidePaint.setColor(guideColor);
        mGuidePaint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(mRectF, mRadius, mRadius, mGuidePaint);

        //四边绿色边线
        mGuidePaint.clearShadowLayer();
        mGuidePaint.setColor(Color.parseColor("#24b482"));
        // Each corner's 90-degree arc is split into two 45-degree halves, and each half is drawn
        // with its adjacent side. Angles start at 3 o'clock and run clockwise, so with top and
        // left both set the top-left corner gets 180 to 225 from the left side and 225 to 270 from
        // the top, a full quarter circle.
        if (mDInfo != null) {
            if (mDInfo.topEdge) {
                // The straight part stops one radius short of each end, where the corner arcs take
                // over.
                canvas.drawLine(mGuide.left + mRadius, mGuide.top, mGuide.right - mRadius, mGuide.top, mGuidePaint);
                //左上角圆弧
                canvas.drawArc(getRectF(mGuide.left, mGuide.top, mGuide.left + (int) mRadius * 2, mGuide.top + (int) mRadius * 2), 225, 45, false, mGuidePaint);
                //右上角圆弧
                canvas.drawArc(getRectF(mGuide.right - (int) mRadius * 2, mGuide.top, mGuide.right, mGuide.top + (int) mRadius * 2), 270, 45, false, mGuidePaint);
            }
            if (mDInfo.bottomEdge) {
                canvas.drawLine(mGuide.left + mRadius, mGuide.bottom, mGuide.right - mRadius, mGuide.bottom, mGuidePaint);
                //左下角圆弧
                canvas.drawArc(getRectF(mGuide.left, mGuide.bottom - (int) mRadius * 2, mGuide.left + (int) mRadius * 2, mGuide.bottom), 90, 45, false, mGuidePaint);
                //右下角圆弧
                canvas.drawArc(getRectF(mGuide.right - (int) mRadius * 2, mGuide.bottom - (int) mRadius * 2, mGuide.right, mGuide.bottom), 45, 45, false, mGuidePaint);
            }
            if (mDInfo.leftEdge) {
                canvas.drawLine(mGuide.left, mGuide.top + mRadius, mGuide.left, mGuide.bottom - mRadius, mGuidePaint);
                //左上角圆弧
                canvas.drawArc(getRectF(mGuide.left, mGuide.top, mGuide.left + (int) mRadius * 2, mGuide.top + (int) mRadius * 2), 180, 45, false, mGuidePaint);
                //左下角圆弧
                canvas.drawArc(getRectF(mGuide.left, mGuide.bottom - (int) mRadius * 2, mGuide.left + (int) mRadius * 2, mGuide.bottom), 135, 45, false, mGuidePaint);
            }
            if (mDInfo.rightEdge) {
                canvas.drawLine(mGuide.right, mGuide.top + mRadius, mGuide.right, mGuide.bottom - mRadius, mGuidePaint);
                //右上角圆弧
                canvas.drawArc(getRectF(mGuide.right - (int) mRadius * 2, mGuide.top, mGuide.right, mGuide.top + (int) mRadius * 2), 315, 45, false, mGuidePaint);
                //右下角圆弧
                canvas.drawArc(getRectF(mGuide.right - (int) mRadius * 2, mGuide.bottom - (int) mRadius * 2, mGuide.right, mGuide.bottom), 0, 45, false, mGuidePaint);
            }
        }


        canvas.restore();
    }

    /**
     * Builds a new float rectangle from integer bounds. The corner boxes passed in are 2 * (int)
     * mRadius wide; the cast applies before the doubling, so a 31.5 px radius gives a 62 px box.
     */
    private RectF getRectF(int left, int top, int right, int bottom) {
        RectF rectF = new RectF();
        rectF.left = left;
        rectF.top = top;
        rectF.right = right;
        rectF.bottom = bottom;
        return rectF;
    }
}
