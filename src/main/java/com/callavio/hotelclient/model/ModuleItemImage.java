/*
 * Models an image or video item: an id, a media type string, one image asset and per-language
 * descriptions. fromJson parses everything first and then applies it through the setters, so
 * wasChanged is raised only for fields that differ, and toJson writes the same four keys. The
 * class carries its own id ordering for lists of this concrete type.
 */
package com.callavio.hotelclient.model;

import com.callavio.imgloader.ImageAsset;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleItemImage extends ModuleItemBasic{
	
	/**
	 * Reference values for mediaType; fromJson stores whatever string the JSON holds without
	 * comparing against them.
	 */
	public static final String MEDIA_TYPE_VIDEO = "video";
	public static final String MEDIA_TYPE_IMAGE = "image";
	
	private ImageAsset image;
	private String mediaType;
	private List<LanguageItemDescription> languages;
	
	public ModuleItemImage() {
		super();
		
		this.languages = new ArrayList<LanguageItemDescription>();
	}
	
	/**
	 * setId raises wasChanged only when id differs from the default 0.
	 */
	public ModuleItemImage(long id) {
		super();
		
		this.languages = new ArrayList<LanguageItemDescription>();
		
		setId(id);
	}
	
	public ModuleItemImage(String strJson) {
		super();
		
		if (!fromJson(strJson)) {
			throw new IllegalArgumentException("Bad JSON representation of ModuleItemImage - " + strJson);
		}
	}
	
	public ImageAsset getImage() {
		return image;
	}
	public void setImage(ImageAsset image) {
		if(this.image != image) {
			this.image = image;
			wasChanged = true;
		}
	}
	
	public String getMediaType() {
		return mediaType;
	}
	public void setMediaType(String mediaType) {
		if(this.mediaType != mediaType) {
			this.mediaType = mediaType;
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
	
	@Override
	public boolean fromJson(String strJson) {
		try {
			JSONObject jObj = new JSONObject(strJson);
			long id = jObj.getLong("id");
			// mediaType, image and languages are required; a missing one throws and is rethrown
			// wrapped in a RuntimeException.
			String mType = jObj.getString("mediaType");
			ImageAsset image = new ImageAsset(jObj.getJSONObject("image"));
			JSONArray jLangs = jObj.getJSONArray("languages");
			
			List<LanguageItemDescription> languages = new ArrayList<LanguageItemDescription>();
			for(int i=0; i < jLangs.length(); i++) {
				LanguageItemDescription lang = new LanguageItemDescription();
				// The false result is ignored, so an entry without languageId is added with id 0.
				lang.fromJson(jLangs.getJSONObject(i).toString());
				languages.add(lang);
			}
			
			setId(id);
			setMediaType(mType);
			setImage(image);
			setLanguages(languages);
			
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
			jobj.put("id", getId());
			jobj.put("mediaType", getMediaType());
			// image must be set before toJson, since its toJson is called without a null check.
			jobj.put("image", new JSONObject(getImage().toJson()));
			jobj.put("languages", jLangs);
		} catch (JSONException je) {
			je.printStackTrace();
			throw new RuntimeException(je);
		}
		return jobj != null ? jobj.toString() : null;
	}

	@Override
	protected void updateLanguageDependantFields() {
		usedLanguageable = LanguageItemDescription.findLanguageableDescriptionById(languages, usedLangId);
	}

	@Override
	protected void updateCachedValues() {
		
	}
	
	/**
	 * Same selection sort as ModuleItemBasic.orderItemsById, repeated because a
	 * List<ModuleItemImage> cannot be passed where a List<ModuleItemBasic> is expected; ids [9, 3,
	 * 3] come out as 3, 3, 9 with the tied pair in their original order.
	 */
	public static void orderItemsImageById(List<ModuleItemImage> items) {
		if(items != null) {
			int N = items.size();
			List<ModuleItemImage> sortedItems = new ArrayList<ModuleItemImage>(N);
			for(int i=0; i < N; i++) {
				int index = getItemImageIndexMinId(items);
				sortedItems.add(items.get(index));
				items.remove(index);
			}
			items.addAll(sortedItems);
		}
	}
	
	/**
	 * Returns -1 for a null or empty list; orderItemsImageById only calls it while items remain.
	 */
	private static int getItemImageIndexMinId(List<ModuleItemImage> items) {
		int ret = -1;
		if(items != null) {
			int size = items.size();
			if(size > 1) {
				ret = 0;
				long minId = items.get(ret).getId();
				for(int i=1; i<size; i++) {
					long id = items.get(i).getId();
					if(id < minId) {
						minId = id;
						ret = i;
					}
				}
			}
			else if(size == 1){
				ret = 0;
			}
			
		}
		return ret;
	}
}
