/*
 * Draws a horizontal level bar of eight equal cells from three bitmaps: cells below the level are
 * coloured (the first three orange, the rest red) and the remaining cells are gray. setValue
 * stores the level and asks for a redraw. onMeasure sizes the view from the gray bitmap, eight
 * cells wide and one cell high, unless the parent fixes the size.
 */
package com.eldalix.android.babymonitoralarm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.eldalix.android.babymonitoralarm.full.R;

public final class Noisemeter
  extends View
{
  private Bitmap redBitmap;
  private Bitmap grayBitmap;
  private Bitmap orangeBitmap;
  Paint paint;
  int bitmapHeight;
  int bitmapWidth;
  int level = 0;
  
  public Noisemeter(Context context)
  {
    super(context);
    loadBitmaps(context);
  }
  
  public Noisemeter(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    loadBitmaps(context);
  }
  
  /**
   * EXACTLY takes the parent's size as is. Otherwise the width is eight cell widths plus
   * horizontal padding, capped by the spec under AT_MOST. For example, 40 px cells with 4 px
   * padding on each side give 328, which AT_MOST 300 cuts to 300.
   */
  private int measureWidth(int measureSpec)
  {
    int result = 0;
    int specMode = View.MeasureSpec.getMode(measureSpec);
    int specSize = View.MeasureSpec.getSize(measureSpec);
    if (specMode == View.MeasureSpec.EXACTLY)
    {
      result = specSize;
    }
    else
    {
      result = bitmapWidth * 8 + getPaddingLeft() + getPaddingRight();
      if (specMode == View.MeasureSpec.AT_MOST) {
        return Math.min(result, specSize);
      }
    }
    return result;
  }
  
  /**
   * The cell size comes from the gray bitmap, and onDraw spaces cells of all three colours by that
   * width.
   */
  private void loadBitmaps(Context context)
  {
    grayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.noisemeter_gray);
    orangeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.noisemeter_orange);
    redBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.noisemeter_red);
    bitmapHeight = grayBitmap.getHeight();
    bitmapWidth = grayBitmap.getWidth();
    paint = new Paint();
  }
  
  /**
   * Same rules as measureWidth, but for one bitmap height plus vertical padding.
   */
  private int measureHeight(int measureSpec)
  {
    int result = 0;
    int specMode = View.MeasureSpec.getMode(measureSpec);
    int specSize = View.MeasureSpec.getSize(measureSpec);
    if (specMode == View.MeasureSpec.EXACTLY)
    {
      result = specSize;
    }
    else
    {
      result = bitmapHeight + getPaddingTop() + getPaddingBottom();
      if (specMode == View.MeasureSpec.AT_MOST) {
        return Math.min(result, specSize);
      }
    }
    return result;
  }
  
  @Override
  protected void onDraw(Canvas canvas)
  {
    for (int i = 0; i < level; i++) {
      // Indices 0 to 2 are orange and 3 on are red. For example, level 5 draws three orange, two
      // red and then three gray cells.
      canvas.drawBitmap(i < 3 ? orangeBitmap : redBitmap, bitmapWidth * i, 0.0F, paint);
    }
    for (int i = level; i < 8; i++) {
      canvas.drawBitmap(grayBitmap, bitmapWidth * i, 0.0F, paint);
    }
    canvas.save();
    canvas.restore();
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
  }
  
  /**
   * Values above 8 are clamped to 8, so the bar never draws more than eight cells. Level 0 draws
   * all eight gray.
   */
  public void setValue(int value)
  {
    if (value > 8) {
      value = 8;
    }
    level = value;
    invalidate();
  }
}
