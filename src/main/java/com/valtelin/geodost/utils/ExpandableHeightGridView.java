/*
 * A GridView that can size itself to its full content height, so that an enclosing scroll view
 * does the scrolling. setExpanded stores the flag and requests a layout. On the next measure pass,
 * an expanded grid is measured with an AT_MOST height as large as a spec allows. The resulting
 * height is then written into the layout params.
 */
package com.valtelin.geodost.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * A grid inside a scroll view. Expanded, it measures the height of all its rows instead of
 * scrolling on its own.
 */
public class ExpandableHeightGridView extends GridView {
	private boolean expanded = false;

	public ExpandableHeightGridView(Context context) {
		super(context);
	}

	public ExpandableHeightGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpandableHeightGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setExpanded(boolean expanded, GridView grid) {
		// Nothing is remeasured until a layout pass runs, hence the layout request below.
		this.expanded = expanded;
		grid.requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (expanded) {
			// The largest size a measure spec can carry, so every row is measured.
			int expandSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);
			ViewGroup.LayoutParams params = getLayoutParams();
			// Storing the measured height in the layout params keeps the parent's later layout
			// passes at the full height.
			params.height = getMeasuredHeight();
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
