/*
 * Extends the basic language entry with a short and a long description text. fromJson fills all
 * four fields from a JSON object and reports failure by returning false rather than throwing, and
 * toJson writes the same keys back, so the two round-trip. updateCachedValues turns the fields
 * into an indented key=value block and clears wasChanged.
 */
package com.callavio.hotelclient.model;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageItemDescription extends LanguageItemBasic {
	protected String shortDescription;
	protected String description;
	
	public String getShortDescription() {
		return shortDescription;
	}
	public void setShortDescription(String shortDescription) {
		if(this.shortDescription != shortDescription) {
			this.shortDescription = shortDescription;
			wasChanged = true;
		}
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		if(this.description != description) {
			this.description = description;
			wasChanged = true;
		}
	}
	
	public static LanguageItemDescription getLanguageDescriptionForId(List<LanguageItemDescription> langs, int langId) {
		if(langs != null) {
			for(LanguageItemDescription item: langs) {
				if(item.getId() == langId) {
					return item;
				}
			}
		}
		return null;
	}
	
	public static LanguageItemDescription findLanguageableDescriptionById(List<LanguageItemDescription> languages, int langId) {
		LanguageItemDescription ret = null;
		if(languages != null) {
			for(LanguageItemDescription l: languages) {
				if(l != null) {
					if(l.getId() == langId) {
						ret = l;
						break;
					}
				}
			}
		}
		return ret;
	}
	
	@Override
	protected boolean fromJson(String strJson) {
		boolean ret = false;
		
		try {
			JSONObject jObj = new JSONObject(strJson);
			// Only languageId is required: a missing or non-integer value throws, the catch below
			// returns false, and because every read happens before the first assignment the object
			// keeps its previous values.
			int langId = jObj.getInt("languageId");
			// optString with a null default leaves absent keys as null fields instead of empty
			// strings.
			String name = jObj.optString("name", null);
			String shortDescr = jObj.optString("shortDescription", null);
			String descr = jObj.optString("description", null);
			
			this.languageId = langId;
			this.name = name;
			this.shortDescription = shortDescr;
			this.description = descr;
			
			ret = true;
		} catch (JSONException je) { 
		}
		
		return ret;
	}

	@Override
	public String toJson() {
		String ret = null;
		
		try {
			JSONObject jObj = new JSONObject();
			
			jObj.put("languageId", this.languageId);
			// org.json drops a key whose value is null, so null texts are omitted and read back as
			// null by fromJson.
			jObj.put("name", this.name);
			jObj.put("shortDescription", this.shortDescription);
			jObj.put("description", this.description);
			
			ret = jObj.toString();
		} catch (JSONException je) { 
		}
		
		return ret;
	}
	
	@Override
	protected void updateCachedValues() {
		String tabs = this.toStringOffset + "  ";
		String nl = "\n";
		
		// With an empty toStringOffset each field line is indented by two spaces, for example "
		// languageId=2", between a "{" line and a "}" line at the offset.
		StringBuilder sb = new StringBuilder(this.toStringOffset+"{\n");
		
		sb.append(tabs);
		sb.append("languageId=");
		sb.append(Integer.toString(this.languageId));
		sb.append(nl);
		
		sb.append(tabs);
		sb.append("name=");
		sb.append(this.name != null ? this.name:"null");
		sb.append(nl);
		
		sb.append(tabs);
		sb.append("shortDescription=");
		sb.append(this.shortDescription != null ? this.shortDescription:"null");
		sb.append(nl);
		
		sb.append(tabs);
		sb.append("description=");
		sb.append(this.description != null ? this.description:"null");
		sb.append(nl);
		
		sb.append(this.toStringOffset+"}\n");
		
		mStringRepresentation = sb.toString();
		wasChanged = false;
	}
}
