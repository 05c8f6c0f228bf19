/*
 * Draws a filled ring, or a ring segment, centred in the drawable's bounds, with an anti-aliased
 * paint whose alpha, dither and colour filter are applied at draw time. The geometry (radius,
 * thickness, padding, start angle, sweep, intrinsic size) lives in an ArcShapeState that can be
 * shared, and every geometry setter writes there, marks the cached path dirty and invalidates.
 * draw first refreshes mRect from the bounds, then buildRing rebuilds mRingPath only when it is
 * dirty or was dropped by a bounds change. mutate copies the state so later setters stop affecting
 * other drawables made from the same ConstantState.
 */
package com.callavio.widgets;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class ArcShapeDrawable extends Drawable
{
    /**
     * Holds the fill colour; its alpha is scaled by mAlpha only for the length of each draw call
     * and then put back.
     */
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Shared with every drawable made from getConstantState() until mutate() replaces it with a
     * private copy.
     */
    private ArcShapeState mArcState;
    private int mAlpha = 0xFF;
    private ColorFilter mColorFilter;
    private boolean mDither;
    private final Path mPath = new Path();
    private final RectF mRect = new RectF();
    /**
     * Set by geometry setters and by level and bounds changes; buildRing reuses mRingPath only
     * while this is false.
     */
    private boolean mPathIsDirty = true;
    private boolean mMutated;
    private Path mRingPath;

    /**
     * When true, ensureValidRect copies the current bounds into mRect before drawing.
     */
    private boolean mRectIsDirty;

    /**
     * Used by ArcShapeState.newDrawable, so the new drawable starts on the same state object as
     * its source.
     */
    private ArcShapeDrawable(ArcShapeState state)
    {
        mArcState = state;
        initializeWithState(state);

        mRectIsDirty = true;
    }

    public ArcShapeDrawable()
    {
        this(new ArcShapeState());
    }
    

    public int getPadding()
    {
        return mArcState.mPadding;
    }

    public void setInnerRadius(int innerRadius)
    {
        mArcState.mInnerRadius = innerRadius;
        mPathIsDirty = true;
        invalidateSelf();
    }
    
    public void setThickness(int thickness)
    {
        mArcState.mThickness = thickness;
        mPathIsDirty = true;
        invalidateSelf();
    }
    
    public void setThicknessRatio(int thicknessRatio)
    {
        mArcState.mThicknessRatio = thicknessRatio;
        mPathIsDirty = true;
        invalidateSelf();
    }

    /**
     * Whole turns are removed only when the angle lies outside -360..360: 450 gives n = 1 and 90,
     * -450 gives n = -1 and -90, while 360 and -360 are kept as they are.
     */
    public void setAngleStart(float angleStart)
    {
        if (angleStart > 360 || angleStart < -360)
        {
            int n = (int) (angleStart / 360);
            angleStart -= n * 360.0f;
        }
        mArcState.mAngleStart = angleStart;
        mPathIsDirty = true;
        invalidateSelf();
    }

    /**
     * Reduced like the start angle; a magnitude of 360 is kept, which buildRing draws as a full
     * ring when it does not wrap.
     */
    public void setSweep(float sweep)
    {
        if (sweep > 360 || sweep < -360)
        {
            int n = (int) (sweep / 360);
            sweep -= n * 360.0f;
        }
        mArcState.mSweep = sweep;
        mPathIsDirty = true;
        invalidateSelf();
    }

    public void setPadding(int padding)
    {
        mArcState.mPadding = padding;
        mPathIsDirty = true;
        invalidateSelf();
    }

    /**
     * Only the intrinsic size reported by getIntrinsicWidth and getIntrinsicHeight changes;
     * drawing still follows the bounds.
     */
    public void setSize(int width, int height)
    {
        mArcState.setSize(width, height);
        mPathIsDirty = true;
        invalidateSelf();
    }


    /**
     * Scales a paint alpha by mAlpha (0..255) without division: scale runs 0..256, so mAlpha 255
     * gives 256 and leaves the alpha unchanged, and mAlpha 128 gives 129, turning 255 into
     * 255*129>>8 = 128.
     */
    private int modulateAlpha(int alpha) {
        final int scale = mAlpha + (mAlpha >> 7);
        return alpha * scale >> 8;
    }
    
    /**
     * The paint's own alpha is restored after drawing so repeated draws do not keep shrinking it
     * by mAlpha.
     */
    @Override
    public void draw(Canvas canvas)
    {
        if (!ensureValidRect()) {
            // nothing to draw
            return;
        }

        // Draw the ring
        int prevFillAlpha = mFillPaint.getAlpha();
        int currFillAlpha = modulateAlpha(prevFillAlpha);

        final ArcShapeState st = mArcState;
        mFillPaint.setAlpha(currFillAlpha);
        mFillPaint.setDither(mDither);
        mFillPaint.setColorFilter(mColorFilter);
        final Path path = buildRing(st);
        canvas.drawPath(path, mFillPaint);
        mFillPaint.setAlpha(prevFillAlpha);
        
    }
    
    /**
     * Returns the cached path unchanged unless geometry or bounds changed; otherwise it derives
     * thickness and inner radius, builds the inner oval rect and an outer one grown by the
     * thickness, and traces the ring between them.
     */
    private Path buildRing(ArcShapeState st) {
        if (mRingPath != null && (!mPathIsDirty)) return mRingPath;
        mPathIsDirty = false;

        float sweep = st.mSweep;

        RectF bounds = new RectF(mRect);
        
        // Half-width and half-height; insetting by x - radius and y - radius below leaves a square
        // of side 2 * radius around the centre.
        final float x = bounds.width() / 2.0f;
        final float y = bounds.height() / 2.0f;
        // The centre; x and y above are half-sizes, which equal it only for bounds at 0,0.
        final float cx = bounds.centerX();
        final float cy = bounds.centerY();

        // With no explicit thickness it is width / ratio: a 90-pixel-wide bounds and the default
        // ratio of 9 give 10.
        float thickness = st.mThickness != -1 ?
            st.mThickness : bounds.width() / st.mThicknessRatio;

        // inner radius
        int padding = st.mPadding >= 0 ? st.mPadding : 0;
        // With no explicit radius the outer edge lands padding pixels inside the mean half-size:
        // 90x90 bounds, thickness 10 and padding 0 give 45 - 10 - 0 = 35, so the outer oval
        // reaches 35 + 10 = 45 and touches the bounds.
        float radius = st.mInnerRadius != -1 ?
            st.mInnerRadius :
            (x + y) / 2.0f - thickness - padding;
        // Clamped so a thickness or padding larger than the half-size cannot invert the inner
        // rect.
        if (radius < 0) radius = 0.0f;
        
        RectF innerBounds = new RectF(bounds);
        innerBounds.inset(x - radius, y - radius);
        
        // outer radius
        bounds = new RectF(innerBounds);
        bounds.inset(-thickness, -thickness);
        
        final float startAngle = st.mAngleStart;
        // The start point subtracts the sine from cy, so mAngleStart runs counterclockwise on
        // screen from the positive x axis.
        final double startRadian = Math.PI * 2 * startAngle / 360;
        final float cosStart = (float) Math.cos(startRadian);
        final float sinStart = (float) Math.sin(startRadian);
        
        // Path.arcTo measures angles clockwise on screen, so the start is mirrored: 90 becomes
        // 270, and 0 gives 360, which is folded back to 0.
        float realStartAngle = 360.0f - startAngle;
        if (realStartAngle >= 360) realStartAngle -= 360;
        
        float endSweep = 0;
        // Sweeps that cross 360 are split: start 270 with sweep 180 becomes 90 degrees drawn first
        // and endSweep 90 drawn from 0 afterwards.
        if (realStartAngle + sweep > 360.0f) {
            endSweep = realStartAngle + sweep - 360.0f;
            sweep = 360.0f - realStartAngle;
        }
        final boolean wrapsPast360 = endSweep > 0;
        
        if (mRingPath == null) {
            mRingPath = new Path();
        } else {
          mRingPath.reset();
        }
        
        // A full sweep is drawn as two ovals
        if (sweep >= 360.0f || sweep <= -360.0f) {
            // Opposite directions leave the inner oval as a hole under either winding or even-odd
            // filling.
            mRingPath.addOval(bounds, Path.Direction.CW);
            mRingPath.addOval(innerBounds, Path.Direction.CCW);
        } else {
            // Each segment is one closed outline: a radial edge at the start, the outer arc
            // forward, the inner arc back, then close adds the radial edge at the end.
            mRingPath.setFillType(Path.FillType.EVEN_ODD);
            mRingPath.moveTo(
                    cx + radius * cosStart,
                    cy - radius * sinStart);
            mRingPath.lineTo(
                    cx + (radius + thickness) * cosStart,
                    cy - (radius + thickness) * sinStart);
            mRingPath.arcTo(bounds, realStartAngle, sweep, false);
            // The inner arc starts where the outer one ended and runs backwards so the outline
            // stays continuous.
            mRingPath.arcTo(innerBounds, realStartAngle + sweep, -sweep, false);
            mRingPath.close();
            
            if (wrapsPast360) { // arc wraps past 360 degrees, draw the rest from 0
                // The remainder starts at angle 0, the point directly right of the centre.
                mRingPath.moveTo(
                        cx + radius,
                        cy);
              mRingPath.lineTo(
                      cx + radius + thickness,
                      cy);
              mRingPath.arcTo(bounds, 0, endSweep, false);
              mRingPath.arcTo(innerBounds, endSweep, -endSweep, false);
              mRingPath.close();
            }
        }
        return mRingPath;
    }


    /**
     * Sets the color to be used to fill the shape.
     *
     * @param argb The color used to fill the shape.
     */
    public void setColor(int argb)
    {
        // Recorded in the state too, so drawables made from getConstantState() and copies made by
        // mutate() start with this colour; the geometry is unchanged, so the cached path stays
        // valid.
        mArcState.setSolidColor(argb);
        mFillPaint.setColor(argb);
        invalidateSelf();
    }

    @Override
    public int getChangingConfigurations()
    {
        return super.getChangingConfigurations() | mArcState.mChangingConfigurations;
    }

    @Override
    public void setAlpha(int alpha)
    {
        // Alpha, dither and the colour filter are only stored here and pushed into the paint
        // inside draw.
        if (alpha != mAlpha)
        {
            mAlpha = alpha;
            invalidateSelf();
        }
    }

    @Override
    public void setDither(boolean dither)
    {
        if (dither != mDither)
        {
            mDither = dither;
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {
        if (cf != mColorFilter)
        {
            mColorFilter = cf;
            invalidateSelf();
        }
    }

    /**
     * @see android.graphics.drawable.Drawable#getOpacity()
     */
    @Override
    public int getOpacity()
    {
        // Reports translucent whatever the colour or alpha, since the area outside the ring is not
        // painted.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect r)
    {
        super.onBoundsChange(r);
        
        // The path is dropped, not just marked dirty, so buildRing allocates a fresh Path for the
        // new bounds.
        mRingPath = null;
        mPathIsDirty = true;

        mRectIsDirty = true;
    }

    @Override
    protected boolean onLevelChange(int level)
    {
        super.onLevelChange(level);
        mRectIsDirty = true;
        mPathIsDirty = true;
        invalidateSelf();
        return true;
    }

    private boolean ensureValidRect()
    {
        if (mRectIsDirty)
        {
            mRectIsDirty = false;

            Rect bounds = getBounds();
            float inset = 0;

            // The inset is zero, so mRect matches the bounds exactly.
            mRect.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom
                    - inset);
        }

        // An empty rect makes draw skip painting.
        return !mRect.isEmpty();
    }

    @Override
    public int getIntrinsicWidth()
    {
        return mArcState.mWidth;
    }

    @Override
    public int getIntrinsicHeight()
    {
        return mArcState.mHeight;
    }

    @Override
    public ConstantState getConstantState()
    {
        // Refreshes the state's flags so a caller holding the state sees this drawable's
        // configuration dependencies.
        mArcState.mChangingConfigurations = getChangingConfigurations();
        return mArcState;
    }

    @Override
    public Drawable mutate()
    {
        // Copies the state at most once: mMutated stops later calls from copying again, and the
        // copy is made only when super.mutate() returns this.
        if (!mMutated && super.mutate() == this)
        {
            mArcState = new ArcShapeState(mArcState);
            initializeWithState(mArcState);
            mMutated = true;
        }
        return this;
    }

    /**
     * Only applies a colour that was set through setSolidColor; otherwise the paint keeps its
     * current colour.
     */
    private void initializeWithState(ArcShapeState state)
    {
        if (state.mHasSolidColor)
        {
            mFillPaint.setColor(state.mSolidColor);
        }
    }

    /**
     * ArcShape state for ArcShapeDrawable.
     */
    static final class ArcShapeState extends ConstantState
    {
        /** Width of the drawable. This is used for intrinsic bounds. */
        public int mWidth = -1;

        /** Height of the drawable. This is used for intrinsic bounds. */
        public int mHeight = -1;

        /**
         * -1 means buildRing derives the radius from the bounds, thickness and padding.
         */
        public int mInnerRadius = -1;

        /**
         * -1 means buildRing derives it as bounds width divided by mThicknessRatio.
         */
        public int mThickness = -1;

        /**
         * Only read when the radius is derived; negative values count as 0.
         */
        public int mPadding;
        
        public float mThicknessRatio = 9.0f;

        public int mChangingConfigurations;

        /**
         * Degrees counterclockwise from the positive x axis.
         */
        public float mAngleStart = 0;
        
        /**
         * The default of 360 draws a full ring.
         */
        public float mSweep = 360;
        
        public int mSolidColor;
        
        public boolean mHasSolidColor;

        ArcShapeState()
        {
            // Empty constructor.
        }

        /**
         * Copies every field so a mutated drawable can change its geometry and colour without
         * touching the original state.
         */
        public ArcShapeState(ArcShapeState orig)
        {
            mChangingConfigurations = orig.mChangingConfigurations;
            mHasSolidColor = orig.mHasSolidColor;
            mSolidColor = orig.mSolidColor;
            mWidth = orig.mWidth;
            mHeight = orig.mHeight;
            mInnerRadius = orig.mInnerRadius;
            mThickness = orig.mThickness;
            mPadding = orig.mPadding;
            mThicknessRatio = orig.mThicknessRatio;
            mAngleStart = orig.mAngleStart;
            mSweep = orig.mSweep;
        }

        @Override
        public Drawable newDrawable()
        {
            // Both overloads build a drawable on this same state object; the resources are not
            // used.
            return new ArcShapeDrawable(this);
        }

        @Override
        public Drawable newDrawable(Resources res)
        {
            return new ArcShapeDrawable(this);
        }

        @Override
        public int getChangingConfigurations()
        {
            return mChangingConfigurations;
        }
        
        public void setSolidColor(int argb) {
            mHasSolidColor = true;
            mSolidColor = argb;
        }
        
        public void setSize(int width, int height) {
            mWidth = width;
            mHeight = height;
        }
    }
}
