package com.callavio.hotelclient.model;

import com.callavio.imgloader.ImageAsset;

import java.net.MalformedURLException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description of content language
 *
 */
public class ContentLanguageDescriptor
{
	    // ----------------------------------------------
	    // Internal data
	    // ----------------------------------------------
		/**
		 * The language id
		 */
	    private int languageId = -1;
	    /**
	     * The language readable name
	     */
	    private String languageName = "";
	    /**
	     * The ISO code of this language(using 5 chars - like en-us, it-it, etc)
	     */
	    private String isoCode = "";
	    /**
	     * The small language icon
	     */
	    private ImageAsset iconSmall = null;
	    /**
	     * If this language is active
	     */
	    private boolean active = true;
	    /**
	     * If this language has actual content to display
	     */
	    private boolean hasContent = true;
	    
	    
	    // ----------------------------------------------
	    // Construction, destruction & initialisation
	    // ----------------------------------------------
	    public ContentLanguageDescriptor() {}
	    
	    /**
	     * Fails with the same exceptions as fromJson when a required key is missing or has the
	     * wrong type.
	     */
	    public ContentLanguageDescriptor(JSONObject jsonLang) throws MalformedURLException, JSONException {
	    	fromJson(jsonLang);
	    }
	    
	    //--------------------------------------
	    // Operations
	    //--------------------------------------
	    /**
	     * Check if all significant fields of this instance of ContentLanguageDescriptor
	     * are equal to specified object
	     */
	    @Override
	    public boolean equals(Object obj) {
	    	
	    	// Only id, active and hasContent take part; two descriptors differing just in name,
	    	// ISO code or icon are equal.
	    	boolean result = true;
	    	if (this == obj){
	    		result = true;
	    	}
	    	else if (!(obj instanceof ContentLanguageDescriptor)){
	    		result = false;
	    	}
	    	else{
	    		ContentLanguageDescriptor tmp = (ContentLanguageDescriptor)obj;
	    		if (this.languageId != tmp.languageId){
	    			result = false;
	    		}
	    		else if (this.active != tmp.active){
	    			result = false;
	    		}
	    		else if (this.hasContent != tmp.hasContent){
	    			result = false;
	    		}
	    	}
	    	
	    	return result;
	    }
	    
	    /**
	     * Built from the same fields as equals
	     */
	    @Override
	    public int hashCode() {
	    	return (languageId * 31 + (active ? 1 : 0)) * 31 + (hasContent ? 1 : 0);
	    }
	    
	    // ----------------------------------------------
	    // Access
	    // ----------------------------------------------
	    /**
	     * The language id
	     */
	    public int getLanguageId()
	    {
	        return this.languageId;
	    }
	    
	    public void setLanguageId(int langId){
	    	this.languageId = langId;
	    }

	    /**
	     * The short code of this language (for example en, de, it, fr, etc)
	     */
	    public String getLanguageCode()
	    {
	        String lang = "";
	        // Returns an empty string unless the id was set above -1 and the ISO code has exactly
	        // five characters. For example, "en-us" gives "en". Locale.US keeps the lowercasing
	        // independent of the device locale.
	        if (this.languageId > -1 && this.isoCode.length() == 5) {
	            lang = this.isoCode.substring(0, 2).toLowerCase(Locale.US);
	        }

	        return lang;
	    }
	    
	    /**
	     * The language readable name
	     */
	    public String getLanguageName()
	    {
	        return this.languageName;
	    }
	    
	    public void setLanguageName(String langName){
	    	this.languageName = langName;
	    }

	    /**
	     * The ISO code of this language(using 5 chars - like en-us, it-it, etc)
	     */
	    public String getIsoCode()
	    {
	        return this.isoCode;
	    }
	    
	    /**
	     * Sets the iso code for the language
	     */
	    public void setIsoCode(String isoCode){
	    	this.isoCode = isoCode;
	    }

	    /**
	     * The small language icon
	     */
	    public ImageAsset getIconSmall()
	    {
	        return this.iconSmall;
	    }
	    
	    public void setIconSmall(ImageAsset iconSmall){
	    	this.iconSmall = iconSmall;
	    }

