/*
 * Models a FAQ entry: an id, an optional small icon, image assets and per-language descriptions,
 * converted to and from JSON. fromJson parses into locals and assigns them only after every part
 * has succeeded, and toJson writes the same keys, leaving iconSmall out when it is null.
 * updateLanguageDependantFields picks the description matching the current language id.
 */
package com.callavio.hotelclient.model;

import com.callavio.imgloader.ImageAsset;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleItemFAQ extends ModuleItemBasic {
	
	private List<LanguageItemDescription> languages;
	private List<ImageAsset> images;
	private ImageAsset iconSmall;
	
	public ModuleItemFAQ() {
		super();
		
		this.languages = new ArrayList<LanguageItemDescription>();
		this.images = new ArrayList<ImageAsset>();
	}
	
	/**
	 * Lists are not preset here; fromJson assigns them, and any parse error surfaces as the
	 * RuntimeException it throws.
	 */
	public ModuleItemFAQ(String strJson) {
		super();
		
		if (!fromJson(strJson)) {
			throw new IllegalArgumentException("Bad JSON representation of ModuleItemFAQ - " + strJson);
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
	
	public List<LanguageItemDescription> getLanguages() {
		return languages;
	}
	public void setLanguages(List<LanguageItemDescription> languages) {
		if(this.languages != languages ) {
			this.languages = languages;
			wasChanged = true;
		}
	}
	
	public List<ImageAsset> getImages() {
		return images;
	}
	/**
	 * Relies on images being non-null, which the default constructor and fromJson both provide.
	 */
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
			JSONObject jIcon = jObj.optJSONObject("iconSmall");
			// languages and images are required arrays, while a missing iconSmall just becomes
			// null.
			JSONArray jLangs = jObj.getJSONArray("languages");
			JSONArray jImages = jObj.getJSONArray("images");
			
			ImageAsset iconSmall = (jIcon != null) ? new ImageAsset(jIcon) : null;
			
			List<LanguageItemDescription> languages = new ArrayList<LanguageItemDescription>();
			for(int i=0; i < jLangs.length(); i++) {
				LanguageItemDescription lang = new LanguageItemDescription();
				// The returned boolean is not checked, so an entry lacking languageId is still
				// added, keeping languageId 0 and null texts.
				lang.fromJson(jLangs.getJSONObject(i).toString());
				languages.add(lang);
			}
			
			List<ImageAsset> images = new ArrayList<ImageAsset>();
			for(int i=0; i < jImages.length(); i++) {
				ImageAsset img = new ImageAsset(jImages.getJSONObject(i));
				images.add(img);
			}
			
			this.id = id;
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
			for(LanguageItemDescription lang : languages) {
				jLangs.put(new JSONObject(lang.toJson()));
			}
			JSONArray jImages = new JSONArray();
			for(ImageAsset asset: images) {
				jImages.put(new JSONObject(asset.toJson()));
			}
			jobj.put("id", id);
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
		// typeName is never set for FAQ entries, so getTypeNameForBinning repeats this lookup on
		// each call and returns null.
		usedLanguageable = LanguageItemDescription.findLanguageableDescriptionById(languages, usedLangId);
	}
}
