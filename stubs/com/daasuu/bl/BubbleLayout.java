// Stand-in for BubbleLayout (com.daasuu:BubbleLayout, not served): a FrameLayout drawn as a speech bubble, a rounded
// box with an arrow on its left side whose width and height the caller sets; the padding leaves room for the arrow.
package com.daasuu.bl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BubbleLayout extends FrameLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float radius;
    private final int basePaddingLeft;
    private float arrowWidth;
    private float arrowHeight;

    public BubbleLayout(Context context) {
        this(context, null);
    }

    /**
     * attrs only reaches FrameLayout here. The library also reads the arrow's size, position and
     * direction and the bubble's colours from XML attributes, while this stub always draws white
     * with a left arrow.
     */
    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 8 * density;
        arrowWidth = 8 * density;
        arrowHeight = 8 * density;
        basePaddingLeft = getPaddingLeft();
        paint.setColor(Color.WHITE);
        setWillNotDraw(false);
        setPadding(basePaddingLeft + (int) arrowWidth, getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }

    public void setArrowWidth(float width) {
        arrowWidth = width;
        setPadding(basePaddingLeft + (int) arrowWidth, getPaddingTop(), getPaddingRight(), getPaddingBottom());
        invalidate();
    }

    public void setArrowHeight(float height) {
        arrowHeight = height;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();
        path.addRoundRect(new RectF(arrowWidth, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
        if (arrowWidth > 0 && arrowHeight > 0) {
            path.moveTo(arrowWidth, radius);
            path.lineTo(0, radius + arrowHeight / 2);
            path.lineTo(arrowWidth, radius + arrowHeight);
            path.close();
        }
        canvas.drawPath(path, paint);
        super.onDraw(canvas);
    }
}
