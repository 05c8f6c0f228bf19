/*
 * Grid cell with an icon above a label, plus a progress bar, sized from a target width and height
 * ratio given at construction. onMeasure replaces its own layout params with that size. It then
 * makes the icon square inside the top padding and gives the label the remaining height, with text
 * sized to match. Finally it measures at the target size exactly, whatever the parent asked.
 */
package com.callavio.widgets;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callavio.hotelinpocket_megapolis.R;

public class ModuleItemView extends FrameLayout {

	private ImageView mIcon;
	private TextView mText;
	private ProgressBar mProgress;

	private int Wtarg, Htarg, mPadding;


	private DisplayMetrics dispMetrics = new DisplayMetrics();

	public ModuleItemView(Context context, int W, float Kh, int paddingTop) {
		super(context);
		Wtarg = W;
		// Example: W 200 and Kh 1.3 give a height of 260.
		Htarg = Math.round(Wtarg * Kh);
		mPadding = paddingTop;
		init(context);
	}

	public ImageView getIcon() {
		return mIcon;
	}

	public TextView getText() {
		return mText;
	}
	
	public ProgressBar getProgress() {
		return mProgress;
	}

	private void init(Context context) {
		((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dispMetrics);
		LayoutInflater.from(context).inflate(R.layout.new_cell_module, this);
		mIcon = (ImageView) findViewById(R.id.module_icon_small);
		mText = (TextView) findViewById(R.id.module_name);
		mProgress = (ProgressBar) findViewById(R.id.icon_loading_progress);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		getLayoutParams().width = Wtarg;
		getLayoutParams().height = Htarg;

		((MarginLayoutParams) ((FrameLayout) mIcon.getParent()).getLayoutParams()).topMargin = mPadding;

		

		// Example: padding 20 gives a 160 icon, a label height of 260-160-20 = 80, and text of
		// 0.42×80/2 = 17sp at scaled density 2.
		int imageSize = Wtarg - mPadding * 2;
		ViewGroup.LayoutParams params = mIcon.getLayoutParams();
		mIcon.getLayoutParams().width = imageSize;
		params.height = imageSize;

		int Htext =  Htarg - imageSize - mPadding;

		mText.getLayoutParams().height = Htext;
		mText.setTextSize(Math.round(0.42f * Htext / dispMetrics.scaledDensity));

		super.onMeasure(MeasureSpec.makeMeasureSpec(Wtarg, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Htarg, MeasureSpec.EXACTLY));

	}
}
