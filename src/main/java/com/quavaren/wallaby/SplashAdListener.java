package com.quavaren.wallaby;

/**
 * Run once the splash ad has finished.
 */
public interface SplashAdListener extends Runnable {
}
