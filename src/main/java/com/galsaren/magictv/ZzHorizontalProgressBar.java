/*
 * Draws a horizontal bar filled in proportion to progress over MAX. setProgress clamps the value
 * and asks for a redraw, and onDraw paints a grey track across the whole view and then a green
 * fill from the left edge.
 */
package com.galsaren.magictv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A flat horizontal bar; progress runs from 0 to 10000.
 */
public class ZzHorizontalProgressBar extends View {
    public static final int MAX = 10000;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;

    public ZzHorizontalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(int progress) {
        // Values out of range are clamped rather than rejected, so -5 is stored as 0 and 12000 as
        // 10000.
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(0xFF55606B);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(0xFF3DBE5C);
        // The fill's width is the view's width scaled by progress over MAX; at a width of 400 and
        // progress 2500 it ends at 100.
        canvas.drawRect(0, 0, getWidth() * (float) progress / MAX, getHeight(), paint);
    }
}
