package com.callavio.hotelclient.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.callavio.hotelclient.transfer.ServerBridge;
import com.callavio.hotelclient.transfer.json.LoadAssetResponse;
import com.callavio.imgloader.ImageAsset;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Basic information about the hotel - name, all languages, etc
 *
 */
public class HotelBasicInfo extends BaseModel {
		
	    // ----------------------------------------------
	    // Internal data
	    // ----------------------------------------------
		/**
		 * The hotel id
		 */
	    private long hotelId = -1;

	    /**
	     * The hotel PIN
	     */
	    private String hotelPin = "";
	    
	    /** The current version of this data set */
	    private long version = -1;
	    /**
	     * The hotel name
	     */
	    private String hotelName;
	    /**
	     * The country name
	     */
	    private String countryName;
	    /**
	     * The city name
	     */
	    private String cityName;
	    
	    /**
	     * URL for the small hotel logo
	     */
	    private URL hotelLogo;

	    /**
	     * If this hotel is published
	     */
	    private boolean published = true;
	    /**
	     * If the hotel data were really loaded, or only view representation was constructed
	     */
	    private boolean hotelDataLoaded;

	    /**
	     * The default content language: the active language with content and the lowest id
	     */
	    private ContentLanguageDescriptor defaultLanguage = new ContentLanguageDescriptor();
	    /**
	     * All languages encoded by the hotel content
	     */
	    private List <ContentLanguageDescriptor> allHotelLanguages = new ArrayList<ContentLanguageDescriptor>();

	    // ----------------------------------------------
	    // Operations
	    // ----------------------------------------------
		/**
	     * The default content language: the active language with content and the lowest id
	     */
		public ContentLanguageDescriptor getDefaultLanguage()
	    {
	        return defaultLanguage;
	    }

	    // ----------------------------------------------

	    /**
	     * All languages encoded by the hotel content
	     */
	    public List<ContentLanguageDescriptor> getAllLanguages()
	    {
	        return allHotelLanguages;
	    }
	    /**
	     * A null argument is ignored and the previous list kept. A non-empty list is stored by
	     * reference, so later changes made by the caller show here. The default language is
	     * recomputed each time.
	     */
	    public void setAllLanguages(List<ContentLanguageDescriptor> langDescriptors) {
	    	if (langDescriptors != null) {
	    		if (langDescriptors.size() == 0) {
	    			allHotelLanguages = new ArrayList<ContentLanguageDescriptor>();
	    			updateDefaultLanguage();
	    		} else {
	    			allHotelLanguages = langDescriptors;
	    			updateDefaultLanguage();
	    		}
	    	}
	    }
	    
	    /**
	     * Picks the active language with content and the lowest id. On equal ids the first in the
	     * list wins because the test is strict. For example, ids 4 and 3 (both available) and 2
	     * (inactive) give 3. With no match, an empty descriptor with id -1 is used, whose language
	     * code is "".
	     */
	    private void updateDefaultLanguage() {
	    	defaultLanguage = new ContentLanguageDescriptor();
			long minId = Long.MAX_VALUE;
			int location = -1;
			int i = 0;
			for (ContentLanguageDescriptor lang : allHotelLanguages) {
				if (lang.getLanguageId()<minId && lang.isActive() && lang.getHasContent()) {
					location = i;
					minId = lang.getLanguageId();
				}
				i++;
			}
			
			if (location > -1) {
				defaultLanguage = allHotelLanguages.get(location);
			}
	    }

	    // ----------------------------------------------

	    /**
	     * Return all available languages, those which contain the content - active and have content
	     */
	    public List<ContentLanguageDescriptor> getAvailableLanguages()
	    {
	        // Always returns a new list, never null, in the order of the stored languages.
	        List<ContentLanguageDescriptor> ret = new ArrayList<ContentLanguageDescriptor>();

	        if (this.allHotelLanguages != null)
	        {
	        	for (ContentLanguageDescriptor ld : this.allHotelLanguages)
	            {
	                if (ld.isActive() && ld.getHasContent())
	                {
	                    ret.add(ld);
	                }
	            }
	            return ret;
	        }
	        else
	        {
	            return ret;
	        }
	    }

	    // ----------------------------------------------

