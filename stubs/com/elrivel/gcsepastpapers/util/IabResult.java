// Stand-in for the billing client's result: the store's response code and a message. Part of the
// billing stand-in (see IabHelper).
package com.elrivel.gcsepastpapers.util;

public class IabResult {

    /** The store's response code for success. */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
