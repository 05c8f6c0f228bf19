// Stand-in for the Facebook SDK 3.x FacebookRequestError, for runs and tests.
package com.facebook;

/**
 * Error answered by a Graph request: its type (e.g. "OAuthException") and message.
 */
public class FacebookRequestError {

    private final String errorType;
    private final String errorMessage;

    FacebookRequestError(String errorType, String errorMessage) {
        this.errorType = errorType;
        this.errorMessage = errorMessage;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