	    /**
	    * Check if the specified language is available
	    */
	    public boolean isLanguageAvailable(ContentLanguageDescriptor contentLanguage)
	    {
	        boolean ret = false;
	        // A null descriptor or a negative id is never available. A match is by id only, and
	        // the stored entry, not the argument, must be active with content.
	        if (contentLanguage != null && contentLanguage.getLanguageId()> -1) {
				ret = false;
				if (this.allHotelLanguages != null) {
					for (ContentLanguageDescriptor ld : this.allHotelLanguages) {
						if (contentLanguage.getLanguageId() == ld.getLanguageId() && ld.isAvailableForUser()) {
							ret = true;
							break;
						}
					}
				}
			}

	        return ret;
	    }
	    
	    // ----------------------------------------------
	    // Config Access
	    // ----------------------------------------------
	    /**
	     * If this hotel is published
	     */
	    public boolean isPublished(){
	    	return this.published;
	    }
	    public HotelBasicInfo setPublished(boolean published) {
	    	if (this.published != published) {
	    		this.published = published;
	    		wasChanged = true;
	    	}
	    	return this;
	    }
	    
	    /** 
	     * The current version of this data set 
	     */
	    public long getVersion(){
	    	return this.version;
	    }
	    /** 
	     * The current version of this data set 
	     */
	    public HotelBasicInfo setVersion(long version){
	    	if (this.version != version) {
	    		this.version = version;
	    		wasChanged = true;
	    	}
	    	return this;
	    }
	    
	    // ----------------------------------------------
	    /** 
	     * The hotel ID
	     */
	    public long getHotelId(){
	    	return hotelId;
	    }
	    /** 
	     * The hotel ID
	     */
	    public HotelBasicInfo setHotelId(long hotelId){
	    	if (this.hotelId != hotelId) {
	    		this.hotelId = hotelId;
	    		wasChanged = true;
	    	}
	    	
	    	return this;
	    }
	    
	    // ----------------------------------------------
	    /** 
	     * The hotel PIN
	     */
	    public String getHotelPin(){
	    	return this.hotelPin;
	    }
	    /** 
	     * The hotel PIN
	     */
	    public void setHotelPin(String hotelPin){
	    	if (!this.hotelPin.equals(hotelPin)) {
	    		this.hotelPin = hotelPin;
	    		wasChanged = true;
	    	}
	    }
	    
	    // ----------------------------------------------
	    /** 
	     * The hotel name
	     */
	    public String getHotelName() {
	    	return hotelName;
	    }	    
	    /** 
	     * The hotel name
	     */
	    public HotelBasicInfo setHotelName(String hotelName) {
	    	if (this.hotelName != hotelName) {
	    		this.hotelName = hotelName;
	    		wasChanged = true;
	    	}
	    	
	    	return this;
	    }	    
	    
	    // ----------------------------------------------
	    /**
	     * The country name
	     */
	    public String getCountryName()
	    {
	    	return this.countryName;
	    }
	    /**
	     * The country name
	     */
	    public HotelBasicInfo setCountryName(String countryName)
	    {
	    	if (this.countryName != countryName) {
	    		this.countryName = countryName;
	    		wasChanged = true;
	    	}
	    	
	    	return this;
	    }
	    
	    // ----------------------------------------------
	    /**
	     * The city name
	     */
	    public String getCityName()
	    {
	    	return this.cityName;
	    }
	    /**
	     * The city name
	     */
	    public HotelBasicInfo setCityName(String cityName)
	    {
	        if (this.cityName != cityName) {
				this.cityName = cityName;
				wasChanged = true;
			}
	    	
	        return this;
	    }

	    
	    // ----------------------------------------------
	    /**
	     * The URL for the small hotel logo
	     */
	    public URL getHotelLogo()
	    {
	    	return this.hotelLogo;
	    }
	    /**
	     * The URL for the small hotel logo
	     */
	    public HotelBasicInfo setHotelLogo(URL hotelLogo)
	    {
	    	if (this.hotelLogo != hotelLogo) {
				this.hotelLogo = hotelLogo;
				wasChanged = true;
			}
	    	
	    	return this;
	    }
	    
