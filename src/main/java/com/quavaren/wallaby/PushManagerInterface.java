package com.quavaren.wallaby;

/**
 * Turns push messaging on and off and tells which provider delivers it.
 */
public interface PushManagerInterface {
    PushProvider getPushMessagingProvider();

    boolean isPushMessagingEnabled();

    void setPushMessagingEnabled(boolean enabled);
}
