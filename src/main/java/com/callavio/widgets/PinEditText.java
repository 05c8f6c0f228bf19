/*
 * Shows a PIN as a row of digit boxes filled from an attached IntKeyboardView rather than from
 * typing. Key presses reach onKeyPressed, which appends to an inner Pin buffer; populateEditFields
 * then copies the buffer into the boxes and moves focus to the next empty one, and a full buffer
 * is reported through OnPinEditListener.onEntered. Keyboard hide and dismiss callbacks clear the
 * buffer, and onMeasure sizes boxes and gaps from the available width.
 */
package com.callavio.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.callavio.font.FontManager;
import com.callavio.hotelclient.util.AppUtils;
import com.callavio.hotelinpocket_megapolis.R;

public class PinEditText extends LinearLayout implements IntKeyboardView.OnIntKeyboardListener {
	public interface OnPinEditListener {
		public void onDismiss();
		public void onEntered(String pin);
	};

	private OnPinEditListener listener;
	
	private String attrFontFamily;
	private int attrTextStyle = -1;

	private int attrTextColor;
	private int attrBackgroundColor;

	private int attrNDigits = 6;
	private int attrMaxHeight = 100;
	private int attrCornerRadius = 5;
	private float attrSidePadding = 0.2f;

	private IntKeyboardView mKeyboard;
	private DisplayMetrics dispMetrics;
	private int mSidePadding;
	/**
	 * One-shot flag: hideIntKeyboard(false) sets it so the next onHide keeps the digits, and
	 * onHide then resets it to true.
	 */
	private boolean mNeedClearAfterHiding = true;
    private InputMethodManager imm;

	private Pin mPin;
	private EditText[] edtDigits;

	public PinEditText(Context context) {
		super(context);
		extractAttributes(context, null, -1);
		init(context);
	}
	