	    /**
	     * If this language is active
	     */
	    public boolean isActive()
	    {
	        return this.active;
	    }
	    
	    /**
	     * If this language is active
	     */
	    public void setActive(boolean active){
	    	this.active = active;
	    }

	    /**
	     * If this language has actual content to display
	     */
	    public boolean getHasContent()
	    {
	        return this.hasContent;
	    }
	    /**
	     * If this language has actual content to display
	     */
	    public void setHasContent(boolean hasContent){
	    	this.hasContent = hasContent;
	    }
	    
	    /**
	     * Same rule the hotel uses for available languages: it must be both active and have
	     * content.
	     */
	    public boolean isAvailableForUser(){
	    	return this.active && this.hasContent;
	    }

	    
	    /**
	     * Readable representation of this language descriptor
	     */
	    @Override
	    public String toString()
	    {

	        String IDPrefix = "langId=";
	        String langNamePrefix = ", langNAme=";
	        String isoCodePrefix = ", isoCode"; 
	        
	        String IDStr = Integer.toString(this.languageId);
	        String langName = this.languageName;
	        String isoCode = this.isoCode;
	        String activeStr = ", active=" + this.active; 
	        String hasContentStr = ", hasContent=" + this.hasContent;
	        
	        String s  = IDPrefix + IDStr +
	                    langNamePrefix + langName +
	                    isoCodePrefix + isoCode +
	                    activeStr + 
	                    hasContentStr;
	        return s;
	    }
	    
	    public JSONObject toJsonObject() throws JSONException{
	    	JSONObject jObj = new JSONObject();
	    	jObj.put("languageId", languageId);
	    	jObj.put("languageName", languageName);
	    	jObj.put("isoCode", isoCode);
	    	// putOpt skips a null value, so a missing icon is left out of the object. fromJson
	    	// then reads it back as null through its has() check.
	    	JSONObject jImg = iconSmall!= null ? iconSmall.toJsonObject() : null;
	    	jObj.putOpt("iconSmall", jImg);
	    	jObj.put("active", active);
	    	jObj.put("hasContent", hasContent);
	    	
	    	return jObj;
	    }
	    
	    /**
	     * Any failure is swallowed and yields null instead of an exception.
	     */
	    public String toJson(){
	    	String result = null;
	    	try{
	    		result = toJsonObject().toString();
	    	}catch(Exception e){}
	    	
	    	return result;
	    }
	    
	    /**
	     * Fields are assigned one by one. If a required key is missing partway, the fields already
	     * read stay overwritten before the exception leaves.
	     */
	    public void fromJson(JSONObject jsonLang) throws JSONException, MalformedURLException {
	    	languageId = jsonLang.getInt("languageId");
	    	languageName = jsonLang.getString("languageName");
	    	isoCode = jsonLang.getString("isoCode");
	    	iconSmall = jsonLang.has("iconSmall") ? new ImageAsset(jsonLang.getJSONObject("iconSmall")) : null;
	    	active = jsonLang.getBoolean("active");
	    	hasContent = jsonLang.getBoolean("hasContent");
	    }
	    
	    /**
	     * Sorts the list in place by ascending id and needs a list that supports set(). Null or
	     * lists of fewer than two elements are left as they are. Only strictly greater ids swap,
	     * so equal ids keep their relative order.
	     */
	    public static void sortDescriptorsById(List<ContentLanguageDescriptor> contentLanguages) {
	    	if (contentLanguages == null || contentLanguages.size() <= 1) {
				return;
			}
	    	
	    	ContentLanguageDescriptor tmp1, tmp2;
	    	
	    	int N = contentLanguages.size();
            boolean swapped;
            // Passes repeat until one makes no swap. For example, ids [3,1,2] become [1,2,3] in
            // the first pass, and the second pass only confirms it.
            do {
                swapped = false;
                for (int location = 0; location < N - 1; location++) {
                	tmp1 = contentLanguages.get(location);
                	tmp2 = contentLanguages.get(location + 1);
                    if (tmp1.getLanguageId() > tmp2.getLanguageId()) {
                        contentLanguages.set(location, tmp2);
                        contentLanguages.set(location + 1, tmp1);
                        swapped = true;
                    }
                }
            } while (swapped);		
	    }

}
