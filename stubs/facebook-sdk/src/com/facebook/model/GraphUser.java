// Stand-in for the Facebook SDK 3.x GraphUser, for runs and tests.
package com.facebook.model;

/**
 * The "me" answer. Each getter is null when the field is absent.
 */
public interface GraphUser extends GraphObject {
    String getId();
    String getName();
    String getFirstName();
    String getMiddleName();
    String getLastName();
    String getUsername();
    String getLink();
    String getBirthday();
}
