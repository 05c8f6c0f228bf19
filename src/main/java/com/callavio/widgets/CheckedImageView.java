/*
 * Shows an image between two checkboxes in a horizontal row, and loads that image either as an
 * ImageAsset through FetchOrLoadImageAssetTask or by decoding a file on a background AsyncTask.
 * Only the left checkbox is shown and tracks the checked state; while checkable the right one is
 * invisible but keeps its space, and otherwise both are removed. Attributes are read before init,
 * so init applies the XML checkable and checked values. While a load runs the image is hidden
 * behind a progress view and checkability is switched off, then restored from mCheckableBeforeLoad
 * when the image arrives; a failed or cancelled load hides the whole view.
 */
package com.callavio.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.callavio.hotelclient.coredata.DataSource;
import com.callavio.hotelclient.coredata.task.FetchOrLoadImageAssetTask;
import com.callavio.hotelinpocket_megapolis.R;
import com.callavio.imgloader.ImageAsset;
import com.callavio.imgloader.ImageFetcher;

import java.io.File;

public class CheckedImageView extends LinearLayout
{
    public CheckedImageView(Context context)
    {
        super(context);

        init(context);
    }

    public CheckedImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // -1 marks the absence of a style so extractAttributes uses the plain
        // obtainStyledAttributes overload.
        extractAttributes(context, attrs, -1);

