package com.quavaren.media.companion;

/**
 * What the app lends the media service. MediaService._mediaLogger takes the logger.
 */
public interface MediaFeatureProvider {
    /**
     * Told about exceptions the media service handled (and so did not crash on).
     */
    interface MediaLogger {
        void onHandledException();
    }
}
