/*
 * Replacement for the outside widget library's focusable card: a ConstraintLayout that grows a
 * little while it has focus. Own code, written from its callers.
 */
package com.github.isuperred.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

public class ScaleConstraintLayout extends ConstraintLayout {
    private static final float FOCUSED_SCALE = 1.1f;

    public ScaleConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        float scale = gainFocus ? FOCUSED_SCALE : 1f;
        animate().scaleX(scale).scaleY(scale).setDuration(150).start();
    }
}
