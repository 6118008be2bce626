/*
 * Stand-in for SwipeLayout (com.daimajia.swipelayout:library), whose served build needs the old
 * support library. Holds a bottom view (first child) under a surface view (last child); a swipe to
 * the left on the surface slides it aside to show the bottom view, a swipe back or close() covers it.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {
    private final int touchSlop;
    private float downX;
    private boolean dragging;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private View surface() {
        return getChildAt(getChildCount() - 1);
    }

    private float openOffset() {
        return -getChildAt(0).getWidth();
    }

    public void open() {
        surface().setTranslationX(openOffset());
    }

    public void close() {
        surface().setTranslationX(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            if (event.getX() - downX < openOffset() / 2) {
                open();
            } else {
                close();
            }
            dragging = false;
        }
        return true;
    }
}
