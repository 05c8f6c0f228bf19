/*
 * Holds a phone number string with a callable flag, converts it to and from a two-field JSON
 * object, and checks whether the number looks numeric.
 */
package com.callavio.hotelclient.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneNumber
{
    public String number;
    public boolean isCallable;

    public PhoneNumber()
    {
        super();
    }

    public PhoneNumber(String number, boolean isCallable)
    {
        this.number = number;
        this.isCallable = isCallable;
    }

    public PhoneNumber(JSONObject jPhone) throws JSONException
    {
        fromJson(jPhone.toString());
    }

    public  boolean isValid()
    {
        boolean ret = true;
        try
        {
            // Valid means the text after one optional leading '+' parses as a long: "+4930123"
            // passes, while "030-123", "+" and null fail, and more than 19 digits overflow and
            // fail.
            final int firstSym = number.startsWith("+") ? 1 : 0;
            Long.parseLong(number.substring(firstSym));
        }
        catch (Exception e)
        {
            ret = false;
        }

        return ret;
    }

    public void fromJson(String json) throws JSONException
    {
        JSONObject jObj = new JSONObject(json);
        // A missing number becomes an empty string, but isCallable is required and throws
        // JSONException when absent.
        number = jObj.optString("number", "");
        isCallable = jObj.getBoolean("isCallable");
    }

    public String toJson()
    {
        String json = null;
        try
        {
            JSONObject jObj = new JSONObject();
            jObj.put("number", number);
            jObj.put("isCallable", isCallable);
            json = jObj.toString();
        }
        catch (Exception e)
        {}
        // Stays null when serialization fails.
        return json;
    }

}
