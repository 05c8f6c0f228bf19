/*
 * Models a facility entry with an id, phone numbers from ModuleItemPhoneable, an optional small
 * icon, image assets and per-language typed descriptions. fromJson reads everything into locals
 * before assigning fields, and toJson writes the same keys, so the two round-trip.
 * updateLanguageDependantFields chooses the language entry for the current language id and takes
 * the type name from it, which getTypeNameForBinning then reports.
 */
package com.callavio.hotelclient.model;

import com.callavio.imgloader.ImageAsset;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleItemFacility extends ModuleItemPhoneable {
	
	private List<LanguageItemTyped> languages;
	private List<ImageAsset> images;
	private ImageAsset iconSmall;
	
	public ModuleItemFacility() {
		super();
		
		this.languages = new ArrayList<LanguageItemTyped>();
		this.images = new ArrayList<ImageAsset>();
	}
	
	/**
	 * fromJson either returns true or throws a RuntimeException wrapping the parse error, so a bad
	 * string fails inside that call.
	 */
	public ModuleItemFacility(String strJson) {
		super();
		
		if (!fromJson(strJson)) {
			throw new IllegalArgumentException("Bar JSON representation of ModuleItemFacility - " + strJson);
		}
	}

	public ImageAsset getIconSmall() {
		return iconSmall;
	}
	public void setIconSmall(ImageAsset iconSmall) {
		if(this.iconSmall != iconSmall) {
			this.iconSmall = iconSmall;
			wasChanged = true;
		}
	}
	
	public List<LanguageItemTyped> getLanguages() {
		return languages;
	}
	public void setLanguages(List<LanguageItemTyped> languages) {
		if(this.languages != languages ) {
			this.languages = languages;
			wasChanged = true;
		}
	}
	
	public List<ImageAsset> getImages() {
		return images;
	}
	public void addImage(ImageAsset image) {
		if(image != null) {
			this.images.add(image);
			wasChanged = true;
		}
	}
	
	
	@Override
	protected void updateCachedValues() {
		
	}

	@Override
	public boolean fromJson(String strJson) {
		try {
			JSONObject jObj = new JSONObject(strJson);
			long id = jObj.getLong("id");
			// phone_int is optional and becomes null when absent, while phone_ext must be a JSON
			// object for PhoneNumber to parse.
			String pinternal = jObj.optString("phone_int", null);
			JSONObject jPhone = jObj.getJSONObject("phone_ext");
			JSONObject jIcon = jObj.optJSONObject("iconSmall");
			JSONArray jLangs = jObj.getJSONArray("languages");
			JSONArray jImages = jObj.getJSONArray("images");
			
			PhoneNumber phoneExt = new PhoneNumber(jPhone);
			ImageAsset iconSmall = (jIcon != null) ? new ImageAsset(jIcon) : null;
			
			List<LanguageItemTyped> languages = new ArrayList<LanguageItemTyped>();
			for(int i=0; i < jLangs.length(); i++) {
				LanguageItemTyped lang = new LanguageItemTyped();
				// Its false result is ignored, so an entry without languageId is kept with id 0.
				lang.fromJson(jLangs.getJSONObject(i).toString());
				languages.add(lang);
			}
			
			List<ImageAsset> images = new ArrayList<ImageAsset>();
			for(int i=0; i < jImages.length(); i++) {
				ImageAsset img = new ImageAsset(jImages.getJSONObject(i));
				images.add(img);
			}
			
			// Fields are set directly rather than through setters, so parsing leaves wasChanged as
			// it was.
			this.id = id;
			this.phoneNumberInternal = pinternal;
			this.phoneNumber = phoneExt;
			this.iconSmall = iconSmall;
			this.languages = languages;
			this.images = images;
			
			return true;
		} catch (Exception je) {
			je.printStackTrace();
			throw new RuntimeException(je);
		}
	}
	
	@Override
	public String toJson() {
		JSONObject jobj = new JSONObject();
		try {
			JSONArray jLangs = new JSONArray();
			for(LanguageItemTyped lang : languages) {
				jLangs.put(new JSONObject(lang.toJson()));
			}
			JSONArray jImages = new JSONArray();
			for(ImageAsset asset: images) {
				jImages.put(new JSONObject(asset.toJson()));
			}
			jobj.put("id", id);
			// A null phoneNumberInternal drops phone_int, which fromJson then reads back as null.
			jobj.put("phone_int", phoneNumberInternal);
			// phoneNumber must be non-null here, as its toJson is called without a check.
			jobj.put("phone_ext", new JSONObject(phoneNumber.toJson()));
			if(iconSmall != null) 
				jobj.put("iconSmall", new JSONObject(iconSmall.toJson()));
			jobj.put("languages", jLangs);
			jobj.put("images", jImages);
		} catch (JSONException je) {
			je.printStackTrace();
			throw new RuntimeException(je);
		}
		return jobj != null ? jobj.toString() : null;
	}

	@Override
	protected void updateLanguageDependantFields() {
		usedLanguageable = LanguageItemTyped.findLanguageableTypedById(languages, usedLangId);
		// The cast holds because the lookup returns a LanguageItemTyped; when no entry matches
		// usedLangId, usedLanguageable and typeName both become null.
		typeName = (usedLanguageable != null) ? ((LanguageItemTyped)usedLanguageable).getTypeName() : null;
	}
}
