/*
 * A RelativeLayout that always measures itself as a square whose side is the width its parent
 * offers, then lays out its children inside it.
 */
package soldeza.soft.ytsl.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareLayout extends RelativeLayout {
    public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Override onMeasure so that the view is square
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        // The preliminary getDefaultSize call leaves the width at 0 under an unspecified width
        // spec.
        int width = getMeasuredWidth();
        // The same EXACTLY spec on both axes ignores the height spec, so width 300 gives a 300x300
        // layout.
        int spec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        super.onMeasure(spec, spec);
    }
}
