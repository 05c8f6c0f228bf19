/*
 * Shows one gallery image by decoding its ImageAsset's local file in a DecodeAssetTask, with a
 * progress bar while it runs. The result is the bitmap, an empty view, or a failure placeholder. A
 * non-null asset from the asset constructor, setData or reloadImage starts a new task stored in
 * mDecodeTask, and setData and release cancel the running one. The task and the view share
 * mScaleFactor and imageIsLoading, so each decode attempt is steered by how earlier attempts
 * ended.
 */
package com.callavio.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.callavio.hotelclient.util.AppUtils;
import com.callavio.hotelinpocket_megapolis.R;
import com.callavio.imgloader.ImageAsset;
import com.callavio.imgloader.ImageFetcher;
import com.callavio.imgloader.Size;

/**
 * Page of an image gallery that decodes its ImageAsset off the UI thread, showing a progress bar
 * meanwhile and a failure placeholder when decoding gives up.
 */
public class GalleryPageView extends FrameLayout {

	public interface OnGalleryPageViewListener {		
		public abstract void onOutOfMemory();
	}
	
	private ScaledImageView mImageView;
	private ProgressBar mProgress;
	private ImageAsset mAsset;
	private DecodeAssetTask mDecodeTask;
	/**
	 * Set when a task starts and cleared in onPostExecute or onCancelled; reloadImage reads it so
	 * it does not start a second task while one runs.
	 */
	private boolean imageIsLoading;
	private boolean mPrimary;    //never change scaling if not primary
	private OnGalleryPageViewListener mListener;
	/**
	 * Passed to ImageFetcher.decodeBitmapFromFileDownScaling and kept across reloads. Primary
	 * pages double it on each out-of-memory failure (0, 1, 2, 4, 8), and once it reaches 8
	 * onPreExecute gives up.
	 */
	private int mScaleFactor=0;


	
	public GalleryPageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, null);
		mImageView.extractAttributes(context, attrs, defStyle);
	}

	public GalleryPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, null);
		mImageView.extractAttributes(context, attrs, -1);
	}

	public GalleryPageView(Context context) {
		super(context);
		init(context, null);
	}

	public GalleryPageView(Context context, ImageAsset asset) {
		super(context);
		init(context, asset);
	}
	
	private void init (Context context, ImageAsset asset) {

		LayoutInflater.from(context).inflate(R.layout.gallery_page_view, this);
		mImageView = (ScaledImageView) findViewById(R.id.gallery_page_image);
		mProgress = (ProgressBar) findViewById(R.id.gallery_page_progress);
		
		// Both children stay hidden until a task's onPreExecute shows the progress bar.
		mProgress.setVisibility(View.INVISIBLE);
		mImageView.setVisibility(View.INVISIBLE);

		mAsset = asset;
		if (mAsset != null) {
			mDecodeTask = new DecodeAssetTask();
			mDecodeTask.execute(mAsset);
		}
	}
	
	public void setOnGalleryPageViewListener (OnGalleryPageViewListener listener) {
		mListener = listener;
	} 

	public void setOnTapListener(final ScaledImageView.OnTapListener l) {
		mImageView.setOnTapListener(l);
	}

	public void resetScaleToCurrentType() {
		mImageView.resetScaleToCurrentType();
	}
	
	/**
	 * The factor is reset because it belonged to the previous asset. The replaced task's
	 * onCancelled sees it is no longer mDecodeTask and leaves the views to the new task.
	 */
	public void setData (ImageAsset asset) {
		mAsset = asset;
		mScaleFactor = 0;
		if (mDecodeTask != null && !mDecodeTask.isCancelled())
			mDecodeTask.cancel(true);
		if (mAsset != null) {
			mDecodeTask = new DecodeAssetTask();
			mDecodeTask.execute(mAsset);
		} else {
			mImageView.setImageBitmap(null);
			mImageView.setVisibility(View.GONE);
			mProgress.setVisibility(View.GONE);
		}
	}
	
	public ImageAsset getData() {
		return mAsset;
	}
	
	public void release() {
		if (mDecodeTask != null && !mDecodeTask.isCancelled())
			mDecodeTask.cancel(true);
		mImageView.setImageBitmap(null);
	}
	
	public void clearDecodedImage() {
		mImageView.setImageBitmap(null);
	}
	
	public Bitmap getDecodedBitmap() {
		return mImageView.getBitmap();
	}
	
	public boolean isImageLoading() {
		return imageIsLoading;
	}
	
	public void setPrimary (boolean primary) {
		mPrimary = primary;
	}
	
	public boolean isPrimary() {
		return mPrimary;
	}
	
	/**
	 * Unlike setData, this keeps mScaleFactor, so a retry after an out-of-memory failure decodes
	 * with the raised factor.
	 */
	public void reloadImage() {
		if (mAsset != null && !imageIsLoading) {
			imageIsLoading = true;
			mDecodeTask = new DecodeAssetTask();
			mDecodeTask.execute(mAsset);
		}
	}
	
	private class DecodeAssetTask extends AsyncTask<ImageAsset, Void, Bitmap> {
		private String strMetaName;
		private long time;
		@Override
		protected void onPreExecute() {
			// Cancelling here does not stop doInBackground from being called, so it checks
			// isCancelled and returns null; onCancelled then shows the placeholder.
			if (mScaleFactor < 8) {
				mProgress.setVisibility(View.VISIBLE);
				mImageView.setVisibility(View.INVISIBLE);
				imageIsLoading = true;
			} else {
				this.cancel(true);
			}
			
		}
		
		@Override
		protected Bitmap doInBackground(ImageAsset... params) {
			if (!isCancelled()) {
				if (params != null && params.length > 0) {
					ImageAsset asset = params[0];
					strMetaName = asset.getMetaName();
					AppUtils.logDebug("Decome image task was started for - "+strMetaName+ ";  SF = " + mScaleFactor );
					time = System.currentTimeMillis();
					Bitmap bmp;
					try {
					bmp =  ImageFetcher.decodeBitmapFromFileDownScaling(asset.getLocalPath(), mScaleFactor);					
					} catch (OutOfMemoryError error) {
						if (isPrimary()) {
							mScaleFactor = mScaleFactor > 0 ? mScaleFactor * 2 : 1;
						}
						
						AppUtils.logError("Out of memory: " + error.toString() + "  New scale factor = " + mScaleFactor);
						// This is called on the worker thread, not the UI thread.
						if (mListener != null) 
							mListener.onOutOfMemory();
						bmp=null;
					}
					time = System.currentTimeMillis() - time;
					return bmp;
					
				}
			}
			return null;
		}

		@Override
		protected void onCancelled (Bitmap result) {
			AppUtils.logDebug("Decome image task was Cancelled for - "+strMetaName);
			// A task replaced by setData leaves the page to the new decode.
			if (this != mDecodeTask)
				return;
			// Only a task that gave up in onPreExecute shows the placeholder; one cancelled by
			// setData(null) or release leaves the page as they set it.
			if (mScaleFactor >= 8) {
				mProgress.setVisibility(View.GONE);
				mImageView.setVisibility(View.VISIBLE);
				mImageView.setImageBitmap(ImageFetcher.decodeBitmapFromResource(getContext().getResources(),R.drawable.gallery_failure_placeholder, new Size(0,0)));
			}
			imageIsLoading = false;
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			 AppUtils.logDebug("Decome image task has been finished for - "+strMetaName+ ";   time="+time); 
			 imageIsLoading = false;
			 mProgress.setVisibility(View.GONE);
			 mImageView.setVisibility(View.VISIBLE);
			 mImageView.setImageBitmap(result);
			 // A factor of 4 that worked becomes 2 for the next decode; 1 stays 1.
			 if (result != null && mScaleFactor > 1) 
				 mScaleFactor = mScaleFactor / 2;
		}
	}
	
}
