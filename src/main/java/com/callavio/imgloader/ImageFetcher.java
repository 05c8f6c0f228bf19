/*
 * Downloads image bytes over HTTP or HTTPS for the image-loading pipeline it extends.
 * processBitmap accepts an ImageAsset, URL or String, wraps the latter two in a bare ImageAsset
 * and hands it to realProcessBitmap. realProcessBitmap reads the whole response into memory,
 * stamps the asset's load time and passes the bytes to the optional cache listener before
 * returning them. loadAndDecodeBitmapToRealSize uses the same download and decodes the result at
 * full size.
 */
package com.callavio.imgloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class ImageFetcher extends ImageWorker
{
	/**
	 * Buffer size for reading the response; the output buffer starts at twice this, 24 KB, and
	 * grows as needed.
	 */
	private static final int IO_BUFFER_SIZE = 12 * 1024;

	/**
	 * Called synchronously on the downloading thread after a complete read, with the asset already
	 * stamped with the new load time. An exception it throws is caught in realProcessBitmap, and
	 * the bytes are still returned.
	 */
	public interface OnNeedCacheImageListener
	{
		public void onNeedCache(ImageAsset asset, byte[] rawData);
	}

	public ImageFetcher(Context context, Drawable overlay, Bitmap loadingPlaceHolder)
	{
		super(context);
		mOverlay = overlay;
		mLoadingPlaceHolder = loadingPlaceHolder;
		try
		{
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, null);
			mSSLSocketFactory = sc.getSocketFactory();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void setLoadingPlaceholder(Bitmap loadingPlaceHolder)
	{
		mLoadingPlaceHolder = loadingPlaceHolder;
	}

	private OnNeedCacheImageListener mNeedCacheListener;
	private SSLSocketFactory mSSLSocketFactory;

	public void setOnNeedCacheImageListener(OnNeedCacheImageListener listener)
	{
		mNeedCacheListener = listener;
	}

	public void loadImage(ImageAsset asset, ImageView targetView, Size scaleTo, View loadingProgressView, boolean usePlaceholder)
	{
		// Always supplies the overlay given to the constructor.
		super.loadImage(asset, targetView, scaleTo, mOverlay, loadingProgressView, usePlaceholder);
	}

	@Override
	protected byte[] processBitmap(Object data) throws IllegalArgumentException
	{
		ImageAsset asset = null;
		// A null input matches no branch and throws IllegalArgumentException, as does a String
		// that is not a valid URL.
		if(data instanceof ImageAsset)
		{
			asset = (ImageAsset)data;
		}
		else if(data instanceof URL)
		{
			// URL and String inputs get an asset with no types, metadata or load time, so the
			// cache listener sees only the link.
			asset = new ImageAsset((URL)data, null, null, null, 0, 0, 0, 0);
		}
		else if(data instanceof String)
		{
			try
			{
				asset = new ImageAsset(new URL((String)data), null, null, null, 0, 0, 0, 0);
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
				throw new IllegalArgumentException(e.getMessage());
			}
		}
		else
			throw new IllegalArgumentException("link could be one of ImageAsset, URL or String");

		return realProcessBitmap(asset);
	}

	public Bitmap loadAndDecodeBitmapToRealSize(ImageAsset asset)
	{
		Bitmap bmp = null;
		byte[] rawBytes = realProcessBitmap(asset);
		if(rawBytes != null)
			bmp = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.length);

		return bmp;
	}

	private byte[] realProcessBitmap(ImageAsset asset)
	{
		byte[] bytes = null;
		// A null asset or link skips the download and returns null.
		if((asset != null)&&(asset.getLink() != null))
		{
			try
			{
				HttpURLConnection mConnection;

				final URL url = asset.getLink();
				disableConnectionReuseIfNecessary();

				if (url.getProtocol().equalsIgnoreCase("http"))
				{
					mConnection = (HttpURLConnection) url.openConnection();
				}
				else if (url.getProtocol().equalsIgnoreCase("https"))
				{
					mConnection = (HttpsURLConnection) url.openConnection();
				}
				else
				{
					// Any scheme other than http or https throws an IOException that the outer
					// catch logs, so the method returns null.
					throw new IOException("Bad URL protocol - " + url.getProtocol());
				}

				try
				{
					// The connect step is limited to 5 s, and each read waits at most 30 s.
					mConnection.setConnectTimeout(5000);
					mConnection.setReadTimeout(30000);
					BufferedInputStream istream = new BufferedInputStream(mConnection.getInputStream(), IO_BUFFER_SIZE);
					ByteArrayOutputStream ostream = new ByteArrayOutputStream(IO_BUFFER_SIZE*2);

					int b;
					// Reads one byte at a time; the BufferedInputStream keeps this from becoming
					// one network read per byte.
					while((b = istream.read()) != -1)
						ostream.write(b);

					bytes = ostream.toByteArray();

					asset.setTimeLoaded(System.currentTimeMillis());
					if(mNeedCacheListener != null)
					{
						mNeedCacheListener.onNeedCache(asset, bytes);
					}
				}
				finally
				{
					// Runs on success and on failure, so the connection is released either way.
					mConnection.disconnect();
				}
			}
			catch (final Exception e)
			{
				// Failures are logged here, including timeouts and HTTP error statuses raised by
				// getInputStream. They end in null unless the bytes were already read before the
				// failure.
				e.printStackTrace();
			}
		}
		return bytes;
	}

	/**
	 * Turns off HTTP keep-alive on platforms older than Froyo.
	 */
	public static void disableConnectionReuseIfNecessary()
	{
		// The property is process-wide, so on those versions it affects every HttpURLConnection,
		// not only this class's.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
			System.setProperty("http.keepAlive", "false");
	}

}
