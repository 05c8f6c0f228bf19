/*
 * Response with only the base status fields and nothing extra to cache.
 */
package com.callavio.hotelclient.transfer.json;

public class BasicResponse extends Response {

    @Override
    protected void updateCachedValues() {
    }
}
