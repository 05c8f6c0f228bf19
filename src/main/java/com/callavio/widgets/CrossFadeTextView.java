/*
 * Cross-fades between two stacked FontTextViews inside a FrameLayout so new text fades in while
 * the old fades out. Both children are built from the same context, attributes and style, and an
 * attribute picks the platform short, medium or long animation time. mUsedViewNumber records which
 * child is currently shown: setText snaps back to the second child with no animation, while
 * setTextAnimated swaps the roles of the two children on each call and animates their alpha.
 */
package com.callavio.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.callavio.hotelinpocket_megapolis.R;

public class CrossFadeTextView extends FrameLayout {

    public CrossFadeTextView(Context context) {
        super(context);

        vText1 = new FontTextView(context);
        vText2 = new FontTextView(context);

        init(context);
    }

    public CrossFadeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        vText1 = new FontTextView(context, attrs);
        vText2 = new FontTextView(context, attrs);

        // Read after the children are created but before init, which needs mAnimDurationType.
        extractAttributes(context, attrs, -1);

        init(context);
    }

    public CrossFadeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        vText1 = new FontTextView(context, attrs, defStyle);
        vText2 = new FontTextView(context, attrs, defStyle);

        extractAttributes(context, attrs, defStyle);

        init(context);
    }

    private void extractAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = null;

        if (defStyle >= 0) {
            a = context.obtainStyledAttributes(attrs, R.styleable.CrossFadeTextView, defStyle, 0);
        } else {
            a = context.obtainStyledAttributes(attrs, R.styleable.CrossFadeTextView);
        }

        try {

            mAnimDurationType = a.getInt(0, 0);

        } finally {
            a.recycle();
        }
    }

    private void init(Context context) {

        addView(vText1, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        addView(vText2, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        // 0, 1 and 2 map to short, medium and long; any other value falls back to short.
        switch (mAnimDurationType) {
        case 0:
            mAnimDuration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
            break;
        case 1:
            mAnimDuration = context.getResources().getInteger(android.R.integer.config_mediumAnimTime);
            break;
        case 2:
            mAnimDuration = context.getResources().getInteger(android.R.integer.config_longAnimTime);
            break;
        default:
            mAnimDuration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
        }

        reset(context);
    }

    private void reset(Context context) {

        // Both children get a transparent background and no padding so only the frame's own
        // styling shows.
        int bc = context.getResources().getColor(android.R.color.transparent);

        // Stops a running cross-fade, which would otherwise fade out and hide the view set below.
        vText1.animate().cancel();
        vText2.animate().cancel();

        // After reset only the second child shows, fully opaque, and mUsedViewNumber is 1 to
        // match.
        vText1.setVisibility(View.GONE);
        vText1.setBackgroundColor(bc);
        vText1.setPadding(0, 0, 0, 0);
        vText1.setAlpha(1.0f);

        vText2.setVisibility(View.VISIBLE);
        vText2.setBackgroundColor(bc);
        vText2.setPadding(0, 0, 0, 0);
        vText2.setAlpha(1.0f);

        mUsedViewNumber = 1;

    }

    public int getAnimDuration() {
        return mAnimDuration;
    }

    public void setText(CharSequence text) {
        // Stops any fade and shows the text in the second child at once.
        reset(getContext());
        vText2.setText(text);
    }

    public void setTextAnimated(CharSequence text) {
        // 1 means vText2 is showing, so vText1 fades in and the number becomes 0; 0 does the
        // reverse.
        switch (mUsedViewNumber) {
        case 0:
            toHideView = vText1;
            toShowView = vText2;

            mUsedViewNumber = 1;
            break;

        case 1:
            toHideView = vText2;
            toShowView = vText1;

            mUsedViewNumber = 0;
            break;
        // Any other value falls back to an unanimated set.
        default:
            reset(getContext());
            vText2.setText(text);
            return;
        }

        // Empty or null text is not put in the incoming view; only the outgoing one fades out.
        if (!TextUtils.isEmpty(text)) {
            toShowView.setAlpha(0.0f);
            toShowView.setVisibility(View.VISIBLE);
            toShowView.setText(text);

            // The listener is cleared because the view's animator keeps any listener set when this
            // view was last faded out, which would otherwise fire when this fade-in ends.
            toShowView.animate()
                    .alpha(1.0f)
                    .setDuration(mAnimDuration)
                    .setListener(null);

        }

        // Fades from the view's current alpha, so a swap during a running fade continues from
        // where it is.
        toHideView.animate()
                .alpha(0.0f)
                .setDuration(mAnimDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Reads toHideView when the fade ends and sets it GONE so it no longer
                        // takes space.
                        toHideView.setVisibility(View.GONE);
                        invalidate();
                    }
                });

    }

    /**
     * Raw attribute value, turned into milliseconds in mAnimDuration by init.
     */
    private int mAnimDurationType;
    private int mAnimDuration;
    private int mUsedViewNumber;

    private FontTextView vText1;
    private FontTextView vText2;

    /**
     * Set by each setTextAnimated call and read again by the fade-out listener.
     */
    private TextView toHideView;
    private TextView toShowView;

}
