/*
 * Maps hotel modules, their items, per-language texts, locations, dependencies and cached image
 * records onto SQLite tables, and rebuilds model objects from those tables. Writes go through
 * updateModule, which replaces each item's Item, Location, ItemLanguageable and ItemAsset rows,
 * then the module's Dependence and language rows, then the Module row itself. Reads go the other
 * way: selectModule pulls the Module row, its dependencies and languages, then each linked item by
 * module type. Languageable rows are shared by modules and items through the ModuleLanguageable
 * and ItemLanguageable join tables, and a class_name column records which language model class to
 * rebuild. The Asset table holds cached image records keyed by URL and is written both directly
 * and, through insertAssetLastChance, as a side effect of storing modules and items; callers
 * needing several writes to land together wrap them in beginTransaction, commitTransaction and
 * endTransaction.
 */
package com.callavio.hotelclient.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.callavio.hotelclient.model.ContentLanguageDescriptor;
import com.callavio.hotelclient.model.HotelModule;
import com.callavio.hotelclient.model.LanguageItemAddressable;
import com.callavio.hotelclient.model.LanguageItemBasic;
import com.callavio.hotelclient.model.LanguageItemDescription;
import com.callavio.hotelclient.model.LanguageItemTyped;
import com.callavio.hotelclient.model.ModuleItemBasic;
import com.callavio.hotelclient.model.ModuleItemFAQ;
import com.callavio.hotelclient.model.ModuleItemFacility;
import com.callavio.hotelclient.model.ModuleItemImage;
import com.callavio.hotelclient.model.ModuleItemInfo;
import com.callavio.hotelclient.model.ModuleItemOffer;
import com.callavio.hotelclient.model.ModuleItemPhone;
import com.callavio.hotelclient.model.ModuleItemPlace;
import com.callavio.hotelclient.model.ModuleItemRoom;
import com.callavio.hotelclient.model.ModuleItemWeb;
import com.callavio.hotelclient.model.ModuleItemWuBook;
import com.callavio.hotelclient.model.PlaceLocation;
import com.callavio.hotelclient.util.AppUtils;
import com.callavio.imgloader.ImageAsset;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no in-memory copy of the data: every call goes straight to the database through the handle
 * opened in the constructor.
 */
public class DatabaseAdapter {
	/**
	 * Writable handle opened once in the constructor and used by every query, insert and delete
	 * below.
	 */
	private SQLiteDatabase db;
	/**
	 * Kept so getContext can reach the helper; it has to be a DatabaseHelper, since getContext
	 * casts it to one.
	 */
	private SQLiteOpenHelper dbHelper;

	/**
	 * Opens the writable database right away, so construction may touch disk and let the helper
	 * create or upgrade the schema.
	 */
	public DatabaseAdapter(Context context) {
		dbHelper = DatabaseHelper.getInstance(context);
		db = dbHelper.getWritableDatabase();
	}

	public Context getContext() {
		return ((DatabaseHelper)dbHelper).getContext();
	}

	/**
	 * Starts a transaction on the shared handle; pair it with endTransaction, calling
	 * commitTransaction in between only when all writes succeeded.
	 */
	public void beginTransaction() {
		db.beginTransaction();
	}
	
	/**
	 * Only marks the open transaction as successful; nothing is committed until endTransaction
	 * runs, and no further database work should happen between the two calls.
	 */
	public void commitTransaction() {
		db.setTransactionSuccessful();
	}
	
	/**
	 * Commits if commitTransaction was called since beginTransaction, otherwise rolls back every
	 * write made in the transaction.
	 */
	public void endTransaction() {
		db.endTransaction();
	}

	
	/**
	 * Replaces what is stored for one module with the given object's state; a null module is
	 * ignored. Items are written before the Module row, and old dependency, language and Module
	 * rows are removed before new ones go in, so repeating the call with the same module does not
	 * duplicate those rows.
	 */
	public void updateModule(HotelModule hModule) {
		if (hModule == null) {
			return;
		}

		// process module's items
		if (hModule.getItems() != null) {
			// Items are stored under the module's type id, not the module id, so two modules of
			// the same type listing the same item id share one Item row.
			for (ModuleItemBasic mItem : hModule.getItems()) {
				insertOrUpdateItem(hModule.getTypeId(), mItem);
				// The link row is inserted only if no ModuleItem row with this module, type and
				// item already exists.
				insertModuleItem(hModule, mItem);
			}
		}

		// process module's dependencies
		deleteDependencies(hModule.getId());
		// Dependencies are replaced wholesale: the delete above removes every row starting from
		// this module, and a null array leaves the module with none.
		insertDependencies(hModule.getId(), hModule.getDependencies());

		// process module's language descriptions
		long[] langIds = selectLanguageableIds(hModule.getId());
		// Languageable rows are removed before their ModuleLanguageable links because the ids to
		// delete are read from those links; doing it the other way round would leave the old text
		// rows behind.
		for (long langId: langIds) {
			deleteLanguageable(langId);
		}
		deleteModuleLanguageable(hModule.getId());
		// Each language text gets a new Languageable row plus a link; getLanguages is iterated
		// directly, so it must not return null.
		for (LanguageItemBasic lang : hModule.getLanguages()) {
			insertLanguageableForModule(hModule.getId(), lang);
		}
		
		// Adds an Asset record for the module icon if it is not yet cached and carries full
		// metadata; a null icon is skipped inside insertAssetLastChance.
		insertAssetLastChance(hModule.getIconSmall());
		
		// insert module
		db.delete("Module", 
			String.format("id = %1$d", hModule.getId()), null);
		// The Module row was deleted by id just above, so this builds its replacement from scratch
		// rather than updating columns in place.
		ContentValues values = new ContentValues();
		values.put("id", hModule.getId());
		values.put("type_id", hModule.getTypeId());
		values.put("visible_homescreen", hModule.isVisibleAtHomescreen()?1:0);
		values.put("published", hModule.isPublished()?1:0);
		values.put(" module_order", hModule.getOrder());
		// Stores the icon URL as text, or the marker "noimage" when there is no icon; selectModule
		// later passes this text to selectAsset to find the cached record by URL.
		values.put("icon_small", 
			hModule.getIconSmall() != null ? hModule.getIconSmall().getLink().toExternalForm() : "noimage");
		db.insert("Module", null, values);
	}


	/**
	 * Returns the Languageable ids linked to a module, in query order, or an empty array when
	 * there are none; the array is sized from the cursor count and filled by stepping the cursor
	 * once per slot.
	 */
	private long[] selectLanguageableIds(long moduleId) {
		long[] result = new long[0];
		Cursor cursor = db.query("ModuleLanguageable", 
			new String[] { "lang_id" }, String.format("module_id = %d", moduleId), 
			null, null, null, null);
		if (cursor.moveToFirst()) {
			result = new long[cursor.getCount()];
			for (int i = 0; i < result.length; i++) {
				result[i] = cursor.getLong(0);
				cursor.moveToNext();
			}
		}
		cursor.close();
		
		return result;
	}
	

	/**
	 * Deletes one Languageable row by primary key and returns the number of rows removed.
	 */
	private int deleteLanguageable(long langId) {
		return db.delete("Languageable",
			String.format("id = %d", langId), null);
	}
	
	/**
	 * Removes only the join rows; the Languageable rows they pointed to must be deleted
	 * separately, as updateModule does first.
	 */
	private int deleteModuleLanguageable(long moduleId) {
		return db.delete("ModuleLanguageable", 
			String.format("module_id = %1$d", moduleId), null);
	}
	

