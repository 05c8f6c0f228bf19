/*
 * Models a contactable place with an optional location and addressable per-language entries, and
 * converts it to and from JSON. fromJson builds every value into locals and overwrites the fields
 * only at the end, and toJson writes the same keys. updateLanguageDependantFields resolves the
 * active entry for usedLangId and copies its type name into typeName.
 */
package com.callavio.hotelclient.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleItemPlace extends ModuleItemContactable  {
    /**
     * May be null, and toJson then omits the location key.
     */
    protected PlaceLocation location;
    /**
     * Protected so that subclasses can read it and replace it directly, as their fromJson does.
     */
    protected List<LanguageItemAddressable> languages = new ArrayList<LanguageItemAddressable>();

    public ModuleItemPlace() {
    }

    public ModuleItemPlace(String strJson) {
        if (!fromJson(strJson)) {
            throw new IllegalArgumentException("Bad JSON representation of ModuleItemPlace - " + strJson);
        }
    }

    public PlaceLocation getLocation() {
        return location;
    }

    /**
     * Compares by reference; null is accepted and clears the location.
     */
    public void setLocation(PlaceLocation location) {
        if (this.location != location) {
            this.location = location;
            wasChanged = true;
        }
    }

    public List<LanguageItemAddressable> getLanguages() {
        return languages;
    }

    public void setLanguages(List<LanguageItemAddressable> languages) {
        if (this.languages != languages) {
            this.languages = languages;
            wasChanged = true;
        }
    }

    @Override
    protected void updateCachedValues() {
    }

    @Override
    protected void updateLanguageDependantFields() {
        this.usedLanguageable = LanguageItemAddressable.findLanguageableAddressableById(languages, usedLangId);
        // The found entry is cast back to LanguageItemAddressable to read its type name; with no
        // match, typeName becomes null instead of keeping the old name.
        this.typeName = (this.usedLanguageable!=null) ? ((LanguageItemAddressable)usedLanguageable).getTypeName() : null;
    }

    @Override
    public boolean fromJson(String strJson) {
        try {
            JSONObject jObj = new JSONObject(strJson);

            long id = jObj.getLong("id");
            PhoneNumber phNum = new PhoneNumber(jObj.getJSONObject("phoneNumber"));
            // phoneNumberInternal, website and email are required: getString throws when a key is
            // missing or holds JSON null.
            String phNumInt = jObj.getString("phoneNumberInternal");
            String web = jObj.getString("website");
            String email = jObj.getString("email");

            PlaceLocation locat = null;
            JSONObject jLocation = jObj.optJSONObject("location");
            if (jLocation != null) {
                locat = new PlaceLocation(jLocation.toString());
            }

            JSONArray jLangs = jObj.getJSONArray("languages");
            List<LanguageItemAddressable> languages = new ArrayList<LanguageItemAddressable>();
            for (int i = 0; i < jLangs.length(); i++) {
                LanguageItemAddressable lang = new LanguageItemAddressable();
                lang.fromJson(jLangs.getJSONObject(i).toString());
                languages.add(lang);
            }

            // Fields are overwritten only after parsing finished, and the language-dependent
            // fields are not refreshed here.
            this.id = id;
            this.phoneNumber = phNum;
            this.phoneNumberInternal = phNumInt;
            this.website = web;
            this.email = email;
            this.location = locat;
            this.languages = languages;

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    @Override
    public String toJson() {
        JSONObject jObj = new JSONObject();
        try {

            JSONArray jLangs = new JSONArray();
            for (LanguageItemTyped lang : languages) {
                jLangs.put(new JSONObject(lang.toJson()));
            }

            jObj.put("id", id);
            jObj.put("phoneNumber", new JSONObject(phoneNumber.toJson()));
            // put drops any key whose value is null, so unset strings do not appear in the output.
            jObj.put("phoneNumberInternal", phoneNumberInternal);
            jObj.put("website", website);
            jObj.put("email", email);
            if (location!=null) {
                jObj.put("location", new JSONObject(location.toJson()));
            }
            jObj.put("languages", jLangs);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return (jObj != null ? jObj.toString() : null);
    }
}
