/*
 * A narrow vertical strip that draws the section labels of a SectionIndexer and skips labels when
 * they would crowd. A touch maps its Y position to a section and scrolls the attached list to that
 * section's position. sections is a string copy of the indexer's sections, reloaded by
 * loadSections through setIndexer, attachToList, attach and refresh.
 */
package com.evvinia.lib.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.SectionIndexer;

public class ListIndexSelector extends View {
	public int verticalPadding = 5; //in pixels
	public int textColor = 0xffa6a9aa;
	public int backgroundColor = 0x44ffffff;
	public int textSize = 20;
	public boolean showLeftLine = false;
	public boolean showBottomLine = false;
	public boolean showTopLine = false;
	public boolean showRightLine = false;
	private SectionIndexer indexer = null;
	private AbsListView listView = null;
	private Paint paint = null;
	/**
	 * Starts empty rather than null so the length checks in onDraw and onTouchEvent work before
	 * any indexer is set.
	 */
	private String[] sections = new String[] {};

	public ListIndexSelector(Context context) {
		super(context);
		initPaint();
	}

	public ListIndexSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}
	
	private float getDrawHeight() {
		return getMeasuredHeight() - verticalPadding * 2.0f;
	}

	/**
	 * Returns true whenever an indexer is set, even if reading its sections threw.
	 */
	public boolean loadSections() {
		if (indexer == null){
			sections = new String[] {};
			return false;
		}
		try {
			Object[] s = indexer.getSections();
			sections = new String[s.length];
			for (int j = 0; j < s.length; ++j) sections[j]=s[j].toString(); 
		}
		catch (Exception e) {
			}
		return true;
	}

	public void initPaint() {
		setBackgroundColor(backgroundColor);
		paint = new Paint();
		paint.setColor(textColor);
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public boolean setIndexer(SectionIndexer indexer) {
		this.indexer = indexer;
		return loadSections();
	}
	
	//**uses the list adapter as section indexer when none is given
	public boolean attachToList(AbsListView list, SectionIndexer indexer) {
		if (list == null)
			return false;
		this.listView = list;
		
		// The cast throws ClassCastException when the adapter does not implement SectionIndexer.
		if (indexer == null && list != null)// try to load adapter as indexer
			indexer = (SectionIndexer) list.getAdapter();
		return setIndexer(indexer);		
	}

	public SectionIndexer getIndexer() {
		return indexer;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		String[] sectionsLocal = sections;
		
		if (indexer == null || sectionsLocal.length == 0) {
			super.onDraw(canvas);
			return;
		}
		
		int bottom = getHeight() - 1;
		int width = getWidth();
		int right = width - 1;

		try {
			float sectionHeight = getDrawHeight() / sectionsLocal.length;
			// paddingTop holds the x centre of the labels and paddingLeft holds the y offset of
			// the first baseline.
			float paddingTop = getMeasuredWidth() / 2.0f;
			float paddingLeft = verticalPadding * 2.0f;
			
			// step over sections so that the labels don't overlap
			int scHeight;
			// Finds the smallest step whose span reaches 1.2 × textSize. For example, a draw
			// height of 400 with 40 sections gives sectionHeight 10; with textSize 20, the step is
			// 3, so every third label is drawn.
			for (scHeight = 1; sectionHeight > 0 && scHeight * sectionHeight < textSize * 1.2; scHeight++ ) {}

			paddingLeft += sectionHeight/2.0f;
			// With an even step, labels shift down another half section.
			if (scHeight % 2 == 0) paddingLeft += sectionHeight / 2.0f;

			
			for (int i = 0; i < sectionsLocal.length; i+=scHeight) {
				canvas.drawText(String.valueOf(sectionsLocal[i]), paddingTop, i*sectionHeight + paddingLeft, paint);
			}
		}
		catch (Exception e) {
		}

		if (showLeftLine) {
			canvas.drawLine(0, 0, 0, bottom, paint);
		}
		if (showRightLine) {
			canvas.drawLine(right, 0, right, bottom, paint);
		}
		if (showTopLine) {
			canvas.drawLine(0, 0, right, 0, paint);
		}
		if (showBottomLine) {
			canvas.drawLine(0, bottom, right, bottom, paint);
		}
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width is always forced to EXACTLY, using the minimum width or 30dp when none is set.
		if (getMinimumWidth()==0){
			int min = UiUtils.dpToPx(getContext(), 30);
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(min, MeasureSpec.EXACTLY);
		}
		else
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(getMinimumWidth(), MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);

		if (indexer == null || sections.length == 0)
			return false;

		// For example, with verticalPadding 5, a draw height of 400 and 20 sections, Y = 210 gives
		// (210 - 10) / 400 × 20 = 10.
		float section = ((int)event.getY() - verticalPadding*2) / getDrawHeight() * sections.length;

		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
			int position = indexer.getPositionForSection((int)section);
			// Positions of -1 or past the list's count are ignored. listView must already be set
			// through attachToList or attach.
			if (position != -1 && position < this.listView.getCount()) {
				this.listView.setSelection(position);
			}
		}
		return true;
	}

	// Set by callers: the label offset in px, the visibility used when there are no sections
	// (View.GONE is 8) and whether to hide then.
	public int textOffset = 0;
	public int hideMode = View.GONE;
	public boolean autoHide = false;

	public boolean attach(AbsListView list, SectionIndexer indexer) {
		return attachToList(list, indexer);
	}

	// Applies the colours and reloads the sections.
	public void update() {
		initPaint();
		refresh();
	}

	public void refresh() {
		loadSections();
		// Only when autoHide is on does the view switch to hideMode with no sections, and back to
		// VISIBLE otherwise.
		if (autoHide) setVisibility(sections.length == 0 ? hideMode : View.VISIBLE);
		requestLayout();
		invalidate();
	}
}
