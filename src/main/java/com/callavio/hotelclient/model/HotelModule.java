package com.callavio.hotelclient.model;

import com.callavio.imgloader.ImageAsset;

import java.util.ArrayList;
import java.util.List;

/**
 * Description of a content module: its languages and the items
 * which belong to this module
 *
 */
public class HotelModule extends BaseModel {
    
    /**
     * Module type ids as compared against getTypeId(). No constant here takes the values 4 or 10.
     */
    public static final int TYPE_ID_INFO                    = 1;
    public static final int TYPE_ID_ROOMS                   = 2;
    public static final int TYPE_ID_FACILITIES              = 3;
    public static final int TYPE_ID_PLACES                  = 5;
    public static final int TYPE_ID_TELEPHONES              = 6;
    public static final int TYPE_ID_OFFERS                  = 7;
    public static final int TYPE_ID_GALLERY                 = 8;
    public static final int TYPE_ID_CITY_MAP                = 9;
    public static final int TYPE_ID_SHARE_TWITTER           = 11;
    public static final int TYPE_ID_SHARE_FACEBOOK          = 12;
    public static final int TYPE_ID_WEB_CONTAINER           = 13;
    public static final int TYPE_ID_IMAGE_CONTAINER         = 14;
    public static final int TYPE_ID_FAQ                     = 15;
    public static final int TYPE_ID_WUBOOK                  = 16;

	    // ----------------------------------------------
	    // Internal data
	    // ----------------------------------------------
		/**
		 * The type Id of this module
		 */
	    private long typeId;
	    /**
	     * The module id
	     */
	    private long id;
	    /**
	     * Module first level languages
	     */
	    private List<LanguageItemBasic>  languages = new ArrayList<LanguageItemBasic>();
	    /**
	     * If this module must be visible at HomeScreen 
	     */
	    private boolean visibleAtHomescreen;
	    /**
	     * True if this module is published. By default modules are in unpublished state, 
	     * so take care when assignment is done
	     */
	    private boolean published;
	    /**
	     * Module order
	     */
	    private int order;
	    /**
	     * The small module logo
	     */
	    private ImageAsset iconSmall;
	    
	    /**
	     * Contains count ids of all the items on which this module depends
	     */
	    private long[] dependencies;
	    
	    /**
	     * Contains data items included in this module
	     */
	    private List<ModuleItemBasic> items;
	    
	    /**
	     * Contains count ids of all items which must be deleted from this module
	     */
	    private long[] deletedItems;

	    // ----------------------------------------------
	    // Operations
	    // ----------------------------------------------
	    /**
	     * The type Id of this module
	     */
	    public  long getTypeId() {
	    	return typeId;
	    }	   
	    
	    /**
	     * The type Id of this module
	     */
	    public  void setTypeId(long typeId) {
	    	if (this.typeId != typeId) {
	    		this.typeId = typeId;
	    		wasChanged = true;
	    	}
	    }

	    /**
	     * The module id
	     */
	    public  long getId() {
	    	return id;
	    }
	    
	    /**
	     * The module id
	     */
	    public  void setId(long id) {
	    	if (this.id != id) {
	    		this.id = id;
	    		wasChanged = true;
	    	}
	    }
	    
	    /**
	     * If this module must be visible at HomeScreen 
	     */
	    public  boolean isVisibleAtHomescreen() {
	    	return visibleAtHomescreen;
	    }
	    
	    /**
	     * If this module must be visible at HomeScreen 
	     */
	    public  void setVisibleAtHomescreen(boolean visibleAtHomescreen) {
	    	if (this.visibleAtHomescreen != visibleAtHomescreen) {
	    		this.visibleAtHomescreen = visibleAtHomescreen;
	    		wasChanged = true;
	    	}
	    }

	    /**
	     * True if this module is published
	     */
	    public  boolean isPublished() {
	    	return published;
	    }
	    
	    /**
	     * True if this module is published
	     */
	    public  void setPublished( boolean published) {
	    	if (this.published != published) {
	    		this.published = published;
	    		wasChanged = true;
	    	}
	    }

