/*
 * Shows a header, a text view, a footer and an icon stacked vertically, and lets the user tap the
 * text or the footer to switch between at most mMaxLinesCollapsed lines and the full text. Whether
 * switching is possible depends on a line count taken at the width from the last onMeasure. Before
 * the first measure that count is deferred and runs later from a posted runnable.
 * updateWithCollapseState applies the line limit either at once or by animating the text view's
 * pixel height from its current to its target measured height. The icon's background level follows
 * the state.
 */
package com.callavio.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callavio.hotelclient.util.AppUtils;
import com.callavio.hotelinpocket_megapolis.R;

import java.lang.reflect.Field;

public class ExpandableTextView extends LinearLayout
{
	/**
	 * The footer is shown only when both mFooterVisible and mCollapsable are true, so text that
	 * fits keeps the footer hidden whatever this flag says.
	 */
	private boolean			mHeaderVisible = true;
	private boolean			mFooterVisible = true;
	
	private boolean			mCollapsed;
	private int				mMaxLinesCollapsed = 2;
	
	private View			vHeader;
	private TextView		vText;
	private View			vFooter;
	private View			vExpIcon;
	
	private CharSequence	mText;
	
	private int[]			mAnimDurations = new int[] { 300, 300 };	// 0th - collapse anim, 1st - expand anim
	private boolean			mAnimating;
	
	/**
	 * True when the text, measured at the last known width, has more lines than
	 * mMaxLinesCollapsed. It starts false, so nothing collapses before the first measured update.
	 */
	private boolean			mCollapsable = false;
	
	/**
	 * Set when updateCollapsable is asked to run before any onMeasure; onMeasure then posts the
	 * deferred run.
	 */
	private boolean			needCollapsableUpdate = false;
	
	// ==================================================
	
	public ExpandableTextView(Context context)
	{
		super(context);
		init(context);
	}
	
