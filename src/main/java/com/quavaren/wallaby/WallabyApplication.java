/*
 * Chooses the push provider at startup. When the use_jacapush flag is set and an app key resource
 * exists, Jacapush is initialized with that key and a package name, then enabled to match the
 * setting; otherwise no provider is used. Later setting changes reach Jacapush only when it was
 * the chosen provider.
 */
package com.quavaren.wallaby;

import android.util.Log;

import com.quavaren.push.Jacapush;

public class WallabyApplication extends WallabyCommonApplication {

    @Override
    public PushProvider initializePush(boolean isPushMessagingEnabled) {
        boolean useJacapush = getResources().getBoolean(R.bool.use_jacapush);
        if (useJacapush) {
            String packageName = getPackageName();
            // getIdentifier returns 0 when no resource with that name exists.
            int stringId = getResources().getIdentifier("settings_jacapush_app_key", "string", packageName);
            if (stringId != 0) {
                Log.d("WallabyApplication", "initializePush isEnabled = " + isPushMessagingEnabled);
                // An optional alternate package name resource overrides the app's own package
                // name.
                int nameId = getResources().getIdentifier("settings_alternate_package_name", "string", packageName);
                String name = nameId != 0 ? getString(nameId) : packageName;
                Jacapush.initialize(new Jacapush.Builder(this, getString(stringId)).packageName(name));
                Jacapush.getInstance().setEnabled(isPushMessagingEnabled);
                return PushProvider.JACAPUSH;
            } else {
                Log.d("WallabyApplication", "initializePush: no app key");
            }
        }
        return PushProvider.NONE;
    }

    @Override
    public void setPushMessagingEnabled(boolean isEnabled) {
        super.setPushMessagingEnabled(isEnabled);
        if (_pushProvider == PushProvider.JACAPUSH) {
            Jacapush.getInstance().setEnabled(isEnabled);
        }
    }
}
