package com.callavio.imgloader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * This class wraps up completing some arbitrary long running work when loading a
 * bitmap to an ImageView. It handles things like using a memory cache and local files,
 * running the work in a background thread and setting a placeholder image.
 */
public abstract class ImageWorker {
    private static final String TAG = "ImageWorker";
    private static final int FADE_IN_TIME = 950;

    private ImageCache mImageCache;

    protected Resources mResources;
    protected Bitmap mLoadingPlaceHolder;
    protected Drawable mOverlay;
    private boolean mExitTasksEarly = false;
    private boolean mFadeInBitmap = true;
    protected boolean mPauseWork = false;
    private final Object mPauseWorkLock = new Object();

    protected long timeLastStart = 0;
    private final Object timeLocker = new Object();

    public ImageWorker(Context ctx) {
        this.mResources = ctx.getResources();
    }

    /**
     * Returns the encoded image bytes for the asset, or null on failure. It is called on a
     * background thread.
     */
    protected abstract byte[] processBitmap(Object data);

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = ImageCache.findOrCreateCache(fragmentManager, cacheParams);
    }

    protected void loadImage(ImageAsset asset, ImageView imageView, Size scale, Drawable overlay, View viewProgress, boolean bShowPlaceholder) {
        if (asset == null || asset.getLink() == null) {
            if (imageView != null) {
                if (bShowPlaceholder) {
                    imageView.setImageBitmap(mLoadingPlaceHolder);
                } else {
                    // INVISIBLE rather than GONE, so the view keeps its layout space.
                    imageView.setVisibility(View.INVISIBLE);
                }
            }
            return;
        }

        Bitmap value = null;

        if (mImageCache != null) {
            // The memory cache is keyed by the link's external form. The background task stores
            // under the same key.
            value = mImageCache.getBitmapFromMemCache(asset.getLink().toExternalForm());
        }

        if (value != null) {
            setImageBitmapWithOverlay(imageView, value, overlay);
        } else if (cancelPotentialWork(asset, imageView)) {
            Bitmap ph = (bShowPlaceholder) ? mLoadingPlaceHolder : null;
            final BitmapWorkerTask task = new BitmapWorkerTask(imageView, scale, overlay, ph, viewProgress);
            // The placeholder, which may be null, is shown until the task finishes. The drawable
            // lets later calls find and cancel this task.
            final AsyncDrawable asyncDrawable = new AsyncDrawable(mResources, ph, task);
            imageView.setImageDrawable(asyncDrawable);
            task.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR, asset);
        }
    }

    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
    }

    public void setImageFadeIn(boolean fadeIn) {
        mFadeInBitmap = fadeIn;
    }

    /**
     * Returns true when the caller should start a new task. A task bound to a different asset is
     * cancelled first.
     */
    public static boolean cancelPotentialWork(ImageAsset data, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            // data is only assigned once doInBackground starts. A task that is still queued
            // therefore has null data and is always cancelled here, even for the same asset.
            final ImageAsset bitmapData = bitmapWorkerTask.data;
            if (bitmapData == null || !bitmapData.equals(data)) {
                bitmapWorkerTask.cancel(true);
                Log.d(TAG, "cancelPotentialWork - cancelled work for " + data);
            } else {
                // The same asset is already loading into this view, so no new task is started.
                return false;
            }
        }
        return true;
    }

    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();

            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }

        }

        return null;
    }

    /**
     * Called when the processing is complete and the final bitmap should be set on the ImageView.
     *
     * @param imageView
     * @param bitmap
     */
    private void setImageBitmap(ImageView imageView, Bitmap bitmap, Drawable overlay, Bitmap loadingBitmap, boolean isFromNetwork) {
        if (bitmap == null) {
            // With no bitmap the placeholder is restored. A null placeholder gives an empty
            // drawable.
            imageView.setImageDrawable(new BitmapDrawable(mResources, loadingBitmap));
        } else if (mFadeInBitmap && isFromNetwork) {

            // Only network results fade in, from the placeholder or a transparent layer.
            final TransitionDrawable td =
                new TransitionDrawable(new Drawable[] {
                    ((loadingBitmap != null) ? new BitmapDrawable(mResources, loadingBitmap) : new ColorDrawable(android.graphics.Color.TRANSPARENT)),
                    addOverlayToDrawable(new BitmapDrawable(mResources, bitmap), overlay)
                });

            // Cross-fade makes the first layer fade out instead of staying underneath the image.
            td.setCrossFadeEnabled(true);
            imageView.setImageDrawable(td);
            td.startTransition(FADE_IN_TIME);
        } else {
            setImageBitmapWithOverlay(imageView, bitmap, overlay);
        }
    }

    private Drawable addOverlayToDrawable(Drawable source, Drawable overlay) {
        if (overlay != null) {
            // Later layers draw on top, so the overlay covers the image.
            return new LayerDrawable(new Drawable[] { source, overlay });
        }

        return source;
    }

    /**
     * Set Bitmap to ImageView with overlay
     * @param imageview
     * @param bitmap
     * @param overlay
     */
    private void setImageBitmapWithOverlay(ImageView imageview, Bitmap bitmap, Drawable overlay) {
        if (overlay != null) {
            Drawable sd = new BitmapDrawable(mResources, bitmap);
            imageview.setImageDrawable(addOverlayToDrawable(sd, overlay));
        } else {
            imageview.setImageBitmap(bitmap);
        }
    }

    /**
     * Pause any ongoing background work. This can be used as a temporary
     * measure to improve performance. For example background work could
     * be paused when a ListView or GridView is being scrolled using a
     * {@link android.widget.AbsListView.OnScrollListener} to keep
     * scrolling smooth.
     * <p/>
     * If work is paused, be sure setPauseWork(false) is called again
     * before your fragment or activity is destroyed (for example during
     * {@link android.app.Activity#onPause()}), or there is a risk the
     * background thread will never finish.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            // Only resuming needs a notify. Pausing takes effect at the next wait check.
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    /**
     * A custom Drawable that will be attached to the imageView while the work is in progress.
     * Contains a reference to the actual worker task, so that it can be stopped if a new binding is
     * required, and makes sure that only the last started worker task can bind its result.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            // Weak, so the view's drawable does not keep a finished task alive.
            bitmapWorkerTaskReference = new WeakReference<ImageWorker.BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * The actual AsyncTask that will asynchronously process the image.
     */
    private class BitmapWorkerTask extends AsyncTask<ImageAsset, Void, BitmapWorkerBackgroundResult> {
        /**
         * Views, overlay and placeholder are held weakly so a running task does not keep them
         * alive.
         */
        private final WeakReference<ImageView> imageViewReference;
        private final WeakReference<Drawable> overlayReference;
        private final WeakReference<Bitmap> loadingBitmapReference;
        private final WeakReference<View> viewProgress;
        private final Size sizeToScale;
        private ImageAsset data;

        /**
         * Constructor of BitmapWorkerTask for processing an ImageView
         * @param imageView The ImageView to bind the result
         * @param scale Requested size of the image. A zero dimension is derived from the aspect ratio.
         * @param overlay Drawable drawn over the loaded image.
         * @param loadingBitmap Placeholder bitmap shown while loading
         * @param vProgress The View to show while processing the task.
         */
        public BitmapWorkerTask(ImageView imageView, Size scale, Drawable overlay, Bitmap loadingBitmap, View vProgress) {
            this.sizeToScale = scale;
            imageViewReference = new WeakReference<ImageView>(imageView);
            overlayReference = new WeakReference<Drawable>(overlay);
            loadingBitmapReference = new WeakReference<Bitmap>(loadingBitmap);
            viewProgress = new WeakReference<View>(vProgress);
        }

        @Override
        protected void onPreExecute() {
            View v = getAttachedViewProgress();
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Background processing.
         */
        @Override
        protected BitmapWorkerBackgroundResult doInBackground(ImageAsset... params) {
            data = params[0];

            final String dataString = String.valueOf(data);

            /*
             * Wrap in a carrier class to pass it into onPostExecuted()
             */
            BitmapWorkerBackgroundResult res = new BitmapWorkerBackgroundResult();

            // Wait here if work is paused and the task is not cancelled
            synchronized (mPauseWorkLock) {
                // Rechecked after every wake-up. setPauseWork(false) and onCancelled both
                // notifyAll, so a cancelled task leaves the pause without waiting for it to end.
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException iie) {
                        // do nothing
                    }
                }
            }

            // First try to load in scale from disk
            // Try to load local file first
            Bitmap bitmap = null;

            // Skips all disk and network work once the view no longer belongs to this task.
            if (isCancelled() || getAttachedImageView() == null || mExitTasksEarly) {
                Log.d(TAG, "doInBackground - break task 1");
                return null;
            }

            bitmap = decodeBitmapFromLocalCache(data, sizeToScale);

            if (bitmap != null) {
                if (mImageCache != null) {
                    mImageCache.addBitmapToMemoryCache(data.getLink().toExternalForm(), bitmap);
                }

                // Disk results are marked not from network, so they are shown without the fade.
                res.setFromNetwork(false);
                res.setBitmap(bitmap);

                // Make sure we wait some time between disk loads
                synchronized (timeLocker) {
                    long curr_time = System.currentTimeMillis();

                    // Disk loads are spaced at least 80 ms apart. The sleep happens while holding
                    // timeLocker, so other tasks queue behind it.
                    if ((curr_time - timeLastStart) < 80) {
                        try {
                            Thread.sleep(80 - (curr_time - timeLastStart));
                        } catch (InterruptedException e) {
                            // do nothing
                        }
                    }

                    // timeLastStart is shared by disk loads and downloads, so a disk hit also
                    // delays the next download.
                    timeLastStart = System.currentTimeMillis();
                }

                Log.d(TAG, "doInBackground - complete with disc cache");
                return res;
            }

            // Make sure we wait some time between downloads
            synchronized (timeLocker) {

                // A download starts at least 300 ms after the last start. It polls every 3 ms
                // under the lock and gives up waiting once the view is rebound, the task is
                // cancelled or tasks exit early.
                while ((System.currentTimeMillis() - timeLastStart) < 300
                        && getAttachedImageView() != null && !isCancelled() && !mExitTasksEarly) {
                    try {
                        Thread.sleep(3);
                    } catch (InterruptedException e) {
                        // do nothing
                    }
                }

                Log.d(TAG, "doInBackground - starting work. time = " + Long.toString(System.currentTimeMillis() - timeLastStart));
                timeLastStart = System.currentTimeMillis();
            }


            // Checked again because the throttle wait can end for exactly these reasons.
            if (getAttachedImageView() == null || isCancelled() || mExitTasksEarly) {
                Log.d(TAG, "doInBackground - break task 2");
                return null;
            }

            // Fetch the raw image data and decode it in scale
            byte[] rawData = processBitmap(data);

            if (rawData != null) {
                bitmap = decodeBitmapFromRawData(rawData, sizeToScale);
                if (mImageCache != null) {
                    mImageCache.addBitmapToMemoryCache(data.getLink().toExternalForm(), bitmap);
                }
            }

            // A failed fetch or decode still returns a result with a null bitmap. onPostExecute
            // then shows the placeholder again.
            res.setFromNetwork(true);
            res.setBitmap(bitmap);

            // The view may have been rebound during the fetch. The bitmap stays in the memory
            // cache, but the result is dropped.
            if (getAttachedImageView() == null || isCancelled() || mExitTasksEarly) {
                Log.d(TAG, "doInBackground - break task 3");
                return null;
            }
            return res;
        }

        @Override
        protected void onPostExecute(BitmapWorkerBackgroundResult result) {
            // Dropped results still hide the progress view below.
            if (isCancelled() || mExitTasksEarly) {
                result = null;
            }

            View vProgress = getAttachedViewProgress();
            if (vProgress != null) vProgress.setVisibility(View.GONE);

            ImageView imageView = getAttachedImageView();
            if (result != null && imageView != null) {
                Log.d(TAG, "onPostExecute - setting bitmap: " + ((result.getBitmap() != null) ? "size=" + result.getBitmap().getByteCount() : "bitmap=NULL"));
                setImageBitmap(imageView, result.getBitmap(), getAttachedOverlay(), getAttachedLoadingBitmap(), result.isFromNetwork);
                imageView.invalidate();
            }
        }

        @Override
        protected void onCancelled(BitmapWorkerBackgroundResult result) {
            super.onCancelled(result);

            synchronized (mPauseWorkLock) {
                // Wakes tasks blocked on the pause so they can see the cancellation and finish.
                mPauseWorkLock.notifyAll();
            }

            View v = getAttachedViewProgress();
            if(v != null) {
                v.setVisibility(View.GONE);
            }
        }

        /**
         * Returns the ImageView associated with this task as long as the ImageView's task still
         * points to this task as well. Returns null otherwise.
         */
        private ImageView getAttachedImageView() {
            final ImageView imageView = imageViewReference.get();
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

            // The view may have been rebound to a newer task, for example when a list row is
            // recycled. Only the task its current AsyncDrawable points to may touch it.
            if (this == bitmapWorkerTask) {
                return imageView;
            }

            return null;
        }

        /**
         * Returns the overlay only if present in current task
         * @return
         */
        private Drawable getAttachedOverlay() {
            final ImageView imageView = imageViewReference.get();
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

            if (this == bitmapWorkerTask) {
                return overlayReference.get();
            }

            return null;
        }

        /**
         * Like the overlay, the placeholder is returned only while this task is still bound to the
         * view.
         */
        private Bitmap getAttachedLoadingBitmap() {
            final ImageView imageView = imageViewReference.get();
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

            if (this == bitmapWorkerTask) {
                return loadingBitmapReference.get();
            }

            return null;
        }

        private View getAttachedViewProgress() {
            return viewProgress.get();
        }
    }

    /**
     * Decodes at full size, without bounds checking or sampling.
     */
    public static Bitmap decodeBitmapFromFileNoScaling(String fname) {
        return BitmapFactory.decodeFile(fname);
    }

    /**
     * Decode and sample down a bitmap from a file by the given factor.
     *
     * @param fname  The filename to load the bitmap from.
     * @param factor Factor used to downscale image.
     * @return The scaled down bitmap.
     */
    public static Bitmap decodeBitmapFromFileDownScaling(String fname, int factor) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = factor;
        return BitmapFactory.decodeFile(fname, options);
    }

    /**
     * Loads a scaled image from disk only
     * @param data
     * @param scale
     * @return
     */
    public static Bitmap decodeBitmapFromLocalCache(ImageAsset data, Size scale) {
        Bitmap bitmap = null;

        if (data == null || data.getLocalPath() == null) return null;

        final BitmapFactory.Options options = new BitmapFactory.Options();

        Size orig_size = new Size(data.getMetaWidth(), data.getMetaHeight());

        // Size metadata is missing, so only the file header is read to get the real bounds.
        if (orig_size.width == 0 || orig_size.height == 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(data.getLocalPath(), options);
            orig_size = new Size(options.outWidth, options.outHeight);
        }

        // Decoding must be switched back on after the bounds pass, or no bitmap is returned.
        options.inSampleSize = calculateInSampleSize(orig_size, scale);
        options.inJustDecodeBounds = false;

        bitmap = BitmapFactory.decodeFile(data.getLocalPath(), options);

        return bitmap;
    }

    /**
     * Loads a scaled image from memory(!)
     * @param data
     * @param scale
     * @return
     */
    public static Bitmap decodeBitmapFromRawData(byte[] data, Size scale) {
        Bitmap bitmap = null;

        BufferedInputStream istream = null;

        try {
            istream = new BufferedInputStream (new ByteArrayInputStream(data));

            final BitmapFactory.Options options = new BitmapFactory.Options();

            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(istream, null, options);
            Size orig_size = new Size(options.outWidth, options.outHeight);
            options.inSampleSize = calculateInSampleSize(orig_size, scale);
            options.inJustDecodeBounds = false;

            // The bounds pass consumed the stream, so a fresh one over the same bytes is needed
            // for the real decode.
            istream.close();

            istream = new BufferedInputStream (new ByteArrayInputStream(data));
            bitmap = BitmapFactory.decodeStream(istream, null, options);

        } catch (Exception e) {
            // do nothing, return NULL
        } finally {
            try {
                if (istream != null) istream.close();
            } catch (IOException e) {
                // do nothing
            }
        }

        return bitmap;
    }

    /**
     * Decode and sample down a bitmap from resources to the requested size.
     *
     * @param res    The resources object containing the image data.
     * @param resId  The resource id of the image data.
     * @param scale The requested size.
     * @return The scaled down bitmap.
     */
    public static Bitmap decodeBitmapFromResource(Resources res, int resId, Size scale) {
        final BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        Size orig_size = new Size(options.outWidth, options.outHeight);

        options.inSampleSize = calculateInSampleSize(orig_size, scale);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }


    private static int calculateInSampleSize(Size origSize, Size reqSize) {
        int width = reqSize.width;
        int height = reqSize.height;

        int inSampleSize = 1;

        // With no requested size the image is decoded at full size.
        if (width == 0 && height == 0) {
            return 1;
        } else if (width == 0) {
            // A zero target side is derived from the original aspect ratio. Example: original
            // 800x600 with requested height 300 gives width round(800*300/600) = 400.
            width = Math.round((float) (origSize.width * height) / origSize.height);
        } else if (height == 0) {
            height = Math.round((float) (origSize.height * width) / origSize.width);
        }

        if (origSize.height > height || origSize.width > width) {

            // Calculate ratios of height and width to target height and width
            if (origSize.width > origSize.height) {
                // Divides the shorter original side by its target. Example: 1600x1200 to 400x300
                // gives round(1200/300) = 4, and 1,920,000/16 = 120,000 stays under the 240,000
                // cap.
                inSampleSize = Math.round((float) origSize.height / height);
            } else {
                inSampleSize = Math.round((float) origSize.width / width);
            }

            // This offers some additional logic in case the image has a strange
            // aspect ratio, for example a panorama.

            final float totalPixels = origSize.width * origSize.height;

            // Anything more than 2x the requested pixels we'll sample down further
            final float totalReqPixelsCap = (width * height * 2);

            // Keeps dividing until the decoded image has at most twice the requested pixels, which
            // catches panoramas. Example: original 4000x500, requested 200x200. The first guess is
            // round(500/200) = 3, giving 2,000,000/9 ≈ 222,222 pixels against a cap of 80,000. The
            // loop steps to 4 (125,000) and stops at 5 (exactly 80,000).
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }

        return inSampleSize;
    }

    /**
     * Carries the bitmap and its source from doInBackground to onPostExecute. The source decides
     * whether to fade.
     */
    private static class BitmapWorkerBackgroundResult {
        private Bitmap bitmap = null;
        private boolean isFromNetwork = false;

        public BitmapWorkerBackgroundResult() {
        }

        public BitmapWorkerBackgroundResult(Bitmap bitmap, boolean isFromNetwork) {
            this.bitmap = bitmap;
            this.isFromNetwork = isFromNetwork;
        }

        public boolean isFromNetwork() {
            return isFromNetwork;
        }

        public void setFromNetwork(boolean isFromNetwork) {
            this.isFromNetwork = isFromNetwork;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }
}
