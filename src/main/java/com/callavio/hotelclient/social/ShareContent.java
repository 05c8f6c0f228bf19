package com.callavio.hotelclient.social;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What a share screen posts: a message, an optional link and the image files, in the order added.
 */
public class ShareContent {

	private String mMessage;
	private ShareContentLink mLink;
	private List<File> mImages = new ArrayList<File>();

	public ShareContent() {
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	/**
	 * Null when no link is set.
	 */
	public ShareContentLink getLink() {
		return mLink;
	}

	public void setLink(ShareContentLink link) {
		mLink = link;
	}

	/**
	 * Never null; empty when no image was added.
	 */
	public List<File> getImages() {
		return mImages;
	}

	/**
	 * A null or empty path adds nothing.
	 */
	public void addImage(String localPath) {
		if (!TextUtils.isEmpty(localPath)) {
			mImages.add(new File(localPath));
		}
	}
}
