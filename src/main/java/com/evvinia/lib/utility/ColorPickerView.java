/*
 * Draws a ring whose sweep gradient runs through eight colours and a centre disc filled with the
 * selected colour. A touch outside the inner half of the radius picks a colour by its angle:
 * colorAt interpolates the same array the gradient uses. onMeasure forces a square and stores its
 * side, and getRadius derives the radius from that side for both drawing and hit testing.
 */
package com.evvinia.lib.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
	public int selectedColor=Color.TRANSPARENT;
	public Boolean limitHeight=true;
	public Boolean limitWidth=false;
	
	private int[] swatchColors;//Color wheel order
	private Paint ringPaint;
	private Paint centerPaint;
	
	/**
	 * Stays 0 until the first measure, so getRadius falls back to 10.
	 */
	private int squareSize=0;
	
	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	private int interpolate(int startValue, int endValue, float t) {
		return startValue + Math.round(t * (endValue - startValue));
	}

	/**
	 * The bounds checks keep i+1 in range at unit 1. For example, unit 0.5 over 8 colours gives p
	 * = 3.5, which blends 0xFF00FFFF and 0xFF00FF00 halfway. Blue is 255 + round(-127.5) = 128, so
	 * the result is 0xFF00FF80.
	 */
	private int colorAt(int[] colors, float unit) {
		if (unit <= 0) {
			return colors[0];
		}
		if (unit >= 1) {
			return colors[colors.length - 1];
		}

		float p = unit * (colors.length - 1);
		int i = (int)p;
		p -= i;

		int c0 = colors[i];
		int c1 = colors[i+1];

		int a = interpolate(Color.alpha(c0), Color.alpha(c1), p);
		int r = interpolate(Color.red(c0), Color.red(c1), p);
		int g = interpolate(Color.green(c0), Color.green(c1), p);
		int b = interpolate(Color.blue(c0), Color.blue(c1), p);

		return Color.argb(a, r, g, b);
	}
	
	protected void initPaints() {
		swatchColors = new int[]{
			0xFFFFFFFF, 0xFF000000, 0xFF0000FF, //WHITE, BLACK, BLUE
			0xFF00FFFF, 0xFF00FF00, 0xFFFF00FF, //TEAL, GREEN, MAGENTA
			0xFFFF0000, 0xFFFFFF00}; //RED, YELLOW

		// Centred at 0,0 because onDraw translates the canvas to the view centre before drawing.
		SweepGradient s = new SweepGradient(0, 0, swatchColors, null);
		ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ringPaint.setShader(s);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(32);
		centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		centerPaint.setColor(selectedColor);
		centerPaint.setStrokeWidth(5);		
	}

	protected int getRadius() {
		return squareSize <= 0 ? 10 : squareSize / 2;
	}

	@Override protected void onDraw(Canvas canvas) {
		//Circle
		int radius = getRadius();
		canvas.translate(radius, radius);
		// The stroke is 45% of the radius, and r pulls the path in by half the stroke so the outer
		// edge meets the bounds. For radius 100, the stroke is 45, r is 77.5, the ring spans 55 to
		// 100, and the centre disc has radius 45.
		ringPaint.setStrokeWidth((int)(0.45 * radius));
		float r = radius - (ringPaint.getStrokeWidth() * 0.5f);
		canvas.drawOval(new RectF(-r, -r, r, r), ringPaint);
		// center
		canvas.drawCircle(0, 0, (int)(0.45 * radius), centerPaint);
	}

	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      
      int	width = MeasureSpec.getSize(widthMeasureSpec);
      int	height = MeasureSpec.getSize(heightMeasureSpec);
      
      if (!limitHeight || !limitWidth) {
      	if (limitHeight && width<height)
      		height=width;
      	else if (limitWidth && height<width)
      		width=height;
      }
      // The smaller side is used for both dimensions.
      width = width < height ? width : height;
      squareSize=width; //assume square for now...
      setMeasuredDimension(width, width);
   }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int radius = getRadius();
		boolean innerCircle;
		float dx = event.getX() - radius;
		float dy = event.getY() - radius;

		double distanceOnCenter = Math.sqrt(dx * dx + dy * dy);
		// radius / 2 is integer division; touches at or inside that distance change nothing.
		innerCircle = (distanceOnCenter <= radius / 2); //touches inside the inner half are ignored

		if (!innerCircle) {
			if (event.getAction() != MotionEvent.ACTION_UP) { //Move, down, cancel?
				float angle = (float)Math.atan2(dy, dx);
				// need to turn angle [-PI ... PI] into unit [0....1]
				float unit = angle / 6.283185f;
				if (unit < 0)
					unit += 1;
				selectedColor = colorAt(swatchColors, unit);
				centerPaint.setColor(selectedColor);
				invalidate();
				super.performClick();
			}
		}
   	// Always returns true so move events keep arriving after the down event.
   	return true;
	}

	public void setColor(int val) {
		selectedColor = val;
		centerPaint.setColor(selectedColor);  	
		invalidate();
	}

}