	    // ----------------------------------------------
	    /**
	     * If the hotel data were really loaded, or only view representation was constructed
	     */
	    public boolean wasHotelDataLoaded(){
	    	return this.hotelDataLoaded;
	    }

	    /**
	     * If the hotel data were really loaded, or only view representation was constructed
	     */
	    public HotelBasicInfo setHotelDataLoaded(boolean hotelDataLoaded){
	    	if (this.hotelDataLoaded != hotelDataLoaded) {
				this.hotelDataLoaded = hotelDataLoaded;
				wasChanged = true;
			}
	    	
	    	return this;
	    }
	    
	    //-----------------------------------------------
	    // serialization
	    //-----------------------------------------------
		/* (non-Javadoc)
		 * @see com.callavio.hotelclient.model.BaseModel#updateCachedValues()
		 */
		@Override
		protected void updateCachedValues() {
			// Each field goes on its own line, indented two spaces past toStringOffset, between
			// braces at toStringOffset.
			String tab = toStringOffset + "  ";
			String nl  = "\n";
			
			StringBuilder sb = new StringBuilder(toStringOffset + "{\n");
			sb.append(tab).append("hotelId=").append(Long.toString(hotelId)).append(nl);
			sb.append(tab).append("hotelPin=").append(hotelPin).append(nl);
			sb.append(tab).append("version=").append(Long.toString(version)).append(nl);
			sb.append(tab).append("hotelName=").append(hotelName).append(nl);
			sb.append(tab).append("countryName=").append(countryName).append(nl);
			sb.append(tab).append("cityName=").append(cityName).append(nl);
			sb.append(tab).append("hotelLogo=").append(hotelLogo != null ? hotelLogo.toString() : "null").append(nl);
			sb.append(tab).append("hotelDataLoaded=" + hotelDataLoaded).append(nl);
			
			sb.append(tab).append("allLangs=[");
			int len = allHotelLanguages.size(); 
			for (int i=0; i<len; i++) {
				sb.append("{" + allHotelLanguages.get(i) + "}");
				sb.append( i < len -1 ? ", " : "");
			}
			sb.append("]\n");
			
			sb.append(toStringOffset + "}\n");
			
			mStringRepresentation = sb.toString();
			wasChanged = false;
		}
		
		/* (non-Javadoc)
		 * @see com.callavio.hotelclient.model.BaseModel#fromJson(java.lang.String)
		 */
		@Override
		public boolean fromJson(String strJson) {
			// Version, id and PIN are required and read into locals first. If any is missing, the
			// object stays untouched and false is returned.
			boolean ok = false;
			
			try {
				JSONObject jObj = new JSONObject(strJson);
				long tmpVersion = jObj.getLong("version");
				long tmpId = jObj.getLong("hotelId");
				String tmpPin = jObj.getString("hotelPin"); 
				
				version = tmpVersion;
				hotelId = tmpId;
				hotelPin = tmpPin;
				
				// Published defaults to true, and hotelDataLoaded defaults to false, when absent.
				published = jObj.optBoolean("published", true);

				hotelName = jObj.optString("hotelName", null);
				countryName = jObj.optString("countryName", null);
				cityName = jObj.optString("cityName", null);
				// A bad logo string leaves the logo null instead of failing the whole parse.
				try {
					hotelLogo = new URL(jObj.optString("hotelLogo", null));
				} catch (MalformedURLException ex) {
					hotelLogo = null;
				}
				
				hotelDataLoaded = jObj.optBoolean("hotelDataLoaded");
				
				// contentLangs is required. If it is missing, the fields above are already
				// assigned while false is returned.
				JSONArray jContLangs = jObj.getJSONArray("contentLangs");
				List<ContentLanguageDescriptor> contLangs = new ArrayList<ContentLanguageDescriptor>();
				for (int i=0; i< jContLangs.length(); i++) {
					contLangs.add(new ContentLanguageDescriptor(jContLangs.getJSONObject(i)));
				}
				// Goes through setAllLanguages so the default language is recomputed from the
				// parsed list.
				setAllLanguages(contLangs);
				
				ok = true;
			} catch (Exception ex) {
				ok = false;
			}
			
			return ok;
		}
		
