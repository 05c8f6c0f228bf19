/*
 * A vertical cell holding an icon, a name label and a loading spinner that, on every measure,
 * forces itself to a fixed item size and derives icon size, label width, text size and top padding
 * from it. Callers reach the children and the icon-size object through getters; the attached
 * module and name are stored but not read here.
 */
package com.callavio.widgets;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callavio.hotelclient.model.HotelModule;
import com.callavio.hotelinpocket_megapolis.R;
import com.callavio.imgloader.Size;

public class ModuleItemViewEx extends LinearLayout {
	private ImageView mIcon;
	private TextView mText;
	private ProgressBar mProgress;
	private Size mIconSize = new Size(0);
	private DisplayMetrics dispMetrics = new DisplayMetrics();
	private HotelModule mModule;
	private String moduleName;
	private int Witem, Hitem, maxIcSize, txtTopMargin;

	public ModuleItemViewEx(Context context, int Witem, int Hitem, int maxIcSize, int txtTopMargin) {
		super(context);
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dispMetrics);
		this.Witem = Witem;
		this.Hitem = Hitem;
		this.maxIcSize = maxIcSize;
		this.txtTopMargin = txtTopMargin;
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.new_cell_module, this);
		mIcon = (ImageView)findViewById(R.id.module_icon_small);
		mText = (TextView)findViewById(R.id.module_name);
		mProgress = (ProgressBar)findViewById(R.id.icon_loading_progress);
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

	/**
	 * Same instance onMeasure updates, so a holder sees each later measure's size.
	 */
	public Size getIconSize() {
		return mIconSize;
	}

	public HotelModule getModule() {
		return mModule;
	}

	public void setModule(HotelModule module) {
		this.mModule = module;
	}
	
	

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int Wreq = MeasureSpec.getSize(widthMeasureSpec);
		int Hreq = MeasureSpec.getSize(heightMeasureSpec);

		// Layout params are overwritten each pass, so they must already exist, and the parent's
		// requested size is ignored.
		getLayoutParams().width  = Witem;
		getLayoutParams().height = Hitem;

		// Example, Witem=Hitem=200, txtTopMargin=8, maxIcSize=120: Hcnt=148, icWH=118.4; the width
		// bound 150 and cap 120 don't apply, so the icon is 118 px.
		float Hcnt = 0.78f*Hitem;
		Hcnt -= txtTopMargin;
		float icWH = Hcnt / 1.25f;
		float Wic_est = 0.75f*Witem;
		if (Wic_est < icWH) icWH = Wic_est;
		if (icWH > maxIcSize) icWH = maxIcSize;
		mIconSize.setSize(Math.round(icWH));

		float Htxt = 0.18f*icWH;
		float Wtxt = 1.2f*icWH;
		// Continuing: Htxt=21.3, content 118.4+8+52.0=178.4, padding (200-178.4)/2=10.8, rounded
		// to 11; clamped to 0 when content is taller.
		final float Hcontent = icWH + txtTopMargin + 2.0f*1.22f*Htxt;
		float itemPadVert = (Hitem - Hcontent)/2;
		if (itemPadVert < 0.0f) itemPadVert = 0.0f;

		// The example's 142 px label grows to min(150, 213)=150.
		if (Wtxt < 0.75f*Witem) Wtxt = Math.min(0.75f*Witem, (1f+0.8f)*icWH);

		((ViewGroup.MarginLayoutParams)((FrameLayout)mIcon.getParent()).getLayoutParams()).topMargin = Math.round(itemPadVert);
		mIcon.getLayoutParams().height = mIcon.getLayoutParams().width = mIconSize.width;
		((ViewGroup.MarginLayoutParams)mText.getLayoutParams()).topMargin = txtTopMargin;
		mText.getLayoutParams().width = Math.round(Wtxt);
		// Htxt is in pixels; dividing by scaledDensity gives the sp that setTextSize expects.
		mText.setTextSize(Htxt/getContext().getResources().getDisplayMetrics().scaledDensity);

		widthMeasureSpec = MeasureSpec.makeMeasureSpec(Witem, MeasureSpec.EXACTLY);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(Hitem, MeasureSpec.EXACTLY);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
