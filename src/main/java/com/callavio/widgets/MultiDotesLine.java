/*
 * Draws a horizontal row of filled rectangular dots sized and spaced from XML attributes or
 * setters. onSizeChanged turns the current size into an array of dot rectangles, stretching the
 * spacing so the row fills the content width exactly, and onDraw only paints those rectangles with
 * one shared paint.
 */
package com.callavio.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.callavio.hotelinpocket_megapolis.R;

public class MultiDotesLine extends View {
	private float mDotWidth = 1;
	private float mDotHeight = 1;
	private float mDotSpace = 3;
	private int mDotColor = 0xFFAAAAAA;
	private int mDotCount;
	
	/**
	 * Starts empty, so onDraw paints nothing until the first size change builds the rectangles.
	 */
	private RectF[] mDotsBounds = new RectF[] {};
	private Paint mDotPaint;

	public MultiDotesLine(Context context) {
		super(context);
		init(context);
	}

	public MultiDotesLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		extractAttributes(context, attrs);
		init(context);
	}
	
	public MultiDotesLine(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		extractAttributes(context, attrs);
		init(context);
	}
	
	/**
	 * Changes the paint directly, so the new color shows on the next draw without rebuilding
	 * geometry.
	 */
	public void setDotColor(int c) {
		mDotColor = c;
		mDotPaint.setColor(c);
		invalidate();
	}

	public int getDotColor() {
		return mDotPaint.getColor();
	}

	/**
	 * Width, height and space only feed onSizeChanged, so these setters change what is drawn after
	 * the next size change, not on the invalidate alone.
	 */
	public void setDotHeight(float h) {
		mDotHeight = h;
		invalidate();
	}

	public float getDotHeight() {
		return mDotHeight;
	}

	public void setDotWidth(float w) {
		mDotWidth = w;
		invalidate();
	}

	public float getDotWidth() {
		return mDotWidth;
	}

	public void setDotSpace(float w) {
		mDotSpace = w;
		invalidate();
	}

	public float getDotSpace() {
		return mDotSpace;
	}

	@Override
	protected int getSuggestedMinimumWidth() {
		// Each value is truncated before multiplying: width 1.5 and space 3.7 give 1*3 + 3*2 = 9.
		return (int)mDotWidth*3 + (int)mDotSpace*2;		// suggest at least 3 dots
	}
	
	@Override
	protected int getSuggestedMinimumHeight() {
		return (int)mDotHeight;
	}
	
	/**
	 * Width is never below padding plus three dots; height is the dot height plus padding, capped
	 * by the spec size when the spec is AT_MOST, and the spec size when it is EXACTLY.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minw = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
        // Width takes the spec size in every mode, raised to the minimum when smaller.
        int w = Math.max(minw, MeasureSpec.getSize(widthMeasureSpec));
        
        int h = 0;
        int minh = getPaddingBottom() + getPaddingTop() + getSuggestedMinimumHeight();
        int Hmode = MeasureSpec.getMode(heightMeasureSpec);
        switch(Hmode) {
        	case MeasureSpec.AT_MOST:
        		h = Math.min(MeasureSpec.getSize(heightMeasureSpec), minh);
        		break;
			case MeasureSpec.UNSPECIFIED:
        		h = minh;
        		break;
			case MeasureSpec.EXACTLY:
        		h = MeasureSpec.getSize(heightMeasureSpec);
        		break;
        	default:
        		break;
        };

        setMeasuredDimension(w, h);
	}

	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        float Xstart = getPaddingLeft();
        float Xlen = w - (getPaddingLeft() + getPaddingRight());
        float Hcont_est = h - (getPaddingBottom() + getPaddingTop());
    	// The dot is no taller than the content area and at least 1 px, centred in the full height
    	// but never starting above the top padding.
    	float Hcont_final = Math.min(mDotHeight, Hcont_est);
        if (Hcont_final < 1) Hcont_final = 1;
        float dotTop = Math.max((h - Hcont_final)/2, getPaddingTop());
        float dotBot = dotTop + Hcont_final;
        
        float Wperiod = mDotWidth + mDotSpace;
        // Dots are fitted, then stretched: content width 102 with dot width 1 and space 3 gives 25
        // periods of 4.08 px, each dot 1.02 px wide, so the last gap ends at the right padding.
        mDotCount = (int)(Xlen/Wperiod);
        
        float Wperiod_final = Xlen/mDotCount;
        float kW = Wperiod_final/Wperiod;
        float Wdot_final = kW*mDotWidth;
        
        mDotsBounds = new RectF[mDotCount];
        float start = Xstart;
        for (int i = 0; i < mDotCount; ++i) {
        	mDotsBounds[i] = new RectF(start, dotTop, start + Wdot_final, dotBot);
        	start += Wperiod_final;
        }
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (RectF dot : mDotsBounds) {
			canvas.drawRect(dot, mDotPaint);
		}
	}

	/**
	 * Runs after extractAttributes so the paint takes the attribute color.
	 */
	private void init(Context context) {
		// initialise drawing object
		mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mDotPaint.setStyle(Paint.Style.FILL);
		mDotPaint.setColor(mDotColor);
	}
	
	private void extractAttributes(Context context, AttributeSet attrs) {
		// The four values are read at fixed indices of the MultiDotesLine styleable, each falling
		// back to the field's default; the array is recycled even if a read throws.
		TypedArray attrArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MultiDotesLine, 0, 0);
		try {
			mDotWidth = attrArray.getDimension(2, mDotWidth);
			mDotHeight = attrArray.getDimension(1, mDotHeight);
			mDotSpace = attrArray.getDimension(3, mDotSpace);
			mDotColor = attrArray.getColor(0, mDotColor);
		} finally {
			attrArray.recycle();
		}
	}
}
