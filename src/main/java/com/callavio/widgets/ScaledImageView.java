/*
 * Displays a bitmap that the user can pan by dragging or flinging and zoom by pinching or tapping,
 * with edge glows when the content is pulled past its bounds. Touch events go to a GestureDetector
 * for down, scroll, tap and fling and to a ScaleGestureDetector for pinch, and both update the
 * shared fields mOffsetX, mOffsetY and mScaleFactor. After the finger lifts, the OverScroller and
 * ValueAnimator keep changing those fields frame by frame. onDraw lazily asks ScaledImageRenderer
 * for the base size and scale whenever isMeasurementChanged is set, then clamps the offsets and
 * draws the scaled bitmap, while draw paints the EdgeEffect overlays on top. The scrollbar
 * callbacks report the same fields.
 */
package com.callavio.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.EdgeEffect;
import android.widget.OverScroller;

import com.callavio.hotelclient.util.AppUtils;
import com.callavio.hotelinpocket_megapolis.R;

/**
 * Scrollable and scalable bitmap view with edge effects.
 */
public class ScaledImageView extends View {
    
    // Renderer
    private ScaledImageRenderer mRenderer;
    
    // Bitmap
    private Bitmap mBitmap;
    
    // Effects
    private EdgeEffect mEdgeEffectLeft;
    private EdgeEffect mEdgeEffectRight;
    private EdgeEffect mEdgeEffectTop;
    private EdgeEffect mEdgeEffectBottom;
    
    // Gestures
    private GestureDetector mGestureDetectorMain;
    private ScaleGestureDetector mGestureDetectorScale;
    
    // Scrolling and animation
    private OverScroller mScroller;
    private ValueAnimator mScaleAnimator;
    
    // States
    private boolean isEdgeEffectLeftActive = false;
    private boolean isEdgeEffectRightActive = false;
    private boolean isEdgeEffectTopActive = false;
    private boolean isEdgeEffectBottomActive = false;
    /**
     * Dirty flag that onDraw reads and clears. A new bitmap, a changed measured size, a changed
     * setting or resetScaleToCurrentType sets it, so the renderer recomputes the base size, scale
     * and centered offsets on the next draw.
     */
    private boolean isMeasurementChanged = false;
    
    // Canvas size
    private int mCanvasWidth;
    /**
     * Last measured size, updated only when it differs from the previous measure; it serves as the
     * scrollbar extents.
     */
    private int mCanvasHeight;
    
    // Images
    private int mTotalWidth = 1;
    private int mTotalHeight = 1;
    /**
     * Current zoom; the drawn content spans mTotalWidth * mScaleFactor by mTotalHeight *
     * mScaleFactor pixels, and mTotalWidth and mTotalHeight are the unscaled size taken from the
     * renderer.
     */
    private float mScaleFactor = 1.0f;
    /**
     * Scroll position in scaled pixels, meaning the view's top-left sits this far into the scaled
     * content. A drag may push it below zero or past the far edge; the get...InsideOfBounds
     * methods clamp it for drawing and scrollbars without changing the field.
     */
    private int mOffsetX;
    private int mOffsetY;
    
    /**
     * Sign of the last fling velocity on each axis, +1 or -1, read by computeScroll while the
     * fling runs.
     */
    private int mScrollDirectionX;
    private int mScrollDirectionY;
    
    // Listeners
    private OnTapListener mTapListener;
    
    // Settings
    private boolean mForceInitialScaleToScreenSize = false;
    /**
     * Both settings are passed to the renderer on initialization, which is why changing either one
     * marks the measurement dirty.
     */
    private boolean mAllowOneTapScaling = true;
    
    /**
     * Receives a call after the view handles a single tap, including any zoom toggle, and a call
     * on a double tap; each call passes this view.
     */
    public interface OnTapListener {
        void onSingleTap(View view);
        void onDoubleTap(View view);
    }
    
    public ScaledImageView(Context context) {
        super(context);
        init(context);
    }
    
