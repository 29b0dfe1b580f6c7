// Stand-in for the Facebook Android SDK's com.facebook.AccessToken (sign-in service, not run
// here): the token a Facebook log-in gives.
package com.facebook;

public class AccessToken {
    private final String _token;

    public AccessToken(String token) {
        _token = token;
    }

    public String getToken() {
        return _token;
    }
}
