/*
 * Collects the changes found while processing a package as an ordered list of single-entry maps,
 * plus a flag for a changed language list.
 */
package com.callavio.hotelclient.transfer.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessingPackageResponse extends Response {
    /**
     * Each entry maps one key to ids: mod_upd and mod_del hold [moduleId], while item_upd and
     * item_del hold [itemId, moduleTypeId]. Call order is kept and duplicates are not removed.
     */
    private List<Map<String, long[]>> idsChangedList = new ArrayList<Map<String, long[]>>();

    private boolean languagesListChanged = false;

    public ProcessingPackageResponse() {
    }

    public List<Map<String, long[]>> getIdsChangedList() {
        // Returns the live list, so changes made by callers affect this object.
        return idsChangedList;
    }

    /**
     * Empties the list in place, so a list already returned by getIdsChangedList is seen empty
     * too.
     */
    public void clearIdsChangedList() {
        idsChangedList.clear();
    }

    public void putModuleIdForUpdate(long moduleId) {
        Map<String, long[]> pair = new HashMap<String, long[]>();
        pair.put("mod_upd", new long[]{moduleId});
        idsChangedList.add(pair);
    }

    public void putModuleIdForDelete(long moduleId) {
        Map<String, long[]> pair = new HashMap<String, long[]>();
        pair.put("mod_del", new long[]{moduleId});
        idsChangedList.add(pair);
    }

    public void putItemIdForUpdate(long itemId, long moduleTypeId) {
        Map<String, long[]> pair = new HashMap<String, long[]>();
        pair.put("item_upd", new long[]{itemId, moduleTypeId});
        idsChangedList.add(pair);
    }

    public void putItemIdForDelete(long itemId, long moduleTypeId) {
        Map<String, long[]> pair = new HashMap<String, long[]>();
        pair.put("item_del", new long[]{itemId, moduleTypeId});
        idsChangedList.add(pair);
    }
    
    @Override
    protected void updateCachedValues() {
    }

    public boolean isLanguagesListChanged() {
        return languagesListChanged;
    }

    public void setLanguagesListChanged(boolean languagesListChanged) {
        this.languagesListChanged = languagesListChanged;
    }
}
