package com.callavio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

/**
 * ViewFlipper that goes to a given child either at once or sliding sideways: "next" brings the
 * child in from the right, "previous" from the left.
 */
public class SlidingViewFlipper extends ViewFlipper {

	public SlidingViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void showSpecificNext(int childIndex) {
		slideTo(childIndex, 1.0f);
	}

	public void showSpecificPrevious(int childIndex) {
		slideTo(childIndex, -1.0f);
	}

	/**
	 * Shows the child without animation.
	 */
	public void gotoSpecific(int childIndex) {
		setInAnimation(null);
		setOutAnimation(null);
		setDisplayedChild(childIndex);
	}

	/**
	 * from is where the new child starts, in parent widths: 1 is the right, -1 the left. The old
	 * child leaves to the other side. The shown child is not animated again.
	 */
	private void slideTo(int childIndex, float from) {
		if (childIndex == getDisplayedChild()) {
			return;
		}
		setInAnimation(slide(from, 0.0f));
		setOutAnimation(slide(0.0f, -from));
		setDisplayedChild(childIndex);
	}

	private Animation slide(float fromX, float toX) {
		Animation a = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		a.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
		return a;
	}
}
