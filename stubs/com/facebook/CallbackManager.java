// Stand-in for the Facebook Android SDK's com.facebook.CallbackManager (Facebook Login is a
// sign-in service and is not run here): holds the callbacks that LoginManager registers on it.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public interface CallbackManager {

    /** The callbacks registered on this manager, in order. */
    List<Object> getCallbacks();

    class Factory {
        public static CallbackManager create() {
            List<Object> callbacks = new ArrayList<>();
            return () -> callbacks;
        }
    }
}
