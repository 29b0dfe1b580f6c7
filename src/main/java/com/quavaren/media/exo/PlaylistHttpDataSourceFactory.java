/*
 * ExoPlayer HTTP data source factory that builds PlaylistHttpDataSource instances. Each call makes
 * a new OkHttpDataSource from the wrapped OkHttp factory's call factory, user agent and request
 * properties, then hands it over with the stored OkHttp client, user agent and this factory's
 * default request properties.
 */
package com.quavaren.media.exo;

import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import okhttp3.OkHttpClient;

public class PlaylistHttpDataSourceFactory extends HttpDataSource.BaseFactory {

    public final OkHttpClient _okHttpClient;
    public final String _userAgent;
    public final OkHttpDataSource.Factory _wrappedFactory;

    public PlaylistHttpDataSourceFactory(OkHttpClient okHttpClient, String userAgent, OkHttpDataSource.Factory wrappedFactory) {
        _okHttpClient = okHttpClient;
        _userAgent = userAgent;
        _wrappedFactory = wrappedFactory;
    }

    @Override
    public final HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        OkHttpDataSource.Factory factory = _wrappedFactory;
        // A fresh inner source is built on every call, so no OkHttpDataSource instance is shared
        // between created data sources.
        OkHttpDataSource source = new OkHttpDataSource(factory.callFactory, factory.userAgent,
                factory.defaultRequestProperties);
        return new PlaylistHttpDataSource(_okHttpClient, _userAgent, source, defaultRequestProperties);
    }
}