	    /**
	     * Module order
	     */
	    public  int getOrder() {
	    	return order;
	    }

	    /**
	     * Module order
	     */
	    public  void setOrder(int order) {
	    	if (this.order != order) {
	    		this.order = order;
	    		wasChanged = true;
	    	}
	    }


	    
	    // ----------------------------------------------
	    /**
	     * The small module logo
	     */
	    public ImageAsset getIconSmall(){
	    	return iconSmall;
	    }	  
	    
	    // ----------------------------------------------
	    /**
	     * The small module logo
	     */
	    public void setIconSmall(ImageAsset iconSmall){
	    	if (this.iconSmall != iconSmall) {
	    		this.iconSmall = iconSmall;
	    		wasChanged = true;
	    	}
	    }	    
	    
	    // ----------------------------------------------
	    /**
	     * List of all languages
	     */
	    public List<LanguageItemBasic> getLanguages() {
	    	// Returns the live list, not a copy.
	    	return languages;
	    }
	    /**
	     * List of all languages
	     */
	    public  void setLanguages(List<LanguageItemBasic> languages) {
	    	// The setters for the list and array fields compare references. Changing the same list
	    	// or array in place does not set wasChanged.
	    	if (this.languages != languages) {
	    		this.languages = languages;
	    		wasChanged = true;
	    	}
	    }

	    
	    // ----------------------------------------------
	    /**
	     * Contains count ids of all the items on which this module depends
	     */
	    public long[] getDependencies(){
	    	return this.dependencies;
	    }
	    
	    public  void setDependencies(long [] dependencies) {
	    	if (this.dependencies != dependencies) {
	    		this.dependencies = dependencies;
	    		this.wasChanged = true;
	    	}
	    }
	    // ----------------------------------------------
	    /**
	     * Contains data items included in this module
	     */
	    public List<ModuleItemBasic> getItems(){
	    	return items;
	    }
	    
	    /**
	     * Contains data items included in this module
	     */
	    public  void setItems(List<ModuleItemBasic> items){
	    	if (this.items != items) {
	    		this.items = items;
	    		wasChanged = true;
	    	}
	    }
	    // ----------------------------------------------
	    
	    /**
	     * Contains count ids of all items which must be deleted from this module
	     * @return the deletedItems
	     */
	    public long[] getDeletedItems() {
	        return deletedItems;
	    }
	    
	    /**
	     * Contains count ids of all items which must be deleted from this module
	     * @param deletedItems the deletedItems to set
	     */
	    public void setDeletedItems(long[] deletedItems) {
	    	if (this.deletedItems != deletedItems) {
	    		this.deletedItems = deletedItems;
	    		wasChanged = true;
	    	}
	    }
	    
	    //---------------------------------------------------------
	    // Runtime operations
	    //---------------------------------------------------------
	    protected LanguageItemBasic usedLanguageable;
	    /**
	     * Starts at 1, while usedLanguageable stays null until setLanguage is called.
	     */
	    protected int usedLangId = 1;
	    

		/**
		 * Nothing is built, so mStringRepresentation stays null and toString() of a module returns
		 * null.
		 */
		@Override
		protected void updateCachedValues() {
		}

		/**
		 * Modules are filled through setters only. The BaseModel serialization methods always
		 * throw here.
		 */
		@Override
		protected boolean fromJson(String strJson) {
			throw new IllegalStateException("fromJson() method is not supported");
		}

		@Override
		protected String toJson() {
			throw new IllegalStateException("toJson() method is not supported");
		}

	    
	    /**
	     * The id is recorded even when no language matches, and then usedLanguageable becomes
	     * null. The first language with that id wins. languages must not be null here.
	     */
	    public void setLanguage(int languageId) {
	    	usedLangId = languageId;
	    	usedLanguageable = null;
	    	for (LanguageItemBasic l : languages) {
				if (l.getId() == languageId) {
					usedLanguageable = l;
					break;
				}
			}
	    }

	    public LanguageItemBasic getUsedLanguageable() {
	    	return usedLanguageable;
	    }	    
}
