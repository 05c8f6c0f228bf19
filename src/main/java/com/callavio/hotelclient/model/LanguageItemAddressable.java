/*
 * A typed language entry that also carries an address. Its JSON form holds languageId, name,
 * shortDescription, description, typeName and address, and the same fields feed the cached
 * multi-line string that BaseModel.toString returns. Two static helpers pick an entry out of a
 * list by id.
 */
package com.callavio.hotelclient.model;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageItemAddressable extends LanguageItemTyped {
	
	protected String address;
	
	/**
	 * Returns the first entry whose getId equals langId and skips null entries; a null list or no
	 * match gives null.
	 */
	public static LanguageItemAddressable findLanguageableAddressableById(List<LanguageItemAddressable> languages, int langId) {
	    if (languages != null) {
			for (LanguageItemAddressable lang : languages) {
				if (lang != null && lang.getId() == langId) {
					return lang;
				}
			}
		}
		return null;	
	}
	
	/**
	 * The address
	 */
	public String getAddress(){
		return address;
	}
	
	/**
	 * The address
	 */
	public void setAddress(String address){
		// Compares references, not contents, so an equal string in a new object still marks the
		// cached text stale.
		if (this.address != address) {
			this.address = address;
			wasChanged = true;
		}
	}
	
	// ----------------------------------------------
	public static LanguageItemAddressable getLanguageAddressableForId(List<LanguageItemAddressable> langs, int langId){
	    if (langs != null)
	    {
	        for (LanguageItemAddressable lang : langs)
	        {
	            // Unlike findLanguageableAddressableById, a null entry here makes lang.getId()
	            // throw NullPointerException.
	            if (lang.getId() == langId)
	            {
	                return lang;
	            }
	        }
	    }
	    return null;
	}
	
	@Override
	protected boolean fromJson(String strJson) {
		boolean isOk = false;
		try {
			JSONObject jObj = new JSONObject(strJson);
			// languageId is the only required key, since getInt throws when it is missing;
			// optString with a null default leaves absent text fields null.
			int langId      = jObj.getInt("languageId");
			String name     = jObj.optString("name", null);
			String shortDesc= jObj.optString("shortDescription", null);
			String descr    = jObj.optString("description", null);
			String tName    = jObj.optString("typeName", null);
			String addr     = jObj.optString("address", null);
			
			// Fields are assigned only after every read has succeeded, so malformed JSON leaves
			// the object unchanged and returns false.
			languageId = langId;
			this.name = name;
			shortDescription = shortDesc;
			description = descr;
			typeName = tName;
			address = addr;
						
			isOk = true;
		} catch (JSONException ex) {}
		
		return isOk;
	}

	@Override
	public String toJson() {
		String result = null;
		try {
			JSONObject jObj = new JSONObject();
			
			jObj.put("languageId", languageId);
			// In org.json, put with a null value removes the key, so null fields are left out of
			// the output rather than written as null.
			jObj.put("name", name);
			jObj.put("shortDescription", shortDescription);
			jObj.put("description", description);
			jObj.put("typeName", typeName);
			jObj.put("address", address);
			
			result = jObj.toString();
		} catch (JSONException e) {}
		
		return result;
	}
	
	@Override
	protected void updateCachedValues() {
		String tab = toStringOffset + "  ";
		String nl  = "\n";
		
		// With toStringOffset "  ", the braces get two spaces of indent and each field line gets
		// four; null fields print as the word null.
		StringBuilder sb = new StringBuilder(toStringOffset + "{\n");
		sb.append(tab).append("languageId=").append(Integer.toString(this.languageId)).append(nl);
		sb.append(tab).append("name=").append(name != null ? name : "null").append(nl);
		sb.append(tab).append("shortDescription=").append(shortDescription != null ? shortDescription : "null").append(nl);
		sb.append(tab).append("description=").append(description != null ? description : "null").append(nl);
		sb.append(tab).append("typeName=").append(typeName != null ? typeName : "null").append(nl);
		sb.append(tab).append("address=").append(address != null ? address : "null").append(nl);
		sb.append(toStringOffset + "}\n");
		
		mStringRepresentation = sb.toString();
		// Clearing the flag lets toString reuse this text until a setter changes a field again.
		wasChanged = false;
		
	}

}
