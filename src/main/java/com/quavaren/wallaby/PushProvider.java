/*
 * Lists the providers that can deliver push messages, NONE among them.
 */
package com.quavaren.wallaby;

public enum PushProvider {
    NONE,
    JACAPUSH
}
