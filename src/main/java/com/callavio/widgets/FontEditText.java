/*
 * Gives an EditText a typeface looked up in FontManager by the font name and style from the Fonts
 * styleable. Only the constructors that receive attributes apply it, and they skip the lookup in
 * the layout editor preview (isInEditMode). The one-argument constructor keeps the default
 * typeface. An absent style arrives as -1, and recycling in finally releases the TypedArray even
 * when the lookup throws.
 */
package com.callavio.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.callavio.font.FontManager;
import com.callavio.hotelinpocket_megapolis.R;

public class FontEditText extends EditText
{
    public FontEditText(Context context)
    {
        super(context);
    }

    public FontEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        if (isInEditMode())
            return;

        TypedArray attribArray = context.obtainStyledAttributes(attrs, R.styleable.Fonts);
        
        try
        {
        	// index 1 - font name, index 0 - font style
        	Typeface font = FontManager.getInstance().get(attribArray.getString(1),
        			attribArray.getInt(0, -1));
        	setTypeface(font);
        }
        finally
        {
	        attribArray.recycle();
        }
    }

    public FontEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        if (isInEditMode())
            return;

        // Passing defStyle as the default style attribute lets a theme style provide the font
        // attributes the XML tag leaves out.
        TypedArray attribArray = context.obtainStyledAttributes(attrs, R.styleable.Fonts, defStyle, 0);

        
        try
        {
	        Typeface font = FontManager.getInstance().get
	            (attribArray.getString(1), attribArray.getInt(0, -1));
	        
	        setTypeface(font);
        }
        finally
        {
	        attribArray.recycle();
        }
    }
}
