// Stand-in for Google Mobile Ads' LoadAdError (play-services-ads is not served here).
package com.google.android.gms.ads;

public class LoadAdError {
    /** The error codes the SDK uses; 3 is "no fill". */
    public static final int ERROR_CODE_NO_FILL = 3;

    private final int _code;
    private final String _message;

    public LoadAdError(int code, String message) {
        _code = code;
        _message = message;
    }

    public int getCode() {
        return _code;
    }

    public String getMessage() {
        return _message;
    }
}
