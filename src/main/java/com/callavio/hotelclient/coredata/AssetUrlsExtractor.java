/*
 * Pulls image assets out of package JSON by scanning the raw text for objects that open with a
 * media_meta object, rather than parsing the whole document. The constructor does all the work, so
 * getExtendedLinks and getTotalAssetsSize only return its results; null or empty input leaves an
 * empty list and a total of 0. Each cut-out object is parsed on its own, kept only for an http(s)
 * image URL not seen before, and its metadata size is added to the running total.
 */
package com.callavio.hotelclient.coredata;

import com.callavio.hotelclient.util.AppUtils;
import com.callavio.imgloader.ImageAsset;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class AssetUrlsExtractor {
	// Prefixes and suffix for JSON simbols extraction
	private static final String PREFIX_EXT = "{\"media_meta\":{";
	private static final String SUFFIX_EXT = "},";
	
	/**
	 * Records URLs already accepted, so a repeated URL adds no second asset and is not counted
	 * twice in totalAssetsSize.
	 */
	private Set<String> mUrlSet = new HashSet<String>();
	private List<ImageAsset> mAssets = new ArrayList<ImageAsset>();
	private long totalAssetsSize = 0;
	private String jsonString;
	
	public AssetUrlsExtractor(String strJson) {
		// Sanity check
		if (strJson == null || strJson.length() == 0)
			return;
		jsonString = strJson;
		extractExtendedUrls(PREFIX_EXT, SUFFIX_EXT);
	}
	
	public List<ImageAsset> getExtendedLinks() {
		return mAssets;
	}
	
	public long getTotalAssetsSize() {
		return totalAssetsSize;
	}
	

	/**
	 * extractExtendedUrls
	 * Extract assets (and meta info) from JSON, add them into mUrlSet and mAssets
	 */
	private void extractExtendedUrls(String prefix, String suffix) {
		int searchStartIndex = 0;
		int prefPos = -1, suffPos = -1;
		JSONObject jAsset;
		String strAsset;
		String url;
		URL urlObject;
		while ((prefPos = jsonString.indexOf(prefix, searchStartIndex)) >= 0) {
			// Get to the end of current asset JSON object
			int objStart = prefPos;
			searchStartIndex = prefPos + prefix.length();
			// The first "}," after the prefix closes the media_meta object and the next one closes
			// the asset itself, so for {"media_meta":{"size":5},"url":"...",...}, the cut runs
			// from the opening brace through that second brace and its comma. If either is
			// missing, the scan moves on from the advanced index, which is always past the prefix,
			// so the loop ends.
			suffPos = jsonString.indexOf("},", searchStartIndex);
			if (suffPos > 0) {
				searchStartIndex = suffPos + 2;
				suffPos = jsonString.indexOf(suffix, searchStartIndex);
				if (suffPos > 0) {
					int objEnd = suffPos + suffix.length();
					searchStartIndex = objEnd;
					// Form ImageAsset object in memory
					try {
						strAsset = jsonString.substring(objStart, objEnd);
						AppUtils.logDebug("Try parse JSON object into ImageAsset: " + strAsset);
						jAsset = new JSONObject(strAsset);
						JSONObject jMeta = jAsset.getJSONObject("media_meta");
						url = jAsset.getString("url");
						if (validateImagePath(url)) {
							urlObject = new URL(url);
							ImageAsset img = new ImageAsset(
									urlObject,
									jAsset.getString("parent_type"),
									jAsset.getString("asset_type"),
									jMeta.getString("name"),
									jMeta.getInt("size"), 
									jMeta.getInt("width"), 
									jMeta.getInt("height"),
									jAsset.getLong("time_loaded"));
							if (mUrlSet.add(url)) {
								mAssets.add(img);
								totalAssetsSize += img.getMetaSize();
							}	
						}
						else {
							AppUtils.logError("Asset URL is invalid");
						}
					} catch (Exception e) {
						// Any parse, missing-key or URL error skips only this asset; the scan goes
						// on with the next one.
						AppUtils.logError("Error parse to JSON asset - " + e.getMessage());
						e.printStackTrace();
					}
				}
			}
		}
	}	
	
	/**
	 * validateImagePath
	 * Accepts only http(s) links with a png, jpg, jpeg or gif extension
	 */
	private boolean validateImagePath(String path) throws IndexOutOfBoundsException {
		String ext;
		int i;
		if (path == null || path.length() <= 0)
			return false;

		if (!(path.startsWith("http://") || path.startsWith("https://")))
			return false;
			
		i = path.lastIndexOf('.');
		ext = path.substring(i + 1, path.length());
		if (ext.startsWith("png") 
				|| ext.startsWith("jpg")
				|| ext.startsWith("jpeg")
				|| ext.startsWith("gif")
				|| ext.startsWith("PNG") 
				|| ext.startsWith("JPG")
				|| ext.startsWith("JPEG")
				|| ext.startsWith("GIF")) {
				return true;
		}
		
		return false;
	}
}
