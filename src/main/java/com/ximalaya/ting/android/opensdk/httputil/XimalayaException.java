package com.ximalaya.ting.android.opensdk.httputil;

/**
 * A request that could not be built or answered: a bad URL, a failed call or an unreadable body.
 */
public class XimalayaException extends Exception {
    /**
     * BaseBuilder uses 604 for empty or bad URLs; CommonRequest hands the code on to onError.
     */
    private final int errorCode;

    public XimalayaException(int errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
