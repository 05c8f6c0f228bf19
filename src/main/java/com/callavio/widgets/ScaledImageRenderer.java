/*
 * Works out zoom factors for showing a bitmap in a target area and draws nothing itself:
 * initialize reads only the bitmap's width and height, picks an initial and a second scale factor,
 * and derives zoom limits from them. A caller then flips between the two factors with
 * toggleScaleState and reads the active one with getScaleFactorForCurrentState; the limits and a
 * shared anti-aliased Paint come from getters. Before initialize, every value is its field
 * default.
 */
package com.callavio.widgets;

import android.graphics.Bitmap;
import android.graphics.Paint;

public class ScaledImageRenderer {
	
	public enum ScaleState {
		SCALE_STATE_INITIAL,
		SCALE_STATE_SECONDARY
	}
	
	public ScaledImageRenderer(){
	}
	
	
	//set bitmap data!
	public void initialize(Bitmap bitmap,
							int targetWidth,
							int targetHeight,
							boolean forceInitScaleToScreenSize,
							boolean allowOneTapScaling){
		mTotalWidth  = bitmap.getWidth();
		mTotalHeight = bitmap.getHeight();
		
		mAllowOneTapScaling = allowOneTapScaling;
		
		if (forceInitScaleToScreenSize) {
			//initial scale fits the target area, second scale = 1
			mInitialScaleFactor = Math.min((float)targetWidth/(float)mTotalWidth, (float)targetHeight/(float)mTotalHeight);
			mSecondScaleFactor = 1;
		}
		else {
			//bitmap fits in allowed area - initial scale is 1, scaled by one tap is fitting-scale
			mInitialScaleFactor = 1;
			mSecondScaleFactor = Math.min((float)targetWidth/(float)mTotalWidth, (float)targetHeight/(float)mTotalHeight);
			// An oversized bitmap swaps the factors so it starts fitted; a 400×200 bitmap in
			// 1000×800 instead starts at 1 with a second factor of 2.5.
			if (mTotalWidth>targetWidth || mTotalHeight > targetHeight) {
				mInitialScaleFactor = mSecondScaleFactor;
				mSecondScaleFactor = 1;
			}
		}			
		
		// For initial 1 and second 2.5: lower 1, upper max(3.5, 2.5) = 3.5, lower extra 0.6, upper
		// extra max(4.3, 3.75) = 4.3.
		mScaleLimitLower = Math.min(mInitialScaleFactor,mSecondScaleFactor);
		mScaleLimitUpper = Math.max(mScaleLimitLower*3.5f,Math.max(mInitialScaleFactor,mSecondScaleFactor));
		mScaleLimitLowerExtra = mScaleLimitLower * 0.6f;
		mScaleLimitUpperExtra = Math.max(mScaleLimitLower * 4.3f, Math.max(mInitialScaleFactor,mSecondScaleFactor) * 1.5f);
	}
	
	//dimensions
	public int getWidth(){
		return mTotalWidth;
	}
	
	public int getHeight(){
		return mTotalHeight;
	}
	
	//scaling
	public float getInitialScaleFactor() {
		return mInitialScaleFactor;
	}
	
	public float getSecondScaleFactor() {
		return mSecondScaleFactor;
	}
	
	
	public float getScaleFactorForCurrentState(){
		float scaleFactor = 1f;
		// With one-tap scaling off, toggleScaleState still flips the state, but the initial factor
		// is returned regardless.
		if (mAllowOneTapScaling) {
			switch (mScaleState) {
			case SCALE_STATE_INITIAL:
				scaleFactor = mInitialScaleFactor;
				break;
			case SCALE_STATE_SECONDARY:
				scaleFactor = mSecondScaleFactor;
				break;
			}
		}
		else {
			//force "initial"
			scaleFactor = mInitialScaleFactor;
		}
		return scaleFactor;
	}
	
	//limits
	public float getScaleLimitLower() {
		return mScaleLimitLower;
	}
	
	public float getScaleLimitUpper() {
		return mScaleLimitUpper;
	}
	
	public float getScaleLimitLowerExtra() {
		return mScaleLimitLowerExtra;
	}
	
	public float getScaleLimitUpperExtra() {
		return mScaleLimitUpperExtra;
	}
	
	
	//state
	public ScaleState toggleScaleState() {
		// Returns the state after the flip.
		switch (mScaleState) {
		case SCALE_STATE_INITIAL:
			mScaleState = ScaleState.SCALE_STATE_SECONDARY;
			break;
		case SCALE_STATE_SECONDARY:
			mScaleState = ScaleState.SCALE_STATE_INITIAL;
			break;
		}
		return mScaleState;
	}
	
	//Paint
	public  Paint getPaint(
			) {
		return mPaint;	
	}
	
	//********************************************************************************************
	//	Internals
	//********************************************************************************************
	private int mTotalWidth = 1;
	private int mTotalHeight = 1;
	//scale limits
	private float mScaleLimitLower = 1.0f; 
	private float mScaleLimitUpper = 3.0f;
	
	private float mScaleLimitLowerExtra = 0.8f; 
	private float mScaleLimitUpperExtra = 3.3f; 
	
	//calculated initial scale values
	private float mInitialScaleFactor = 1.0f;
	private float mSecondScaleFactor = 1.0f;
	//current state
	private ScaleState mScaleState = ScaleState.SCALE_STATE_INITIAL;
	//flag enabling one-tap toggling between scale states
	private boolean mAllowOneTapScaling = true;
	//renderer paint
	private Paint mPaint = generatePaint();
	
	
	private Paint generatePaint(){
		Paint result = new Paint();
		result.setAntiAlias(true);
		result.setTextAlign(Paint.Align.LEFT);
		result.setStrokeWidth(0.0f);
		return result;
	}
}
