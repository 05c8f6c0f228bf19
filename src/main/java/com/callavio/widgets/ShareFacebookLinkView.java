/*
 * A vertical compound view that shows a link's text above an image that loads in the background.
 * The image comes either from an ImageAsset, through FetchOrLoadImageAssetTask, or from a local
 * file decoded by an AsyncTask. Both paths handle visibility the same way: while loading, the
 * image is invisible and the progress view is visible; once loading ends, the image is shown, or
 * both views are hidden if there is no bitmap or the load was cancelled. mLoading and mBitmap let
 * callers check the load state and read the bitmap.
 */
package com.callavio.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callavio.hotelclient.coredata.DataSource;
import com.callavio.hotelclient.coredata.task.FetchOrLoadImageAssetTask;
import com.callavio.hotelinpocket_megapolis.R;
import com.callavio.imgloader.ImageAsset;
import com.callavio.imgloader.ImageFetcher;

public class ShareFacebookLinkView extends LinearLayout {
    private String mLink;
    /**
     * Holds the last bitmap that loaded successfully. It is set only when a task returns a
     * non-null bitmap, and is null until then.
     */
    private Bitmap mBitmap;
    /**
     * Becomes true when a setImage call starts a task, and false when that task posts its result
     * or is cancelled.
     */
    private boolean mLoading;
    
    private TextView mTextView;
    private ImageView mImageView;
    private View mImageProgress;
    
    /**
     * Each constructor calls init, so the child views exist before setLink or a setImage method
     * touches them.
     */
    public ShareFacebookLinkView(Context context) {
        super(context);
        init(context);
    }

    public ShareFacebookLinkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ShareFacebookLinkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    public void setLink(String link) {
        mLink = link;
        mTextView.setText(mLink);
    }
    
    public String getLink() { return mLink; }
    public Bitmap getBitmap() { return mBitmap; }
    public boolean isLoading() { return mLoading; }
    
    /**
     * A null asset hides both image and progress, starts no task and leaves mLoading unchanged.
     */
    public void setImageAsset(ImageAsset image) {
        if (image == null) {
            mImageView.setVisibility(View.GONE);
            mImageProgress.setVisibility(View.GONE);
            return;
        }
        mLoading = true;
        new FetchOrLoadImageAssetTask(DataSource.getInstance(getContext()), new FetchOrLoadImageAssetTask.OnFetchOrLoadImageAssetListener() {
            @Override
            public void onPreExecute() {
                // INVISIBLE rather than GONE keeps the image's space in the layout while the
                // progress view shows.
                mImageView.setVisibility(View.INVISIBLE);
                mImageProgress.setVisibility(View.VISIBLE);
            }
            @Override
            public void onPostExecute(ImageAsset image, Bitmap bmp) {
                mLoading = false;
                // A null bitmap means there is nothing to show, so both views become GONE and the
                // image area collapses.
                if (bmp != null) {
                    mImageView.setVisibility(View.VISIBLE);
                    mImageProgress.setVisibility(View.INVISIBLE);
                    mImageView.setImageBitmap(bmp);
                    mBitmap = bmp;
                } else {
                    mImageView.setVisibility(View.GONE);
                    mImageProgress.setVisibility(View.GONE);
                }
            }
            @Override
            public void onCancelled(ImageAsset image, Bitmap bmp) {
                // Clearing the flag on cancel too stops isLoading from staying true after an
                // aborted load.
                mLoading = false;
                mImageView.setVisibility(View.GONE);
                mImageProgress.setVisibility(View.GONE);
            }
        }).execute(image);
    }
    
    public void setImageFile(String localPath) {
        mLoading = true;
        new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected void onPreExecute() {
                mImageView.setVisibility(View.INVISIBLE);
                mImageProgress.setVisibility(View.VISIBLE);
            }
            @Override
            protected Bitmap doInBackground(String... params) {
                // Runs off the UI thread and decodes the file at params[0], the localPath passed
                // to execute.
                return ImageFetcher.decodeBitmapFromFileNoScaling(params[0]);
            }
            @Override
            protected void onPostExecute(Bitmap result) {
                mLoading = false;
                if (result != null) {
                    mImageView.setVisibility(View.VISIBLE);
                    mImageProgress.setVisibility(View.INVISIBLE);
                    mImageView.setImageBitmap(result);
                    mBitmap = result;
                } else {
                    mImageView.setVisibility(View.GONE);
                    mImageProgress.setVisibility(View.GONE);
                }
            }
            @Override
            protected void onCancelled(Bitmap result) {
                mLoading = false;
                mImageView.setVisibility(View.GONE);
                mImageProgress.setVisibility(View.GONE);
            }
        }.execute(localPath);
    }
    
    private void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.share_facebook_link_view, this);
        mTextView = (TextView) findViewById(R.id.share_facebook_link_view_text);
        mImageView = (ImageView) findViewById(R.id.share_facebook_link_view_image);
        // Next, the parents of the text and the image get weights 0 and 1, so the text area keeps
        // its natural size and the image area takes the remaining height.
        mImageProgress = findViewById(R.id.share_facebook_link_view_progress);
        
        ((LayoutParams) ((ViewGroup) mTextView.getParent()).getLayoutParams()).weight = 0f;
        ((LayoutParams) ((ViewGroup) mImageView.getParent()).getLayoutParams()).weight = 1f;
        
        // The progress view starts hidden and appears only once a load begins.
        mImageProgress.setVisibility(View.GONE);
    }
}
