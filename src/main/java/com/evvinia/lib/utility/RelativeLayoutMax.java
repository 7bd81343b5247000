/*
 * A RelativeLayout that caps its measured size at a maximum width and height, read from
 * android:maxWidth and android:maxHeight or set in dp. A dimension is capped only when its maximum
 * is positive and the incoming spec size is larger, and the capped spec becomes AT_MOST.
 */
package com.evvinia.lib.utility;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RelativeLayoutMax extends RelativeLayout {
	private static final int[] styleAttrs = {android.R.attr.maxWidth, android.R.attr.maxHeight};  
	public int maxHeightPx=0;
	public int maxWidthPx=0;
	
	public RelativeLayoutMax(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	private void readAttributes(Context context, AttributeSet attrs) { 
		maxHeightPx = maxWidthPx = 0;
	   if ( context != null )  {  
	      TypedArray a = context.obtainStyledAttributes( attrs, styleAttrs );  
	      // Index 1 is maxHeight and index 0 is maxWidth, following the order of styleAttrs.
	      maxHeightPx = a.getDimensionPixelSize(1, 0);  
	      maxWidthPx = a.getDimensionPixelSize(0, 0);  
	      a.recycle();
	   }  
	}  
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Check against our maximum height  
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// For example, a maximum of 300 with a spec of EXACTLY 800 becomes AT_MOST 300, so
		// children may end up smaller than the parent offered.
		if (maxHeightPx > 0 && height > maxHeightPx)
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeightPx, MeasureSpec.AT_MOST);

		// Check against our maximum width
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (maxWidthPx > 0 && width > maxWidthPx)
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidthPx, MeasureSpec.AT_MOST);
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}  
	
	/**
	 * The new value applies on the next measure pass; the setter itself does not request one.
	 */
	public void setMaxHeightDP(int value) {
		maxHeightPx=UiUtils.dpToPx(getContext(), value);
		}

	public void setMaxWidthDP(int value) {
		maxWidthPx=UiUtils.dpToPx(getContext(), value);
	}

}
