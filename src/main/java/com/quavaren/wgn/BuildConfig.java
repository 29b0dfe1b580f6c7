package com.quavaren.wgn;

public final class BuildConfig {
}
