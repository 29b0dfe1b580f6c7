// Stand-in for the Facebook Android SDK's com.facebook.login.LoginManager. Facebook Login is a
// sign-in service that needs Facebook's servers and app, which this build does not reach: a log-in
// ends at once in the registered callbacks' onError, and log-out has no Facebook session to end.
package com.facebook.login;

import androidx.activity.result.ActivityResultRegistryOwner;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    private static LoginManager _instance;

    public static synchronized LoginManager getInstance() {
        if (_instance == null) _instance = new LoginManager();
        return _instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.getCallbacks().add(callback);
    }

    @SuppressWarnings("unchecked")
    public void logInWithReadPermissions(ActivityResultRegistryOwner owner, CallbackManager callbackManager,
                                         Collection<String> permissions) {
        for (Object callback : callbackManager.getCallbacks()) {
            ((FacebookCallback<LoginResult>) callback).onError(new FacebookException("Facebook log-in is not available"));
        }
    }

    public void logOut() {
    }
}
