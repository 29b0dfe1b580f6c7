package com.quavaren.volley;

import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * GET request that feeds the response body to a SAX DefaultHandler and delivers that same handler,
 * filled by the parse, as the result.
 */
public class DefaultHandlerXmlRequest extends Request<DefaultHandler> {
	/**
	 * The same handler receives every parse of this request, including the cached-copy parse on
	 * connection errors.
	 */
	public final DefaultHandler _handler;
	/** The listener for a successful response. */
	public final Response.Listener<DefaultHandler> _listener;
	/** A reference to the Request Queue (used for cache lookups). */
	public RequestQueue _requestQueue;

	/**
	 * Constructor that passes the default handler.
	 * 
	 * @param url the URL to grab the XML from
	 * @param handler the default handler to call when parsing
	 * @param listener the listener that will get the final deserialized response
	 * @param errorListener the listener that will get called on errors
	 */
	public DefaultHandlerXmlRequest(String url, DefaultHandler handler, Response.Listener<DefaultHandler> listener, Response.ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		_listener = listener;
		_handler = handler;
	}

	@Override
	public final void deliverResponse(DefaultHandler response) {
		_listener.onResponse(response);
	}

	@Override
	public final VolleyError parseNetworkError(VolleyError volleyError) {
		// On connection problems, check whether the cache has an old copy
		if (volleyError instanceof NoConnectionError || volleyError instanceof TimeoutError) {
			// _requestQueue is set in setRequestQueue; the cached copy is looked up by this
			// request's URL.
			Cache.Entry entry = _requestQueue.getCache().get(this.getUrl());
			if (entry!=null && entry.data!= null) {
				// Cached bytes are wrapped as a 200 response so the normal parse path can be
				// reused.
				NetworkResponse response = new NetworkResponse(HttpURLConnection.HTTP_OK, entry.data, false, 0, entry.allResponseHeaders);
				Response<DefaultHandler> cachedResponse = parseNetworkResponse(response);
				// Only a successful parse carries a result; a failed one falls through to the
				// original error.
				if (cachedResponse.result != null) {
					// Return a specially-formatted error with the cached copy
					return new VolleyErrorWithCachedResponse(volleyError, cachedResponse.result);
				}
			}
		}

		return volleyError;
	}

	@Override
	public final Response<DefaultHandler> parseNetworkResponse(NetworkResponse response) {
		DefaultHandler result = null;

		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace-aware, as Android's own reader is by default: item handlers match item tags
			// on localName, which a non-aware parser (the JDK's) leaves empty.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			try {
				// Turning off external entities stops the parser from loading resources the
				// document refers to.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// The parser doesn't support these features; keep its defaults
			}
			xr.setContentHandler(_handler);
			InputSource source = new InputSource(new ByteArrayInputStream(response.data));
			// When the Content-Type header names no charset, the parser reads the document's own
			// declaration (UTF-8 if it has none).
			String charSet = HttpHeaderParser.parseCharset(response.headers, null);
			if (charSet != null) {
				source.setEncoding(charSet);
			}
			xr.parse(source);
			result = _handler;
		} catch (SAXException e) {
			Log.e("DefaultHandlerXmlRequest", "SAXException parsing data: " + e.getMessage());
			return Response.error(new ParseError(e));
		} catch (ParserConfigurationException e) {
			Log.e("DefaultHandlerXmlRequest", "ParserConfigurationException parsing data: " + e.getMessage());
			return Response.error(new ParseError(e));
		} catch (IOException e) {
			Log.e("DefaultHandlerXmlRequest", "IOException parsing data: " + e.getMessage());
			return Response.error(new ParseError(e));
		}

		// Cache metadata comes from the response headers and is stored along with the parsed
		// result.
		Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
		return Response.success(result, entry);
	}

	@Override
	public final Request<?> setRequestQueue(RequestQueue requestQueue) {
		// Stored before the super call so parseNetworkError can reach the queue's cache.
		_requestQueue = requestQueue;
		return super.setRequestQueue(requestQueue);
	}
}
