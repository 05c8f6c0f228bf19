/*
 * Numeric keypad panel that slides in and out along translationY and sizes its top bar and key
 * grid itself. init inflates child 0 (the bar) and child 1 (a GridLayout), routes the twelve grid
 * cells to onClick, and hides the panel without animation after the first layout unless
 * setNeedInitialHide(false) came first. show, hide and clearAndHide use a hardware layer while
 * they animate, and their end callbacks reset it and report to OnIntKeyboardListener. onMeasure
 * derives every size from the available width and height and measures all children exactly.
 */
package com.callavio.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.callavio.hotelclient.util.AppUtils;
import com.callavio.hotelinpocket_megapolis.R;

public class IntKeyboardView extends LinearLayout implements View.OnClickListener {
	
	private final static int TOP_BAR_COLOR=0xffedeeef;
	private final static int GRID_BACKGROUND_COLOR=0xffe5e6e8;
	private DisplayMetrics dispMetrics;
	
	/**
	 * Fraction of the available height the panel may take: styleable index 0, else 0.38 when width
	 * <= height or 0.46 otherwise.
	 */
	private float attrMaxVertWeight=0.38f;
	/**
	 * Slide duration in ms, 300 unless styled. With the one-argument constructor it stays 0, so
	 * the slides take no time.
	 */
	private int attrAnimationTime;
	
	private OnIntKeyboardListener listener;
	/**
	 * beingShown turns false as soon as a slide-out starts. isAnimating is true from the start of
	 * a slide until its end callback.
	 */
	private boolean needInitialHide=true, beingShown=true, isAnimating;
	

