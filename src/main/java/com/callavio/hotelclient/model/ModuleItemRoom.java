/*
 * Models a room with an integer rate, an optional small icon, typed per-language entries and
 * images. It extends the basic item directly, so it carries no phone or web fields. fromJson
 * requires id, rate, languages and images, builds the nested objects, and then replaces all fields
 * at once. toJson writes the same keys back. The language-dependent fields select the typed entry
 * for usedLangId and copy its type name.
 */
package com.callavio.hotelclient.model;

import com.callavio.imgloader.ImageAsset;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleItemRoom extends ModuleItemBasic {
    private ImageAsset iconSmall;
    /**
     * Read with getInt, so a fractional JSON number such as 3.7 is stored as 3.
     */
    private int rate;
    private List<LanguageItemTyped> languages = new ArrayList<LanguageItemTyped>();
    private List<ImageAsset> images = new ArrayList<ImageAsset>();

    public ModuleItemRoom() {
    }

    public ModuleItemRoom(String strJson) {
        if (!fromJson(strJson)) {
            throw new IllegalArgumentException("Bad JSON representation of ModuleItemRoom - " + strJson);
        }
    }

    public int getRate() {
        return rate;
    }

    /**
     * Only a different value flags a change: setting 4 over 4 does nothing, while setting 4 over 3
     * sets wasChanged.
     */
    public void setRate(int rate) {
        if (this.rate != rate) {
            this.rate = rate;
            wasChanged = true;
        }
    }

    public ImageAsset getIconSmall() {
        return iconSmall;
    }

    public void setIconSmall(ImageAsset iconSmall) {
        if (this.iconSmall != iconSmall) {
            this.iconSmall = iconSmall;
            wasChanged = true;
        }
    }

    public List<LanguageItemTyped> getLanguages() {
        return languages;
    }

    /**
     * Stores the caller's list by reference, so later outside edits skip wasChanged.
     */
    public void setLanguages(List<LanguageItemTyped> languages) {
        if (this.languages != languages) {
            this.languages = languages;
            wasChanged = true;
        }
    }

    public List<ImageAsset> getImages() {
        return images;
    }

    /**
     * A null image is ignored; a non-null one is appended and flags a change.
     */
    public void addImage(ImageAsset image) {
        if (image != null) {
            images.add(image);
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
            int rate = jObj.getInt("rate");
            // optJSONObject yields null for a missing key or a value that is not an object, which
            // leaves iconSmall null.
            JSONObject jIcon = jObj.optJSONObject("iconSmall");
            JSONArray jLangs = jObj.getJSONArray("languages");
            JSONArray jImages = jObj.getJSONArray("images");

            ImageAsset iconSmall = (jIcon != null) ? new ImageAsset(jIcon) : null;

            List<LanguageItemTyped> languages = new ArrayList<LanguageItemTyped>();
            // Each array element must be a JSON object; getJSONObject throws otherwise and the
            // whole parse fails.
            for (int i = 0; i < jLangs.length(); i++) {
                LanguageItemTyped lang = new LanguageItemTyped();
                lang.fromJson(jLangs.getJSONObject(i).toString());
                languages.add(lang);
            }

            List<ImageAsset> images = new ArrayList<ImageAsset>();
            for (int i = 0; i < jImages.length(); i++) {
                ImageAsset img = new ImageAsset(jImages.getJSONObject(i));
                images.add(img);
            }

            // Fields are swapped only after everything has parsed, so a failure leaves the
            // previous room state intact.
            this.id = id;
            this.rate = rate;
            this.iconSmall = iconSmall;
            this.languages = languages;
            this.images = images;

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

            JSONArray jImages = new JSONArray();
            for (ImageAsset asset : images) {
                jImages.put(new JSONObject(asset.toJson()));
            }

            // id and rate are always written and iconSmall only when set; empty lists are written
            // as [].
            jObj.put("id", id);
            jObj.put("rate", rate);
            if (iconSmall != null) {
                jObj.put("iconSmall", new JSONObject(iconSmall.toJson()));
            }
            jObj.put("languages", jLangs);
            jObj.put("images", jImages);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return (jObj != null ? jObj.toString() : null);
    }

    @Override
    protected void updateLanguageDependantFields() {
        this.usedLanguageable = LanguageItemTyped.findLanguageableTypedById(languages,usedLangId);
        // With no entry found, typeName becomes null; otherwise the found entry is cast to
        // LanguageItemTyped to read its type name.
        this.typeName = (this.usedLanguageable!=null) ? ((LanguageItemTyped)usedLanguageable).getTypeName() : null;
    }
}
