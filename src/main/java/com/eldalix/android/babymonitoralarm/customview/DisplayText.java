/*
 * Draws its text one character at a time in fixed-width cells, so the digits line up. A colon
 * takes the width of ":" and every other character the width of "4", each plus the stroke width.
 * Each character is painted twice: first as a thick yellow outline, then as an orange fill.
 * measureWidth applies the same advance rule as onDraw, so the measured width matches what gets
 * drawn. The two paints copy the view's text size, typeface and alignment once, in the
 * constructor.
 */
package com.eldalix.android.babymonitoralarm.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

import com.eldalix.android.babymonitoralarm.util.AppVersion;

public class DisplayText extends TextView {
	/**
	 * Outline thickness in pixels, converted from 3 dp. It is also added to every character
	 * advance and counted twice in the measured height.
	 */
	private int strokeWidth;

    Paint strokePaint;
	Paint fillPaint;
	
	private int measureWidth(int measureSpec) {
        int result;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        String dText = getText().toString();
        
        Rect bounds = new Rect();
        // bounds.right is the glyph's right edge measured from the drawing origin. Adding
        // strokeWidth leaves room for the outline, so neighbouring cells do not overlap. A narrow
        // glyph such as "1" still gets a full "4"-wide cell.
        strokePaint.getTextBounds("4", 0, 1, bounds);

        final int digit = bounds.right + strokeWidth;
        strokePaint.getTextBounds(":", 0, 1, bounds);
        final int colon = bounds.right + strokeWidth;
        
        int dTextWidth = 0;
        String s;
        // Same per-character advance rule as in onDraw. If the two loops diverge, the drawn text
        // no longer fits the measured width.
        for (int i = 0; i < getText().length(); i++) {
        	s = dText.substring(i, i+1);
        	if (s.equals(":"))
        		dTextWidth += colon;
        	else
        		dTextWidth += digit;
        }
        // Width is the sum of advances plus horizontal padding. For example, "12:34" with digit 40
        // and colon 15 gives 4*40+15 = 175 plus padding. AT_MOST caps it; an EXACTLY size is taken
        // as given.
        dTextWidth += this.getPaddingLeft() + this.getPaddingRight();

        result = dTextWidth;
        if (mode == MeasureSpec.EXACTLY) {
            result = size;
        } else if (mode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            result = Math.min(result, size);
        }
        
        return result;
	}
	
	private int measureHeight(
            int measureSpec) {
        int result = 0;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
 
        if (mode == MeasureSpec.EXACTLY) {
            result = size;
        } else {
	        Rect bounds = new Rect();
	        strokePaint.getTextBounds("0", 0, 1, bounds);
	        // For "0", top is negative (above the baseline) and bottom is near zero, so bottom -
	        // top is the glyph height. One stroke width is added for each side. For example, top
	        // -40, bottom 0, no padding and a stroke of 6 gives 52.
	        result = bounds.bottom - bounds.top + this.getPaddingTop() + this.getPaddingBottom() + (2 * strokeWidth);
            if (mode == MeasureSpec.AT_MOST) {
                result = Math.min(result, size);
            }
        }
        return result;
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
        Rect bounds = new Rect();
        strokePaint.getTextBounds("4", 0, 1, bounds);
        final int digit = bounds.right + strokeWidth;
        strokePaint.getTextBounds(":", 0, 1, bounds);
        final int colon = bounds.right + strokeWidth;

        // The baseline sits at the inner bottom edge. Any descent below the baseline is drawn into
        // the bottom padding.
        int y = getHeight() - this.getPaddingBottom();
        int x = this.getPaddingLeft();
		
        String s;
        String dText = getText().toString();
        for (int i = 0; i < dText.length(); i++) {
        	s = dText.substring(i, i+1);
        	// Stroke first, then fill at the same position, so the fill covers the inner half of
        	// the outline.
        	canvas.drawText(s, x, y, strokePaint);
        	canvas.drawText(s, x, y, fillPaint);
        	if (s.equals(":"))
        		x += colon;
        	else
        		x += digit;
        }
	}
	
	@Override
    protected void onMeasure(
            int widthMeasureSpec, int heightMeasureSpec) {
  
        int measuredWidth = measureWidth(widthMeasureSpec);
        int measuredHeight = measureHeight(heightMeasureSpec);
 
        setMeasuredDimension(measuredWidth, measuredHeight);
    }
	
	public DisplayText(Context context, final AttributeSet attrs) {
		super(context, attrs);

        strokeWidth = AppVersion.dpToPx(context, 3);
		
		strokePaint = new Paint();
		strokePaint.setARGB(255, 255, 212, 0);
        strokePaint.setTextAlign(this.getPaint().getTextAlign());
        strokePaint.setTextSize(this.getTextSize());
        strokePaint.setTypeface(this.getTypeface());
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setAntiAlias(true);
		
		fillPaint = new Paint();
		fillPaint.setARGB(255, 254, 93, 3);
        fillPaint.setTextAlign(this.getPaint().getTextAlign());
        fillPaint.setTextSize(this.getTextSize());
        fillPaint.setTypeface(this.getTypeface());
		fillPaint.setStrokeWidth(strokeWidth);
        fillPaint.setAntiAlias(true);
	}

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Forces a redraw, because onDraw paints the text itself and never calls TextView's own
        // drawing.
        invalidate();
    }
}
