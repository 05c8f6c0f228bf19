/*
 * Holds one language entry, an integer language id plus a display name, for models that keep
 * per-language text. Setters raise the inherited wasChanged flag only when the new value differs,
 * and updateCachedValues rebuilds the inherited string representation and clears that flag.
 * Reading JSON goes through the String constructor, because fromJson is refused here; toJson
 * writes the same two keys back. The static helpers return the first list entry whose id matches.
 */
package com.callavio.hotelclient.model;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageItemBasic extends BaseModel {
	
	protected int languageId;
	protected String name;
	
	public LanguageItemBasic() {
		super();
	}
	
	public LanguageItemBasic(String strJson) throws JSONException {
		JSONObject jObj = new JSONObject(strJson);
		
		// getInt and getString throw JSONException when a key is missing, so the constructor fails
		// instead of leaving a half-filled item.
		this.languageId = jObj.getInt("languageId");
		this.name = jObj.getString("name");
	}
	
	public int getId() {
		return languageId;
	}
	public void setId(int languageId) {
		if(this.languageId != languageId) {
			this.languageId = languageId;
			wasChanged = true;
		}
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		// Compared by reference, so an equal but distinct string still counts as a change.
		if(this.name != name) {
			this.name = name;
			wasChanged = true;
		}
	}
	
	public static LanguageItemBasic getLanguageBasicForId(List<LanguageItemBasic> langs, int langId) {
		if(langs != null) {
			for(LanguageItemBasic item: langs) {
				if(item.getId() == langId) {
					return item;
				}
			}
		}
		return null;
	}
	
	public static LanguageItemBasic findLanguageableBasicById(List<LanguageItemBasic> languages, int langId) {
		LanguageItemBasic ret = null;
		if(languages != null) {
			for(LanguageItemBasic l: languages) {
				// Null entries are skipped; a null list or no match yields null.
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
		throw new IllegalStateException("fromJson() is not supported for LanguageItemBasic");
	}

	@Override
	public String toJson() {
		String ret = null;
		
		try {
			JSONObject jObj = new JSONObject();
			
			jObj.put("languageId", this.languageId);
			jObj.put("name", this.name);
			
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
		
		sb.append(this.toStringOffset+"}\n");
		
		mStringRepresentation = sb.toString();
		wasChanged = false;
	}
}
