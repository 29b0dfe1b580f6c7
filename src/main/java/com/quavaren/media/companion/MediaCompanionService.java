/*
 * Abstract bound service whose onBind, which subclasses cannot override, returns the same empty
 * Binder subclass instance to every client that binds.
 */
package com.quavaren.media.companion;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public abstract class MediaCompanionService extends Service {
    public final MediaCompanionBinder _mediaCompanionBinder = new MediaCompanionBinder();

    @Override
    public final IBinder onBind(Intent intent) {
        return _mediaCompanionBinder;
    }

    public class MediaCompanionBinder extends Binder {

    }
}
