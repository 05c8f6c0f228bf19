package com.callavio.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.callavio.hotelinpocket_megapolis.R;

public class LetterSpacingTextView extends FontTextView {
	
	private float  mLetterExtraSpacing;
	// No initializer: one would run after the TextView constructor has set the text through setText.
	private CharSequence originalText;
	
	public float getLetterExtraSpacing() {
		return mLetterExtraSpacing;
	}
	
	public void setLetterExtraSpacing(float extraSpacing) {
		mLetterExtraSpacing = extraSpacing;
		applyLetterSpacing();
	}
	
	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		// The requested BufferType is ignored; the text is always set as SPANNABLE. Null is kept as
		// empty text, as TextView does.
		originalText = text != null ? text : "";
		applyLetterSpacing();
	}
	
	@Override
	public CharSequence getText() {
	    // Returns the text without the inserted spaces.
	    return originalText;
	}
	
	 // Inserts a horizontally scaled no-break space between characters
	 private void applyLetterSpacing() {
		StringBuilder builder = new StringBuilder();
		int orig_len = originalText.length();
		int i;
	    for (i=0; i<orig_len; i++) {
	        builder.append(originalText.charAt(i));
	        if(i+1 < orig_len) {
	            builder.append("\u00A0");
	        }
	    }
	    SpannableString finalText = new SpannableString(builder.toString());
	    int final_len = builder.toString().length();
	    if( final_len > 1 ) {
	    	 for(i=1; i<final_len; i+=2) {
		            // The spaces sit at odd indices 1, 3, 5... Their width scale is (spacing + 1)
		            // / 10, so 0 gives 0.1 and 9 gives normal width.
		            finalText.setSpan(new ScaleXSpan((mLetterExtraSpacing +1) / 10), i, i+1, 
					  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        }
	    }
	   super.setText(finalText, TextView.BufferType.SPANNABLE);
	}
	
	 private void extractAttributes(Context context, AttributeSet attrs, int defStyle) {
			TypedArray styled;
			if (defStyle >= 0)
				styled = context.obtainStyledAttributes(attrs, R.styleable.LetterSpacingTextView, defStyle, 0);
			else
				styled = context.obtainStyledAttributes(attrs, R.styleable.LetterSpacingTextView);
			try {
				// The attribute is read as an integer, although the field is a float.
				mLetterExtraSpacing = styled.getInteger(0, 0);
			    } finally {
			        styled.recycle();
			    }
			}
	 
	 public LetterSpacingTextView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			extractAttributes(context, attrs, defStyle);
			init();
		}

		public LetterSpacingTextView(Context context, AttributeSet attrs) {
			super(context, attrs);
			extractAttributes(context, attrs, -1);
			init();
		}

		public LetterSpacingTextView(Context context) {
			super(context);
			init();
		}
		
		private void init() {
			// setText already ran from the TextView constructor and set originalText; the spacing
			// read since then is applied here.
			applyLetterSpacing();
		}

}
