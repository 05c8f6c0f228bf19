package com.callavio.hotelclient.social;

import com.callavio.imgloader.ImageAsset;

/**
 * Data structure and class holding link share item for
 * some social services.
 *
 */
public class ShareContentLink {
	
	public String name;
	public String description;
	public String caption;
	public String link;
	public ImageAsset pictureAsset;

	/**
	 * Sets only link; name, description, caption and pictureAsset remain null.
	 */
	public ShareContentLink(String lnk) {
		link = lnk;
	}

}
