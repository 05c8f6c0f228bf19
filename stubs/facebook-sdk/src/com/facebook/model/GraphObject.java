// Stand-in for the Facebook SDK 3.x GraphObject, for runs and tests.
package com.facebook.model;

import org.json.JSONObject;

/**
 * A Graph API answer, as its JSON object.
 */
public interface GraphObject {
    JSONObject getInnerJSONObject();
}
