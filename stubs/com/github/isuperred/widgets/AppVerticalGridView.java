/*
 * Replacement for the outside widget library's grid: a leanback VerticalGridView with the calls
 * the launcher makes (columns, spacing). Own code, written from its callers.
 */
package com.github.isuperred.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.leanback.widget.VerticalGridView;

public class AppVerticalGridView extends VerticalGridView {
    public AppVerticalGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColumnNumbers(int columns) {
        setNumColumns(columns);
    }
}
