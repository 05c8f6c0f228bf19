package com.callavio.hotelclient.storage;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Files of the app's private storage.
 */
public class FileUtils {
	/**
	 * Folder under the app's files dir that holds the cached image assets
	 */
	private static final String IMAGE_ASSETS_DIR = "image_assets";

	/**
	 * Creates a new empty file named baseName in the image asset folder, making the folder if
	 * needed. Fails with IOException if the folder cannot be made or the file already exists.
	 */
	public static File createLocalImageAssetFile(Context ctx, String baseName) throws IOException {
		File dir = new File(ctx.getFilesDir(), IMAGE_ASSETS_DIR);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create folder " + dir);
		}
		File file = new File(dir, baseName);
		if (!file.createNewFile()) {
			throw new IOException("File already exists: " + file);
		}
		return file;
	}
}
