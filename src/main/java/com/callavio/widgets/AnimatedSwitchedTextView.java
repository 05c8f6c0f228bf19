package com.callavio.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * Text view that switches its text animated: the old text fades out, the height follows the new
 * text while it fades in. setText switches at once.
 */
public class AnimatedSwitchedTextView extends FontTextView {

	private boolean isAnimating = false;

	public AnimatedSwitchedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Returns false, and changes nothing, while a switch is running or when the text is already
	 * shown; true when the switch starts.
	 */
	public boolean setTextWithAnimation(final String text) {
		if (isAnimating || TextUtils.equals(text, getText())) {
			return false;
		}
		isAnimating = true;
		final int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
		Animator fadeOut = ObjectAnimator.ofFloat(this, ALPHA, 0.0f).setDuration(duration);
		fadeOut.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				switchText(text, duration);
			}
		});
		fadeOut.start();
		return true;
	}

	private void switchText(String text, int duration) {
		final ViewGroup.LayoutParams lp = getLayoutParams();
		setText(text);
		ObjectAnimator.ofFloat(this, ALPHA, 1.0f).setDuration(duration * 2).start();
		if (lp == null) {
			// Outside a layout there is no height to animate.
			isAnimating = false;
			return;
		}
		final int heightParam = lp.height;
		int startHeight = getHeight();
		// The height the new text takes at the current width.
		measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		ValueAnimator heightAnim = ValueAnimator.ofInt(startHeight, getMeasuredHeight());
		heightAnim.setDuration(duration * 2);
		heightAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				lp.height = (Integer) animation.getAnimatedValue();
				requestLayout();
			}
		});
		heightAnim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				lp.height = heightParam;
				requestLayout();
				isAnimating = false;
			}
		});
		heightAnim.start();
	}
}
