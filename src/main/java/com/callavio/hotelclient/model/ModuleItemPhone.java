/*
 * Models a phone entry with per-language descriptions that keeps its own selected language id,
 * starting at 1. fromJson and toJson exchange id, phoneNumber, phoneNumberInternal and languages,
 * and fromJson requires all four. This class recomputes usedLanguageable only in setLanguage, not
 * in fromJson, so it keeps its previous value after loading until setLanguage is called.
 */
package com.callavio.hotelclient.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleItemPhone extends ModuleItemPhoneable {
    /**
     * Null until the first recomputation; getUsedLanguageable returns it as it stands.
     */
    private LanguageItemDescription usedLanguageable;
    private List<LanguageItemDescription> languages = new ArrayList<LanguageItemDescription>();
    /**
     * Language id used for the lookup until setLanguage replaces it.
     */
    private int usedLangId = 1;

    public ModuleItemPhone() {
    }

    public ModuleItemPhone(String strJson) {
        if (!fromJson(strJson)) {
            throw new IllegalArgumentException("Bad JSON representation of ModuleItemPhone - " + strJson);
        }
    }

    public List<LanguageItemDescription> getLanguages() {
        return languages;
    }

    public void setLanguages(List<LanguageItemDescription> languages) {
        if (this.languages != languages) {
            this.languages = languages;
            wasChanged = true;
        }
    }

    @Override
    protected void updateCachedValues() {
    }

    @Override
    public boolean fromJson(String strJson) {
        try {
            JSONObject jObj = new JSONObject(strJson);

            long id = jObj.getLong("id");
            PhoneNumber phNum = new PhoneNumber(jObj.getJSONObject("phoneNumber"));
            // phoneNumberInternal is read with getString, so a missing key or JSON null throws and
            // the whole parse fails.
            String phNumInt = jObj.getString("phoneNumberInternal");
            JSONArray jLangs = jObj.getJSONArray("languages");

            List<LanguageItemDescription> languages = new ArrayList<LanguageItemDescription>();
            for (int i = 0; i < jLangs.length(); i++) {
                LanguageItemDescription lang = new LanguageItemDescription();
                lang.fromJson(jLangs.getJSONObject(i).toString());
                languages.add(lang);
            }

            // Assigned only after every entry has parsed, which leaves the object unchanged on
            // failure; the selected language is not refreshed here.
            this.id = id;
            this.phoneNumber = phNum;
            this.phoneNumberInternal = phNumInt;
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
            for (LanguageItemDescription lang : languages) {
                jLangs.put(new JSONObject(lang.toJson()));
            }

            jObj.put("id", id);
            jObj.put("phoneNumber", new JSONObject(phoneNumber.toJson()));
            // A null phoneNumberInternal leaves this key out of the output, because put removes
            // null values.
            jObj.put("phoneNumberInternal", phoneNumberInternal);
            jObj.put("languages", jLangs);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return (jObj != null ? jObj.toString() : null);
    }

    @Override
    public void setLanguage(int languageId) {
        this.usedLangId = languageId;
        updateLanguageDependantFields();
    }

    public int getUsedLanguage() {
        return usedLangId;
    }

    @Override
    public LanguageItemDescription getUsedLanguageable() {
        return this.usedLanguageable;
    }

    @Override
    protected void updateLanguageDependantFields() {
        this.usedLanguageable = LanguageItemDescription.findLanguageableDescriptionById(languages, usedLangId);
    }
}
