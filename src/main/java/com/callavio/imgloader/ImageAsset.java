/*
 * Holds one remote image's description: its URL, parent and asset type, optional media metadata,
 * and its download state (actual size, local path, last load time). The state round-trips through
 * JSON: toJsonObject writes it and fromJson reads it back, and the JSONObject constructor goes
 * through the same parser. Setters flag a change only when the new value differs. A flagged change
 * makes toString rebuild its cached summary on the next call.
 */
package com.callavio.imgloader;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageAsset
{
	private URL link = null;
	/**
	 * Kept apart from metaSize; starts at 0 and changes only through setActualSize or fromJson.
	 */
	private int actualSize = 0;
	private String localPath = null;

	private String parentType = null;
	private String assetType = null;

	private String metaName = null;
	private int metaSize = 0;
	private int metaWidth = 0;
	private int metaHeight = 0;
	//это будет последнее успешное время закачки изображения
	private long timeLoaded;

	/**
	 * Set by fromJson and by any setter that changes a value, and cleared when updateCachedValues
	 * rebuilds mStringRepresentation.
	 */
	private boolean wasChanged;
	private String mStringRepresentation;

	private ImageAsset()
	{

	}

	public ImageAsset(URL link, String parentType, String assetType, String metaName, int metaSize, int metaWidth, int metaHeight, long timeLoaded)
	{
		super();
		this.link = link;
		this.parentType = parentType;
		this.assetType = assetType;
		this.metaName = metaName;
		this.metaSize = metaSize;
		this.metaWidth = metaWidth;
		this.metaHeight = metaHeight;
		this.timeLoaded = timeLoaded;

		updateCachedValues();
	}

	public ImageAsset(JSONObject jImage) throws JSONException, MalformedURLException
	{
		// Turns the object into text and parses it again, so both input routes share fromJson; a
		// missing url key throws JSONException and a badly formed one throws
		// MalformedURLException.
		fromJson(jImage.toString());
	}

	public void fromJson(String string) throws JSONException, MalformedURLException
	{
		JSONObject jObj = new JSONObject(string);

		link = new URL(jObj.getString("url"));
		// Keys other than url are optional and fall back to null or 0. Every top-level field is
		// assigned here, so a reused instance loses its earlier localPath, actualSize and
		// timeLoaded. Metadata keeps its old values when media_meta is absent.
		parentType = jObj.optString("parent_type", null);
		assetType = jObj.optString("asset_type", null);
		actualSize = jObj.optInt("actualSize", 0);
		localPath = jObj.optString("localPath", null);
		timeLoaded = jObj.optLong("timeLoaded", 0);

		// media_meta is optional, but when present size, width and height are required and any
		// missing one throws. A missing name (toJsonObject leaves out a null one) reads as null.
		JSONObject jMeta = jObj.optJSONObject("media_meta");
		if(jMeta!=null)
		{
			metaName = jMeta.optString("name", null);
			metaSize = jMeta.getInt("size");
			metaWidth = jMeta.getInt("width");
			metaHeight = jMeta.getInt("height");
		}
		// Forces toString to rebuild, because the fields were replaced without going through the
		// setters.
		wasChanged = true;
	}

	public JSONObject toJsonObject() throws JSONException
	{
		JSONObject jObj = new JSONObject();

		// media_meta is written even when all metadata is empty, so a round trip always takes the
		// branch in fromJson that requires size, width and height.
		JSONObject jMeta = new JSONObject();

		jMeta.put("name", metaName);
		jMeta.put("size", metaSize);
		jMeta.put("width", metaWidth);
		jMeta.put("height", metaHeight);

		jObj.put("media_meta", jMeta);

		jObj.put("url", link.toExternalForm());
		// JSONObject.put with a null value removes the key, so a null parentType, assetType or
		// localPath is left out and reads back as null.
		jObj.put("parent_type", parentType);
		jObj.put("asset_type", assetType);
		jObj.put("actualSize", actualSize);
		jObj.put("localPath", localPath);
		jObj.put("timeLoaded", timeLoaded);

		return jObj;
	}

	public String toJson()
	{
		String ret = null;
		// Any failure while building the JSON gives null instead of an exception.
		try
		{
			ret = toJsonObject().toString();
		}
		catch(Exception ex)
		{
		}

		return ret;
	}

	public URL getLink()
	{
		return link;
	}

	public String getParentType()
	{
		return parentType;
	}

	public String getAssetType()
	{
		return assetType;
	}

	public boolean hasMetaData()
	{
		// True when a name exists, the size is positive, or both dimensions are positive; width
		// 100 with height 0, no name and size 0 gives false.
		return ((metaName != null) || (metaSize > 0) || ((metaWidth > 0) && (metaHeight > 0)));
	}

	public String getMetaName()
	{
		return metaName;
	}

	public int getMetaSize()
	{
		return metaSize;
	}

	public int getMetaWidth()
	{
		return metaWidth;
	}

	public int getMetaHeight()
	{
		return metaHeight;
	}

	public int getActualSize()
	{
		return actualSize;
	}

	public void setActualSize(int actualSize)
	{
		if(this.actualSize != actualSize)
		{
			this.actualSize = actualSize;
			wasChanged = true;
		}
	}

	public String getLocalPath()
	{
		return localPath;
	}

	public void setLocalPath(String localPath)
	{
		// Compares references rather than contents, so an equal string held in another object
		// still counts as a change and forces a rebuild of the summary.
		if(this.localPath != localPath)
		{
			this.localPath = localPath;
			wasChanged = true;
		}
	}

	public long getTimeLoaded()
	{
		return timeLoaded;
	}

	public void setTimeLoaded(long value)
	{
		if(this.timeLoaded != value)
		{
			this.timeLoaded = value;
			wasChanged = true;
		}
	}

	/**
	 * Builds the toString summary, for example "link=null; local=null; parentType=null;
	 * assetType=null; actualSize=0; metaSize=0; metaWidth=0; metaHeight=0". metaName and
	 * timeLoaded are not included, although changing timeLoaded still marks the summary stale.
	 */
	private void updateCachedValues()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("link=").append(link!=null?link.toExternalForm():"null").append("; ");
		sb.append("local=").append(localPath!=null?localPath:"null").append("; ");
		sb.append("parentType=").append(parentType!=null?parentType:"null").append("; ");
		sb.append("assetType=").append(assetType!=null?assetType:"null").append("; ");
		sb.append("actualSize=").append(Integer.toString(actualSize)).append("; ");
		sb.append("metaSize=").append(Integer.toString(metaSize)).append("; ");
		sb.append("metaWidth=").append(Integer.toString(metaWidth)).append("; ");
		sb.append("metaHeight=").append(Integer.toString(metaHeight));

		mStringRepresentation = sb.toString();
		wasChanged = false;
	}

	@Override
	public String toString()
	{
		if((wasChanged)||(mStringRepresentation == null))
			updateCachedValues();

		return mStringRepresentation;
	}
}
