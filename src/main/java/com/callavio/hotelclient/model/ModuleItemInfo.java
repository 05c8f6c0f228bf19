/*
 * Adds three social account strings and an image list to a place record, and reads and writes them
 * next to the place's own JSON keys. fromJson reads every key into locals and sets the fields only
 * at the end, so a parse failure leaves the object as it was. toJson writes the same keys back.
 * Setters raise the inherited wasChanged flag only when the stored reference changes.
 * Language-dependent fields come from the superclass lookup over the addressable languages.
 */
package com.callavio.hotelclient.model;

import com.callavio.imgloader.ImageAsset;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleItemInfo extends ModuleItemPlace {
    private String facebookAccount;
    private String twitterAccount;
    private String tripAdvisorAccount;
    /**
     * Starts empty so that addImage works on a default-constructed object; fromJson replaces this
     * list instead of appending to it.
     */
    private List<ImageAsset> images = new ArrayList<ImageAsset>();

    public ModuleItemInfo() {
    }

    /**
     * Parses strJson through fromJson; malformed JSON or a missing required key reaches the caller
     * as the RuntimeException that fromJson throws.
     */
    public ModuleItemInfo(String strJson) {
        if (!fromJson(strJson)) {
            throw new IllegalArgumentException("Bad JSON representation of ModuleItemInfo - " + strJson);
        }
    }

    public String getFacebookAccount() {
        return facebookAccount;
    }

    /**
     * Compares by reference, so a different String object holding the same text still sets
     * wasChanged, while passing the stored object again does not.
     */
    public void setFacebookAccount(String facebookAccount) {
        if (this.facebookAccount != facebookAccount) {
            this.facebookAccount = facebookAccount;
            wasChanged = true;
        }
    }

    public String getTwitterAccount() {
        return twitterAccount;
    }

    public void setTwitterAccount(String twitterAccount) {
        if (this.twitterAccount != twitterAccount) {
            this.twitterAccount = twitterAccount;
            wasChanged = true;
        }
    }

    public String getTripAdvisorAccount() {
        return tripAdvisorAccount;
    }

    public void setTripAdvisorAccount(String tripAdvisorAccount) {
        if (this.tripAdvisorAccount != tripAdvisorAccount) {
            this.tripAdvisorAccount = tripAdvisorAccount;
            wasChanged = true;
        }
    }

    /**
     * Returns the live list, so edits made through it do not set wasChanged; addImage is the path
     * that flags the change.
     */
    public List<ImageAsset> getImages() {
        return images;
    }

    /**
     * A null image is ignored and leaves wasChanged alone; adding the same image twice appends it
     * twice.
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

    /**
     * Delegates to the place logic, which selects the used language among the addressable entries
     * and copies its type name.
     */
    @Override
    protected void updateLanguageDependantFields() {
        super.updateLanguageDependantFields();
    }

    @Override
    public boolean fromJson(String strJson) {
        try {
            JSONObject jObj = new JSONObject(strJson);

            // id, phoneNumber, languages and images are required, because getLong, getJSONObject
            // and getJSONArray throw JSONException for a missing key; the optString calls instead
            // return null for a missing or JSON-null value.
            long id = jObj.getLong("id");
            PhoneNumber phNum = new PhoneNumber(jObj.getJSONObject("phoneNumber"));
            String phNumInt = jObj.optString("phoneNumberInternal",null);
            String web = jObj.optString("website",null);
            String email = jObj.optString("email",null);

            // location stays null when the key is absent or is not a JSON object; otherwise it is
            // rebuilt from its text form.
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

            String facebook = jObj.optString("facebookAccount",null);
            String twitter = jObj.optString("twitterAccount",null);
            String tripad = jObj.optString("tripAdvisorAccount",null);

            JSONArray jImages = jObj.getJSONArray("images");
            List<ImageAsset> imgs = new ArrayList<ImageAsset>();
            for (int i = 0; i < jImages.length(); i++) {
                ImageAsset img = new ImageAsset(jImages.getJSONObject(i));
                imgs.add(img);
            }

            // Fields are assigned only after all parsing succeeded, so an exception above leaves
            // the previous state intact; wasChanged is not touched here.
            this.id = id;
            this.phoneNumber = phNum;
            this.phoneNumberInternal = phNumInt;
            this.website = web;
            this.email = email;
            this.location = locat;
            this.languages = languages;
            this.facebookAccount = facebook;
            this.twitterAccount = twitter;
            this.tripAdvisorAccount = tripad;
            this.images = imgs;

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
            // The LanguageItemAddressable entries are iterated as LanguageItemTyped, and that
            // type's toJson produces each array element.
            for (LanguageItemTyped lang : languages) {
                jLangs.put(new JSONObject(lang.toJson()));
            }

            JSONArray jImages = new JSONArray();
            for (ImageAsset img : images) {
                jImages.put(new JSONObject(img.toJson()));
            }

            jObj.put("id", id);
            jObj.put("phoneNumber", new JSONObject(phoneNumber.toJson()));
            // org.json's put removes a key whose value is null, so unset internal number, website,
            // email and account strings are left out of the output.
            jObj.put("phoneNumberInternal", phoneNumberInternal);
            jObj.put("website", website);
            jObj.put("email", email);
            // The location key is written only when a location is set, which matches the optional
            // read in fromJson.
            if (location!=null) {
                jObj.put("location", new JSONObject(location.toJson()));
            }
            jObj.put("languages", jLangs);

            jObj.put("facebookAccount", facebookAccount);
            jObj.put("twitterAccount", twitterAccount);
            jObj.put("tripAdvisorAccount", tripAdvisorAccount);
            jObj.put("images", jImages);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return (jObj != null ? jObj.toString() : null);
    }
}