	/**
	 * Inserts the text row and links it to the module only when SQLite returned a positive row id;
	 * returns false if either step failed.
	 */
	private boolean insertLanguageableForModule(long moduleId, LanguageItemBasic languageable) {
		boolean result = false;
		
		long langId = insertLanguageable(languageable);
		if (langId > 0) {
			result = insertModuleLanguageable(moduleId, langId);
		}
		
		return result;
	}
	

	/**
	 * Flattens a language model into one Languageable row. The type checks run Addressable, Typed,
	 * Description; the first match fixes class_name while every matching check still adds its
	 * columns, so an object that is both LanguageItemTyped and LanguageItemDescription is stored
	 * as "LanguageItemTyped" with type_name, short_description and description. With no match
	 * class_name is "LanguageItemBasic". Returns the new row id, or -1 when the insert fails.
	 */
	private long insertLanguageable(LanguageItemBasic languageable) {
		long ret = -1;
		
		ContentValues cv = new ContentValues();

		String className = null;
		
		if (languageable instanceof LanguageItemAddressable) {
			if (className == null) {
				className = LanguageItemAddressable.class.getSimpleName();
			}
			cv.put("address", ((LanguageItemAddressable)languageable).getAddress());
		}
		if (languageable instanceof LanguageItemTyped) {
			if (className == null) {
				className = LanguageItemTyped.class.getSimpleName();
			}
			cv.put("type_name", ((LanguageItemTyped)languageable).getTypeName());
		}
		if (languageable instanceof LanguageItemDescription) {
			if (className == null) {
				className = LanguageItemDescription.class.getSimpleName();
			}
			cv.put("short_description", ((LanguageItemDescription)languageable).getShortDescription());
			cv.put("description", ((LanguageItemDescription)languageable).getDescription());			
		}
		
		if (className == null) {
			className = LanguageItemBasic.class.getSimpleName();
		}
		
		// language_id holds the model's getId, the content language; checkAndCleanLanguages and
		// checkContentForLanguage filter on this column.
		cv.put("language_id", languageable.getId());
		cv.put("name", languageable.getName());
		// selectLanguageable compares this simple class name to decide which model class to build
		// when reading the row back.
		cv.put("class_name", className);
		
		ret = db.insert("Languageable", null, cv);
		
		return ret;
	}


	/**
	 * Inserts module_id and lang_id pair into ModuleLanguageable table, but does not insert duplicates.
	 * @param moduleId
	 * @param langId
	 * @return True if inserted or found.
	 */
	private boolean insertModuleLanguageable(long moduleId, long langId) {
		// check if module_id + lang_id already here
		long[] ids = selectLanguageableIds(moduleId);
		// Scans the module's existing links for this lang id; a match returns true without
		// inserting anything.
		for (long id : ids) {
			if (langId == id) {
				return true;
			}
		}
		
		boolean ret;
		ContentValues values = new ContentValues();
		values.put("module_id", moduleId);
		values.put("lang_id", langId);
		// Counts the insert as a success only for a positive row id, since insert reports failure
		// as -1.
		ret = db.insert("ModuleLanguageable", null, values) > 0;
		return ret;
	}
	
	/**
	 * Adds one Dependence row per target id and returns how many inserts succeeded; for example
	 * targets {4, 7} give 2 when both rows go in. A null array inserts nothing and returns 0.
	 */
	private int insertDependencies(long moduleIdFrom, long[] moduleIdsTo) {
		int i = 0;
		if (moduleIdsTo != null) {
			for (long mIdTo : moduleIdsTo) {
				ContentValues values = new ContentValues();
				values.put("module_id_from", moduleIdFrom);
				values.put("module_id_to", mIdTo);
				i += db.insert("Dependence", null, values) > 0? 1 : 0;
			}
		}
		return i;
	}
	
	/**
	 * Removes every outgoing dependency of the module and returns the number of rows deleted.
	 */
	private int deleteDependencies(long moduleIdFrom) {
		return db.delete("Dependence", 
			String.format("module_id_from = %1$d", moduleIdFrom), null);
	}
	
	/**
	 * Links a module to an item, returning true when the link already existed or was inserted;
	 * null arguments return false without touching the database.
	 */
	private boolean insertModuleItem(HotelModule module, ModuleItemBasic item) {
		if (module == null || item == null)
			return false;
		
		// check if item belonged to module already linked
		Cursor cursor = db.query("ModuleItem", 
			new String[] { "module_id" }, 
			String.format("module_id = %1$d AND module_type_id = %2$d AND item_id = %3$d", 
					module.getId(), module.getTypeId(), item.getId()), 
			null, null, null, null);
		// The finally block closes the cursor even on the early return, which fires as soon as one
		// matching link exists.
		try {
			if (cursor.moveToFirst()) {
				return true;
			}
		} finally {cursor.close();}
		
		boolean ret;
		ContentValues values = new ContentValues();
		values.put("module_id", module.getId());
		values.put("item_id", item.getId());
		values.put("module_type_id", module.getTypeId());
		ret = db.insert("ModuleItem", null, values) >= 0;
		
		return ret;
	}
	
