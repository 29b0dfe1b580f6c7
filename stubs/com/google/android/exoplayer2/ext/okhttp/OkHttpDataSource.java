// Stand-in for ExoPlayer's OkHttp extension (extension-okhttp is not served here): an
// HttpDataSource that reads through an OkHttp Call.Factory, with the members the app calls.
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpDataSource extends BaseDataSource implements HttpDataSource {

    public static final class Factory implements HttpDataSource.Factory {
        public final RequestProperties defaultRequestProperties = new RequestProperties();
        public final Call.Factory callFactory;
        @Nullable public String userAgent;

        public Factory(Call.Factory callFactory) {
            this.callFactory = callFactory;
        }

        public Factory setUserAgent(@Nullable String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        @Override
        public Factory setDefaultRequestProperties(Map<String, String> properties) {
            defaultRequestProperties.clearAndSet(properties);
            return this;
        }

        @Override
        public OkHttpDataSource createDataSource() {
            return new OkHttpDataSource(callFactory, userAgent, defaultRequestProperties);
        }
    }

    private final Call.Factory _callFactory;
    @Nullable private final String _userAgent;
    @Nullable private final RequestProperties _defaultRequestProperties;
    private final RequestProperties _requestProperties = new RequestProperties();
    @Nullable private DataSpec _dataSpec;
    @Nullable private Response _response;
    @Nullable private InputStream _stream;
    private boolean _opened;
    private long _bytesToRead;
    private long _bytesRead;

    public OkHttpDataSource(Call.Factory callFactory, @Nullable String userAgent, @Nullable RequestProperties defaultRequestProperties) {
        super(true);
        _callFactory = callFactory;
        _userAgent = userAgent;
        _defaultRequestProperties = defaultRequestProperties;
    }

    @Nullable
    @Override
    public Uri getUri() {
        return _response == null ? null : Uri.parse(_response.request().url().toString());
    }

    @Override
    public int getResponseCode() {
        return _response == null ? -1 : _response.code();
    }

    @Override
    public Map<String, java.util.List<String>> getResponseHeaders() {
        return _response == null ? new HashMap<>() : _response.headers().toMultimap();
    }

    @Override
    public void setRequestProperty(String name, String value) {
        _requestProperties.set(name, value);
    }

    @Override
    public void clearRequestProperty(String name) {
        _requestProperties.remove(name);
    }

    @Override
    public void clearAllRequestProperties() {
        _requestProperties.clear();
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        _dataSpec = dataSpec;
        _bytesRead = 0;
        transferInitializing(dataSpec);
        Request.Builder builder = new Request.Builder().url(dataSpec.uri.toString());
        Map<String, String> headers = new HashMap<>();
        if (_defaultRequestProperties != null) headers.putAll(_defaultRequestProperties.getSnapshot());
        headers.putAll(_requestProperties.getSnapshot());
        headers.putAll(dataSpec.httpRequestHeaders);
        // The library's OkHttpDataSource also sends Accept-Encoding: identity unless the DataSpec
        // allows gzip. This stub sends only the merged properties, Range and User-Agent.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
            String range = "bytes=" + dataSpec.position + "-" + (dataSpec.length == C.LENGTH_UNSET ? "" : String.valueOf(dataSpec.position + dataSpec.length - 1));
            builder.header("Range", range);
        }
        if (_userAgent != null) builder.header("User-Agent", _userAgent);
        RequestBody body = dataSpec.httpBody == null ? null : RequestBody.create(dataSpec.httpBody, (MediaType) null);
        if (body == null && dataSpec.httpMethod == DataSpec.HTTP_METHOD_POST) body = RequestBody.create(new byte[0], (MediaType) null);
        builder.method(dataSpec.getHttpMethodString(), body);
        try {
            _response = _callFactory.newCall(builder.build()).execute();
            ResponseBody responseBody = _response.body();
            _stream = responseBody == null ? InputStream.nullInputStream() : responseBody.byteStream();
        } catch (IOException e) {
            throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        int code = _response.code();
        // Every unsuccessful code throws here. The library instead treats a 416 at a position
        // equal to the document size as an empty read that opens with length 0.
        if (!_response.isSuccessful()) {
            byte[] errorBody;
            try {
                errorBody = _response.body() == null ? new byte[0] : _response.body().bytes();
            } catch (IOException e) {
                errorBody = new byte[0];
            }
            Map<String, java.util.List<String>> responseHeaders = _response.headers().toMultimap();
            String message = _response.message();
            closeConnection();
            throw new InvalidResponseCodeException(code, message, null, responseHeaders, dataSpec, errorBody);
        }
        long skip = code == 200 && dataSpec.position != 0 ? dataSpec.position : 0;
        try {
            while (skip > 0) {
                long skipped = _stream.skip(skip);
                if (skipped <= 0) throw new EOFException();
                skip -= skipped;
            }
        } catch (IOException e) {
            closeConnection();
            throw new HttpDataSourceException(e, dataSpec, PlaybackException.ERROR_CODE_IO_UNSPECIFIED, HttpDataSourceException.TYPE_OPEN);
        }
        if (dataSpec.length != C.LENGTH_UNSET) {
            _bytesToRead = dataSpec.length;
        } else {
            long contentLength = _response.body() == null ? -1 : _response.body().contentLength();
            _bytesToRead = contentLength != -1 ? contentLength - (code == 200 ? dataSpec.position : 0) : C.LENGTH_UNSET;
        }
        _opened = true;
        transferStarted(dataSpec);
        return _bytesToRead;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
        if (length == 0) return 0;
        if (_bytesToRead != C.LENGTH_UNSET) {
            long remaining = _bytesToRead - _bytesRead;
            if (remaining == 0) return C.RESULT_END_OF_INPUT;
            length = (int) Math.min(length, remaining);
        }
        try {
            int read = _stream.read(buffer, offset, length);
            if (read == -1) return C.RESULT_END_OF_INPUT;
            _bytesRead += read;
            bytesTransferred(read);
            return read;
        } catch (IOException e) {
            throw HttpDataSourceException.createForIOException(e, _dataSpec, HttpDataSourceException.TYPE_READ);
        }
    }

    @Override
    public void close() {
        if (_opened) {
            _opened = false;
            transferEnded();
            closeConnection();
        }
    }

    private void closeConnection() {
        if (_response != null) {
            _response.close();
            _response = null;
        }
        _stream = null;
    }
}
