/*
 * Models a contactable offer with a small icon, per-language descriptions and an image list, and
 * converts it to and from JSON in both directions. fromJson fetches every raw JSON value first,
 * then builds the phone, icon, language and image objects, and writes the fields last. toJson
 * writes the same keys back. updateLanguageDependantFields picks the active description from this
 * class's own languages list.
 */
package com.callavio.hotelclient.model;

import com.callavio.imgloader.ImageAsset;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contactable item with a small icon, a status flag and descriptions per language. Its JSON names
 * the phone "phone_ext", not "phoneNumber", and requires status; website and email are optional.
 */
public class ModuleItemOffer extends ModuleItemContactable {
    private ImageAsset iconSmall;
    private boolean status;
    /**
     * Holds LanguageItemDescription elements, and this list is the one that
     * updateLanguageDependantFields searches.
     */
    private List<LanguageItemDescription> languages = new ArrayList<LanguageItemDescription>();
    private List<ImageAsset> images = new ArrayList<ImageAsset>();

    public ModuleItemOffer() {
    }

    public ModuleItemOffer(String strJson) {
        if (!fromJson(strJson)) {
            throw new IllegalArgumentException("Bad JSON representation of ModuleItemOffer - " + strJson);
        }
    }

    public boolean getStatus() {
        return status;
    }

    /**
     * Only a real flip sets wasChanged: setting true on an offer that is already true does
     * nothing.
     */
    public void setStatus(boolean status) {
        if (this.status != status) {
            this.status = status;
            wasChanged = true;
        }
    }

    public ImageAsset getIconSmall() {
        return iconSmall;
    }

    /**
     * Compares by reference, so a different ImageAsset with equal content still counts as a
     * change; null is accepted and clears the icon.
     */
    public void setIconSmall(ImageAsset iconSmall) {
        if (this.iconSmall != iconSmall) {
            this.iconSmall = iconSmall;
            wasChanged = true;
        }
    }

    public List<LanguageItemDescription> getLanguages() {
        return languages;
    }

    /**
     * Stores the caller's list itself, so later edits the caller makes to that list show up here
     * without setting wasChanged.
     */
    public void setLanguages(List<LanguageItemDescription> languages) {
        if (this.languages != languages) {
            this.languages = languages;
            wasChanged = true;
        }
    }

    public List<ImageAsset> getImages() {
        return images;
    }

    /**
     * Null is ignored; each non-null call appends the image and flags a change.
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

            // All raw values are fetched before any object is built, so a missing required key
            // fails before the PhoneNumber, ImageAsset or language constructors run.
            long id = jObj.getLong("id");
            JSONObject jPhone = jObj.getJSONObject("phone_ext");
            JSONObject jIcon = jObj.optJSONObject("iconSmall");
            JSONArray jLangs = jObj.getJSONArray("languages");
            JSONArray jImages = jObj.getJSONArray("images");
            // website and email fall back to null when the key is absent or JSON null.
            String url = jObj.optString("website", null);
            String mail = jObj.optString("email", null);
            boolean stat = jObj.getBoolean("status");

            PhoneNumber phoneExt = new PhoneNumber(jPhone);
            ImageAsset iconSmall = (jIcon != null) ? new ImageAsset(jIcon) : null;

            List<LanguageItemDescription> languages = new ArrayList<LanguageItemDescription>();
            for (int i = 0; i < jLangs.length(); i++) {
                LanguageItemDescription lang = new LanguageItemDescription();
                lang.fromJson(jLangs.getJSONObject(i).toString());
                languages.add(lang);
            }

            List<ImageAsset> images = new ArrayList<ImageAsset>();
            for (int i = 0; i < jImages.length(); i++) {
                ImageAsset img = new ImageAsset(jImages.getJSONObject(i));
                images.add(img);
            }

            // Fields change only after the whole document has parsed, and phone_ext lands in the
            // inherited phoneNumber field.
            this.id = id;
            this.phoneNumber = phoneExt;
            this.website = url;
            this.email = mail;
            this.status = stat;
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
            for (LanguageItemDescription lang : languages) {
                jLangs.put(new JSONObject(lang.toJson()));
            }

            JSONArray jImages = new JSONArray();
            for (ImageAsset asset : images) {
                jImages.put(new JSONObject(asset.toJson()));
            }

            // Requires a non-null phoneNumber; a null one makes phoneNumber.toJson throw a
            // NullPointerException, which the JSONException catch does not handle.
            jObj.put("id", id);
            jObj.put("phone_ext", new JSONObject(phoneNumber.toJson()));
            // A null website or email is dropped from the output by put, and fromJson reads a
            // missing one back as null.
            jObj.put("website", website);
            jObj.put("email", email);
            jObj.put("status", status);
            // iconSmall is omitted when null, which matches the optional read in fromJson.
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
        // usedLanguageable becomes whatever the description lookup returns for this list and the
        // current usedLangId.
        this.usedLanguageable = LanguageItemDescription.findLanguageableDescriptionById(languages,usedLangId);
    }

}
