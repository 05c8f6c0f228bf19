/*
 * Loads font definitions from the fonts XML resource into the shared FontManager at process start;
 * any exception is printed and startup continues.
 */
package com.callavio.hotelclient;

import android.app.Application;

import com.callavio.font.FontManager;
import com.callavio.hotelinpocket_megapolis.R;

public class HotelApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			FontManager.getInstance().initialize(this, R.xml.fonts);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