		@Override
		public String toJson() {
			try {
				JSONObject jObj = new JSONObject();
				
				jObj.put("version", version);
				jObj.put("hotelId", hotelId);
				jObj.put("hotelPin", hotelPin);
				jObj.put("published", published);

				// Null names are left out; fromJson reads absent names back as null.
				if (hotelName != null)
					jObj.put("hotelName", hotelName);
				if (countryName != null)
					jObj.put("countryName", countryName);
				if (cityName != null)
					jObj.put("cityName", cityName);
				if (hotelLogo != null)
					jObj.put("hotelLogo", hotelLogo.toExternalForm());
				
				jObj.put("hotelDataLoaded", hotelDataLoaded);
				
				JSONArray jContLangs = new JSONArray();
				for (ContentLanguageDescriptor ld : allHotelLanguages) {
					jContLangs.put(ld.toJsonObject());
				}
				jObj.put("contentLangs", jContLangs);
				
				return jObj.toString();
			} catch (JSONException ex) {
				ex.printStackTrace();
				return null;
			}
		}


		
		/**
		 * Save this object to shared prefs
		 * @return true if the object was serialized and stored
		 */
		public boolean save(Context context) {
			// commit() writes synchronously, so the data is stored when this returns true. It
			// returns false when toJson fails, the write throws or commit reports a failure.
			boolean saved = false;
			
			String strToSave = toJson();
			if (strToSave != null) {
				try {
					SharedPreferences prefs = context.getSharedPreferences(HotelBasicInfo.class.getSimpleName(), Context.MODE_PRIVATE);
					saved = prefs.edit()
						.putString("hotel_basic_info", strToSave)
						.commit();
				} catch (Exception ex) {
				}
			}
			
			return saved;
		}

		/** Restore a hotel info object from background storage 
		 * 
		 * @return null if the object could not be properly restored
		 */
		public static HotelBasicInfo restoreFromPrefs(Context context) {
			HotelBasicInfo ret = null;
			try {
				ret = new HotelBasicInfo();
				// When nothing is stored, fromJson fails on the null string, and null is returned
				// as for unparsable data.
				if (!ret.fromJson(context.getSharedPreferences(HotelBasicInfo.class.getSimpleName(), Context.MODE_PRIVATE).getString("hotel_basic_info", null))) {
					ret = null;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				ret = null;
			}
			
			return ret;
		}
		
		/** Remove the serialized hotel basic info from background storage 
		 */
		public static void removeFromPrefs(Context context) {
			SharedPreferences prefs = context.getSharedPreferences(HotelBasicInfo.class.getSimpleName(), Context.MODE_PRIVATE);
			prefs.edit()
				.remove("hotel_basic_info")
				.commit();
		}

		/**
		 * Requires a non-negative version, a positive id and non-empty name, country and city. The
		 * PIN and languages are not checked.
		 */
		public static boolean validate(HotelBasicInfo info) {
			return info != null && info.version >= 0 && info.hotelId > 0
					&& !TextUtils.isEmpty(info.hotelName) && !TextUtils.isEmpty(info.countryName) && !TextUtils.isEmpty(info.cityName);
		}
		
		/**
		 * Synchronized on this instance, so concurrent calls load the logo one at a time. It
		 * returns null when there is no logo, the load does not succeed or the bytes do not decode.
		 */
		public synchronized Bitmap loadAndDecodeHotelLogoForNotification(ServerBridge server) {
			Bitmap bmp = null;
			if (getHotelLogo() != null) {
				LoadAssetResponse response = server.loadAsset(new ImageAsset(getHotelLogo(), null, null, null, 0,0,0, 0L), false, null);
				if (response.wasSucceeded()) {
					Bitmap tmp_bmp = BitmapFactory.decodeByteArray(response.getRawAsset(), 0, response.getRawAsset().length);
					// The logo is scaled to a square 64 density-independent pixels wide. For
					// example, density 2.0 gives 128 x 128 pixels.
					int dstSize = Math.round( 64f *  server.getContext().getResources().getDisplayMetrics().density);
					if (tmp_bmp != null) {
						bmp = Bitmap.createScaledBitmap(tmp_bmp, dstSize, dstSize, true);
					}
				}
			}
			
			return bmp;
		}
}
