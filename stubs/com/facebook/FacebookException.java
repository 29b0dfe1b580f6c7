// Stand-in for the Facebook Android SDK's com.facebook.FacebookException (sign-in service, not run
// here).
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
