/*
 * Models a contactable web module item that adds an action type with three values, each with a
 * fixed lowercase string form used in JSON. getActionTypeString and setActionTypeFromString
 * convert between the enum and that string. toJson and fromJson call them to round-trip the action
 * alongside the inherited id, phone numbers, website and email. setActionType raises the inherited
 * wasChanged flag only when the value actually changes.
 */
package com.callavio.hotelclient.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ModuleItemWeb extends ModuleItemContactable
{
   private WebActionType actionType = WebActionType.ACTION_INNER;

    private final static String STR_ACTION_EXTERN = "external";
    private final static String STR_ACTION_INNER = "inner";
    private final static String STR_ACTION_ANY = "any";

    public ModuleItemWeb()
    {
        super();
    }

    public ModuleItemWeb(long id, WebActionType action)
    {
        super();
        this.id = id;
        actionType = action;
    }


    /**
     * The action text is parsed ignoring case; a null action keeps the default ACTION_INNER, and
     * an unknown one throws IllegalArgumentException.
     */
    public ModuleItemWeb(long id, String action)
    {
        super();
        this.id = id;
        setActionTypeFromString(action);
    }

    public ModuleItemWeb(String strJson)
    {
        super();
        // fromJson either returns true or throws, so bad input surfaces as a RuntimeException or
        // an IllegalArgumentException from the parse itself.
        if(!fromJson(strJson))
        {
            throw new IllegalArgumentException("Bad JSON representation of ModuleItemWeb - " + strJson);
        }
    }

    public WebActionType getActionType()
    {
        return actionType;
    }

    public void setActionType(WebActionType actionType)
    {
        // Comparing first keeps wasChanged false when the same value is set again.
        if(this.actionType != actionType)
        {
            this.actionType = actionType;
            wasChanged = true;
        }
    }

    public String getActionTypeString()
    {
        String ret =  "";

        switch (actionType)
        {
            case ACTION_INNER:
                ret = STR_ACTION_INNER;
                break;
            case ACTION_EXTERN:
                ret = STR_ACTION_EXTERN;
                break;
            case ACTION_ANY:
                ret = STR_ACTION_ANY;
                break;
            default:
                throw new IllegalStateException("WTF?");
        }
        return ret;
    }

    protected void setActionTypeFromString(String action)
    {

        // Matching ignores case, so "External" maps to ACTION_EXTERN; null leaves actionType
        // unchanged, and no branch here sets wasChanged.
        if(action != null)
        {
            if(STR_ACTION_ANY.equalsIgnoreCase(action))
            {
                actionType = WebActionType.ACTION_ANY;
            }
            else if(STR_ACTION_EXTERN.equalsIgnoreCase(action))
            {
                actionType = WebActionType.ACTION_EXTERN;
            }else if(STR_ACTION_INNER.equalsIgnoreCase(action))
            {
                actionType = WebActionType.ACTION_INNER;
            }
            else throw new IllegalArgumentException("Bad actionType string representation - " + action);
        }
    }

    @Override
    protected void updateCachedValues() {

    }

    @Override
    public boolean fromJson(String strJson) {

        try
        {
        JSONObject jObj = new JSONObject(strJson);
        id = jObj.getLong("id");
        // A missing or non-object phone_ext leaves any existing phoneNumber in place, while id and
        // action are required and throw JSONException when absent.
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
        return true;
    }
    catch (JSONException e)
    {
        e.printStackTrace();
        throw new RuntimeException(e);
    }

    }

    @Override
    public String toJson() {
        JSONObject jObj = new JSONObject();

        try
        {
        jObj.put("id", id);
        // phoneNumber must be non-null here; org.json drops a key whose value is null, so a null
        // website, email or internal phone is left out and reads back as null through optString.
        jObj.put("phone_ext", new JSONObject(phoneNumber.toJson()));
        jObj.put("phone_int", phoneNumberInternal);
        jObj.put("website", website);
        jObj.put("email", email);
            jObj.put("action", getActionTypeString());
    }
    catch (JSONException e)
    {
        e.printStackTrace();
        throw new RuntimeException(e);
    }

        return jObj != null ? jObj.toString() : null;

    }

    @Override
    protected void updateLanguageDependantFields() {

    }

    /**
     * Written to JSON as inner, external and any; ACTION_EXTERN's string is "external".
     */
    public enum  WebActionType
    {
        ACTION_INNER,
        ACTION_EXTERN,
        ACTION_ANY
    }
}
