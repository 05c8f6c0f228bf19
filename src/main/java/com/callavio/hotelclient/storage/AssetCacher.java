package com.callavio.hotelclient.storage;

import android.util.Log;

import com.callavio.hotelclient.util.AppUtils;
import com.callavio.imgloader.ImageAsset;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

/**
 * Keeps image bytes as files in the local asset dir, with one database row per asset URL that
 * records the file path and size. Every successful put trims the total back to mMaxCacheSize.
 */
public class AssetCacher {
	private DatabaseAdapter mDatabase;
	
	private long mMaxCacheSize;
	
	/**
	 * Use db for asset placing description in common case database size < filesystem size
	 * Provide method to void and destroy non appropriate cache data
	 * @param cacheSize desire cache size
	 * @param adapter cache manager
	 */
	public AssetCacher(long cacheSize, DatabaseAdapter adapter) {
		mDatabase = adapter;
		mMaxCacheSize = cacheSize;
		// Trimming here shrinks a cache left larger than a smaller new limit before first use.
		trimToSize(cacheSize);
	}
	
	/**
	 * Store image file in local asset dir and mapping in database
	 * @param validFormat also check full data before
	 * @return true if the file was written and its mapping stored
	 */
	public boolean put(ImageAsset img, byte[] rawData, boolean overwrite, boolean validFormat) {
		boolean ret = false;
		if (img == null || rawData == null) return ret;
		AppUtils.logInfo("AssetCacher#put() - " + img.toString());
		// Lookup is keyed by the link's external form. Without overwrite, an existing entry makes
		// put return false and leaves its file untouched.
		ImageAsset checkAsset = mDatabase.selectAsset(img.getLink().toExternalForm());
		if (checkAsset != null) {
			if (overwrite) {
				if (checkAsset.getLocalPath() != null) {
					File toDel = new File(checkAsset.getLocalPath());
					toDel.delete();
				}
				// If the old row cannot be removed, put stops before writing anything, so the URL
				// never gets a second mapping.
				if (!mDatabase.removeAsset(checkAsset.getLink())) {
					return ret;
				}
			} else {
				return ret;
			}
		}
		FileOutputStream fos = null;
		try {
			File localFile = createLocalAssetFile();
			if (localFile != null) {
				fos = new FileOutputStream(localFile);
			} else {
				return ret;
			}
			fos.write(rawData);
			// Path and size are set on img before insert so the row stores them; trimToSize later
			// subtracts this actualSize.
			img.setLocalPath(localFile.getAbsolutePath());
			img.setActualSize(rawData.length);
			if (mDatabase.insertAssetMapping(img, validFormat)) {
				// Trim only after the insert succeeds, so the new asset is counted in occupied
				// space.
				trimToSize(mMaxCacheSize);
				ret = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * Clear all cached database mapping and local files 
	 * @return true if success
	 */
	public boolean clear() {
		boolean ret = true;
		List<ImageAsset> cachedAssets = mDatabase.selectAssets();
		for (ImageAsset asset : cachedAssets) {
			File toDel = asset.getLocalPath() != null ? new File(asset.getLocalPath()) : null;
			// A row is removed once its file is gone, or when it has no local path. A file that
			// cannot be deleted keeps its row and makes clear return false.
			if (toDel == null || toDel.delete() || !toDel.exists()) {
				if (!mDatabase.removeAsset(asset.getLink())) {
					ret = false;
				}
			} else {
				ret = false;
			}
		}
		return ret;
	}
	
	/**
	 * Sum file size of every cached asset
	 */
	public long occupiedSpace() {
		return mDatabase.selectAssetsOccupiedSpace();
	}
	
	public long freeSpace() {
		return mMaxCacheSize - mDatabase.selectAssetsOccupiedSpace();
	}
	
    public int getCount() {
    	return mDatabase.selectAssetsCount();
    }
	
	/**
	 * Returns the size left after removal. Example: current 300, desired 250, sizes 40 then 30
	 * from index i gives 260, then 230.
	 */
	private long trimToSize(long desiredSize) {
		long currentCacheSize = mDatabase.selectAssetsOccupiedSpace();
		if (currentCacheSize > desiredSize) {
			List<ImageAsset> assets = mDatabase.selectAssets();
			try {
				// first asset with a load time, or the first one if none has it
				int i = 0;
				for (int j = 0; j < assets.size(); j++) {
					if (assets.get(j).getTimeLoaded() >= 0) {
						i = j;
						break;
					}
				}
				// Removing index i shifts the next asset into i, so i never changes. The loop
				// stops at or below desiredSize or when the list runs out.
				do {
					int indexToDel = i;
					int actualSizeToDel = assets.get(indexToDel).getActualSize();
					if (assets.get(indexToDel).getLocalPath() != null) {
						new File(assets.get(indexToDel).getLocalPath()).delete();
					}
					mDatabase.removeAsset(assets.get(indexToDel).getLink());
					Log.w(AppUtils.TAG, "trim ache to max size. Remove asset - " + assets.get(indexToDel).getMetaName());
					assets.remove(indexToDel);
					currentCacheSize -= actualSizeToDel;
				} while (currentCacheSize > desiredSize && i < assets.size());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return currentCacheSize;
	}
	
	private File createLocalAssetFile() {
		String edgeName = "";
		File ret = null;
		// Draw UUIDs until none matches a stored local path, so a new file never reuses a mapped
		// name.
		do {
			UUID uniqueKey = UUID.randomUUID();
			edgeName = uniqueKey.toString();
		} while (mDatabase.checkAssetLocalPathExists(edgeName));
		try {
			ret = FileUtils.createLocalImageAssetFile(mDatabase.getContext(), edgeName);
		} catch (IOException e) {
			ret = null;
			e.printStackTrace();
		}
		return ret;
	}
}
