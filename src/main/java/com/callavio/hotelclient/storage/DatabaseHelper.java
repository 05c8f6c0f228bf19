/*
 * Keeps one shared SQLite helper per process for a database named "hotel" at schema version 2. The
 * first open creates ten tables, and any version change drops them all and rebuilds them, so
 * stored rows do not survive an upgrade. Callers reach it through getInstance, and getContext
 * hands back the application context the helper was built with.
 */
package com.callavio.hotelclient.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "hotel";
	/**
	 * Raising this number makes onUpgrade run on existing installs, which throws away every stored
	 * row.
	 */
	private static final int DATABASE_VERSION = 2;
	private static DatabaseHelper mInstance;
	private Context mContext;
	
	/**
	 * Synchronized so two threads calling first at the same moment cannot build two helpers; later
	 * calls return the first instance whatever context they pass.
	 */
	public static synchronized DatabaseHelper getInstance(Context context) {
		if (mInstance == null) {
			// The application context is kept rather than the caller's, so the singleton holds no
			// reference to a short-lived component.
			mInstance = new DatabaseHelper(context.getApplicationContext());
		}
		return mInstance;
	}
	
	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}
	
	public Context getContext() {
		return mContext;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Module\t\t\t(id INTEGER PRIMARY KEY, type_id INTEGER, "
				+ "visible_homescreen INTEGER, published INTEGER, module_order INTEGER, icon_small TEXT);");
		// Items are keyed by id together with module type, so one id may appear once per module
		// type; the ModuleItem, ItemLanguageable and ItemAsset tables carry both columns for that
		// reason.
		db.execSQL("CREATE TABLE Item\t\t\t(id INTEGER, module_type_id INTEGER, "
				+ "phone_number TEXT, is_ph_callable INTEGER, phone_internal TEXT, website TEXT, email TEXT, "
				+ "rate INTEGER, icon_small TEXT, media_type TEXT, image_small TEXT, image_big TEXT, offer_status INTEGER, "
				+ "location_id INTEGER, facebook TEXT, twitter TEXT, tripadvisor TEXT, action_type TEXT, lang_arg_name TEXT, "
				+ "PRIMARY KEY(id, module_type_id));");
		db.execSQL("CREATE TABLE ModuleItem\t\t\t(module_id INTEGER, item_id INTEGER, module_type_id INTEGER, "
				+ "PRIMARY KEY(module_id, item_id, module_type_id));");
		db.execSQL("CREATE TABLE ModuleLanguageable\t(module_id INTEGER, lang_id INTEGER, "
				+ "PRIMARY KEY(module_id, lang_id));");
		db.execSQL("CREATE TABLE ItemLanguageable\t(item_id INTEGER, module_type_id INTEGER, lang_id INTEGER, "
				+ "PRIMARY KEY(item_id, module_type_id, lang_id));");
		db.execSQL("CREATE TABLE ItemAsset\t\t\t(item_id INTEGER, module_type_id INTEGER, asset_url TEXT, "
				+ "PRIMARY KEY(item_id, module_type_id, asset_url));");
		db.execSQL("CREATE TABLE Location\t\t(id INTEGER PRIMARY KEY, latitude REAL, longitude REAL);");
		db.execSQL("CREATE TABLE Asset\t\t\t(url TEXT PRIMARY KEY, localPath TEXT, actualSize INTEGER, parentType TEXT, "
				+ "assetType TEXT, metaName TEXT, metaSize INTEGER, metaWidth INTEGER, metaHeight INTEGER, timeLoaded INTEGER);");
		db.execSQL("CREATE TABLE Dependence\t\t(module_id_from INTEGER, module_id_to INTEGER, "
				+ "PRIMARY KEY(module_id_from, module_id_to));");
		db.execSQL("CREATE TABLE Languageable\t(id INTEGER PRIMARY KEY, class_name TEXT, language_id INTEGER, name TEXT, "
				+ "description TEXT, short_description TEXT, type_name TEXT, address TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every table is dropped for any old and new version pair, then onCreate builds the
		// current schema; IF EXISTS lets this run even when a table was never created.
		db.execSQL("DROP TABLE IF EXISTS Module");
		db.execSQL("DROP TABLE IF EXISTS Item");
		db.execSQL("DROP TABLE IF EXISTS ModuleItem");
		db.execSQL("DROP TABLE IF EXISTS ModuleLanguageable");
		db.execSQL("DROP TABLE IF EXISTS ItemLanguageable");
		db.execSQL("DROP TABLE IF EXISTS ItemAsset");
		db.execSQL("DROP TABLE IF EXISTS Location");
		db.execSQL("DROP TABLE IF EXISTS Asset");
		db.execSQL("DROP TABLE IF EXISTS Dependence");
		db.execSQL("DROP TABLE IF EXISTS Languageable");
		onCreate(db);
	}
}
