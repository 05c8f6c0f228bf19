package com.callavio.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callavio.hotelclient.util.AppUtils;
import com.callavio.hotelinpocket_megapolis.R;
import com.callavio.imgloader.ImageAsset;
import com.callavio.imgloader.ImageFetcher;
import com.callavio.imgloader.Size;

/**
 * Horizontal row of text and icon. When both children have non-zero layout weights, it sizes
 * itself so the icon is a square no larger than mMaxIconFrameSize. The row height is then the
 * larger of the icon side and the text height.
 */
public class DetailsShortDescriptionView extends LinearLayout
{
	private TextView					mTextView;
	private ImageView					mImageView;
	private int							mMaxIconFrameSize	= 120;	// frame width AND height
	private int							mTextToIconPadding	= 0;
	
	private boolean						mPendedLoading;
	private ImageFetcher				mImageFetcher;
	private ImageAsset					mAsset;
	
	private boolean wasMeasured;

	// ============================================================

	public DetailsShortDescriptionView(Context context)
	{
		super(context);
		init(context);
	}

	public DetailsShortDescriptionView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		extractAttributes(context, attrs, -1);
		init(context);
	}

	public DetailsShortDescriptionView(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
		extractAttributes(context, attrs, defStyle);
		init(context);
	}
	
	// ============================================================
	
	public int getMaxIconFrameSize()
	{
		return mMaxIconFrameSize;
	}

	public void setMaxIconFrameSize(int pixelSize)
	{
		mMaxIconFrameSize = pixelSize;
		invalidate();
	}
	
	public int getTextToIconPadding()
	{
		return mTextToIconPadding;
	}

	public void setTextToIconPadding(int padding)
	{
		mTextToIconPadding = padding;
		mTextView.setPadding(0, 0, mTextToIconPadding, 0);
		invalidate();
	}
	
	public void setText(CharSequence text)
	{
		mTextView.setText(text);
		invalidate();
	}
	
	/**
	 * A null loader or asset makes this a no-op. Before the first weighted measure the icon width
	 * is not fixed yet, so the request is stored and replayed from onMeasure. Only one request is
	 * kept, and a later call replaces an earlier one.
	 */
	public void loadIcon(ImageFetcher loader, ImageAsset asset)
	{
		if (loader != null && asset != null)
		{
			if (wasMeasured == true)
			{
				loader.loadImage(asset, mImageView, new Size(0), null, false);
			}
			else
			{
				mImageFetcher = loader;
				mAsset = asset;
				mPendedLoading = true;
			}
		}
	}
	
	public void clearIcon()
	{
		mImageView.setImageBitmap(null);
	}
	
	// ==================== INIT ====================
	
	private void extractAttributes(Context context, AttributeSet attrs, int defStyle)
	{
		TypedArray arr;
		// The two-argument constructor passes -1, which selects the lookup without a default
		// style.
		if (defStyle >= 0)
			arr = context.obtainStyledAttributes(
				attrs, R.styleable.DetailsShortDescriptionView, defStyle, 0);
		else
			arr = context.obtainStyledAttributes(
				attrs, R.styleable.DetailsShortDescriptionView);
		
		try
		{
			// index 1 - text to icon padding, index 0 - max icon frame size
			mTextToIconPadding  = arr.getDimensionPixelSize(1, mTextToIconPadding);
			mMaxIconFrameSize	= arr.getDimensionPixelSize(0, mMaxIconFrameSize);
		}
		finally
		{
			arr.recycle();
		}
	}
	
	private void init(Context context)
	{
		setOrientation(HORIZONTAL);
		LayoutInflater.from(context).inflate(R.layout.details_short_description_view, this);
		mTextView = (TextView) findViewById(R.id.details_short_description_text);
		mImageView = (ImageView) findViewById(R.id.details_short_description_icon);
		// extractAttributes has already run, so the padding read from attributes is applied here.
		// setTextToIconPadding applies it again on later changes.
		mTextView.setPadding(0, 0, mTextToIconPadding, 0);
	}
	
	// ==================== MEASURE  ====================
	
	private Runnable mPendLoadingRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// loads the pended icon
			mImageFetcher.loadImage(mAsset, mImageView, new Size(0), null, false);
		}
	};
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int reqW = MeasureSpec.getSize(widthMeasureSpec);
		final int reqH = MeasureSpec.getSize(heightMeasureSpec);
		final int wMode = MeasureSpec.getMode(widthMeasureSpec);
		final int hMode = MeasureSpec.getMode(heightMeasureSpec);
		
		logMeasureSpec(reqW, wMode, reqH, hMode);
		
		// also log layoutParams
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp != null)
			AppUtils.logDebug(getClass().getSimpleName(), "lp_width=" + lp.width + ";  lp_height=" + lp.height);
		else
			AppUtils.logDebug(getClass().getSimpleName(), "LayoutPArams = NULL");
		
		AppUtils.logDebug(getClass().getSimpleName(), "SuggestedMinimumWidth=" + getSuggestedMinimumWidth() + ";  SuggestedMinimumHeight=" + getSuggestedMinimumHeight());
		AppUtils.logDebug(getClass().getSimpleName(), "Text = " + mTextView.getText());
		
		// super runs first so the default path has measured children. The weighted branch below
		// then overrides the measured dimension.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		AppUtils.logDebug(getClass().getSimpleName(),
				"measuredW = " + getMeasuredWidth() + 
				";  measuredH=" + getMeasuredHeight());
		
		// ============================================================
		// FORCE OUR OWN MEASURE CALCULATIONS

		// at this point we assume, that this view is placed either:
		// 1) into another view or root view, in this case:
		//	a) layout_width has exact value
		//	b) layout_height can have exact value | UNSPEC
		// 2) inside Listview (height = WRAP_CONTENT), in this case:
		//	a) hMode = UNSPEC
		//
		// In other words, the width must be positive and EXACTLY or AT_MOST,
		// the height either UNSPEC or positive and AT_MOST or EXACTLY.
		// Any other spec is an error.
		if (reqW > 0
				&& (wMode == MeasureSpec.EXACTLY || wMode == MeasureSpec.AT_MOST)
				&&
				(hMode == MeasureSpec.UNSPECIFIED 
				|| 
				(reqH > 0 && (hMode == MeasureSpec.AT_MOST || hMode == MeasureSpec.EXACTLY))
				)
			)
		{
			// for weighted - assume BOTH TextView and ImageView are wit nonzero weights
			if (((LinearLayout.LayoutParams)mTextView.getLayoutParams()).weight == 0.0f
					||
					((LinearLayout.LayoutParams)mImageView.getLayoutParams()).weight == 0.0f)
			{
				// go to default measure
			}
			else
			{
				float textWeight = ((LinearLayout.LayoutParams)mTextView.getLayoutParams()).weight;
				float iconWeight = ((LinearLayout.LayoutParams)mImageView.getLayoutParams()).weight;
				// Example: reqW = 600, text weight 3, icon weight 1 gives round(600 * 1/4) = 150.
				// The cap of 120 then leaves 480 for the text.
				int Wicon = Math.round((float) reqW * (iconWeight / (textWeight + iconWeight)));
				// actually, must NOT be greater than mMaxIconFrameSize (if so - designer mistake)
				Wicon = Math.min(Wicon, mMaxIconFrameSize);
				
				int				H = -1;

				// temprorary forcedly assign needed image width and measure text
				mTextView.measure(
						MeasureSpec.makeMeasureSpec(reqW - Wicon, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

				// the text height can be greater than the icon size, and in others less,
				// so H = max (Wicon, Htext)
				H = Math.max(Wicon, mTextView.getMeasuredHeight());
				
				AppUtils.logDebug(getClass().getSimpleName(), "Measure result: mMaxIconSize=" + mMaxIconFrameSize + ";  Wicon=" + Wicon + ";  W=" + reqW);
				AppUtils.logDebug(getClass().getSimpleName(), "Measure result: Htext=" + mTextView.getMeasuredHeight() + ";  Wicon=" + Wicon + ";  H=" + H);
				
				// firstly TextView
				mTextView.getLayoutParams().width = reqW - Wicon;
				((LinearLayout.LayoutParams)mTextView.getLayoutParams()).weight = 0.0f;
				
				// then ImageView
				mImageView.getLayoutParams().width = Wicon;
				mImageView.getLayoutParams().height = Wicon;
				((LinearLayout.LayoutParams)mImageView.getLayoutParams()).weight = 0.0f;

				mImageView.measure(
						MeasureSpec.makeMeasureSpec(Wicon, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(Wicon, MeasureSpec.EXACTLY));

				setMeasuredDimension(reqW, H);
				
				// Only this branch sets the flag. On the default path loadIcon keeps deferring,
				// though the pending load below still runs.
				this.wasMeasured = true;
			}
			
		}
		else
		{
			// An UNSPECIFIED or zero width always throws, so the parent must give this view a
			// bounded width.
			throw new IllegalStateException();
		}
		
		// The flag is cleared before posting, so each deferred request is posted once. It runs 20
		// ms later, outside the measure pass.
		if (mPendedLoading == true)
		{
			mPendedLoading = false;
			if (mImageFetcher != null)
				this.postDelayed(mPendLoadingRunnable, 20);
		}
	}
	
	private void logMeasureSpec(int reqW, int wMode, int reqH, int hMode)
	{
		String strRW = Integer.toString(reqW);
		String strWMode = measureModeToString(wMode);
		
		String strRH = Integer.toString(reqH);
		String strHMode = measureModeToString(hMode);
		
		AppUtils.logDebug(getClass().getSimpleName(), "MeasureSpec: Width = " + strRW + strWMode + ";  Height = " + strRH + strHMode);			
		
	}
	
	private String measureModeToString(int measureMode)
	{
		// Unknown modes are logged as "UNKNOWN" without the parentheses the known modes get.
		String s = "UNKNOWN";
		switch (measureMode)
		{
		case MeasureSpec.AT_MOST:
			s = "(AT_MOST)";
			break;
		case MeasureSpec.EXACTLY:
			s = "(EXACTLY)";
			break;
		case MeasureSpec.UNSPECIFIED:
			s = "(UNSPEC)";
			break;
		}
		return s;
	}
}
