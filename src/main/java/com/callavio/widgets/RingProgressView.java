/*
 * Shows a progress value as percentage text centred in a text view, drawn over a background made
 * of two arc drawables: a base ring and a progress ring whose sweep follows the value. A
 * background passed to either setter is kept as basicBackground and layered under both rings, so
 * the real background is always rebuilt by createBackgroundToSet. Min, max and progress are shared
 * state; each setter for them or for the presentation flag calls populateProgress, which repairs
 * the range, clamps the value and updates both the text and the sweep. Geometry and colour setters
 * only forward to the drawables.
 */
package com.callavio.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;

import com.callavio.hotelinpocket_megapolis.R;

/* ********************************************************************
 *         Ring progress TextView
 *
 * ********************************************************************/
public class RingProgressView extends FontTextView {
	//	RESOURCES
	private ArcShapeDrawable mRingBottom;
	private ArcShapeDrawable mRingProgress;
	
	//progress constraint
	private int mValueMin = 0;
	private int mValueMax = 100;
	private int mProgress = 35;
	
	//layout ...
	private boolean fractionalPresentation = false;
	
	private Drawable basicBackground;
	
	//ctors
	public RingProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Attributes are read by position in the RingProgress styleable array inside init, so the
		// order of that array must match the indexes used there.
		final TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RingProgress, defStyle, 0);
		init(attributes);
	}
	
	public RingProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		final TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RingProgress, 0, 0);
		init(attributes);
	}
	
	public RingProgressView(Context context) {
		super(context);
		// This constructor reads no attributes, so both rings are created here with fixed values:
		// a translucent full-circle base and a progress ring of thickness 15.
		mRingBottom = new ArcShapeDrawable();
		mRingProgress = new ArcShapeDrawable();
		//defaults
		mRingBottom.setColor(0x40000000);
		mRingBottom.setThickness(15);
		mRingBottom.setAngleStart(0f);
		mRingBottom.setSweep(360f);
		mRingProgress.setColor(0xff00ff30);
		mRingProgress.setThickness(15);
		mRingProgress.setAngleStart(0f);
		mRingProgress.setSweep(55f);
		// Calls View's setBackgroundDrawable directly so the layered drawable is not stored as
		// basicBackground. The overrides would store it and wrap it in the rings again, and
		// View.setBackground hands it on to the setBackgroundDrawable override.
		super.setBackgroundDrawable(createBackgroundToSet());
        setGravity(Gravity.CENTER);
        populateProgress();
	}	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);	
		// getWidth and getHeight give the size from the previous layout pass, not the spec just
		// measured, so before the first layout both are 0 and no size is set; only the base ring
		// is sized here.
		int measuredWidth = getWidth();
		int measuredHeight = getHeight();
		if (measuredWidth > 0 && measuredHeight >0){
			mRingBottom.setSize(measuredWidth, measuredHeight);
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	public void setBackgroundDrawable(Drawable background) {
		// Layered under the two rings, as setBackground does.
		basicBackground = background;
		super.setBackgroundDrawable(createBackgroundToSet());
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void setBackground(Drawable background) {
		basicBackground = background;	
		super.setBackgroundDrawable(createBackgroundToSet());
	}
	
	
	//setup padding for progress
	public void setProgressPadding(int padding) {
		// Padding, thickness, ratio and inner radius go to both rings so the progress arc lies on
		// the base ring; these setters neither rebuild the background nor refresh the text.
		mRingBottom.setPadding(padding);
		mRingProgress.setPadding(padding);		
	}
	public void setProgressThickness(int thickness) {
		mRingBottom.setThickness(thickness);
		mRingProgress.setThickness(thickness);
	}
	public void setProgressThicknessRatio(int ratio) {
		mRingBottom.setThicknessRatio(ratio);
		mRingProgress.setThicknessRatio(ratio);
	}
	public void setInnerRadius(int radius) {
		mRingBottom.setInnerRadius(radius);
		mRingProgress.setInnerRadius(radius);
	}
	public void setProgressBaseColor(int argb){
		mRingBottom.setColor(argb);
	}
	public void setProgressColor(int argb){
		mRingProgress.setColor(argb);
	}
	/**
	 * Only the progress ring gets the start angle; the base ring keeps its own.
	 */
	public void setProgressStartAngle(float angle){
		mRingProgress.setAngleStart(angle);		
	}
	
	
	
	//constraints
	public int getValueMin() {
		return mValueMin;
	}

	public void setValueMin(int valueMin) {
		// Order matters when lowering a range: from 200–300, setValueMax(50) is raised to 201
		// because it is not above min, and stays 201 after setValueMin(0); setting min first keeps
		// 50.
		this.mValueMin = valueMin;
		populateProgress();
	}

	public int getValueMax() {
		return mValueMax;
	}

	public void setValueMax(int valueMax) {
		this.mValueMax = valueMax;
		populateProgress();
	}

	public int getProgress() {
		return mProgress;
	}

	public void setProgress(int progress) {
		// The raw value is stored; clamping happens only for display, so getProgress can return a
		// value outside min..max.
		this.mProgress = progress;
		populateProgress();
	}
	
	
	
	public boolean isFractionalPresentation() {
		return fractionalPresentation;
	}

	public void setFractionalPresentation(boolean fractionalPresentation) {
		this.fractionalPresentation = fractionalPresentation;
		populateProgress();
	}
	
	
	


	
	//■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■
	// INTERNALS 
	//■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■
	private void init(TypedArray attributes) {
		// The rings must exist before the attribute setters below, since each of them calls
		// populateProgress, which sets the progress ring's sweep.
		mRingBottom = new ArcShapeDrawable();
		mRingProgress = new ArcShapeDrawable();
		// The finally block recycles the TypedArray even if a lookup throws.
		try {
			//pull parameters
			int value = attributes.getDimensionPixelSize(0, 0);
			mRingBottom.setPadding(value);
			mRingProgress.setPadding(value);
			
			// An absent thickness still passes -1 to both rings; the ratio at index 2 is read only
			// in that case and applied only when positive, so an explicit thickness takes
			// precedence over a ratio.
			value = attributes.getDimensionPixelSize(1, -1);
			mRingBottom.setThickness(value);
			mRingProgress.setThickness(value);			
			if (value < 0){
				int ratio = attributes.getInteger(2, -1);
				if (ratio > 0){
					mRingBottom.setThicknessRatio(ratio);
					mRingProgress.setThicknessRatio(ratio);
				}
			}
			
			// An absent inner radius is passed on as -1.
			value = attributes.getDimensionPixelSize(3, -1);
			mRingBottom.setInnerRadius(value);
			mRingProgress.setInnerRadius(value);
			
			mRingProgress.setColor(attributes.getColor(5, 0xff00ff30));
			mRingBottom.setColor(attributes.getColor(4, 0x40000000));
			mRingProgress.setAngleStart(attributes.getFloat(6, 0f));
			
			//constraints
			setValueMin(attributes.getInteger(7, 0));
			setValueMax(attributes.getInteger(8, 100));
			setProgress(attributes.getInteger(9, 35));
			setFractionalPresentation(attributes.getBoolean(10, false));

		}				
		finally{
			attributes.recycle();
		}
		
		// This runs after both rings exist, so createBackgroundToSet layers them instead of
		// returning basicBackground alone. View's setter is called directly, as in the
		// one-argument constructor.
		super.setBackgroundDrawable(createBackgroundToSet());
        setGravity(Gravity.CENTER);
        
        populateProgress();
	}
	
	
	private Drawable createBackgroundToSet() {
		// The rings are null when a setter runs before init or the one-argument constructor has
		// created them, for example from a superclass constructor; the background is then only
		// stored and returned alone, and layered under the rings later.
		if (mRingBottom == null || mRingProgress == null) return basicBackground;
		if (basicBackground != null) {
			return new LayerDrawable(new Drawable[]{basicBackground, mRingBottom, mRingProgress});
		}
		else {
			return new LayerDrawable(new Drawable[]{mRingBottom, mRingProgress});
		}
	}
	
	/**
	 * Min 0, max 200 and progress 50 give 0.25, shown as "25%" ("25.0%" when fractional) with a
	 * 90-degree sweep. A max not above min is raised to min + 1.
	 */
	private void populateProgress(){
		//validate min/max		
		if (this.mValueMax <= this.mValueMin) this.mValueMax = this.mValueMin + 1;
		//validate progress
		int vp = validateProgress(mProgress);
		//populate progress
		float fProgress = (float)(vp-mValueMin)/(mValueMax-mValueMin);
		// A fraction of 0.125 gives 12.5, which rounds to 13 and shows "13%", while fractional
		// mode shows "12.5%".
		int iProgress =  Math.round(100f*fProgress);
		
		// String.format uses the default locale, so the fractional separator can be a comma.
		String s = ((fractionalPresentation)?String.format("%.1f", 100f*fProgress):String.format("%d", iProgress));
		setText(s + "%");
		mRingProgress.setSweep(360f*fProgress);
		
	}
	
	private int validateProgress(int value) {
		// Clamps into min..max; populateProgress has already made max greater than min.
		if (value < this.mValueMin) value = this.mValueMin;
		else if (this.mProgress > this.mValueMax) value = this.mValueMax;
		return value;
	}
	
	

}