        init(context);
    }

    public CheckedImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        extractAttributes(context, attrs, defStyle);

        init(context);
    }

    public ImageView getImage()
    {
        return mImageView;
    }

    public boolean isChecked()
    {
        // Reports false whenever the view is not checkable, including during a load, even if
        // mIsChecked is still true.
        return mIsCheckable && mIsChecked;
    }

    public void setChecked(boolean checked)
    {
        // Ignored while not checkable, so the stored state and the checkbox stay as they were.
        if (mIsCheckable)
        {
            mIsChecked = checked;

            mCheckBoxLeft.setChecked(mIsChecked);
        }
    }

    public boolean isCheckable()
    {
        return mIsCheckable;
    }
    
    public void setCheckable(boolean checkable)
    {
        mIsCheckable = checkable;

        // VISIBLE and INVISIBLE keep both boxes occupying space when checkable; GONE frees that
        // space for the image.
        mCheckBoxLeft.setVisibility(mIsCheckable ? View.VISIBLE : View.GONE);
        mCheckBoxRight.setVisibility(mIsCheckable ? View.INVISIBLE : View.GONE);
    }
    

    public Bitmap getImageBitmap()
    {
        return mBitmap;
    }


    public void setImageBitmap(Bitmap bm)
    {
        // Kept so getImageBitmap can return what was last applied, including null.
        mBitmap = bm;
        mImageView.setImageBitmap(bm);
    }


    public void setImageAsset(ImageAsset asset)
    {
        // A null asset clears the image at once without starting a task.
        if (asset == null)
        {
            setImageBitmap(null);
        }
        else
        {
            FetchOrLoadImageAssetTask task = new FetchOrLoadImageAssetTask(DataSource.getInstance(getContext()), new FetchOrLoadImageAssetTask.OnFetchOrLoadImageAssetListener() {

                @Override
                public void onPreExecute()
                {
                    mImageView.setVisibility(View.INVISIBLE);
                    mImageProgress.setVisibility(View.VISIBLE);

                    // Checkboxes are hidden while loading and the previous state is restored in
                    // onPostExecute. On cancel the whole view is hidden and checkable stays false.
                    // A load started while another runs keeps the state saved before the first.
                    if (!mLoading)
                        mCheckableBeforeLoad = isCheckable();
                    mLoading = true;
   
                    setCheckable(false);
                }

                @Override
                public void onPostExecute(ImageAsset asset, Bitmap bmp)
                {

                    mImageView.setVisibility(View.VISIBLE);
                    mImageProgress.setVisibility(View.INVISIBLE);

                    // Apply fetched image.
                    setImageBitmap(bmp);
                    mLoading = false;
                    setCheckable(mCheckableBeforeLoad);
                }

                @Override
                public void onCancelled(ImageAsset asset, Bitmap bmp)
                {
                    setVisibility(View.INVISIBLE);
                    mLoading = false;
                }
            });

            task.execute(asset);
        }
    }

    public void setImageFile(File f)
    {
        AsyncTask<File, Void, Bitmap> bmpLoader = new AsyncTask<File, Void, Bitmap>() {
            @Override
            protected void onPreExecute()
            {
                mImageView.setVisibility(View.INVISIBLE);
                mImageProgress.setVisibility(View.VISIBLE);

                // Same bookkeeping as the asset loader, so mixing both loaders still restores the
                // state saved before the first one started.
                if (!mLoading)
                    mCheckableBeforeLoad = isCheckable();
                mLoading = true;
   
                setCheckable(false);                
            }

            @Override
            protected Bitmap doInBackground(File... params)
            {
                // Runs off the main thread; params[0] is the file passed to execute.
                return ImageFetcher.decodeBitmapFromFileNoScaling(params[0].getAbsolutePath());
            }

            @Override
            protected void onPostExecute(Bitmap result)
            {
                // A null bitmap means decoding gave no image; it is handled like a cancel, hiding
                // the whole view and leaving checkability off.
                if (result != null)
                {
                    mImageView.setVisibility(View.VISIBLE);
                    mImageProgress.setVisibility(View.INVISIBLE);
                    setImageBitmap(result);

                    mLoading = false;
                    setCheckable(mCheckableBeforeLoad);
                }
                else
                {
                    setVisibility(View.INVISIBLE);
                    mLoading = false;
                }
            }

            @Override
            protected void onCancelled(Bitmap result)
            {
                setVisibility(View.INVISIBLE);
                mLoading = false;
            }
        };

        bmpLoader.execute(f);

    }
    
    
    private void extractAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        TypedArray a = null;
        // A style of 0 from the three-argument constructor also takes this branch.
        if (defStyle >= 0)
        {
            a = context.obtainStyledAttributes(attrs, R.styleable.CheckedImageView, defStyle, 0);

        }
        else
        {
            a = context.obtainStyledAttributes(attrs, R.styleable.CheckedImageView);
        }

        try
        {
            mCheckBoxPadding = a.getDimensionPixelSize(2, mCheckBoxPadding);

            mIsCheckable = a.getBoolean(0, mIsCheckable);
            mIsChecked = a.getBoolean(1, mIsChecked);
        }
        finally
        {
            // The TypedArray is recycled once read, and finally makes this happen even if a read
            // throws.
            a.recycle();
        }
    }
    

    private void init(Context context)
    {
        setOrientation(HORIZONTAL);

        // Inflates the child views into this layout, so the lookups below must follow it.
        LayoutInflater.from(context).inflate(R.layout.checked_image_view, this);
        mCheckBoxLeft = (CheckBox) findViewById(R.id.checked_image_view_cb_left);
        mCheckBoxRight = (CheckBox) findViewById(R.id.checked_image_view_cb_right);
        mImageView = (ImageView) findViewById(R.id.checked_image_view_image);
        mImageProgress = findViewById(R.id.checked_image_view_progress);

        ((LinearLayout.LayoutParams) mCheckBoxLeft.getLayoutParams()).weight = 0;
        ((LinearLayout.LayoutParams) mCheckBoxRight.getLayoutParams()).weight = 0;

        ((LinearLayout.LayoutParams) ((ViewGroup) mImageView.getParent()).getLayoutParams()).weight = 1;


        // Each box gets padding only on the side facing the image.
        mCheckBoxLeft.setPadding(0, 0, mCheckBoxPadding, 0);
        mCheckBoxRight.setPadding(mCheckBoxPadding, 0, 0, 0);

        // setCheckable must come first, because setChecked is ignored while not checkable.
        setCheckable(mIsCheckable);
        setChecked(mIsChecked);

        // Keeps mIsChecked in step with taps on the left box.
        mCheckBoxLeft.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
               mIsChecked = isChecked;
            }
        });

    }


    /**
     * Defaults used when an attribute is absent; field initialisers run before the constructor
     * body, so extractAttributes overrides them.
     */
    private int mCheckBoxPadding = 0;

    private CheckBox mCheckBoxLeft;

    private CheckBox mCheckBoxRight;

    private ImageView mImageView;

    private View mImageProgress;

    private boolean mIsCheckable = true;

    private boolean mIsChecked = false;

    // True while a load runs; mCheckableBeforeLoad then holds the state to restore.
    private boolean mLoading;

    private boolean mCheckableBeforeLoad;

    private Bitmap mBitmap;

}
