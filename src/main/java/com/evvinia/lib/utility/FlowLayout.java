/*
 * Places visible children left to right and starts a new row when the next child, with its margins
 * and the right padding, would pass the width. onMeasure and onLayout walk the children with the
 * same arithmetic: the first computes the total height, the second positions each child. A new row
 * starts at belowBottom, the lowest bottom edge plus bottom margin of anything placed so far.
 */
package com.evvinia.lib.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FlowLayout extends ViewGroup {
	public static class FlowLayoutParams extends MarginLayoutParams {


		public FlowLayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public FlowLayoutParams(int width, int height) {
			super(width, height);
		}

		public FlowLayoutParams(MarginLayoutParams source) {
			super(source);
		}

		public FlowLayoutParams(FlowLayoutParams source) {
			super(source);
		}
	}


	public FlowLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override protected FlowLayoutParams generateDefaultLayoutParams() {
		return new FlowLayoutParams(FlowLayoutParams.WRAP_CONTENT, FlowLayoutParams.WRAP_CONTENT);
	}

	@Override public FlowLayoutParams generateLayoutParams(AttributeSet attrs) {
		return new FlowLayoutParams(getContext(), attrs);
	}


	@Override protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		if (p instanceof FlowLayoutParams) {
			return new FlowLayoutParams((FlowLayoutParams) p);
		} else if (p instanceof MarginLayoutParams) {
			return new FlowLayoutParams((MarginLayoutParams) p);
		} else {
			return new FlowLayoutParams(p.width, p.height);
		}
	}


	/**
	 * Makes the framework convert other params through generateLayoutParams when children are
	 * added, so the casts in onLayout and onMeasure find FlowLayoutParams.
	 */
	@Override protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof FlowLayoutParams;
	}

	@Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int x = getPaddingLeft();
		int y = getPaddingTop();
		// The first visible child never wraps, even if it is wider than the row.
		boolean firstlashed=true;
		int belowBottom = 0;

		View child;
		for (int i = 0; i < getChildCount(); i++) {
			child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			int childw = child.getMeasuredWidth();
			int childh = child.getMeasuredHeight();
			FlowLayoutParams lp = (FlowLayoutParams) child.getLayoutParams();

			x += lp.leftMargin;
			// For example, with width 300, padding 10 on each side and margins of 5: a 200-wide
			// child ends at x = 220. The next 100-wide child tests 225 + 100 + 5 + 10 = 340 > 300,
			// so it wraps to x = 15.
			if (x + childw + lp.rightMargin + getPaddingRight() > width && !firstlashed) {
				x = getPaddingLeft() + lp.leftMargin;
				// belowBottom already includes earlier bottom margins; the child's topMargin is
				// added on top.
				y = belowBottom;

			}
			int top = y + lp.topMargin;
			child.layout(x, top, x + childw, top + childh);
			x += childw + lp.rightMargin;
			if (top + childh + lp.bottomMargin > belowBottom)
				belowBottom = top + childh + lp.bottomMargin;
			firstlashed=false;
		}
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int x = getPaddingLeft();
		int y = getPaddingTop();
		boolean firstlashed=true;

		int belowBottom = 0;

		// Falls back to 100 when the spec is UNSPECIFIED. The measured width is always widthSize,
		// whatever the content.
		int widthSize = resolveSize(100, widthMeasureSpec);

		View child;
		for (int i = 0; i < getChildCount(); i++) {
			child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;

			// Children are measured against the parent's specs with no padding subtracted.
			child.measure(ViewGroup.getChildMeasureSpec(widthMeasureSpec, 0, child.getLayoutParams().width),
						  ViewGroup.getChildMeasureSpec(heightMeasureSpec, 0, child.getLayoutParams().height));
			int childw = child.getMeasuredWidth();
			int childh = child.getMeasuredHeight();
			FlowLayoutParams lp = (FlowLayoutParams) child.getLayoutParams();

			x += lp.leftMargin;
			if (x + childw + lp.rightMargin + getPaddingRight() > widthSize && !firstlashed) {
				x = getPaddingLeft() + lp.leftMargin;
				y = belowBottom;
			}
			int top = y + lp.topMargin;
			x += childw + lp.rightMargin;

			if (top + childh + lp.bottomMargin > belowBottom)
				belowBottom = top + childh + lp.bottomMargin;
			firstlashed=false;
		}

		int width = widthSize;
		// The content height plus bottom padding is clamped by the height spec.
		int height = resolveSize(belowBottom + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	// children need no delayed pressed state, this layout does not scroll
	@Override public boolean shouldDelayChildPressedState() {
		return false;
	}
}