	/**
	 * Rewrites one item under the given module type. It first removes the old Location, language
	 * texts and image links, then builds a fresh Item row whose columns depend on the item's
	 * runtime class, inserting texts, image links and missing Asset records along the way; the
	 * Item row itself is replaced last. A null item is ignored.
	 */
	private void insertOrUpdateItem(long moduleTypeId, ModuleItemBasic mItem) {
		
		if (mItem == null) {
			return;
		}
		
		// delete prev data
		long locId = selectLocationIdForItem(moduleTypeId, mItem.getId());
		// The location id is read from the Item row that still exists at this point, so the old
		// Location is found and removed before that row is replaced; only Info and Places types
		// yield an id, others give -1.
		deleteLocation(locId);
		
		long[] langIds = selectLanguageableIds(moduleTypeId, mItem.getId());
		// Same order as in updateModule: texts are deleted by the ids read from the join table,
		// then the join rows themselves.
		for (long langId : langIds) {
			deleteLanguageable(langId);
		}
		deleteItemLanguageable(moduleTypeId, mItem.getId());
		
		// Only the ItemAsset links are removed; the Asset records they point to stay cached.
		deleteItemAsset(moduleTypeId, mItem.getId());
		
		// insert item
		ContentValues values;		
		// Collects icons and images whose URLs go into the Item row itself; each is offered to
		// insertAssetLastChance before the row is written.
		List<ImageAsset> assetsToCheck = new ArrayList<ImageAsset>();
		
		values = new ContentValues();
		values.put("id", mItem.getId());
		values.put("module_type_id", moduleTypeId);
		
		// ModuleItemPlace is tested first and ModuleItemInfo inside it, so an Info item takes the
		// Place path plus its social-account columns and image list; a class matched by no branch
		// still gets a row holding only id and module_type_id.
		if (mItem instanceof ModuleItemPlace) {
						
			if (mItem instanceof ModuleItemInfo) {
				values.put("facebook", ((ModuleItemInfo) mItem).getFacebookAccount());
				values.put("twitter", ((ModuleItemInfo) mItem).getTwitterAccount());
				values.put("tripadvisor", ((ModuleItemInfo) mItem).getTripAdvisorAccount());
				
				// Image links for Info items are written here because the shared Place code below
				// stores no images.
				insertAssetsForItem(moduleTypeId, mItem.getId(), ((ModuleItemInfo) mItem).getImages());
			
			}
			
			values.put("email", ((ModuleItemPlace) mItem).getEmail());
			values.put("website", ((ModuleItemPlace) mItem).getWebsite());
			// getPhoneNumber is dereferenced directly, so Place items need a phone number object;
			// callability is stored as 1 or 0.
			values.put("phone_number", ((ModuleItemPlace) mItem).getPhoneNumber().number);
			values.put("is_ph_callable", ((ModuleItemPlace) mItem).getPhoneNumber().isCallable ? 1 : 0);

			// A new Location row is inserted on every rewrite; a null location stores -1 here,
			// which selectLocation later finds no row for and turns into null.
			values.put("location_id", 
					insertLocation(((ModuleItemPlace) mItem).getLocation()));	

			// Each text gets a new Languageable row linked through ItemLanguageable under this
			// type and item id.
			for (LanguageItemBasic lang : ((ModuleItemPlace) mItem).getLanguages()) {
				insertLanguageableForItem(moduleTypeId, mItem.getId(), lang);
			}
		} else if (mItem instanceof ModuleItemOffer) {
			values.put("email", ((ModuleItemOffer) mItem).getEmail());
			values.put("website", ((ModuleItemOffer) mItem).getWebsite());
			values.put("phone_number", ((ModuleItemOffer) mItem).getPhoneNumber().number);
			values.put("is_ph_callable", ((ModuleItemOffer) mItem).getPhoneNumber().isCallable ? 1 : 0);
			
			// The boolean status is stored as 1 or 0; selectItem reads any value above zero as
			// true.
			values.put("offer_status", ((ModuleItemOffer) mItem).getStatus() ? 1 : 0);
			
			// An icon's URL goes into icon_small and the asset is queued for caching; without an
			// icon the text "noimage" is stored instead.
			if (((ModuleItemOffer) mItem).getIconSmall() != null) {
				assetsToCheck.add(((ModuleItemOffer) mItem).getIconSmall());
				values.put("icon_small", 
					((ModuleItemOffer) mItem).getIconSmall().getLink().toExternalForm());
			} else {
				values.put("icon_small", "noimage");
			}
			
			for (LanguageItemBasic lang : ((ModuleItemOffer) mItem).getLanguages()) {
				insertLanguageableForItem(moduleTypeId, mItem.getId(), lang);
			}
			
			insertAssetsForItem(moduleTypeId, mItem.getId(), ((ModuleItemOffer) mItem).getImages());
		} else if (mItem instanceof ModuleItemFacility) {
			values.put("phone_number", ((ModuleItemFacility) mItem).getPhoneNumber().number);
			values.put("is_ph_callable", ((ModuleItemFacility) mItem).getPhoneNumber().isCallable ? 1 : 0);
			// The internal phone number is stored as given, separately from the callable external
			// number.
			values.put("phone_internal", ((ModuleItemFacility) mItem).getPhoneNumberInternal());
			
			if (((ModuleItemFacility) mItem).getIconSmall() != null) {
				assetsToCheck.add(((ModuleItemFacility) mItem).getIconSmall());
				values.put("icon_small", 
					((ModuleItemFacility) mItem).getIconSmall().getLink().toExternalForm());
			} else {
				values.put("icon_small", "noimage");
			}
			
			for (LanguageItemBasic lang : ((ModuleItemFacility) mItem).getLanguages()) {
				insertLanguageableForItem(moduleTypeId, mItem.getId(), lang);
			}

			insertAssetsForItem(moduleTypeId, mItem.getId(), ((ModuleItemFacility) mItem).getImages());
		} else if (mItem instanceof ModuleItemPhone) {
			values.put("phone_number", ((ModuleItemPhone) mItem).getPhoneNumber().number);
			values.put("is_ph_callable", ((ModuleItemPhone) mItem).getPhoneNumber().isCallable ? 1 : 0);

			for (LanguageItemBasic lang : ((ModuleItemPhone) mItem).getLanguages()) {
				insertLanguageableForItem(moduleTypeId, mItem.getId(), lang);
			}
		} else if (mItem instanceof ModuleItemRoom) {
			values.put("rate", ((ModuleItemRoom) mItem).getRate());
			
			if (((ModuleItemRoom) mItem).getIconSmall() != null) {
				assetsToCheck.add(((ModuleItemRoom) mItem).getIconSmall());
				values.put("icon_small", 
					((ModuleItemRoom) mItem).getIconSmall().getLink().toExternalForm());
			} else {
				values.put("icon_small", "noimage");
			}
			
			for (LanguageItemBasic lang : ((ModuleItemRoom) mItem).getLanguages()) {
				insertLanguageableForItem(moduleTypeId, mItem.getId(), lang);
			}
			
			insertAssetsForItem(moduleTypeId, mItem.getId(), ((ModuleItemRoom) mItem).getImages());
		} else if (mItem instanceof ModuleItemFAQ) {
			if (((ModuleItemFAQ) mItem).getIconSmall() != null) {
				assetsToCheck.add(((ModuleItemFAQ) mItem).getIconSmall());
				values.put("icon_small", 
					((ModuleItemFAQ) mItem).getIconSmall().getLink().toExternalForm());
			} else {
				values.put("icon_small", "noimage");
			}
			
			for (LanguageItemBasic lang : ((ModuleItemFAQ) mItem).getLanguages()) {
				insertLanguageableForItem(moduleTypeId, mItem.getId(), lang);
			}
			
			insertAssetsForItem(moduleTypeId, mItem.getId(), ((ModuleItemFAQ) mItem).getImages());
		} else if (mItem instanceof ModuleItemWeb) {
			// ModuleItemWuBook is checked inside the Web branch, so a WuBook item stores its
			// lang_arg_name and then the website and action type it shares with plain web items.
			if (mItem instanceof ModuleItemWuBook) {
				values.put("lang_arg_name", ((ModuleItemWuBook) mItem).getLangArgName());
			}
			values.put("website", ((ModuleItemWeb) mItem).getWebsite());
			// The action type is kept as its string form and handed back to the ModuleItemWeb or
			// ModuleItemWuBook constructor in selectItem.
			values.put("action_type", ((ModuleItemWeb) mItem).getActionTypeString());	
		} else if (mItem instanceof ModuleItemImage) {
			// getImage is dereferenced without a check, so image items need an image; only its URL
			// is kept in image_big, and the asset is queued for caching below.
			values.put("image_big", ((ModuleItemImage) mItem).getImage().getLink().toExternalForm());
			values.put("media_type", ((ModuleItemImage) mItem).getMediaType());

			for (LanguageItemBasic lang : ((ModuleItemImage) mItem).getLanguages()) {
				insertLanguageableForItem(moduleTypeId, mItem.getId(), lang);
				
			}			
			assetsToCheck.add(((ModuleItemImage) mItem).getImage());
		}
		
		// Runs after all branches so every queued icon or image gets an Asset record when it is
		// missing and has full metadata.
		for (ImageAsset asset : assetsToCheck) {
			insertAssetLastChance(asset);
		}
		
		// delete item with same id (if found)
		db.delete("Item", 
			String.format("id = %1$d AND module_type_id = %2$d", mItem.getId(), moduleTypeId), null);
			
		// Paired with the delete by id and module type just above, so each (id, module_type_id)
		// pair keeps a single Item row.
		db.insert("Item", null, values);
	}
	