	public PinEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		extractAttributes(context, attrs, -1);
		init(context);
	}
	
	public PinEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		extractAttributes(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Registers this view as the keyboard's listener; without a keyboard, taps show nothing and
	 * hideIntKeyboard clears immediately.
	 */
	public void setIntKeyboardView(IntKeyboardView keyboard) {
		this.mKeyboard = keyboard;
		this.mKeyboard.setOnIntKeyboardListener(this);
	}

	public OnPinEditListener setOnPinEditListener(OnPinEditListener listener) {
		this.listener = listener;
		return listener;
	}

	/**
	 * Set in onMeasure, so it is 0 before the first measure pass.
	 */
	public int getSidePadding() {
		return mSidePadding;
	}

	public String getPinCode() {
		return mPin.toString();
	}

	public void clear() {
		mPin.clear();
		populateEditFields();
	}

	public void showIntKeyboard() {
		if (mKeyboard != null) {
			mKeyboard.show();
		}
	}

	public void hideIntKeyboard(boolean needClearAfterDismiss) {
		if (mKeyboard != null) {
			mNeedClearAfterHiding = needClearAfterDismiss;
			mKeyboard.hide();
		} else {
			if (needClearAfterDismiss) clear();
		}
	}
	
	private void extractAttributes(Context context, AttributeSet attrs, int defStyle) {
		dispMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dispMetrics);
		TypedArray attrArray;

		// defStyle -1 comes from the one- and two-argument constructors and selects the overload
		// without a default style.
		if (defStyle >= 0) {
			attrArray = context.obtainStyledAttributes(attrs, R.styleable.Fonts, defStyle, 0);
		} else
			attrArray = context.obtainStyledAttributes(attrs, R.styleable.Fonts);
		attrFontFamily = attrArray.getString(1);
		// A style of -1 means none was given; both values go to FontManager when each box is
		// created.
		attrTextStyle = attrArray.getInt(0, -1);
		attrArray.recycle();

		if (defStyle >= 0) {
			attrArray = context.obtainStyledAttributes(attrs, R.styleable.PinEdit, defStyle, 0);
		} else 
			attrArray = context.obtainStyledAttributes(attrs, R.styleable.PinEdit);
		attrTextColor = attrArray.getColor(2, 0xB5E0E0E0);
		attrBackgroundColor = attrArray.getColor(1, 0x9A454545);
		attrNDigits = attrArray.getInteger(0, 6);
		attrMaxHeight = attrArray.getDimensionPixelSize(3, 100);
		attrCornerRadius = attrArray.getDimensionPixelSize(4, Math.round(5*dispMetrics.density));
		attrSidePadding = attrArray.getFloat(5, 20.0f);
		attrArray.recycle();

		// Digit count is clamped to 4..9, so a value of 12 yields 9 boxes.
		if (attrNDigits < 4) attrNDigits = 4;
		else if (attrNDigits > 9) attrNDigits = 9;
		
		// Side padding arrives as a percentage of width, default 20, and is stored as a fraction
		// clamped to 0.01..0.25, so 30 becomes 0.25.
		attrSidePadding /= 100;
		if (attrSidePadding > 0.25f) attrSidePadding = 0.25f;
		else if (attrSidePadding < 0.01f) attrSidePadding = 0.01f;
		
		// The buffer is created here because init sizes the box array from the same clamped count.
		mPin = new Pin(attrNDigits);
	}

	private void init(Context context) {
		imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		setOrientation(HORIZONTAL);
		edtDigits = new EditText[attrNDigits];
		// Children alternate box and Space, so 6 digits give 11 children with box ids 1 to 6;
		// onMeasure tells them apart by type.
		for (int i = 0; i < attrNDigits; ++i) {
			if (i > 0) {
				Space space = createSpaceView(context);
				addView(space);
			}
			edtDigits[i] = createDigitView(context, i+1);
			addView(edtDigits[i]);
		}
		populateEditFields();
	}

	private EditText createDigitView(Context context, int viewId) {
		EditText edt = new EditText(context);
		edt.setId(viewId);
	    edt.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        edt.setTextColor(ColorStateList.valueOf(attrTextColor));
        
        GradientDrawable bkg = new GradientDrawable();
        bkg.setColor(attrBackgroundColor);
        bkg.setAlpha(255);
        bkg.setCornerRadius(attrCornerRadius);
        // setBackground exists only from Jelly Bean, so older releases use the older setter.
        if (AppUtils.hasJellyBean()) edt.setBackground(bkg);
        else edt.setBackgroundDrawable(bkg);
		edt.setPadding(0, 0, 0, 0);
	    edt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
	    disableSoftInputFromAppearing(edt);	    
	    // Any exception while fetching or applying the font leaves the box with its default
	    // typeface.
	    try {
	    	edt.setTypeface(FontManager.getInstance().get(attrFontFamily, attrTextStyle));
	    } catch (Exception e) {
	    }
	    edt.setOnTouchListener(digitsTouchListener);

	    return edt;
	}

	private void disableSoftInputFromAppearing(EditText editText) {
		// From Honeycomb the box takes a number raw input type and selectable text; earlier
		// releases get no input type and stay focusable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			editText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
			editText.setTextIsSelectable(true);
		} else {
			editText.setRawInputType(InputType.TYPE_NULL);
			editText.setFocusable(true);
		}
	}
	
	private Space createSpaceView(Context context) {
		Space space = new Space(context);
		// Zero width with weight 1 lets the gaps share leftover row width; onMeasure later
		// overwrites the width with the computed gap.
		LayoutParams spaceLayout = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
		space.setLayoutParams(spaceLayout);
		return space;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int Wreq = MeasureSpec.getSize(widthMeasureSpec);
		int Hreq = MeasureSpec.getSize(heightMeasureSpec);
		int Wmode = MeasureSpec.getMode(widthMeasureSpec);
		int Hmode = MeasureSpec.getMode(heightMeasureSpec);

		// установим паддинги - по бокам
		mSidePadding = Math.round(attrSidePadding*Wreq);

		// шрифт пропорционально будет подстраиваться
		// 0.3594 - gap width relative to symbol width
		// k = Hsymb / Wsymb = 1.2031
		// so Wsymb(nDigits + 0.3594*(nDigits - 1)) = Wcnt, Hsymb = k*Wsymb
		
		int Wcnt = Wreq - mSidePadding*2;
		// Example: width 1000, fraction 0.2, 6 digits, density and scaled density 2: padding 200,
		// Wcnt 600, Wsymb 600/7.797=76.95, gap 27.66 above the 10 px minimum, height 92.58 under
		// the default cap of 100, so boxes are 77x93 with 24 sp text.
		float k = 1.2031f;
		float Wsymb = Wcnt / (attrNDigits + 0.3594f*(attrNDigits - 1));
		float Wspace = 0.3594f*Wsymb;
		float spMin = 5f*dispMetrics.density;
		// A gap below 5 dp is widened to 5 dp and the boxes shrink to keep the row width.
		if (Wspace < spMin) {
			Wspace = spMin;
			Wsymb = (Wcnt - (attrNDigits - 1)*Wspace) / attrNDigits;
		}
		float Hsymb = k*Wsymb;
		// At the height cap the width follows the 1.2031 ratio and the freed width is spread over
		// the gaps; the digit count is at least 4, so the divisor is never zero.
		if (Hsymb > attrMaxHeight) {
			Hsymb = attrMaxHeight;
			Wsymb = Hsymb/k;
			Wspace = (Wcnt - attrNDigits*Wsymb) / (attrNDigits - 1);
		}
		// Writes the row height into its own layout params, so the view must already have params
		// when measured.
		getLayoutParams().height =  Math.round(Hsymb);
		setPadding(mSidePadding, 0, mSidePadding, 0);
		for (int i = 0; i < getChildCount(); ++i) {
			View child = getChildAt(i);
			if (child instanceof EditText) {
				child.getLayoutParams().width = Math.round(Wsymb);
				child.getLayoutParams().height = Math.round(Hsymb);
				((TextView)child).setTextSize(Math.round(0.52f*Hsymb/dispMetrics.scaledDensity));	// looks adequate
			} else {	//	space is considered here as any other view type than EditText
				child.getLayoutParams().height = Math.round(Hsymb);
				child.getLayoutParams().width = Math.round(Wspace);
			}
		}

		// The parent's modes are kept, but the height size becomes the box height.
		super.onMeasure(MeasureSpec.makeMeasureSpec(Wreq, Wmode), MeasureSpec.makeMeasureSpec(Math.round(Hsymb), Hmode));
	}
	
	private void setCursor() {
		// Focus goes to the first empty box; when all are filled it stays on the last box with the
		// cursor after its digit.
		if (mPin.getContentSize() < edtDigits.length) {
			edtDigits[mPin.getContentSize()].requestFocus();
		} else {
			edtDigits[edtDigits.length - 1].requestFocus();
			edtDigits[edtDigits.length - 1].setSelection(edtDigits[edtDigits.length - 1].length());
		}
	}

	private void populateEditFields() {
		for (int i = 0; i < attrNDigits; ++i) {
			if (i < mPin.getContentSize())
				edtDigits[i].setText(Integer.toString(mPin.getDigits()[i]));
			else
				edtDigits[i].getText().clear();
		}
		
		setCursor();
	}

	@Override
	public void onKeyPressed(int key) {
		// addDigit fails on a full buffer, so extra keys are dropped and onEntered fires once per
		// fill, when the last box is filled.
		if (mPin.addDigit(key)) {
			populateEditFields();
			if (mPin.getContentSize() == mPin.size() && listener != null) {
				listener.onEntered(mPin.toString());
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (mPin.removeLastDigit()) {
			populateEditFields();
		}
	}
	
	@Override
	public void onDismiss() {
		// The listener is told first, while getPinCode still returns the entered digits.
		if (listener != null) listener.onDismiss();
		clear();
	}

	@Override
	public void onHide() {
		if (mNeedClearAfterHiding) clear();
		else mNeedClearAfterHiding = true;
	}

	@Override
	public void onShow() {
		populateEditFields();
	}

	private View.OnTouchListener digitsTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A press moves focus by setCursor whatever box was touched, and release shows the
            // keyboard; both are consumed, other actions are left to the box.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				setCursor();
				break;
			case MotionEvent.ACTION_UP:
				if (mKeyboard != null)
					mKeyboard.show();
				break;
			default:
				return false;
            }
            return true;
        }
    };
	
	/**
	 * Fixed-size digit buffer: the first contentSize slots are filled, the rest hold 0, and the
	 * string form is rebuilt after each change so toString is cheap.
	 */
	private class Pin {
		private int[] digits;
		private int contentSize;
		private String mStringRepresentation = "";	// so if will not be populated, will return empty String

		public Pin(int nDigits) {
			digits = new int[nDigits];
		}
		
		/**
		 * Returns the internal array, not a copy.
		 */
		public int[] getDigits() {
			return digits;
		}
		
		public int size() {
			return digits.length;
		}
		
		public int getContentSize() {
			return contentSize;
		}

		public void clear() {
			for (int i = 0; i < digits.length; ++i)
				digits[i] = 0;
			contentSize = 0;
			updateStringRepresentation();
		}
		
		public boolean removeLastDigit() {
			boolean removed = false;
			if (contentSize > 0) {
				digits[--contentSize] = 0;
				updateStringRepresentation();
				removed = true;
			}
			return removed;
		}

		public boolean addDigit(int key) {
			boolean added = false;
			if (contentSize < digits.length) {
				digits[contentSize++] = key;
				updateStringRepresentation();
				added = true;
			}
			return added;
		}

		private void updateStringRepresentation() {
			StringBuilder sb = new StringBuilder(contentSize);
			// The loop body sits in the update clause; digits 3, 0, 7 with contentSize 3 give
			// "307".
			for (int i = 0; i < contentSize; sb.append(digits[i]), ++i);
			mStringRepresentation = sb.toString();
		}
		
		@Override
		public String toString() {
			return mStringRepresentation;
		}
	}
}
