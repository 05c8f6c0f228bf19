/*
 * Holds an id and a latitude/longitude pair stored as floats, built directly or parsed from JSON,
 * and writes the same three keys back.
 */
package com.callavio.hotelclient.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceLocation
{
    private long id;
   private float latitude;
    private float longitude;

    public PlaceLocation(float lat, float lon)
    {
        super();
        latitude = lat;
        longitude = lon;
    }

    public PlaceLocation(String strJson)
    {
        super();
        if(!fromJson(strJson))
        {
            throw new IllegalArgumentException("Bad JSON representation of PlaceLocation - " + strJson);
        }
    }

    public float getLatitude()
    {
        return latitude;
    }

    public float getLongitude()
    {
        return longitude;
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public boolean fromJson(String strJson)
    {
        boolean ret = true;
        try
        {
            JSONObject jObj = new JSONObject(strJson);
            // All three values are read into locals before any field is set, so a failed parse
            // returns false and leaves the object unchanged.
            long id = jObj.getLong("id");
            double latitude = jObj.getDouble("latitude");
            double longitude = jObj.getDouble("longitude");
            this.id = id;
            // The cast to float keeps about seven significant digits, so a latitude such as
            // 55.7558260 keeps roughly five decimal places.
            this.latitude = (float)latitude;
            this.longitude = (float)longitude;
        }
        catch (Exception e)
        {
            ret = false;
            e.printStackTrace();
        }


        return ret;
    }

    public String toJson()
    {
        JSONObject jObj = new JSONObject();

        try
        {
            jObj.put("id", id);
            // The float widens to double here, so 0.1f is written as 0.10000000149011612; a NaN or
            // infinite value makes put throw, and toJson returns null.
            jObj.put("latitude", latitude);
            jObj.put("longitude", longitude);
        }
        catch (JSONException e)
        {
            jObj = null;
        }

        return jObj != null ? jObj.toString() : null;

    }

}
