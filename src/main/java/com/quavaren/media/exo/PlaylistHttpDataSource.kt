/*
 * Resolves a radio playlist URL into the streams it lists and plays the first one that opens. On
 * the first `open`, it fetches the URL itself with OkHttp, unless the file name looks like HLS. It
 * parses the reply as PLS or M3U and stores the entry URIs in `_playlistItems`. It then opens the
 * wrapped source on each entry in turn, starting at `_currentItem`, and skips any entry that
 * throws `HttpDataSourceException`. `_currentItem` never returns to -1, so later calls to `open`
 * reuse the same list and resume at the current index. Reads, `close` and the response getters all
 * pass straight to the wrapped source.
 */
package com.quavaren.media.exo

import android.net.Uri
import android.util.Log

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.upstream.BaseDataSource
import com.google.android.exoplayer2.upstream.DataSourceException
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource.HttpDataSourceException
import com.google.android.exoplayer2.upstream.HttpDataSource.InvalidResponseCodeException
import com.google.android.exoplayer2.upstream.HttpDataSource.RequestProperties
import com.google.android.exoplayer2.util.Util

import java.io.BufferedReader
import java.io.IOException
import java.io.Reader
import java.util.regex.Pattern

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.internal.connection.RealCall

/**
 * An [HttpDataSource] that parses HTTP playlists.
 */
