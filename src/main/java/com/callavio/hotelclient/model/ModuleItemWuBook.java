/*
 * Extends the web module item with the name of a URL query argument that carries a language code.
 * setUrlLangArgument can rewrite the inherited website URL so that this argument holds a given
 * language. fromJson and toJson repeat the parent's fields and add the argument name under the
 * arg_len key.
 */
package com.callavio.hotelclient.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ModuleItemWuBook extends ModuleItemWeb
{
    private String mLangArgName = "";
    public ModuleItemWuBook()
    {
        super();
    }

    public ModuleItemWuBook(long id, String langArgName, WebActionType action)
    {
        super(id, action);
        setLangArgName(langArgName);
    }

    public ModuleItemWuBook(long id, String langArgName, String action)
    {
        super(id, action);
        setLangArgName(langArgName);
    }

    public ModuleItemWuBook(String strJson)
    {
        super();
        if(!fromJson(strJson))
        {
            throw new IllegalArgumentException("Bad JSON representation of ModuleItemWuBook - " + strJson);
        }
    }

    public String getLangArgName()
    {
        return mLangArgName;
    }

    public void setLangArgName(String langArg)
    {
        // TextUtils.equals treats two nulls as equal, so wasChanged is set only when the name
        // really differs.
        if(!TextUtils.equals(mLangArgName, langArg))
        {
            mLangArgName = langArg;
            wasChanged = true;
        }
    }

    public void setUrlLangArgument(String lang)
    {
        if(!TextUtils.isEmpty(getWebsite()) && !TextUtils.isEmpty(mLangArgName))
        {
            final String del = "&" + mLangArgName + "=";
            // The search runs on a lowercased copy so the name matches in any case, while the cut
            // is taken from the original string to keep the URL's own case.
            String fullUrl = getWebsite().toLowerCase();

            // Remove an existing language argument before appending the new one
            int start = fullUrl.indexOf(del.toLowerCase());
            if(start >= 0)
            {
                // Searching from start + 1 skips the '&' that begins the found argument; with no
                // later '&' the argument ran to the end and nothing is added back.
                int end = fullUrl.indexOf('&', start + 1);
                fullUrl = getWebsite().substring(0, start);
                if(end > 0)
                {
                    fullUrl += getWebsite().substring(end);
                }
                setWebsite(fullUrl);
            }
            if(!TextUtils.isEmpty(lang))
            {
                setWebsite(getWebsite() + del + lang);
            }
        }

    }

    @Override
    public boolean fromJson(String strJson) {

        try
        {
            JSONObject jObj = new JSONObject(strJson);
            id = jObj.getLong("id");
            JSONObject jPhone = jObj.optJSONObject("phone_ext");
            if(jPhone != null)
            {
                phoneNumber = new PhoneNumber(jPhone);
            }
            phoneNumberInternal     = jObj.optString("phone_int", null );
            website  = jObj.optString("website", null);
            email = jObj.optString("email", null);
            String action = jObj.getString("action");
            setActionTypeFromString(action);
            // arg_len is required, so JSON without it throws, and the wrapped JSONException
            // escapes as a RuntimeException.
            mLangArgName = jObj.getString("arg_len");
            return true;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }


    @Override
    public String toJson()
    {
        JSONObject jObj = new JSONObject();

        try
        {
            jObj.put("id", id);
            jObj.put("phone_ext", new JSONObject(phoneNumber.toJson()));
            jObj.put("phone_int", phoneNumberInternal);
            jObj.put("website", website);
            jObj.put("email", email);
            jObj.put("action", getActionTypeString());
            jObj.put("arg_len", mLangArgName);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        return jObj != null ? jObj.toString() : null;
    }
}
