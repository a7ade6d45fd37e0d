// Stand-in for the Facebook Android SDK 3 class FacebookRequestError: the error of a stand-in
// Graph Response (a sign-in service that can't be had here).
package com.facebook;

public class FacebookRequestError {
    private final String errorMessage;

    FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "FacebookRequestError{errorMessage=" + errorMessage + "}";
    }
}
