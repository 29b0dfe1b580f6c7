/*
 * Gives the device's advertising id as a string.
 */
package com.quavaren.wallaby;

public interface AdvertisingIdInterface {
    String getAdvertisingId();
}
