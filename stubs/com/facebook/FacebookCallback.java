// Stand-in for the Facebook Android SDK's com.facebook.FacebookCallback (sign-in service, not run
// here): the outcome of a Facebook operation.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
