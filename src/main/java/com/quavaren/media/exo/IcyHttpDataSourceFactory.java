/*
 * ExoPlayer HTTP data source factory whose creation hook constructs an IcyHttpDataSource with a
 * true argument and does not use the default request properties.
 */
package com.quavaren.media.exo;

import com.google.android.exoplayer2.upstream.HttpDataSource;

public final class IcyHttpDataSourceFactory extends HttpDataSource.BaseFactory {
    @Override
    public final HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        new IcyHttpDataSource(true);
        throw null;
    }
}