class PlaylistHttpDataSource(
        private val _okHttpClient: OkHttpClient,
        private val _userAgent: String?,
        private val _wrappedDataSource: HttpDataSource,
        private val _defaultRequestProperties: RequestProperties?) : BaseDataSource(true), HttpDataSource {

    /**
     * Properties set on this instance. They are replayed as headers on the playlist fetch after
     * the defaults.
     */
    private val _requestProperties: RequestProperties = RequestProperties()
    private var _dataSpec: DataSpec? = null
    private val _playlistItems: MutableList<String> = ArrayList()
    /**
     * -1 means no playlist has been resolved yet. Otherwise it is the index of the entry that
     * `open` tries next.
     */
    private var _currentItem = -1

    /**
     * These report the wrapped source's last item response, never the playlist fetch.
     */
    override fun getResponseHeaders(): Map<String, List<String>> {
        return _wrappedDataSource.responseHeaders
    }

    override fun getResponseCode(): Int {
        return _wrappedDataSource.responseCode
    }

    override fun getUri(): Uri? {
        return _wrappedDataSource.uri
    }

    /**
     * Each change goes to both stores, so the playlist fetch and the item requests carry the same
     * properties.
     */
    override fun setRequestProperty(name: String, value: String) {
        _requestProperties[name] = value
        _wrappedDataSource.setRequestProperty(name, value)
    }

    override fun clearRequestProperty(name: String) {
        _requestProperties.remove(name)
        _wrappedDataSource.clearRequestProperty(name)
    }

    override fun clearAllRequestProperties() {
        _requestProperties.clear()
        _wrappedDataSource.clearAllRequestProperties()
    }

    override fun close() {
        _wrappedDataSource.close()
    }

    /**
     * Copies every field of the `DataSpec` last passed to `open` and swaps only the URI for the
     * current entry. Returns null while `_currentItem` is -1.
     */
    private fun makeDataSpec(): DataSpec? {
        if (_currentItem == -1) return null
        return DataSpec.Builder()
                .setUri(Uri.parse(_playlistItems[_currentItem]))
                .setHttpMethod(_dataSpec!!.httpMethod)
                .setHttpBody(_dataSpec!!.httpBody)
                .setHttpRequestHeaders(_dataSpec!!.httpRequestHeaders)
                .setPosition(_dataSpec!!.position)
                .setLength(_dataSpec!!.length)
                .setKey(_dataSpec!!.key)
                .setFlags(_dataSpec!!.flags)
                .build()
    }

    override fun open(dataSpec: DataSpec): Long {
        _dataSpec = dataSpec
        if (_currentItem == -1) {
            val type = Util.inferContentType(Uri.parse("file:///" + dataSpec.uri.lastPathSegment))
            if (type != C.CONTENT_TYPE_HLS) {
                val finalUri = dataSpec.uri
                val url = finalUri.toString().toHttpUrlOrNull() ?: throw HttpDataSourceException("Malformed URL", dataSpec, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
                val builder = Request.Builder()
                builder.url(url)

                // Defaults go first and instance properties second. `builder.header` replaces any
                // earlier value, so an instance property overrides a default with the same name.
                if (_defaultRequestProperties != null) {
                    for ((key, value) in _defaultRequestProperties.snapshot) {
                        builder.header(key, value)
                        _wrappedDataSource.setRequestProperty(key, value)
                    }
                }
                for ((key, value) in _requestProperties.snapshot) {
                    builder.header(key, value)
                    _wrappedDataSource.setRequestProperty(key, value)
                }

                // `addHeader` appends, so a User-Agent already set through the properties is sent
                // alongside this one.
                _userAgent?.let { builder.addHeader("User-Agent", it) }

                val httpMethod = dataSpec.httpMethod
                val requestBody: RequestBody?
                requestBody = if (dataSpec.httpBody != null) {
                    dataSpec.httpBody!!.toRequestBody()
                } else if (httpMethod == DataSpec.HTTP_METHOD_POST) {
                    Util.EMPTY_BYTE_ARRAY.toRequestBody()
                } else {
                    null
                }

                builder.method(DataSpec.getStringForHttpMethod(httpMethod)!!, requestBody)

                val request = builder.build()
                val response: Response
                val responseBody: ResponseBody
                var reader: Reader
                try {
                    // Runs the request synchronously on the calling thread.
                    response = RealCall(_okHttpClient, request, false).execute()
                    responseBody = response.body ?: throw IOException("Empty response body.")
                    reader = responseBody.charStream()
                } catch (e: IOException) {
                    throw HttpDataSourceException("Unable to connect to " + finalUri.toString(), e, dataSpec, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
                }

                // For a non-2xx reply, the whole body is read into bytes for the exception. The
                // body is closed on both the success and failure paths of that read.
                if (!response.isSuccessful) {
                    val bodyString = try {
                        val buf = CharArray(8192)
                        val sb = StringBuilder()
                        var l: Int
                        while (reader.read(buf, 0, buf.size).also { l = it } != -1) {
                            sb.append(buf, 0, l)
                        }
                        sb.toString().toByteArray()
                    } catch (e: IOException) {
                        responseBody.close()
                        throw HttpDataSourceException(
                                "Error reading non-2xx response body", e, dataSpec, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
                    }
                    val responseHeaders = response.headers.toMultimap()
                    responseBody.close()
                    // The cause lets the player recognise a 416 as a read position out of range.
                    throw InvalidResponseCodeException(response.code, response.message,
                            if (response.code == 416) DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE) else null,
                            responseHeaders, dataSpec, bodyString)
                }

                // The Content-Type's type and subtype are checked first, with parameters such as
                // charset dropped. The case-sensitive file extension is used only when the content
                // type is missing or matches neither list.
                val playlistType = responseBody.contentType()?.let {
                    val mimeType = "${it.type}/${it.subtype}"
                    when {
                        MIME_TYPE_PLS.any { mime -> mime == mimeType } -> PLAYLIST_TYPE_PLS
                        MIME_TYPE_M3U.any { mime -> mime == mimeType } -> PLAYLIST_TYPE_M3U
                        else -> null
                    }
                } ?: finalUri.lastPathSegment?.let {
                    when {
                        it.endsWith(".pls") -> PLAYLIST_TYPE_PLS
                        it.endsWith(".m3u") -> PLAYLIST_TYPE_M3U
                        else -> null
                    }
                }

                if (playlistType == PLAYLIST_TYPE_PLS) {
                    try {
                        val br = BufferedReader(reader)
                        var line: String?
                        while (br.readLine().also { line = it } != null) {
                            line?.let { str ->
                                val m = PATTERN_PLS.matcher(str)
                                if (m.matches()) {
                                    _playlistItems.add(m.group(1))
                                }
                            }
                        }
                        responseBody.close()
                        _currentItem = 0
                    } catch (e: IOException) {
                        responseBody.close()
                        throw HttpDataSourceException(
                                "Error while parsing pls playlist: $finalUri", e, dataSpec, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
                    }
                } else if (playlistType == PLAYLIST_TYPE_M3U) {
                    // Every non-empty line that does not start with `#` becomes an entry, so
                    // `#EXTM3U` and `#EXTINF` lines are skipped.
                    try {
                        val br = BufferedReader(reader)
                        var line: String?
                        while (br.readLine().also { line = it } != null) {
                            line?.let {
                                if (it.isNotEmpty() && !it.startsWith("#")) {
                                    _playlistItems.add(it)
                                }
                            }
                        }
                        responseBody.close()
                        _currentItem = 0
                    } catch (e: IOException) {
                        responseBody.close()
                        throw HttpDataSourceException(
                                "Error while parsing m3u playlist: $finalUri", e, dataSpec, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
                    }
                } else {
                    // The body is discarded and the original URI becomes the only entry, so the
                    // wrapped source requests that URL a second time.
                    responseBody.close()
                    Log.d(TAG, "Unknown playlist format at $finalUri, will try to open as stream.")
                    _playlistItems.add(finalUri.toString())
                    _currentItem = 0
                }
            } else {
                _playlistItems.add(dataSpec.uri.toString())
                _currentItem = 0
            }
        }
        // Only `HttpDataSourceException` advances to the next entry. Any other exception
        // propagates and leaves `_currentItem` unchanged. The return value is the length reported
        // by the wrapped source.
        while (_currentItem < _playlistItems.size) {
            try {
                return _wrappedDataSource.open(makeDataSpec()!!)
            } catch (e: HttpDataSourceException) {
                Log.i(TAG, "Exception opening playlist item " + _currentItem + ": " + _playlistItems[_currentItem], e)
                _currentItem++
            }
        }
        // Reached when the list is empty or every entry failed. `_currentItem` then equals the
        // list size, so each later `open` ends here too.
        throw HttpDataSourceException("Unable to connect to any item in " + dataSpec.uri, dataSpec, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
    }

    /**
     * Valid only after `open` has returned, since the wrapped source is opened there.
     */
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        return _wrappedDataSource.read(buffer, offset, length)
    }

    companion object {
        private const val TAG = "PlaylistHttpDataSource"
        /**
         * Group 1 captures everything after the `=`, including spaces.
         */
        private val PATTERN_PLS = Pattern.compile("^File\\d+=(.*)$", Pattern.CASE_INSENSITIVE)
        private const val PLAYLIST_TYPE_PLS = 1
        private val MIME_TYPE_PLS = arrayOf("audio/x-scpls")
        private const val PLAYLIST_TYPE_M3U = 2
        private val MIME_TYPE_M3U = arrayOf("audio/x-mpegurl", "audio/mpegurl", "application/x-mpegurl", "application/mpegurl")
    }
}