	/**
	 * Returns the stored location_id of an item, but only for Info and Places module types; any
	 * other type, or a missing Item row, gives -1.
	 */
	private long selectLocationIdForItem(long moduleTypeId, long itemId) {
		Cursor cursor = db.query("Item", new String[] { "location_id" }, 
				String.format("id = %1$d AND module_type_id = %2$d", itemId, moduleTypeId), 
			null, null, null, null);
		
		try {
			if (cursor.moveToFirst()) {
				if (moduleTypeId == HotelModule.TYPE_ID_INFO || moduleTypeId == HotelModule.TYPE_ID_PLACES)
					return cursor.getLong(0);
			}
		} finally {
			cursor.close();
		}
		
		return -1;
	}

	/**
	 * Returns true when a Location row was deleted; an id of -1 removes nothing unless some row
	 * has that id.
	 */
	private boolean deleteLocation(long locId) {
		return  db.delete("Location", 
				String.format("id = %1$d", locId), null) > 0;
	}

	/**
	 * Item counterpart of the module lookup: returns the Languageable ids linked to one item of
	 * one module type, or an empty array.
	 */
	private long[] selectLanguageableIds(long moduleTypeId, long itemId) {
		long[] result = new long[0];
		Cursor cursor = db.query("ItemLanguageable", 
			new String[] { "lang_id" }, 
			String.format("item_id = %1$d AND module_type_id = %2$d", itemId, moduleTypeId), 
			null, null, null, null);
		if (cursor.moveToFirst()) {
			result = new long[cursor.getCount()];
			for (int i = 0; i < result.length; i++) {
				result[i] = cursor.getLong(0);
				cursor.moveToNext();
			}
		}
		cursor.close();
		
		return result;
	}
	
	private int deleteItemLanguageable(long moduleTypeId, long itemId) {
		return db.delete("ItemLanguageable", 
			String.format("item_id = %1$d AND module_type_id = %2$d", itemId, moduleTypeId), null);
	}

	
	/**
	 * Removes the item's image links only; Asset records are left in place.
	 */
	private int deleteItemAsset(long moduleTypeId, long itemId) {
		return db.delete("ItemAsset", 
				String.format("item_id = %1$d AND module_type_id = %2$d", itemId, moduleTypeId), null);
	}

	
	/**
	 * @param location
	 * @return Db row id of inserted record or -1 if location is null.
	 */
	private long insertLocation(PlaceLocation location) {
		if (location == null) {
			return -1;
		}
		long ret;
		ContentValues values = new ContentValues();
		values.put("latitude", location.getLatitude());
		values.put("longitude", location.getLongitude());
		// Returns the new row id so the caller can store it in the Item row's location_id.
		ret = db.insert("Location", null, values);
		return ret;
		
	}	
	

	/**
	 * Same two steps as for modules: insert the text, then link it to the item only when a
	 * positive row id came back.
	 */
	private boolean insertLanguageableForItem(long moduleTypeId, long itemId, LanguageItemBasic languageable) {
		boolean result = false;
		
		long langId = insertLanguageable(languageable);
		if (langId > 0) {
			result = insertItemLanguageable(moduleTypeId, itemId, langId);
		}
		
		return result;
	}

	/**
	 * Inserts item and lang_id pair into ItemLanguageable table, but does not insert duplicates.
	 * @param moduleTypeId
	 * @param itemId
	 * @param langId
	 * @return True if inserted or found.
	 */
	private boolean insertItemLanguageable(long moduleTypeId, long itemId, long langId) {
		// check if item + lang_id already here
		long[] ids = selectLanguageableIds(moduleTypeId, itemId);
		// Returns true early when this lang id is already linked to the item, so no duplicate join
		// row is added.
		for (long id : ids) {
			if (langId == id) {
				return true;
			}
		}
		
		boolean ret;
		ContentValues values = new ContentValues();
		values.put("module_type_id", moduleTypeId);
		values.put("item_id", itemId);
		values.put("lang_id", langId);
		
		ret = db.insert("ItemLanguageable", null, values) > 0;
		return ret;
	}
	
	/**
	 * 
	 * @param assets
	 * @return Actually inserted links.
	 */
	private int insertAssetsForItem(long moduleTypeId, long itemId, List<ImageAsset> assets) {
		int ret = 0;
		
		if (assets == null) {
			return ret;
		}
		
		for (ImageAsset asset : assets) {
			if (asset == null) {
				continue;
			}
			AppUtils.logDebug("Insert asset for Item: moduleTypeId=" + moduleTypeId
					+ ";  itemId=" + itemId + ";  asset=" + asset.toString());
			
			boolean check = true;
			// Cached assets skip insertAssetLastChance and keep check true, so they are always
			// linked.
			if (!checkAssetCached(asset.getLink())) {
				check = insertAssetLastChance(asset);
			}
			if (check) {					
				ContentValues values = new ContentValues();
				values.put("module_type_id", moduleTypeId);			
				values.put("item_id", itemId);			
				values.put("asset_url", asset.getLink().toExternalForm());

				long rowId = db.insert("ItemAsset", null, values);	
				
				// Only positive row ids count toward the returned number of inserted links.
				if (rowId > 0) {
					ret++;
				}
			}
		}
		
		return ret;
	}
	

	/**
	 * Removes a module's items and then its Module row. The type id is read first because
	 * ModuleItem links and Item rows are keyed by module type; when no Module row exists the
	 * method returns false and deletes nothing. Returns whether the Module row was deleted.
	 */
	public boolean deleteModule(long moduleId, AssetCacher assetCacher) {
		long moduleTypeId;
		
		Cursor cursor = db.query("Module", new String[] { "type_id", "icon_small" }, 
			String.format("id = %1$d", moduleId), null, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				moduleTypeId = cursor.getLong(0);
				
				// check module icon link
				try {
					new URL(cursor.getString(1));
				} catch (Exception e) {}
				
			} else {
				return false;
			}
			
		} finally {
			cursor.close();
		}
		
		// remove each module-item
		long[] itemIds = selectItemIdsForModule(moduleId, moduleTypeId);
		// Each linked item goes through deleteItem, which also clears its location, texts and
		// image links.
		for (long itemId : itemIds) {
			deleteItem(moduleTypeId, itemId, assetCacher);
		}
		