    public ScaledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A negative defStyle tells extractAttributes to use the overload without a default style.
        extractAttributes(context, attrs, -1);
        init(context);
    }
    
    public ScaledImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        extractAttributes(context, attrs, defStyle);
        init(context);
    }
    
    /**
     * Reads the booleans at index 0 and 1 of the ScaledImageView styleable into the two settings,
     * using the current field values as defaults when an attribute is absent. It runs before init
     * in the constructors, which works because the setters touch only boolean fields. The finally
     * block recycles the TypedArray even if reading throws.
     */
    protected void extractAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
        TypedArray a = null;
        if (defStyle >= 0) {
            a = context.obtainStyledAttributes(attrs, R.styleable.ScaledImageView, defStyle, 0);
        } else {
            a = context.obtainStyledAttributes(attrs, R.styleable.ScaledImageView);
        }
        try {
            setForceInitialScaleToScreenSize(a.getBoolean(0, isForceInitialScaleToScreenSize()));
            setAllowOneTapScaling(a.getBoolean(1, isAllowOneTapScaling()));
        } finally {
            a.recycle();
        }
    }
    
    /**
     * Creates the renderer, detectors, scroller, animator and the four glows that every later
     * method dereferences, so each constructor must call it.
     */
    private void init(final Context context) {
        
        // Init renderer
        mRenderer = new ScaledImageRenderer();
        
        // Initializing gestures
        mGestureDetectorMain = new GestureDetector(context, mOnMainGestureListener);
        mGestureDetectorScale = new ScaleGestureDetector(context, mOnScaleGestureListener);
        
        // Initializing scroller
        mScroller = new OverScroller(context);
        
        // Init Animator
        mScaleAnimator = new ValueAnimator();
        
        // Initialize edge effects
        mEdgeEffectLeft = new EdgeEffect(context);
        mEdgeEffectRight = new EdgeEffect(context);
        mEdgeEffectTop = new EdgeEffect(context);
        mEdgeEffectBottom = new EdgeEffect(context);
        
        // Scrollbars
        setHorizontalScrollBarEnabled(true);
        setVerticalScrollBarEnabled(true);
        // Scrollbar drawing is set up from the View styleable attributes so that awakenScrollBars
        // can show the bars; the array is recycled right after.
        final TypedArray a = context.obtainStyledAttributes(R.styleable.View);
        initializeScrollbars(a);
        a.recycle();
    }
    
    public void setOnTapListener(OnTapListener listener) {
        this.mTapListener = listener;
    }
    
    /**
     * Replaces the bitmap and flags re-initialization so the next onDraw resets size, zoom and
     * centering for it; with null, onDraw draws nothing.
     */
    public void setImageBitmap(Bitmap bitmap) {
        this.mBitmap = bitmap;
        isMeasurementChanged = true;
        invalidate();
    }
    
    public Bitmap getBitmap() {
        return mBitmap;
    }
    
    /**
     * Makes the next draw re-initialize the renderer, which resets zoom to the scale of the
     * renderer's current state and recenters the content.
     */
    public void resetScaleToCurrentType() {
        isMeasurementChanged = true;
        invalidate();
    }
    
    public boolean isForceInitialScaleToScreenSize() {
        return mForceInitialScaleToScreenSize;
    }
    
    /**
     * Only an actual change marks the measurement dirty, and no redraw is requested here, so the
     * new value takes effect on the next draw.
     */
    public void setForceInitialScaleToScreenSize(boolean mForceInitialScaleToScreenSize) {
        if (this.mForceInitialScaleToScreenSize != mForceInitialScaleToScreenSize) {
            this.mForceInitialScaleToScreenSize = mForceInitialScaleToScreenSize;
            isMeasurementChanged = true;
        }
    }
    
    public boolean isAllowOneTapScaling() {
        return mAllowOneTapScaling;
    }
    
    public void setAllowOneTapScaling(boolean mAllowOneTapScaling) {
        if (this.mAllowOneTapScaling != mAllowOneTapScaling) {
            this.mAllowOneTapScaling = mAllowOneTapScaling;
            isMeasurementChanged = true;
        }
    }
    
    /**
     * Re-initialization is flagged only when width or height changes, so repeated measure passes
     * at the same size keep the user's zoom and pan.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        
        // Monitor changes
        final int oldWidth = getMeasuredWidth();
        final int oldHeight = getMeasuredHeight();
        
        // Measure
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // Store canvas size
        if (oldWidth != getMeasuredWidth() || oldHeight != getMeasuredHeight()) {
            
            mCanvasWidth = getMeasuredWidth();
            mCanvasHeight = getMeasuredHeight();
            
            // Re-initialize scale on next draw
            isMeasurementChanged = true;
        }
    }
    
    /**
     * On lift or cancel, the offsets snap into bounds and the glows are released before the
     * detectors see the event, so a drag past an edge jumps back without animation. Every event
     * then goes to View's own handling and to both detectors, and the result is true if any of
     * them consumed it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        
        int action = event.getAction();
        
        if (action == MotionEvent.ACTION_CANCEL) {
            mOffsetX = getOffsetXInsideOfBounds();
            mOffsetY = getOffsetYInsideOfBounds();
            releaseEdgeEffects();
            ViewCompat.postInvalidateOnAnimation(this);
        }
        
        if (action == MotionEvent.ACTION_UP) {
            mOffsetX = getOffsetXInsideOfBounds();
            mOffsetY = getOffsetYInsideOfBounds();
            releaseEdgeEffects();
            ViewCompat.postInvalidateOnAnimation(this);
        }
        
        boolean retVal = super.onTouchEvent(event);
        retVal |= mGestureDetectorMain.onTouchEvent(event);
        retVal |= mGestureDetectorScale.onTouchEvent(event);
        return retVal;
    }
    
    /**
     * Clears every active flag and releases each glow so it fades out; called on down, tap, fling,
     * lift and cancel.
     */
    private void releaseEdgeEffects() {
        isEdgeEffectLeftActive
        = isEdgeEffectRightActive
        = isEdgeEffectTopActive
        = isEdgeEffectBottomActive
        = false;
        mEdgeEffectLeft.onRelease();
        mEdgeEffectRight.onRelease();
        mEdgeEffectTop.onRelease();
        mEdgeEffectBottom.onRelease();
    }
    
    /**
     * Gesture detector
     */
    private GestureDetector.OnGestureListener mOnMainGestureListener =
        new GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown lets GestureDetector report the later scroll, fling and
            // tap events. Stopping the scroller lets a new touch catch a running fling at its
            // current position.
            @Override
            public boolean onDown(MotionEvent e) {
                
                // Release edge effects
                releaseEdgeEffects();
                
                // Block moving animation
                mScroller.forceFinished(true);
                return true;
            }
            // distanceX and distanceY are the finger travel since the previous scroll event,
            // positive when the finger moves left or up, so adding them moves the content with the
            // finger. The compound assignment truncates the float sum into the int field: an
            // offset of 10 plus 3.7 becomes 13. Past an edge, that edge's glow is pulled by the
            // distance divided by the view size, so 24 px on a 480 px wide view pulls 0.05.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
                // Change offset
                mOffsetX += distanceX;
                mOffsetY += distanceY;
                // Show edge effects
                if (mOffsetX < 0) {
                    mEdgeEffectLeft.onPull(distanceX / getMeasuredWidth());
                    isEdgeEffectLeftActive = true;
                }
                if (mOffsetX > mTotalWidth * mScaleFactor - getMeasuredWidth()) {
                    mEdgeEffectRight.onPull(distanceX / getMeasuredWidth());
                    isEdgeEffectRightActive = true;
                }
                if (mOffsetY < 0) {
                    mEdgeEffectTop.onPull(distanceY / getMeasuredHeight());
                    isEdgeEffectTopActive = true;
                }
                if (mOffsetY > mTotalHeight * mScaleFactor - getMeasuredHeight()) {
                    mEdgeEffectBottom.onPull(distanceY / getMeasuredHeight());
                    isEdgeEffectBottomActive = true;
                }
                // awakenScrollBars returns true when it has already scheduled a redraw; otherwise
                // invalidate shows the new offset.
                if (!awakenScrollBars()) {
                    invalidate();
                }
                return true;
            }
            // The toggle is skipped while a scale animation runs, so a second tap cannot flip the
            // state mid-animation. The renderer flips its state and its scale for that state
            // becomes the animation target. The listener is called whether or not scaling
            // happened.
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                
                // Hide edge effects
                releaseEdgeEffects();
                
                // Scale
                if (mAllowOneTapScaling && !mScaleAnimator.isRunning()) {
                    mRenderer.toggleScaleState();
                    animateToScaleFactor(mRenderer.getScaleFactorForCurrentState());
                }
                
                // Call listener
                if (mTapListener != null) mTapListener.onSingleTap(ScaledImageView.this);
                
                return true;
            }
            // Only notifies the listener; tap zoom is handled in onSingleTapUp.
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                
                // Call listener
                if (mTapListener != null) mTapListener.onDoubleTap(ScaledImageView.this);
                
                return true;
            }
            // The velocities follow the finger while the offsets grow the other way, so they are
            // negated before reaching the scroller. The fling is bounded to 0 through the scaled
            // size minus the view size on each axis: an image 1000 px wide at scale 2 in a 480 px
            // view gives a maximum X of 1520.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                
                // Hide effects
                releaseEdgeEffects();
                
                // Store direction
                mScrollDirectionX = velocityX > 0 ? 1 : -1;
                // A velocity of exactly zero counts as -1.
                mScrollDirectionY = velocityY > 0 ? 1 : -1;
                
                // Start movement
                mScroller.fling(
                    mOffsetX,
                    mOffsetY,
                    (int) -velocityX,
                    (int) -velocityY,
                    0,
                    Math.round(mTotalWidth * mScaleFactor - getMeasuredWidth()),
                    0,
                    Math.round(mTotalHeight * mScaleFactor - getMeasuredHeight()));
                if (!awakenScrollBars()) {
                    ViewCompat.postInvalidateOnAnimation(ScaledImageView.this);
                }
                return true;
            }
        };
        
        
        
        /**
         * ScaleGesture detector
         */
        private ScaleGestureDetector.OnScaleGestureListener mOnScaleGestureListener =
            new ScaleGestureDetector.OnScaleGestureListener() {
                
                
                
                // After the pinch, a scale below the renderer's lower limit or above its upper
                // limit animates back to that limit, and a scale within the limits stays as it is.
                // With limits 1 to 4, a pinch ending at 4.6 animates back to 4.
                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                    
                    float newScale = mScaleFactor;
                    if (mScaleFactor < mRenderer.getScaleLimitLower()) newScale = mRenderer.getScaleLimitLower();
                    if (mScaleFactor > mRenderer.getScaleLimitUpper()) newScale = mRenderer.getScaleLimitUpper();
                    
                    if (newScale != mScaleFactor) {
                        animateBackToScaleFactor(newScale);
                    }
                }
                
                
                
                // A new pinch cancels any running tap or snap-back animation and drops its update
                // listener so it can no longer overwrite mScaleFactor; returning true accepts the
                // gesture.
                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    
                    mScaleAnimator.removeAllUpdateListeners();
                    if (mScaleAnimator.isRunning()) {
                        mScaleAnimator.cancel();
                    }
                    
                    return true;
                }
                
                
                
                // Multiplies in this step's ratio and clamps it to the renderer's extra limits, so
                // the pinch may pass the normal limits until onScaleEnd pulls it back. The offset
                // moves by half the growth of the scaled size, keeping the zoom centered instead
                // of anchored at the top-left: width 1000 going from scale 1.0 to 1.2 adds 200 px,
                // so mOffsetX grows by 100.
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    
                    // Change scale factor
                    final float oldScaleFactor = mScaleFactor;
                    mScaleFactor *= detector.getScaleFactor();
                    if (mScaleFactor < mRenderer.getScaleLimitLowerExtra()) mScaleFactor = mRenderer.getScaleLimitLowerExtra();
                    if (mScaleFactor > mRenderer.getScaleLimitUpperExtra()) mScaleFactor = mRenderer.getScaleLimitUpperExtra();
                    
                    // Move image
                    mOffsetX = Math.round(mTotalWidth * (mScaleFactor - oldScaleFactor) / 2 + mOffsetX);
                    mOffsetY = Math.round(mTotalHeight * (mScaleFactor - oldScaleFactor) / 2 + mOffsetY);
                    
                    // Refresh
                    ViewCompat.postInvalidateOnAnimation(ScaledImageView.this);
                    
                    return true;
                }
                
                
                
            };
            
            
            
            /**
             * Animates from the current scale to the target and recenters the content on every
             * frame, discarding the current pan. The offset is half the difference between scaled
             * size and view size, so width 1000 at scale 1.5 in a 480 px view gives (1500 - 480) /
             * 2 = 510. No duration is set here, so the animator's current duration applies.
             */
            private void animateToScaleFactor(float newScaleFactor) {
                
                // Set parameters
                if (mScaleAnimator.isRunning()) {
                    mScaleAnimator.cancel();
                }
                mScaleAnimator.setFloatValues(mScaleFactor, newScaleFactor);
                mScaleAnimator.removeAllUpdateListeners();
                mScaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        
                        // Change scale value
                        mScaleFactor = (Float) animation.getAnimatedValue();
                        
                        // Move image
                        mOffsetX = Math.round((mTotalWidth * mScaleFactor - getMeasuredWidth()) / 2f);
                        mOffsetY = Math.round((mTotalHeight * mScaleFactor - getMeasuredHeight()) / 2f);
                        
                        ViewCompat.postInvalidateOnAnimation(ScaledImageView.this);
                    }
                });
                
                // Start animation
                mScaleAnimator.start();
            }
            
            
            
            /**
             * Unlike animateToScaleFactor, this keeps the user's pan. On each frame the offset
             * shifts by half the size change since the previous frame, the same rule onScale uses,
             * over 400 ms, and every step is logged.
             */
            private void animateBackToScaleFactor(float newScaleFactor) {
                
                // Set parameters
                if (mScaleAnimator.isRunning()) {
                    mScaleAnimator.cancel();
                }
                mScaleAnimator.setFloatValues(mScaleFactor, newScaleFactor);
                mScaleAnimator.setDuration(400);
                mScaleAnimator.removeAllUpdateListeners();
                mScaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        
                        // Change scale value
                        final float oldScaleFactor = mScaleFactor;
                        mScaleFactor = (Float) animation.getAnimatedValue();
                        AppUtils.logInfo("onAnimationUpdate: " + mScaleFactor);
                        // Move image
                        mOffsetX = Math.round(mTotalWidth * (mScaleFactor - oldScaleFactor) / 2 + mOffsetX);
                        mOffsetY = Math.round(mTotalHeight * (mScaleFactor - oldScaleFactor) / 2 + mOffsetY);
                        
                        // Refresh
                        ViewCompat.postInvalidateOnAnimation(ScaledImageView.this);
                    }
                });
                
                // Start animation
                mScaleAnimator.start();
            }
            
            
            
            /**
             * Scrollbars
             */
            
            @Override
            protected int computeHorizontalScrollExtent() {
                // Extent, offset and range share one unit: the view size measured against the
                // scaled content size, with the offset clamped the same way as for drawing.
                return mCanvasWidth;
            }
        
        
        
        @Override
        protected int computeVerticalScrollExtent() {
            return mCanvasHeight;
        }
        
        
        
        @Override
        protected int computeHorizontalScrollOffset() {
            return getOffsetXInsideOfBounds();
        }
        
        
        
        @Override
        protected int computeVerticalScrollOffset() {
            return getOffsetYInsideOfBounds();
        }
        
        
        
        @Override
        protected int computeHorizontalScrollRange() {
            // The range is the scaled content width rounded to whole pixels, so 1000 px at scale
            // 1.5 gives 1500.
            return Math.round(mTotalWidth * mScaleFactor);
        }
        
        
        
        @Override
        protected int computeVerticalScrollRange() {
            return Math.round(mTotalHeight * mScaleFactor);
        }
        
        
        
        @Override
        public void computeScroll() {
            // View calls this during drawing. While the scroller is active, it copies the fling
            // position into the offsets and keeps posting frames until the scroller finishes. When
            // the scroller reports overscroll, at most one edge absorbs the current velocity per
            // call, and that edge's active flag stops it from absorbing again in the same fling.
            super.computeScroll();
            boolean needsInvalidate = false;
            if (mScroller.computeScrollOffset()) {
                mOffsetX = mScroller.getCurrX();
                mOffsetY = mScroller.getCurrY();
                
                if (mScroller.isOverScrolled()) {
                    if (mOffsetX > 0 && mScrollDirectionX > 0 && !isEdgeEffectLeftActive) {
                        mEdgeEffectLeft.onAbsorb(getCurrentVelocity());
                        isEdgeEffectLeftActive = true;
                        needsInvalidate = true;
                    } else if (mOffsetX < mTotalWidth * mScaleFactor - getMeasuredWidth() && mScrollDirectionX < 0 && !isEdgeEffectRightActive) {
                        mEdgeEffectRight.onAbsorb(getCurrentVelocity());
                        isEdgeEffectRightActive = true;
                        needsInvalidate = true;
                    } else if (mOffsetY > 0 && mScrollDirectionY > 0 && !isEdgeEffectTopActive) {
                        mEdgeEffectTop.onAbsorb(getCurrentVelocity());
                        isEdgeEffectTopActive = true;
                        needsInvalidate = true;
                    } else if (mOffsetY < mTotalHeight * mScaleFactor - getMeasuredHeight() && mScrollDirectionY < 0 && !isEdgeEffectBottomActive) {
                        mEdgeEffectBottom.onAbsorb(getCurrentVelocity());
                        isEdgeEffectBottomActive = true;
                        needsInvalidate = true;
                    }
                }
            }
            if (!mScroller.isFinished()) {
                needsInvalidate = true;
            }
            if (needsInvalidate) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
        }
        
        
        
        private int getCurrentVelocity() {
            // The current fling speed is truncated to an int because onAbsorb takes an int
            // velocity.
            return (int) mScroller.getCurrVelocity();
        }
        
        
        
        /**
         * Clamps the offset into 0 through the scaled width minus the view width. When the content
         * is narrower than the view, it returns the negative centering offset instead, so the
         * image is drawn in the middle: width 400 at scale 1 in a 480 px view gives (400 - 480) /
         * 2 = -40, shifting the image 40 px right.
         */
        private int getOffsetXInsideOfBounds() {
            int localOffsetX = mOffsetX;
            if (localOffsetX > mTotalWidth * mScaleFactor - getMeasuredWidth()) {
                localOffsetX = Math.round(mTotalWidth * mScaleFactor - getMeasuredWidth());
            }
            if (localOffsetX < 0) localOffsetX = 0;
            if (getMeasuredWidth() > mTotalWidth * mScaleFactor) localOffsetX = Math.round((mTotalWidth * mScaleFactor - getMeasuredWidth()) / 2f);
            
            return localOffsetX;
        }
        
        
        
        /**
         * Same rules on the vertical axis: a scaled height of 2000 in an 800 px view clamps an
         * offset of 1350 to 1200.
         */
        private int getOffsetYInsideOfBounds() {
            int localOffsetY = mOffsetY;
            if (localOffsetY > mTotalHeight * mScaleFactor - getMeasuredHeight()) {
                localOffsetY = Math.round(mTotalHeight * mScaleFactor - getMeasuredHeight());
            }
            if (localOffsetY < 0) localOffsetY = 0;
            if (getMeasuredHeight() > mTotalHeight * mScaleFactor) localOffsetY = Math.round((mTotalHeight * mScaleFactor - getMeasuredHeight()) / 2f);
            
            return localOffsetY;
        }
        
        
        
        
        
        
        
        /**
         * On draw
         */
        @Override
        public void draw(Canvas canvas) {
            // super.draw runs onDraw first, so the glows are painted over the image. Each glow is
            // drawn on a saved canvas, rotated so the effect runs along its edge and sized to the
            // view minus the padding along that edge, and the canvas is restored afterwards.
            // Overscroll mode NEVER finishes all glows instead, and a frame is posted while any
            // glow still animates.
            super.draw(canvas);
            boolean needsInvalidate = false;
            final int overscrollMode = getOverScrollMode();
            if (overscrollMode == View.OVER_SCROLL_ALWAYS || overscrollMode == View.OVER_SCROLL_IF_CONTENT_SCROLLS) {
                
                if (!mEdgeEffectLeft.isFinished()) {
                    
                    final int restoreCount = canvas.save();
                    final int height = getHeight() - getPaddingTop() - getPaddingBottom();
                    final int width = getWidth();
                    
                    // A 270 degree rotation turns the left edge into the canvas top, and the
                    // translation brings that strip back into view past the top padding; the other
                    // edges use 90, 0 and 180 degrees the same way.
                    canvas.rotate(270);
                    canvas.translate(-height + getPaddingTop(), 0);
                    mEdgeEffectLeft.setSize(height, width);
                    needsInvalidate |= mEdgeEffectLeft.draw(canvas);
                    canvas.restoreToCount(restoreCount);
                }
                
                if (!mEdgeEffectRight.isFinished()) {
                    
                    final int restoreCount = canvas.save();
                    final int width = getWidth();
                    final int height = getHeight() - getPaddingTop() - getPaddingBottom();
                    
                    canvas.rotate(90);
                    canvas.translate(-getPaddingTop(), -width);
                    mEdgeEffectRight.setSize(height, width);
                    needsInvalidate |= mEdgeEffectRight.draw(canvas);
                    canvas.restoreToCount(restoreCount);
                }
                
                if (!mEdgeEffectTop.isFinished()) {
                    
                    final int restoreCount = canvas.save();
                    final int width = getWidth() - getPaddingLeft() - getPaddingRight();
                    final int height = getHeight();
                    
                    canvas.rotate(0);
                    canvas.translate(getPaddingLeft(), 0);
                    mEdgeEffectTop.setSize(width, height);
                    needsInvalidate |= mEdgeEffectTop.draw(canvas);
                    canvas.restoreToCount(restoreCount);
                }
                
                if (!mEdgeEffectBottom.isFinished()) {
                    
                    final int restoreCount = canvas.save();
                    final int width = getWidth() - getPaddingLeft() - getPaddingRight();
                    final int height = getHeight();
                    
                    canvas.rotate(180);
                    canvas.translate(-width - getPaddingLeft(), -height);
                    mEdgeEffectBottom.setSize(width, height);
                    needsInvalidate |= mEdgeEffectBottom.draw(canvas);
                    canvas.restoreToCount(restoreCount);
                }
                
            } else {
                mEdgeEffectLeft.finish();
                mEdgeEffectRight.finish();
                mEdgeEffectTop.finish();
                mEdgeEffectBottom.finish();
            }
            
            if (needsInvalidate) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
        }
        
        
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            
            // Until a bitmap exists, no renderer setup happens, so isMeasurementChanged stays set
            // and the first draw with a bitmap initializes it.
            if (mBitmap != null) {
                
                // Defining params
                if (isMeasurementChanged) {
                    
                    // The flag is cleared first so the setup runs once per change. The renderer
                    // receives the bitmap, the view size and both settings, and its size and
                    // current-state scale replace the view's values, with the content centered.
                    isMeasurementChanged = false;
                    
                    // Prepare renderer
                    mRenderer.initialize(
                        mBitmap,
                        getMeasuredWidth(),
                        getMeasuredHeight(),
                        mForceInitialScaleToScreenSize,
                        mAllowOneTapScaling);
                    
                    mTotalWidth = mRenderer.getWidth();
                    mTotalHeight = mRenderer.getHeight();
                    mScaleFactor = mRenderer.getScaleFactorForCurrentState();
                    
                    mOffsetX = Math.round((mTotalWidth * mScaleFactor - getMeasuredWidth()) / 2f);
                    mOffsetY = Math.round((mTotalHeight * mScaleFactor - getMeasuredHeight()) / 2f);
                }
                
                // The fling position is read here as well, so the offsets are current for this
                // frame even if computeScroll has not yet updated them.
                if (mScroller.computeScrollOffset()) {
                    mOffsetX = mScroller.getCurrX();
                    mOffsetY = mScroller.getCurrY();
                }
                
                if (mScroller.isOverScrolled()) {
                    if (mOffsetX < 0) {
                        mEdgeEffectLeft.onAbsorb(getCurrentVelocity());
                    } else if (mOffsetX > mTotalWidth - getMeasuredWidth()) {
                        mEdgeEffectRight.onAbsorb(getCurrentVelocity());
                    } else if (mOffsetY < 0) {
                        mEdgeEffectTop.onAbsorb(getCurrentVelocity());
                    } else if (mOffsetY > mTotalHeight - getMeasuredHeight()) {
                        mEdgeEffectBottom.onAbsorb(getCurrentVelocity());
                    }
                }
                
                // Drawing uses the clamped offsets, so a drag past an edge shows the glow rather
                // than empty space, while mOffsetX and mOffsetY keep the raw value.
                int localOffsetX = getOffsetXInsideOfBounds();
                int localOffsetY = getOffsetYInsideOfBounds();
                
                canvas.save();
                // Translating before scaling keeps the offsets in scaled pixels while the bitmap
                // is drawn at the origin in unscaled ones, using the renderer's paint.
                canvas.translate(-localOffsetX, -localOffsetY);
                canvas.scale(mScaleFactor, mScaleFactor);
                canvas.drawBitmap(mBitmap, 0, 0, mRenderer.getPaint());
                canvas.restore();
            }
        }
        
}
