/*
 * Lets a host register and remove preroll dialogs that intercept the back button, with an
 * interception callback.
 */
package com.quavaren.wallaby;

public interface BackButtonInterceptorInterface {
    interface OnBackButtonInterceptedInterface {
        void onBackButtonIntercepted();
    }

    void addBackButtonInterceptor(PrerollDialogFragment interceptor);
    void removeBackButtonInterceptor(PrerollDialogFragment interceptor);
}
