/*
 * Works on DatabaseAdapter's private SQLiteDatabase, reached by reflection in setUp. It checks
 * text-bound query keys, that selectModule closes every cursor it opens, and that AssetCacher's
 * trimming deletes files. Rows are inserted straight through db, so only the read or cache call
 * under test goes through the app's code.
 */
package com.callavio.hotelclient.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.callavio.imgloader.ImageAsset;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.launcher.AppHost;

/** The database and the asset file cache. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private DatabaseAdapter adapter;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        // Created only for its effect before the adapter is built; the instance is not kept.
        new AppHost();
        adapter = new DatabaseAdapter(RuntimeEnvironment.getApplication());
        // Reflection reads the private field named "db", so renaming that field breaks every test
        // here.
        Field field = DatabaseAdapter.class.getDeclaredField("db");
        field.setAccessible(true);
        db = (SQLiteDatabase) field.get(adapter);
    }

    @Test
    public void itemRowsAreFoundByTheirKeyGivenAsText() {
        ContentValues values = new ContentValues();
        values.put("id", 7L);
        values.put("module_type_id", 3L);
        db.insert("Item", null, values);

        // The stored keys are longs while the bound arguments are the strings "7" and "3"; the
        // test needs the row found all the same.
        Cursor cursor = db.query("Item", new String[] { "id" }, "id = ? AND module_type_id = ?", new String[] { "7", "3" }, null, null, null);
        try {
            assertEquals(1, cursor.getCount());
        } finally {
            cursor.close();
        }
    }

    @Test
    public void selectModuleClosesEveryCursorItOpens() throws Exception {
        List<Cursor> opened = new ArrayList<>();
        // Replacing the database's private cursor factory records every cursor it creates; the
        // lambda still builds an ordinary SQLiteCursor.
        Field factory = SQLiteDatabase.class.getDeclaredField("mCursorFactory");
        factory.setAccessible(true);
        factory.set(db, (SQLiteDatabase.CursorFactory) (database, driver, table, query) -> {
            Cursor c = new SQLiteCursor(driver, table, query);
            opened.add(c);
            return c;
        });
        ContentValues values = new ContentValues();
        values.put("id", 5L);
        values.put("type_id", 1L);
        values.put("icon_small", "noimage");
        db.insert("Module", null, values);

        assertNotNull(adapter.selectModule(5));
        // Without this check, an empty list would let the loop below pass without testing
        // anything.
        assertFalse(opened.isEmpty());
        for (Cursor c : opened) {
            assertTrue(c.isClosed());
        }
    }

    /** Trimming the cache back to its limit removes the oldest asset's file as well as its row. */
    @Test
    public void trimmingTheCacheDeletesTheEvictedFiles() throws Exception {
        // The limit is 10 and each asset is 8 bytes. The second put brings the total to 16, so one
        // asset is evicted, leaving 8.
        AssetCacher cacher = new AssetCacher(10, adapter);
        // The two assets differ only in URL, file name and last argument; this one is the older.
        ImageAsset older = new ImageAsset(new URL("http://127.0.0.1/img/a.png"), null, null, "a.png", 8, 1, 1, 1L);
        ImageAsset newer = new ImageAsset(new URL("http://127.0.0.1/img/b.png"), null, null, "b.png", 8, 1, 1, 2L);
        assertTrue(cacher.put(older, new byte[8], false, true));
        assertTrue(cacher.put(newer, new byte[8], false, true));

        assertNull(adapter.selectAsset("http://127.0.0.1/img/a.png"));
        // Eviction must remove the file on disk too, not only the database row checked above.
        assertFalse(new File(older.getLocalPath()).exists());
        assertTrue(new File(newer.getLocalPath()).exists());
        assertEquals(8, cacher.occupiedSpace());
    }
}
