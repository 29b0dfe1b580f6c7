/*
 * Runs Volley requests through OkHttp. Each call derives a client with the request's timeout and
 * no redirects, then copies the headers, method and body. It returns the status, headers and
 * streamed body as a Volley HttpResponse.
 */
package com.quavaren.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Volley HTTP stack that sends each request through an OkHttpClient.
 */
public class OkHttp3Stack extends BaseHttpStack {

	private final OkHttpClient _client;

	public OkHttp3Stack() {
		this(new OkHttpClient());
	}

	public OkHttp3Stack(OkHttpClient client) {
		_client = client;
	}

	@Override
	public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
		int timeout = request.getTimeoutMs();
		// newBuilder shares the base client's connection pool. Redirects are off so Volley
		// receives any 3xx itself.
		OkHttpClient client = _client.newBuilder()
				.connectTimeout(timeout, TimeUnit.MILLISECONDS)
				.readTimeout(timeout, TimeUnit.MILLISECONDS)
				.writeTimeout(timeout, TimeUnit.MILLISECONDS)
				.followRedirects(false)
				.build();

		okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
		for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
			builder.header(header.getKey(), header.getValue());
		}
		// Set after the request's own headers; since header() replaces earlier values of a name,
		// additional headers win on a clash.
		for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
			builder.header(header.getKey(), header.getValue());
		}
		byte[] body = request.getBody();
		// A null body stays null, which the GET, DELETE and deprecated GET-or-POST cases below
		// accept.
		RequestBody requestBody = body == null ? null : RequestBody.create(body, MediaType.parse(request.getBodyContentType()));
		switch (request.getMethod()) {
			case Request.Method.DEPRECATED_GET_OR_POST:
				// Deprecated method: GET when there is no body, otherwise POST.
				builder.method(body == null ? "GET" : "POST", requestBody);
				break;
			case Request.Method.GET: builder.get(); break;
			case Request.Method.DELETE: builder.delete(requestBody); break;
			// POST, PUT and PATCH require a body in OkHttp, so a missing one becomes an empty byte
			// array.
			case Request.Method.POST: builder.post(requestBody == null ? RequestBody.create(new byte[0]) : requestBody); break;
			case Request.Method.PUT: builder.put(requestBody == null ? RequestBody.create(new byte[0]) : requestBody); break;
			case Request.Method.HEAD: builder.head(); break;
			case Request.Method.OPTIONS: builder.method("OPTIONS", null); break;
			case Request.Method.TRACE: builder.method("TRACE", null); break;
			case Request.Method.PATCH: builder.patch(requestBody == null ? RequestBody.create(new byte[0]) : requestBody); break;
			default: throw new IllegalStateException("Unknown method type.");
		}

		Response response = client.newCall(builder.build()).execute();
		List<Header> headers = new ArrayList<>();
		for (int i = 0; i < response.headers().size(); i++) {
			headers.add(new Header(response.headers().name(i), response.headers().value(i)));
		}
		ResponseBody responseBody = response.body();
		if (responseBody == null) {
			// No body: Volley gets only the status and headers.
			return new HttpResponse(response.code(), headers);
		}
		// contentLength is −1 when the length is unknown; the stream is left open for Volley to
		// read.
		return new HttpResponse(response.code(), headers, (int) responseBody.contentLength(), responseBody.byteStream());
	}
}
