/*
 * Runnable that, when run, starts the service's media notification for action 0 and stops the
 * service with stopSelf for any other action value.
 */
package com.quavaren.media.service;

public final class MediaServiceRunnable implements Runnable {
    private final MediaService _service;
    private final int _action;

    public MediaServiceRunnable(MediaService service, int action) {
        _action = action;
        _service = service;
    }

    @Override
    public final void run() {
        switch (_action) {
            case 0:
                _service._mediaNotificationManager.startNotification();
                break;
            default:
                _service.stopSelf();
        }
    }
}