	public ExpandableTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		extractAttributes(context, attrs, -1);
		init(context);
	}

	public ExpandableTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		extractAttributes(context, attrs, defStyle);
		init(context);
	}
	
	// ==================================================
	
	public boolean isHeaderVisible()
	{
		return mHeaderVisible;
	}
	
	public void setHeaderVisible(boolean mHeaderVisible)
	{
		this.mHeaderVisible = mHeaderVisible;
		vHeader.setVisibility(mHeaderVisible ? View.VISIBLE : View.GONE);
		invalidate();
	}
	
	public boolean isFooterVisible()
	{
		return mFooterVisible;
	}
	
	public void setFooterVisible(boolean mFooterVisible)
	{
		this.mFooterVisible = mFooterVisible;
		vFooter.setVisibility(mFooterVisible && mCollapsable ? View.VISIBLE : View.GONE);
		invalidate();
	}
	
	public boolean isCollapsable()
	{
		return mCollapsable;
	}

	public boolean isCollapsed()
	{
		return mCollapsed;
	}

	/**
	 * Changes the collapse state, animating the change<br>
	 * You should invoke only this method instead of {@link TextView#setLines(int)} and/or
	 * {@link TextView#setMaxLines(int)}
	 * @param collapsed
	 */
	public void setCollapsed(boolean collapsed)
	{
		// When the text is not collapsable only the field changes and updateWithCollapseState does
		// nothing. updateCollapsable applies the stored state once the text grows long enough.
		this.mCollapsed = collapsed;
		updateWithCollapseState(true);
	}

	public int getMaxLinesCollapsed()
	{
		return mMaxLinesCollapsed;
	}

	public void setMaxLinesCollapsed(int mMaxLinesCollapsed)
	{
		this.mMaxLinesCollapsed = mMaxLinesCollapsed;
		// Reapplies the limit with animation through the same path as setCollapsed; collapsability
		// itself is recomputed only by updateCollapsable.
		updateWithCollapseState(true);
	}

	public int[] getAnimDurations()
	{
		return mAnimDurations;
	}
	
	public void setAnimDurations(int[] durations)
	{
		// Values are copied into the existing array. Null or empty input is ignored, and a
		// one-element array changes only the collapse duration.
		if (durations != null && durations.length >= 1)
		{
			mAnimDurations[0] = durations[0];
			if (durations.length >= 2)
				mAnimDurations[1] = durations[1];
		}
	}

	public void setText(CharSequence text)
	{
		this.mText = text;
		vText.setText(mText);
		
		// Recounts lines for the new text, or defers the count until the first measure if none has
		// happened yet.
		updateCollapsable();
		invalidate();
	}
	
	/**
	 * Retrieves text from internal TextView
	 * @return
	 */
	public CharSequence getText()
	{
		return vText.getText();
	}
	
	public boolean isAnimating()
	{
		return mAnimating;
	}
	
	// ==================================================
	
	// note: in context of updateCollapsable 'collapsable' means strongly "text lines count
	// greater than mMaxLinesCollapsed" (not mCollapsable itself)
	private int				mLastSpecW = -1;
	/**
	 * Both hold full MeasureSpecs from the last onMeasure, not plain sizes; a mLastSpecW of -1
	 * marks the view as never measured.
	 */
	private int				mLastSpecH = -1;
	private Runnable		mUpdateCollapsableRun = new Runnable()
	{
		@Override
		public void run()
		{
			updateCollapsable();
		}
	};
	
	private void updateCollapsable()
	{
		if (mLastSpecW == -1)
		{
			needCollapsableUpdate = true;
		}
		else
		{
			needCollapsableUpdate = false;
			
			// Lifts any limit so the count below covers every line of the text at the exact last
			// width with unbounded height. For example, with mMaxLinesCollapsed 2, text wrapping
			// to 5 lines makes mCollapsable true.
			vText.setMaxLines(Integer.MAX_VALUE);
			measureChild(vText, MeasureSpec.makeMeasureSpec(
				MeasureSpec.getSize(mLastSpecW), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

			int totalLines = vText.getLineCount();
			mCollapsable = (totalLines > mMaxLinesCollapsed);
			
			vFooter.setVisibility(mFooterVisible && mCollapsable ? View.VISIBLE : View.GONE);
			
			if (mCollapsable == true)
			{
				if (mCollapsed == true)
				{
					// set both max lines and lines
					vText.setMaxLines(mMaxLinesCollapsed);
					vText.setLines(mMaxLinesCollapsed);
				}
				updateIconLevel();
			}
			else
			{
				// Text within the limit can't collapse, so the state is forced to expanded.
				mCollapsed = false;
				// Drops the line minimum a collapsed state set with setLines.
				vText.setMinLines(0);
			}
		}
	}
	
	// ==================================================
	
	private void extractAttributes(Context context, AttributeSet attrs, int defStyle)
	{
		TypedArray arr;
		if (defStyle >= 0)
			arr = context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextView, defStyle, 0);
		else
			arr = context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);

		try
		{
			// indices: 0 - header visible, 1 - footer visible, 2 - initial state,
			// 3 - max lines collapsed, 4 - collapse anim duration, 5 - expand anim duration
			mHeaderVisible			= arr.getBoolean(0, mHeaderVisible);
			mFooterVisible			= arr.getBoolean(1, mFooterVisible);
			// Only the value 1 starts collapsed; any other value, including the default 0 when the
			// attribute is absent, starts expanded.
			mCollapsed				= arr.getInt(2, 0) == 1 ? true : false;
			mMaxLinesCollapsed  	= arr.getInt(3, mMaxLinesCollapsed);
			mAnimDurations[0]		= arr.getInt(4, getAnimDurations()[0]);
			mAnimDurations[1]		= arr.getInt(5, getAnimDurations()[1]);
		}
		finally
		{
			arr.recycle();
		}
	}
	
	private void init(Context context)
	{
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.expandable_text_view, this);
		
		vHeader = findViewById(R.id.exp_text_view_header);
		vText   = (TextView) findViewById(R.id.exp_text_view_text);
		vFooter = findViewById(R.id.exp_text_view_footer);
		vExpIcon= findViewById(R.id.exp_text_view_icon);
		
		vHeader.setVisibility(isHeaderVisible()? View.VISIBLE : View.GONE);
		vFooter.setVisibility(isFooterVisible()? View.VISIBLE : View.GONE);

		vText.setOnClickListener(mClickListener);
		vFooter.setOnClickListener(mClickListener);
		
		// With mLastSpecW still -1 this only sets needCollapsableUpdate. updateWithCollapseState
		// does nothing while mCollapsable is false, so the first real state is applied after
		// measuring.
		updateCollapsable();
		updateWithCollapseState(false);
	}
	
	// ==================================================
	
	private OnClickListener		mClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Taps on the text or the footer toggle the state only when there is hidden text to
			// show.
			if (isCollapsable() == true)
				setCollapsed(!isCollapsed());
		}
	};
	
	/**
	 * Shared by updateWithCollapseState and the animation's end listener, which reads the field
	 * only when the animation finishes.
	 */
	private int 			linesToSet;
	private void updateIconLevel()
	{
		// Level 0 marks collapsed and 1 expanded; this assumes the icon has a background drawable.
		vExpIcon.getBackground().setLevel(mCollapsed ? 0 : 1);
		vFooter.invalidate();		
	}

	private static int getTextViewMaxLines(TextView tv)
	{
		// Reads TextView's private fields by reflection. It returns mMaximum only when mMaxMode
		// equals the LINES constant, and returns -1 when the limit is set in pixels or any field
		// lookup throws.
		int ret = -1;
		try
		{
			Field fMaximum = TextView.class.getDeclaredField("mMaximum");
			fMaximum.setAccessible(true);
			
			Field fMaxMode = TextView.class.getDeclaredField("mMaxMode");
			fMaxMode.setAccessible(true);
			
			Field fLINES = TextView.class.getDeclaredField("LINES");
			fLINES.setAccessible(true);
			
			int mMaximum = fMaximum.getInt(tv);
			int mMaxMode = fMaxMode.getInt(tv);
			
			if (mMaxMode == fLINES.getInt(tv))
				ret = mMaximum;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void updateWithCollapseState(boolean useAnimation)
	{
		if (isCollapsable() == true)
		{
			linesToSet = mCollapsed ? mMaxLinesCollapsed : Integer.MAX_VALUE;
			
			if (useAnimation == false)
			{
				vText.setMaxLines(linesToSet);
				updateIconLevel();
				invalidate();
			}
			else
			{
				int	oldLines;
				// When AppUtils.hasJellyBean() is true the public getter is used; otherwise the
				// reflective reader supplies the same value.
				if (AppUtils.hasJellyBean())
					oldLines = vText.getMaxLines();
				else
					oldLines = getTextViewMaxLines(vText);
				
				// current max lines unknown - apply the new value immediately
				if (oldLines < 0)
				{
					vText.setMaxLines(linesToSet);
					updateIconLevel();
					invalidate();
				}
				else
				{
					// same number of lines - only update the icon
					if (linesToSet == oldLines)
					{
						updateIconLevel();
					}
					else
					{
						long animDuration = mCollapsed ? mAnimDurations[0] : mAnimDurations[1];
						
						// Captures the height before the new limits change it. For example, full
						// text at 300 px collapsing to 2 lines measured at 80 px animates from 300
						// to 80 over mAnimDurations[0].
						final int Hstart = vText.getMeasuredHeight();
						vText.setMaxLines(linesToSet);
						if (linesToSet < Integer.MAX_VALUE)
							vText.setLines(linesToSet);
						
						// measure again to get the target height
						measure(mLastSpecW, mLastSpecH);
						final int Hend = vText.getMeasuredHeight();
						
						// Pins the text back to the start height so the first frame shows no jump;
						// the animator then moves it to Hend.
						vText.setHeight(Hstart);
						
						setLayerType(LAYER_TYPE_HARDWARE, null);
						
						ValueAnimator anim = ValueAnimator.ofFloat(Hstart, Hend);
						anim.setDuration(animDuration);
						anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
						{
							@Override
							public void onAnimationUpdate(ValueAnimator animation)
							{
								// Each frame sets the pixel height and invalidates the parent so
								// surrounding views redraw at the new size.
								vText.setHeight(Math.round(((float) animation.getAnimatedValue())));
								notifyParent();
							}
						});

						anim.addListener(new AnimatorListenerAdapter()
							{
								@Override
								public void onAnimationEnd(Animator animation)
								{
									// Restores the line-based limits that setHeight replaced during
									// the animation: none below when expanded, as setLines when
									// collapsed.
									vText.setMinLines(linesToSet < Integer.MAX_VALUE ? linesToSet : 0);
									vText.setMaxLines(linesToSet);
									
									updateIconLevel();
									invalidate();
									notifyParent();
									mAnimating = false;
									setLayerType(LAYER_TYPE_NONE, null);
									
									super.onAnimationEnd(animation);
								}
							});
						anim.start();
						timeAnimStarted = System.currentTimeMillis();
						mAnimating = true;
					}
				}
			}
		}
	}
	
	private long timeAnimStarted;
	
	private void notifyParent()
	{
		// Only a ViewGroup parent is invalidated; a null parent or any other kind is ignored.
		ViewParent parent = getParent();
		if (parent != null)
		{
			if (parent instanceof ViewGroup)
			{
				((ViewGroup)parent).invalidate();
			}
		}
	}
	
	// ==================================================
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// remember the specs for later re-measuring
		mLastSpecW = widthMeasureSpec;
		mLastSpecH = heightMeasureSpec;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// removeCallbacks runs first so that repeated measure passes queue no more than one
		// deferred update.
		if (needCollapsableUpdate == true)
		{
			vText.removeCallbacks(mUpdateCollapsableRun);
			vText.post(mUpdateCollapsableRun);
		}
	}
}