	public IntKeyboardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		extractAttributes(context, attrs, defStyle);
		init(context);
	}
	
	public IntKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		extractAttributes(context, attrs, -1);
		init(context);
	}

	public IntKeyboardView(Context context) {
		super(context);
		init(context);
	}
	
	public void setOnIntKeyboardListener (OnIntKeyboardListener l) {
		listener = l;
	}
	
	public void setNeedInitialHide (boolean needHide) {
		needInitialHide = needHide;
	}
	
	public boolean isBeingShown() {
		return beingShown;
	}
	
	/**
	 * The hide animation sets GONE only in its end callback, so during a slide-out this returns
	 * false and does nothing. onShow fires when the slide starts, not when it ends.
	 */
	public boolean show() {
    	if (getVisibility() != View.VISIBLE) {
    		setVisibility(View.VISIBLE);
    			setLayerType(View.LAYER_TYPE_HARDWARE, null);
    			animate().translationY(0).setDuration(attrAnimationTime).setListener(new AnimatorListenerAdapter() {
    				@Override public void onAnimationEnd(Animator animation) {
    					setLayerType(View.LAYER_TYPE_NONE, null);
    					isAnimating = false;
    				}
    				});
    			isAnimating = true;
    			beingShown = true;
    			if (listener != null)
    				listener.onShow();
    			return true;
    	}
    	return false;
	}
	
	/**
	 * Unlike hide, this calls onDismiss first, even when the panel is already hidden.
	 */
	public boolean clearAndHide () {
		if (listener != null)
			listener.onDismiss();
		if (getVisibility() == View.VISIBLE) {
			moveThisOut(attrAnimationTime);
			return true;
		}
		return false;
	}
	
	public boolean hide () {
		if (getVisibility() == View.VISIBLE) {
			moveThisOut(attrAnimationTime);
			return true;
		}
		return false;
	}
	
	/**
	 * Sliding by its own measured height moves the panel fully below where it sits; it needs a
	 * measured height, which is why the initial hide waits for layout.
	 */
	private void moveThisOut (long transitionTime) {
		setLayerType(View.LAYER_TYPE_HARDWARE, null);
		animate().translationY(getMeasuredHeight()).setDuration(transitionTime).setListener(new AnimatorListenerAdapter() {
			@Override public void onAnimationEnd(Animator animation){
				setLayerType(View.LAYER_TYPE_NONE, null);
				setVisibility(View.GONE);
				isAnimating = false;
				if (listener != null)
					listener.onHide();
			}
		});
		beingShown = false;
		isAnimating = true;
	}
	

	
	/**
	 * With defStyle -1 the overload without a default style is used; filling dispMetrics here
	 * makes init skip its own lookup.
	 */
	private void extractAttributes(Context context, AttributeSet attrs, int defStyle) {
		dispMetrics = new DisplayMetrics();
		((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dispMetrics);
		TypedArray styled;
		if (defStyle >= 0)
			styled = context.obtainStyledAttributes(attrs, R.styleable.PinKeyboard, defStyle, 0);
		else
			styled = context.obtainStyledAttributes(attrs, R.styleable.PinKeyboard);
		attrMaxVertWeight = styled.getFloat(0, 
				(dispMetrics.widthPixels <= dispMetrics.heightPixels) ? 0.38f : 0.46f);
		attrAnimationTime = styled.getInt(1, 300);
		styled.recycle();
	}
	
	
	private void init(Context context) {
		if (dispMetrics == null) {
			dispMetrics = new DisplayMetrics();
			((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dispMetrics);
			attrMaxVertWeight = 
				(dispMetrics.widthPixels <= dispMetrics.heightPixels) ? 0.38f : 0.46f;
		}
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.keyboard_layout, this);
		
		
		if (AppUtils.hasJellyBean()) {
			getChildAt(0).setBackground(new ColorDrawable(TOP_BAR_COLOR));
			getChildAt(1).setBackground(new ColorDrawable(GRID_BACKGROUND_COLOR));
		} else {
			getChildAt(0).setBackgroundDrawable(new ColorDrawable(TOP_BAR_COLOR));
			getChildAt(1).setBackgroundDrawable(new ColorDrawable(GRID_BACKGROUND_COLOR));
		}
		getChildAt(0).invalidate();
		getChildAt(1).invalidate();
		((GridLayout) getChildAt(1)).getChildAt(0).setOnClickListener(this);
		((GridLayout) getChildAt(1)).getChildAt(1).setOnClickListener(this);
		((GridLayout) getChildAt(1)).getChildAt(2).setOnClickListener(this);
		((GridLayout) getChildAt(1)).getChildAt(3).setOnClickListener(this);
		((GridLayout) getChildAt(1)).getChildAt(4).setOnClickListener(this);
		((GridLayout) getChildAt(1)).getChildAt(5).setOnClickListener(this);
		((GridLayout) getChildAt(1)).getChildAt(6).setOnClickListener(this);
		((GridLayout) getChildAt(1)).getChildAt(7).setOnClickListener(this);
		((GridLayout) getChildAt(1)).getChildAt(8).setOnClickListener(this);
		((GridLayout) getChildAt(1)).getChildAt(9).setOnClickListener(this);
		((GridLayout) getChildAt(1)).getChildAt(10).setOnClickListener(this);		
		((GridLayout) getChildAt(1)).getChildAt(11).setOnClickListener(this);
		

		// The panel has a measured height only after the first layout, so this is where it is
		// moved out with duration 0. The listener removes itself so this happens once.
		getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
				    @Override public void onGlobalLayout() {
				        if (needInitialHide)
				        	moveThisOut(0);
						getViewTreeObserver().removeGlobalOnLayoutListener(this);
				    }
				});
	}
	   
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode= MeasureSpec.getMode( widthMeasureSpec );
        int heightMode = MeasureSpec.getMode( heightMeasureSpec );

		// Height is the smaller of 67.34% of the width and the weighted height. Example: a
		// 1080×1700 portrait spec gives min(727, 646) = 646; the width is always the full spec
		// width.
		int maxW = Math.round(0.6734f * widthSize);
		int maxH = Math.round(attrMaxVertWeight * heightSize);		
		int finalH = Math.min(maxW, maxH);
				
		int finalW = widthSize;
		
		setMeasuredDimension(finalW, finalH);
		
		
		
		// Top bar height is the larger of 1.16% of the height and 3dp. Example: at density 3, 7 vs
		// 9 gives 9, leaving a grid height of 637.
		int topBarH = Math.max(  Math.round(0.0116f * finalH),  Math.round(3*dispMetrics.density));
		int gridH = finalH - topBarH;
		
		int horPadding = Math.round(((dispMetrics.widthPixels <= dispMetrics.heightPixels) ? 0.1094f : 0.14f) * widthSize);
		int vertPadding = Math.max(Math.round(0.0371f * finalH), Math.round(7.5f * dispMetrics.density));
		
		getChildAt(1).setPadding(horPadding, vertPadding, horPadding, vertPadding);
		
		// Each value is a margin on both sides of a cell, so neighbours are twice apart; hence the
		// halving. Example: vertical max(4, 6) = 6 and horizontal max(14, 12) = 14.
		int vertSpacing = Math.max(Math.round( ((dispMetrics.widthPixels <= dispMetrics.heightPixels) ? 0.0139f : 0.023f) *  finalH / 2f),  Math.round(2*dispMetrics.density));
		int horSpacing = Math.max(Math.round( ((dispMetrics.widthPixels <= dispMetrics.heightPixels) ? 0.025f : 0.018f) *  finalW / 2f),  Math.round(4*dispMetrics.density));
		
		// Portrait has 3 columns and 4 rows; landscape has 6 columns and 2 rows. Each inner gap is
		// two margins, so the counts are 4, 6, 10 and 2. Example: (1080-236-56)/3 = 263 wide, and
		// (637-48-36)/4 = 138 high.
		int btnW = Math.round( (dispMetrics.widthPixels <= dispMetrics.heightPixels) ?  (finalW - horPadding*2 - horSpacing*4) / 3f : (finalW - horPadding*2 - horSpacing*10) / 6f);
		int btnH = Math.round( (dispMetrics.widthPixels <= dispMetrics.heightPixels) ?  (gridH - vertPadding*2 - vertSpacing*6) / 4f : (gridH - vertPadding*2 - vertSpacing*2) / 2f);
		
		// Text is 60% of key height converted to sp: 0.6×138/3 = 28.
		int buttonsTextSize = Math.round(0.6f*btnH / dispMetrics.scaledDensity);

		int imBtnPadding = Math.min(Math.round(0.3f*btnW), Math.round(0.25f*btnH));
		
		GridLayout grid = (GridLayout) getChildAt(1);
		int cntr = 0;
		// Cells are visited row by row through cntr, so the grid needs at least rows × columns
		// children.
		for (int i=0; i<grid.getRowCount(); i++) {
			for (int j=0; j<grid.getColumnCount(); j++) {
				View cell = grid.getChildAt(cntr);
				if (cell instanceof Button) {
					((Button) cell).setTextSize(buttonsTextSize);
					((Button) cell).setLineSpacing(0, 1);
				} else if (cell instanceof ImageButton){
					((ImageButton) cell).setPadding(imBtnPadding, imBtnPadding, imBtnPadding, imBtnPadding);
				}
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) cell.getLayoutParams();
				params.width = btnW;
				params.height = btnH;
				params.topMargin = vertSpacing;
				params.bottomMargin = vertSpacing;
				params.leftMargin = horSpacing;
				params.rightMargin = horSpacing;
				// Edge cells drop their outer margin so the padding alone frames the grid, which
				// matches the gap counts in the size formulas.
				if (i==0) {
					params.topMargin = 0;
				} else if (i==grid.getRowCount()-1) {
					params.bottomMargin = 0;
				}
				if (j==0) {
					params.leftMargin = 0;
				} else if (j==grid.getColumnCount()-1) {
					params.rightMargin = 0;
				}
				
				cntr++;
			}
		}
		
		getChildAt(0).getLayoutParams().width = finalW;
		getChildAt(0).getLayoutParams().height = topBarH;
		getChildAt(0).measure(MeasureSpec.makeMeasureSpec(finalW, MeasureSpec.EXACTLY),	MeasureSpec.makeMeasureSpec(topBarH, MeasureSpec.EXACTLY));
		for (int i=0; i<grid.getChildCount();i++) {
			grid.getChildAt(i).measure(MeasureSpec.makeMeasureSpec(btnW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(btnH, MeasureSpec.EXACTLY));
		}
		
		getChildAt(1).getLayoutParams().width = finalW;
		getChildAt(1).getLayoutParams().height = gridH;
		getChildAt(1).measure(	MeasureSpec.makeMeasureSpec(finalW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(gridH, MeasureSpec.EXACTLY));
		
	}
	
	/**
	 * Digit and backspace keys report only when a listener is set; the hide key reaches
	 * clearAndHide either way.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (listener != null)
			switch(id) {
				case R.id.int_kbd_1:
					listener.onKeyPressed(1);
					return;
				case R.id.int_kbd_2:
					listener.onKeyPressed(2);
					return;
				case R.id.int_kbd_3:
					listener.onKeyPressed(3);
					return;
				case R.id.int_kbd_4:
					listener.onKeyPressed(4);
					return;
				case R.id.int_kbd_5:
					listener.onKeyPressed(5);
					return;
				case R.id.int_kbd_6:
					listener.onKeyPressed(6);
					return;
				case R.id.int_kbd_7:
					listener.onKeyPressed(7);
					return;
				case R.id.int_kbd_8:
					listener.onKeyPressed(8);
					return;
				case R.id.int_kbd_9:
					listener.onKeyPressed(9);
					return;
				case R.id.int_kbd_backsp:
					listener.onBackPressed();
					return;
				case R.id.int_kbd_0:
					listener.onKeyPressed(0);
					return;
				default:
					break;
			}
		
		if (id == R.id.int_kbd_hide) {
			clearAndHide();
		}
	}
	
	public interface OnIntKeyboardListener {
		public abstract void onDismiss();
		public abstract void onKeyPressed(int num);
		public abstract void onBackPressed();
		public abstract void onHide();
		public abstract void onShow();
	}
	
	

}
