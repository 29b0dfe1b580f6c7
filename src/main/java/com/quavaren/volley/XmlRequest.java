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
import com.quavaren.xml.XmlItemHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * GET request parsed by XmlItemHandlers; subclasses turn the filled handler into the list
 * delivered as T.
 */
public abstract class XmlRequest<T> extends Request<T> {
	public final List<XmlItemHandler> _xmlItemHandlers;
	/** The listener for a successful response. */
	public final Response.Listener<T> _listener;
	public RequestQueue _requestQueue;

	/**
	 * Constructor that takes an XmlItemHandler.
	 * 
	 * @param url the URL to grab the XML from
	 * @param handler the handler to call when parsing
	 * @param listener the listener that will get the final response
	 * @param errorListener the listener that will get called on errors
	 */
	public XmlRequest(String url, XmlItemHandler handler, Response.Listener<T> listener, Response.ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		// The list is immutable and always holds exactly this one handler.
		_xmlItemHandlers = Collections.singletonList(handler);
		_listener = listener;
	}

	@Override
	public final void deliverResponse(T response) {
		_listener.onResponse(response);
	}

	@Override
	public final VolleyError parseNetworkError(VolleyError volleyError) {
		// On connection problems, check whether the cache has an old copy
		if (volleyError instanceof NoConnectionError || volleyError instanceof TimeoutError) {
			Cache.Entry entry = _requestQueue.getCache().get(this.getUrl());
			if (entry!=null && entry.data!= null) {
				NetworkResponse response = new NetworkResponse(HttpURLConnection.HTTP_OK, entry.data, false, 0, entry.allResponseHeaders);
				Response<T> cachedResponse = parseNetworkResponse(response);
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
	public final Response<T> parseNetworkResponse(NetworkResponse response) {
		ArrayList result=null;
		// An empty handler list yields an error instead of a parse.
		if (_xmlItemHandlers.size()==0) return Response.error(new VolleyError("No XML Handler"));

		XMLReader xr;
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace-aware, as Android's own reader is by default: the item handlers match item
			// tags on localName, which a non-aware parser (the JDK's) leaves empty.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			xr = sp.getXMLReader();
		} catch (SAXException e) {
			Log.e("XmlRequest", "SAXException parsing data: " + e.getMessage());
			return Response.error(new ParseError(e));
		} catch (ParserConfigurationException e) {
			Log.e("XmlRequest", "ParserConfigurationException parsing data: " + e.getMessage());
			return Response.error(new ParseError(e));
		}
		try {
			// Turning off external entities stops the parser from loading resources the document
			// refers to.
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// The parser doesn't support these features; keep its defaults
		}

		int handlerCount = _xmlItemHandlers.size();
		byte[] responseData = response.data;
		Map<String, String> headers = response.headers;
		String charSet;
		XmlItemHandler handler;
		if (handlerCount==1) {
			// Single Handler Use Case
			handler = _xmlItemHandlers.get(0);
			// A handler's own encoding overrides the header charset; UTF-8 applies when the header
			// names none.
			charSet = handler.getCustomEncoding();
			if (charSet==null) {
				charSet = HttpHeaderParser.parseCharset(headers, "UTF-8");
			}

			try {
				xr.setContentHandler(handler);
				InputSource source = new InputSource(new ByteArrayInputStream(responseData));
				source.setEncoding(charSet);
				xr.parse(source);
			} catch (SAXException e) {
				Log.e("XmlRequest", "SAXException parsing data: " + e.getMessage());
				return Response.error(new ParseError(e));
			} catch (IOException e) {
				Log.e("XmlRequest", "IOException parsing data: " + e.getMessage());
				return Response.error(new ParseError(e));
			}
			result = createFromXmlHandler(handler);
			Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
			// Unchecked cast: T must match the list type createFromXmlHandler returns, or the
			// listener receives a mismatched object.
			return Response.success((T) result, entry);
		} else {
			// Handle multiple XML Item Handlers
			handler = null;
			String encoding = null;
			// Handlers are tried in order over the same bytes; the first one that collects any
			// items decides the result.
			for (XmlItemHandler h : _xmlItemHandlers) {
				handler = h;
				charSet = handler.getCustomEncoding();
				if (charSet==null) {
					charSet = HttpHeaderParser.parseCharset(headers, "UTF-8");
				}
				// encoding always ends up equal, ignoring case, to this handler's charset.
				if (!charSet.equalsIgnoreCase(encoding)) {
					encoding = charSet;
				}
				try {
					xr.setContentHandler(handler);
					// A fresh stream is needed for each parse because the previous one was read to
					// the end.
					InputSource source = new InputSource(new ByteArrayInputStream(responseData));
					source.setEncoding(encoding);
					xr.parse(source);
				} catch (SAXException e) {
					Log.e("XmlRequest", "SAXException parsing data: " + e.getMessage());
					return Response.error(new ParseError(e));
				} catch (IOException e) {
					Log.e("XmlRequest", "IOException parsing data: " + e.getMessage());
					return Response.error(new ParseError(e));
				}
				int itemCount = handler.size();
				if (itemCount>0) {
					// This handler found items, so build the result from it
					result = createFromXmlHandler(handler);
					Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
					return Response.success((T) result, entry);
				}
			}
			// The list is non-empty here, so handler is the last one tried.
			if (handler != null) {
				// No handler found items; build the result from the last one
				result = createFromXmlHandler(handler);
				Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
				return Response.success((T) result, entry);
			}
		}
		return Response.error(new VolleyError("No Handler."));
	}
	/**
	 * Called after a successful parse; the returned list is delivered as T.
	 */
	public abstract ArrayList createFromXmlHandler(XmlItemHandler handler);
	@Override
	public final Request<?> setRequestQueue(RequestQueue requestQueue) {
		// Stored before the super call so parseNetworkError can reach the queue's cache.
		_requestQueue = requestQueue;
		return super.setRequestQueue(requestQueue);
	}
}
