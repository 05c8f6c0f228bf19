// Stand-in for the Facebook SDK 3.x HttpMethod, for runs and tests.
package com.facebook;

/**
 * HTTP verbs of a Graph request.
 */
public enum HttpMethod {
    GET,
    POST
}
