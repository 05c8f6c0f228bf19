// Stand-in for the Facebook SDK 3.x Response, for runs and tests.
package com.facebook;

import com.facebook.model.GraphUser;
import com.facebook.model.GraphObject;

import org.json.JSONObject;

/**
 * Answer to one Request: either an error or a graph object (never both null).
 */
public class Response {

    private final GraphObject graphObject;
    private final FacebookRequestError error;

    Response(JSONObject json) {
        this.graphObject = new JsonGraphObject(json);
        this.error = null;
    }

    Response(FacebookRequestError error) {
        this.graphObject = null;
        this.error = error;
    }

    public final FacebookRequestError getError() {
        return error;
    }

    public final GraphObject getGraphObject() {
        return graphObject;
    }

    /**
     * Graph object over a JSON answer; it serves as a GraphUser for the "me" answer.
     */
    private static class JsonGraphObject implements GraphUser {
        private final JSONObject json;

        JsonGraphObject(JSONObject json) {
            this.json = json;
        }

        private String field(String name) {
            return json.isNull(name) ? null : json.optString(name);
        }

        @Override
        public JSONObject getInnerJSONObject() { return json; }
        @Override
        public String getId() { return field("id"); }
        @Override
        public String getName() { return field("name"); }
        @Override
        public String getFirstName() { return field("first_name"); }
        @Override
        public String getMiddleName() { return field("middle_name"); }
        @Override
        public String getLastName() { return field("last_name"); }
        @Override
        public String getUsername() { return field("username"); }
        @Override
        public String getLink() { return field("link"); }
        @Override
        public String getBirthday() { return field("birthday"); }
    }
}