		return db.delete("Module", String.format("id = %1$d", moduleId), null) > 0;
	}

	/**
	 * Returns the item ids linked to the module under its type, sorted by item_id, or an empty
	 * array.
	 */
	private long[] selectItemIdsForModule(long moduleId, long moduleTypeId) {
		long[] ids = new long[0];
		Cursor cursor = db.query("ModuleItem", new String[] { "item_id" },
			String.format("module_id = %1$d AND module_type_id = %2$d", moduleId, moduleTypeId), null, null, null, 
			"item_id"
			);
		
		if (cursor.moveToFirst()) {
			ids = new long[cursor.getCount()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = cursor.getLong(0);
				cursor.moveToNext();
			}
		}
		cursor.close();
		
		return ids;
	}

	/**
	 * 
	 * @param moduleTypeId
	 * @param itemId
	 * @param assetCacher If not null, links of the item's images are collected.
	 * @return True if the item row was deleted.
	 */
	public boolean deleteItem(long moduleTypeId, long itemId, AssetCacher assetCacher) {
		// remove connected Location, Languageable, ItemAsset
		long locId = selectLocationIdForItem(moduleTypeId, itemId);
		// The Location id is read from the Item row, so this cleanup has to run before the Item
		// row is deleted at the end.
		deleteLocation(locId);
		
		long[] langIds = selectLanguageableIds(moduleTypeId, itemId);
		for (long langId : langIds) {
			deleteLanguageable(langId);
		}
		deleteItemLanguageable(moduleTypeId, itemId);
		// Only the image links go; the cached Asset records stay.
		deleteItemAsset(moduleTypeId, itemId);
		
		if (assetCacher != null) {
			Cursor cursor = db.query("Item", 
				new String[] { "icon_small", "image_small", "image_big" }, 
				String.format("id = %1$d AND module_type_id = %2$d", itemId, moduleTypeId), 
				null, null, null, null);
			List<URL> links = new ArrayList<URL>();
			if (cursor.moveToFirst()) {
				do {
					for (int i = 0; i < 3; i++) {
						try {
							links.add(new URL(cursor.getString(i)));
						} catch (Exception e) {}
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
			
		}
		
		return db.delete("Item", 
			String.format("id = %1$d AND module_type_id = %2$d", itemId, moduleTypeId), null)
				> 0;
	}

	/**
	 * Delete any language not from given <i>contentLanguages</i>
	 * @param contentLanguages
	 * @return Amount of deleted items.
	 */
	public int checkAndCleanLanguages(List<ContentLanguageDescriptor> contentLanguages) {
		Cursor cursor = null;
		
		try {
			// ids of available content languages
			long[] allAvailLangIds = new long[contentLanguages.size()];
			int i = 0;
			// Copies the allowed language ids into an array; an empty list leaves it empty, so
			// every Languageable row is then marked for deletion.
			for (ContentLanguageDescriptor ld : contentLanguages) {
				allAvailLangIds[i++] = ld.getLanguageId();
			}
			
			// all languages in db for content (not UI)
			List<Map<Character, Long>> allLangSignatures = new ArrayList<Map<Character,Long>>();
			cursor = db.query("Languageable", 
				new String[] { "id", "language_id" }, null, null, null, null, null);
			// Every Languageable row is read, each kept as a small map with 'I' for the row id and
			// 'L' for its language_id.
			if (cursor.moveToFirst()) {
				do {
					Map<Character, Long> m = new HashMap<Character, Long>();
					m.put('I', cursor.getLong(0));
					m.put('L', cursor.getLong(1));
					allLangSignatures.add(m);
				} while (cursor.moveToNext());
			}
			
			List<Long> idsToDelete = new ArrayList<Long>();
			
			// Linear scan per row; with allowed ids {1, 2}, a row with language_id 3 is marked and
			// one with language_id 2 is kept.
			for (Map<Character, Long> m : allLangSignatures) {
				long id = m.get('I');
				long langId = m.get('L');
				boolean here = false;
				for (i = 0; i < allAvailLangIds.length; i++) {
					if (allAvailLangIds[i] == langId) {
						here = true;
						break;
					}
				}
				// if language corresponding to item is absent in site languages
				if (!here) {
					idsToDelete.add(id);
				}
			}
			
			int n1 = 0, n2 = 0, n3 = 0;
			// For each marked id the join rows are deleted before the Languageable row they
			// reference; the return value counts only the Languageable rows removed.
			for (Long id : idsToDelete) {
				n1 += db.delete("ModuleLanguageable", 
					String.format("lang_id = %1$d", id), null);
				
				n2 += db.delete("ItemLanguageable",
					String.format("lang_id = %1$d", id), null);
				
				n3 += db.delete("Languageable", 
					String.format("id = %1$d", id), null);
			}
			
			return n3;
			
		} finally {
			// The cursor is opened inside try, so it is still null here if reading
			// contentLanguages threw first.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * 
	 * @param langId
	 * @return True if any item found with provided language id.
	 */
	public boolean checkContentForLanguage(long langId) {
		Cursor cursor = null;
		try {
			cursor = db.query("Languageable", 
				new String[] { "id" }, 
				String.format("language_id = %d", langId), 
				null, null, null, null);
			
			// Counts matching rows without reading them; any Languageable row with this
			// language_id, whether linked to a module or an item, makes the result true.
			return cursor.getCount() > 0;
			
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Loads every module in full, items included, in ascending module_order; each module costs
	 * several further queries through selectModule.
	 */
	public List<HotelModule> selectModules() {
		long[] ids = selectModuleIds();
		List<HotelModule> result = new ArrayList<HotelModule>(ids.length);
		for (long id : ids) {
			result.add(selectModule(id));
		}
		return result;
	}

	/**
	 * Ids come back sorted by module_order, the order selectModules keeps.
	 */
	private long[] selectModuleIds() {
		long[] ids = new long[0];
		Cursor cursor = db.query("Module", new String[] { "id" }, 
			null, null, null, null, "module_order");
		if (cursor.moveToFirst()) {
			ids = new long[cursor.getCount()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = cursor.getLong(0);
				cursor.moveToNext();
			}
		}
		cursor.close();
		
		return ids;
	}

	/**
	 * Returns the modules that list the given module as a dependency, each loaded in full.
	 */
	public List<HotelModule> selectDependModules(long moduleId) {
		long[] ids = selectDependModuleIds(moduleId);
		List<HotelModule> result = new ArrayList<HotelModule>(ids.length);
		for (long id : ids) {
			result.add(selectModule(id));
		}
		return result;
	}

	/**
	 * @param moduleId
	 * @return Ids of modules which depend on the given module.
	 */
	private long[] selectDependModuleIds(long moduleId) {
		long[] ids = new long[0];
		// Matches on module_id_to and returns module_id_from: the reverse of the lookup
		// selectModule does for a module's own dependencies.
		Cursor cursor = db.query("Dependence", new String[] { "module_id_from" }, 
			String.format("module_id_to = %d", moduleId), 
			null, null, null, null);
		if (cursor.moveToFirst()) {
			ids = new long[cursor.getCount()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = cursor.getLong(0);
				cursor.moveToNext();
			}
		}
		cursor.close();
		
		return ids;
	}

	/**
	 * Rebuilds one module with its dependencies, language texts and items, or returns null when no
	 * Module row has this id.
	 */
	public HotelModule selectModule(long moduleId) {
		HotelModule hModule = null;
		
		String[] columns = new String[] {"type_id", // [0] 
				"visible_homescreen", // [1] 
				"published", // [2]
				"module_order", // [3]
				"icon_small" //[4]
				};
		Cursor cursor = db.query("Module", columns,	
			String.format("id = %d", moduleId), 
			null, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				hModule = new HotelModule();
				hModule.setId(moduleId);
				hModule.setTypeId(cursor.getLong(0));
				// Flags were stored as 1 or 0, so any positive value reads back as true.
				hModule.setVisibleAtHomescreen(cursor.getInt(1) > 0);
				hModule.setPublished(cursor.getInt(2) > 0);
				hModule.setOrder(cursor.getInt(3));
				// The icon is looked up in the Asset table by the stored text, giving null when no
				// Asset row has that URL.
				hModule.setIconSmall(selectAsset(cursor.getString(4)));
				// The first cursor is closed here and the variable reused for the dependency
				// query, so the finally block below closes whichever cursor is current.
				cursor.close();
				
				cursor = db.query("Dependence", 
					new String[] { "module_id_to" }, 
					String.format("module_id_from = %d", moduleId), 
					null, null, null, "module_id_to");
				// Dependencies are set only when at least one row exists, sorted by target id;
				// otherwise the model keeps whatever it had.
				if (cursor.moveToFirst()) {
					long[] dependIds = new long[cursor.getCount()];
					for (int i = 0; i < dependIds.length; i++) {
						dependIds[i] = cursor.getLong(0);
						cursor.moveToNext();
					}
					hModule.setDependencies(dependIds);
				}
			}
		} finally {
			cursor.close();
		}
		
		// select language descriptions for module
		if (hModule != null) {
			// Languages and items are loaded only when the Module row was found, after its cursor
			// is closed.
			long[] langIds = selectLanguageableIds(moduleId);
			hModule.setLanguages(selectLanguageablesBasic(langIds));
			
			// now select the rest of the module
			hModule.setItems(selectItemsForModule(hModule.getId()));
		}
		
		return hModule;
	}


	/**
	 * Keeps every non-null result of selectLanguageable, since every class it builds passes this
	 * check; ids with no row are dropped.
	 */
	private List<LanguageItemBasic> selectLanguageablesBasic(long[] langIds) {
		List<LanguageItemBasic> languages = new ArrayList<LanguageItemBasic>();
		LanguageItemBasic lang;
		for (long id : langIds) {
			if ((lang = selectLanguageable(id)) instanceof LanguageItemBasic) {
				languages.add(lang);
			}
		}
		return languages;
	}
	
	/**
	 * Keeps only texts that are LanguageItemDescription instances; rows rebuilt as plain
	 * LanguageItemBasic are left out.
	 */
	private List<LanguageItemDescription> selectLanguageablesDescription(long[] langIds) {
		List<LanguageItemDescription> languages = new ArrayList<LanguageItemDescription>();
		LanguageItemBasic lang;
		for (long id : langIds) {
			if ((lang = selectLanguageable(id)) instanceof LanguageItemDescription) {
				languages.add((LanguageItemDescription) lang);
			}			
		}
		return languages;
	}
	
	/**
	 * Filters like the Description variant, keeping LanguageItemTyped instances.
	 */
	private List<LanguageItemTyped> selectLanguageablesTyped(long[] langIds) {
		List<LanguageItemTyped> languages = new ArrayList<LanguageItemTyped>();
		LanguageItemBasic lang;
		for (long id : langIds) {
			if ((lang = selectLanguageable(id)) instanceof LanguageItemTyped) {
				languages.add((LanguageItemTyped) lang);
			}
		}
		return languages;
	}
	
	/**
	 * Filters like the Description variant, keeping LanguageItemAddressable instances.
	 */
	private List<LanguageItemAddressable> selectLanguageablesAddressable(long[] langIds) {
		List<LanguageItemAddressable> languages = new ArrayList<LanguageItemAddressable>();
		LanguageItemBasic lang;
		for (long id : langIds) {
			if ((lang = selectLanguageable(id)) instanceof LanguageItemAddressable) {
				languages.add((LanguageItemAddressable) lang);
			}
		}
		return languages;
	}
	
	/**
	 * Builds one language model from its Languageable row, choosing the class by the stored
	 * class_name, or returns null when no row has this id. Each richer class reads more columns:
	 * description and short description, then type name, then address.
	 */
	private LanguageItemBasic selectLanguageable(long id) {
		LanguageItemBasic result = null;

		String[] columns = new String[] { 
				"class_name", // [0]  
				"language_id", // [1] 
				"name", // [2] 
				"description", // [3] 
				"short_description", // [4] 
				"type_name", // [5] 
				"address" // [6] 
				};
		
		Cursor cursor = db.query("Languageable", 
			columns, String.format("id = %d", id), null, null, null, null);
		if (cursor.moveToFirst()) {
			
			String className = cursor.getString(0);
			// Names are compared with the simple class names insertLanguageable wrote, so renaming
			// a language class leaves older rows unmatched by this chain.
			if (className.equals(LanguageItemBasic.class.getSimpleName())) {
				result = new LanguageItemBasic();
			} else if (className.equals(LanguageItemDescription.class.getSimpleName())) {
				result = new LanguageItemDescription();
				((LanguageItemDescription)result).setDescription(cursor.getString(3));
				((LanguageItemDescription)result).setShortDescription(cursor.getString(4));
			} else if (className.equals(LanguageItemTyped.class.getSimpleName())) {
				result = new LanguageItemTyped();
				((LanguageItemTyped)result).setDescription(cursor.getString(3));
				((LanguageItemTyped)result).setShortDescription(cursor.getString(4));
				((LanguageItemTyped)result).setTypeName(cursor.getString(5));
			} else if (className.equals(LanguageItemAddressable.class.getSimpleName())) {
				result = new LanguageItemAddressable();
				((LanguageItemAddressable)result).setDescription(cursor.getString(3));
				((LanguageItemAddressable)result).setShortDescription(cursor.getString(4));
				((LanguageItemAddressable)result).setTypeName(cursor.getString(5));
				((LanguageItemAddressable)result).setAddress(cursor.getString(6));
			}
			
			// language_id is read with getInt and becomes the model id; name is common to every
			// class.
			result.setId(cursor.getInt(1));
			result.setName(cursor.getString(2));

		}
		cursor.close();
		
		return result;
	}

	/**
	 * 
	 * @param moduleId
	 * @return List of module's items, which are: {@link ModuleItemInfo}, 
	 * {@link ModuleItemOffer}, {@link ModuleItemPlace}, {@link ModuleItemImage},
	 * {@link ModuleItemFAQ}, {@link ModuleItemRoom}, {@link ModuleItemFacility},
	 * {@link ModuleItemPhone}, {@link ModuleItemWeb}, {@link ModuleItemWuBook}
	 */
	public List<ModuleItemBasic> selectItemsForModule(long moduleId) {
		List<ModuleItemBasic> mItems = new ArrayList<ModuleItemBasic>();

		Cursor cursor = db.query("ModuleItem", 
			new String[] { "module_type_id", "item_id" }, 
			String.format("module_id = %d", moduleId), null, null, null, null);
		
		try {
			if (cursor.moveToFirst()) {
				do {
					// Each link carries its module type, which selectItem needs to choose the
					// model class; when selectItem returns null for an unknown type or missing
					// Item row, that null is added as it is.
					ModuleItemBasic mItem = selectItem(cursor.getLong(0), cursor.getLong(1));
					mItems.add(mItem);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}

		return mItems;
	}
	
	/**
	 * Builds one item model from its Item row, picking the class from the module type id rather
	 * than any stored class name; returns null when the row is missing or the type is not handled.
	 */
	private ModuleItemBasic selectItem(long moduleTypeId, long itemId) {
		ModuleItemBasic mItem = null;

		// The cursor.getX(n) calls below rely on these positions, for example 12 is is_ph_callable
		// and 15 action_type, so inserting or reordering names shifts every read after the change.
		String[] columns = new String[] {"phone_number", "website", "email", "rate", "icon_small", "media_type", "image_small", "image_big", "offer_status", "location_id", "facebook", "twitter", "is_ph_callable", "tripadvisor", "phone_internal", "action_type", "lang_arg_name"};
		Cursor cursor = db.query("Item", columns, 
				String.format("module_type_id = %1$d AND id = %2$d", moduleTypeId, itemId), 
			null, null, null, "id");
		
		try {
			if (cursor.moveToFirst()) {				
				// Image URLs are read from ItemAsset only once the Item row exists; only the types
				// that keep an image list use them.
				List<String> imgUrls = selectItemAssetMappings(moduleTypeId, itemId);
				
				// The long type id is cast to int for the switch; gallery and image-container
				// types share one branch.
				switch((int)moduleTypeId) {
				case HotelModule.TYPE_ID_INFO:
					mItem = new ModuleItemInfo();
					((ModuleItemInfo) mItem).getPhoneNumber().number = cursor.getString(0);
					((ModuleItemInfo) mItem).getPhoneNumber().isCallable = cursor.getInt(12) == 1;

					((ModuleItemInfo) mItem).setWebsite(cursor.getString(1));
					((ModuleItemInfo) mItem).setEmail(cursor.getString(2));
					((ModuleItemInfo) mItem).setLocation(selectLocation(cursor.getLong(9)));
					((ModuleItemInfo) mItem).setLanguages(selectLanguageablesAddressable(selectLanguageableIds(moduleTypeId, itemId)));
					((ModuleItemInfo) mItem).setFacebookAccount(cursor.getString(10));
					((ModuleItemInfo) mItem).setTwitterAccount(cursor.getString(11));
					((ModuleItemInfo) mItem).setTripAdvisorAccount(cursor.getString(13));
					// Each URL is resolved through selectAsset, which gives null when no Asset row
					// has that URL, and that null is passed to addImage.
					for (String url : imgUrls) {
						((ModuleItemInfo) mItem).addImage(selectAsset(url));
					}
					break;
				case HotelModule.TYPE_ID_ROOMS:
					mItem = new ModuleItemRoom();
					((ModuleItemRoom) mItem).setLanguages(selectLanguageablesTyped(selectLanguageableIds(moduleTypeId, itemId)));
					((ModuleItemRoom) mItem).setIconSmall(selectAsset(cursor.getString(4)));
					((ModuleItemRoom) mItem).setRate(cursor.getInt(3));
					for (String url : imgUrls) {
						((ModuleItemRoom) mItem).addImage(selectAsset(url));
					}
					break;
				case HotelModule.TYPE_ID_FACILITIES:
					mItem = new ModuleItemFacility();
					((ModuleItemFacility) mItem).setLanguages(selectLanguageablesTyped(selectLanguageableIds(moduleTypeId, itemId)));
					((ModuleItemFacility) mItem).getPhoneNumber().number = cursor.getString(0);
					((ModuleItemFacility) mItem).getPhoneNumber().isCallable = cursor.getInt(12) == 1;
					((ModuleItemFacility) mItem).setPhoneNumberInternal(cursor.getString(14));
					((ModuleItemFacility) mItem).setIconSmall(selectAsset(cursor.getString(4)));
					for (String url : imgUrls) {
						((ModuleItemFacility) mItem).addImage(selectAsset(url));
					}
					break;
				// Places items get their location, texts and contact columns but no images, unlike
				// Info items built from the same columns.
				case HotelModule.TYPE_ID_PLACES:
					mItem = new ModuleItemPlace();
					((ModuleItemPlace) mItem).setLanguages(selectLanguageablesAddressable(selectLanguageableIds(moduleTypeId, itemId)));
					((ModuleItemPlace) mItem).setLocation(selectLocation(cursor.getLong(9)));
					((ModuleItemPlace) mItem).setEmail(cursor.getString(2));
					((ModuleItemPlace) mItem).setWebsite(cursor.getString(1));
					((ModuleItemPlace) mItem).getPhoneNumber().number = cursor.getString(0);
					((ModuleItemPlace) mItem).getPhoneNumber().isCallable = cursor.getInt(12) == 1;
					break;
				case HotelModule.TYPE_ID_TELEPHONES:
					mItem = new ModuleItemPhone();
					((ModuleItemPhone) mItem).getPhoneNumber().number = cursor.getString(0);
					((ModuleItemPhone) mItem).getPhoneNumber().isCallable = cursor.getInt(12) == 1;
					((ModuleItemPhone) mItem).setLanguages(selectLanguageablesDescription(selectLanguageableIds(moduleTypeId, itemId)));
					break;
				case HotelModule.TYPE_ID_OFFERS:
					mItem = new ModuleItemOffer();
					((ModuleItemOffer) mItem).getPhoneNumber().number = cursor.getString(0);
					((ModuleItemOffer) mItem).getPhoneNumber().isCallable = cursor.getInt(12) == 1;
					((ModuleItemOffer) mItem).setWebsite(cursor.getString(1));
					((ModuleItemOffer) mItem).setEmail(cursor.getString(2));
					((ModuleItemOffer) mItem).setStatus(cursor.getInt(8) > 0);
					((ModuleItemOffer) mItem).setLanguages(selectLanguageablesDescription(selectLanguageableIds(moduleTypeId, itemId)));
					((ModuleItemOffer) mItem).setIconSmall(selectAsset(cursor.getString(4)));
					for (String url : imgUrls) {
						((ModuleItemOffer) mItem).addImage(selectAsset(url));
					}
					break;
				case HotelModule.TYPE_ID_GALLERY:
				case HotelModule.TYPE_ID_IMAGE_CONTAINER:
					mItem = new ModuleItemImage(itemId);
					((ModuleItemImage) mItem).setImage(selectAsset(cursor.getString(7)));
					((ModuleItemImage) mItem).setMediaType(cursor.getString(5));
					((ModuleItemImage) mItem).setLanguages(selectLanguageablesDescription(selectLanguageableIds(moduleTypeId, itemId)));
					break;
				case HotelModule.TYPE_ID_WEB_CONTAINER:
					// Web items are built with the stored action type string; WuBook items below
					// also get lang_arg_name from index 16.
					mItem = new ModuleItemWeb(itemId, cursor.getString(15));
					((ModuleItemWeb) mItem).setWebsite(cursor.getString(1));
					break;
				case HotelModule.TYPE_ID_FAQ:
					mItem = new ModuleItemFAQ();
					((ModuleItemFAQ) mItem).setLanguages(selectLanguageablesDescription(selectLanguageableIds(moduleTypeId, itemId)));
					((ModuleItemFAQ) mItem).setIconSmall(selectAsset(cursor.getString(4)));
					for (String url : imgUrls) {
						((ModuleItemFAQ) mItem).addImage(selectAsset(url));
					}
					break;
				case HotelModule.TYPE_ID_WUBOOK:
					mItem = new ModuleItemWuBook(itemId, cursor.getString(16), cursor.getString(15));
					((ModuleItemWuBook) mItem).setWebsite(cursor.getString(1));
					break;
				// An unhandled type returns null at once; the finally block still closes the
				// cursor.
				default: return null;
				}
				// Sets the id for every class, including those whose constructor already received
				// it.
				mItem.setId(itemId);
			}
			
		} finally {
			cursor.close();
		}
		
		return mItem;
	}

	/**
	 * Returns null when no Location row has this id, which covers the -1 stored for items without
	 * a location; coordinates come back as floats.
	 */
	private PlaceLocation selectLocation(long locationId) {
		PlaceLocation l = null;
		String [] columns = new String[] { "latitude", "longitude" };
		Cursor cursor = db.query("Location", columns, String.format("id = %d", locationId),
				null, null, null, null);
		
		if (cursor.moveToFirst()) {
			l = new PlaceLocation(cursor.getFloat(0), cursor.getFloat(1));
		}
		
		cursor.close();
		return l;
	}

	/**
	 * Returns the stored image URLs of an item as text, in query order, without resolving them to
	 * assets.
	 */
	private List<String> selectItemAssetMappings(long moduleTypeId, long itemId) {
		List<String> result = new ArrayList<String>();
		Cursor cursor = db.query("ItemAsset", new String[] { "asset_url" },
				String.format("module_type_id = %1$d AND item_id = %2$d", moduleTypeId, itemId), 
			null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				result.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		cursor.close();

		return result;
	}

	/**
	 * Empties the nine hotel-content tables but leaves the Asset table, so cached image records
	 * survive a full content reset; it runs outside any transaction unless the caller opened one.
	 */
	public void clearHotelData() {
		db.delete("Module", null, null);
		db.delete("Item", null, null);
		db.delete("ModuleItem", null, null);
		db.delete("ModuleLanguageable", null, null);
		db.delete("ItemLanguageable", null, null);
		db.delete("ItemAsset", null, null);
		db.delete("Location", null, null);
		db.delete("Dependence", null, null);
		db.delete("Languageable", null, null);
	}
	
	/**
	 * Inserts one Asset record. With validateAsset set, the asset needs a link, a local path and a
	 * non-zero actual size; without it, any non-null asset is written. Returns true only for a
	 * positive row id.
	 */
	public boolean insertAssetMapping(ImageAsset asset, boolean validateAsset) {
		boolean ret = false;
		if (asset != null && (!validateAsset || 
				(asset.getLink() != null && asset.getLocalPath() != null && asset.getActualSize() != 0))) {
			ContentValues values = new ContentValues();
			values.put("url", asset.getLink().toExternalForm());
			values.put("localPath", asset.getLocalPath());
			values.put("actualSize", asset.getActualSize());
			values.put("parentType", asset.getParentType());
			values.put("assetType", asset.getAssetType());
			values.put("metaName", asset.getMetaName());
			values.put("metaSize", asset.getMetaSize());
			values.put("metaWidth", asset.getMetaWidth());
			values.put("metaHeight", asset.getMetaHeight());
			values.put("timeLoaded", asset.getTimeLoaded());
			
			if (db.insert("Asset", null, values) > 0) {
				ret = true;
			}
		}

		return ret;
	}
	
	/**
	 * Caches an asset record before its file exists: it is written only when its URL is not
	 * already in the Asset table and its link, asset type, parent type and positive metadata size,
	 * width and height are all present. Validation is skipped on insert, so localPath and
	 * actualSize go in as the asset holds them. An uncached asset with width 0, for example, is
	 * not written and the method returns false.
	 */
	public boolean insertAssetLastChance(ImageAsset asset) {
		boolean ret = false;
		
		if (asset != null && !checkAssetCached(asset.getLink())) {
			if (asset.getLink() != null && asset.getAssetType() != null &&
					asset.getParentType() != null && asset.getMetaSize() > 0 &&
					asset.getMetaHeight() > 0 && asset.getMetaWidth() > 0) {
				AppUtils.logDebug("Last chance to insert asset: " + asset.toString());
				ret = insertAssetMapping(asset, false);
			}
		}
		
		return ret;
	}

	/**
	 * Returns every Asset record, oldest timeLoaded first; a row whose URL text is malformed is
	 * logged and skipped without stopping the scan.
	 */
	public List<ImageAsset> selectAssets() {
		List<ImageAsset> assets = new ArrayList<ImageAsset>();
		
		String[] columns = new String[] { 
				"url", // [0]
				"localPath", // [1]
				"actualSize", // [2]
				"parentType", // [3]
				"assetType", // [4]
				"metaName", // [5]
				"metaSize", // [6]
				"metaWidth", // [7]
				"metaHeight", // [8]
				"timeLoaded" // [9]
				};
		Cursor cursor = db.query("Asset", columns, null, null, null, null, "timeLoaded");
		
		if (cursor.moveToFirst()) {		
			do {
				try {
					ImageAsset  asset = new ImageAsset(
							new URL(cursor.getString(0)),
							cursor.getString(3),
							cursor.getString(4),
							cursor.getString(5),
							cursor.getInt(6),
							cursor.getInt(7),
							cursor.getInt(8),
							cursor.getLong(9)
							);
					// actualSize and localPath are set after construction because the constructor
					// takes only the link and metadata fields.
					asset.setActualSize(cursor.getInt(2));
					asset.setLocalPath(cursor.getString(1));
					assets.add(asset);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		return assets;
	}

	/**
	 * Matches the URL's exact external form through a bound argument; a null URL returns false
	 * without querying.
	 */
	public boolean checkAssetCached(URL assetUrl) {
		if (assetUrl != null) {
			String[] columns = new String[] { "url" };
			String filter = "url = ?";
			Cursor cursor = db.query("Asset", columns, filter, 
				new String[] { assetUrl.toExternalForm() }, null, null, null);
			
			try {
				return cursor.getCount() > 0;
			} finally {
				cursor.close();
			}
		} else {
			return false;
		}
	}
	
	/**
	 * 
	 * @return Row count from table Asset
	 */
	public int selectAssetsCount() {		
		// Counts all Asset rows, whether or not their file has been stored.
		Cursor cursor = db.query("Asset", 
			new String[] { "url" }, 
			null, null, null, null, null);
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * Synchronized on this adapter, so concurrent callers on one instance run it one at a time;
	 * String.valueOf turns a null localPath into the text "null" before matching.
	 */
	public synchronized boolean checkAssetLocalPathExists(String localPath) {		
		Cursor cursor = db.query("Asset", new String[] { "url" }, 
				"localPath = ?", new String[] { String.valueOf(localPath) }, 
			null, null, null);
		
		boolean ret = cursor.getCount() > 0;
		
		cursor.close();
		return ret;
	}

	/**
	 * Looks up a cached record by its URL text and returns null for a null path or no match. If
	 * several rows share the URL, each is parsed in turn and the last one wins; a malformed URL
	 * sets the result to null for that row.
	 */
	public ImageAsset selectAsset(String assetPath) {
		ImageAsset  asset = null;
		
		if (assetPath != null) {
			String[] columns = new String[] { 
					"url", // [0]
					"localPath", // [1]
					"actualSize", // [2]
					"parentType", // [3]
					"assetType", // [4]
					"metaName", // [5]
					"metaSize", // [6]
					"metaWidth", // [7]
					"metaHeight", // [8]
					"timeLoaded" // [9]
					};
			String filter = "url = ?";
			Cursor cursor = db.query("Asset", columns, filter, new String[] { assetPath }, null, null, null);
			
			if (cursor.moveToFirst()) {
				do {
					try {
						asset = new ImageAsset(
								new URL(cursor.getString(0)),
								cursor.getString(3),
								cursor.getString(4),
								cursor.getString(5),
								cursor.getInt(6),
								cursor.getInt(7),
								cursor.getInt(8),
								cursor.getLong(9)
								);
						asset.setActualSize(cursor.getInt(2));
						asset.setLocalPath(cursor.getString(1));
						
					} catch (MalformedURLException e) {
						e.printStackTrace();
						asset = null;
					}
				} while (cursor.moveToNext());
			}
			
			cursor.close();
		}
		
		return asset;
	}

	/**
	 * Deletes the Asset record for this exact URL and returns whether one was removed; only the
	 * Asset table is changed.
	 */
	public boolean removeAsset(URL assetUrl) {
		if (assetUrl != null) {
			return db.delete("Asset", 
				"url = ?", new String[] { assetUrl.toExternalForm() }) > 0;
		}
		return false;
	}

	/**
	 * 
	 * @return Summary size of all assets physically stored in bytes. If no cached assets, return 0.
	 */
	public long selectAssetsOccupiedSpace() {
		// SUM is an aggregate, so the query returns a single row even when the table is empty.
		String[] columns = new String[] { "sum( actualSize )" };
		Cursor cursor = db.query("Asset", columns, null, null, null, null, null);

		try {
			if (cursor.moveToFirst()) {
				return cursor.getLong(0);
			}
			return 0;
			
		} finally {
			cursor.close();
		}
	}
}
