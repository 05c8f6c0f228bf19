/*
 * Adds a type name to the described language entry; ModuleItemFacility takes its per-language type
 * from it. fromJson, toJson and updateCachedValues each handle all five fields directly rather
 * than calling the parent versions, so a field added to LanguageItemDescription must be added here
 * too. Setters mark wasChanged only when the reference differs.
 */
package com.callavio.hotelclient.model;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageItemTyped extends LanguageItemDescription {
	protected String typeName;

	public String getTypeName() {
		return typeName;
	}
	public void setTypeName(String typeName) {
		if(this.typeName != typeName) {
			this.typeName = typeName;
			wasChanged = true;
		}
	}
	
	/**
	 * Returns the first entry with a matching id; findLanguageableTypedById does the same but
	 * skips null entries.
	 */
	public static LanguageItemTyped getLanguageTypedForId(List<LanguageItemTyped> langs, int langId) {
		if(langs != null) {
			for(LanguageItemTyped item: langs) {
				if(item.getId() == langId) {
					return item;
				}
			}
		}
		return null;
	}
	
	public static LanguageItemTyped findLanguageableTypedById(List<LanguageItemTyped> languages, int langId) {
		LanguageItemTyped ret = null;
		if(languages != null) {
			for(LanguageItemTyped l: languages) {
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
			// A missing languageId makes fromJson return false with no field changed, as all reads
			// precede the assignments; the other four keys are optional and default to null.
			int langId = jObj.getInt("languageId");
			String name = jObj.optString("name", null);
			String shortDescr = jObj.optString("shortDescription", null);
			String descr = jObj.optString("description", null);
			String typeName = jObj.optString("typeName", null);
			
			this.languageId = langId;
			this.name = name;
			this.shortDescription = shortDescr;
			this.description = descr;
			this.typeName = typeName;
			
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
			jObj.put("name", this.name);
			jObj.put("shortDescription", this.shortDescription);
			jObj.put("description", this.description);
			// A null typeName is left out of the JSON, and fromJson reads its absence back as
			// null.
			jObj.put("typeName", this.typeName);
			
			ret = jObj.toString();
		} catch (JSONException je) { 
		}
		
		return ret;
	}
	
	@Override
	protected void updateCachedValues() {
		String tabs = this.toStringOffset + "  ";
		String nl = "\n";
		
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
		
		sb.append(tabs);
		sb.append("typeName=");
		sb.append(this.typeName != null ? this.typeName:"null");
		sb.append(nl);
		
		// The closing brace sits at toStringOffset, two spaces left of the field lines, so nested
		// items stay aligned.
		sb.append(this.toStringOffset+"}\n");
		
		mStringRepresentation = sb.toString();
		wasChanged = false;
	}
}
