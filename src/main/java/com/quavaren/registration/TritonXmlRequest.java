/*
 * Volley request that sends an optional UTF-8 XML body and parses the XML response by streaming it
 * through a SAX handler supplied by the caller. parseNetworkResponse does the parsing and returns
 * the same handler instance, now filled by the parse, as the response value. deliverResponse then
 * passes that handler to the listener. Any decoding, parser setup, I/O or parse failure becomes a
 * ParseError for the error listener instead.
 */
package com.quavaren.registration;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class TritonXmlRequest extends Request<DefaultHandler> {

    /**
     * Serves as both the parser's content handler and the response value, so one instance should
     * not be shared across concurrent requests.
     */
    public final DefaultHandler _handler;
    public final Response.Listener<DefaultHandler> _listener;
    public final String _requestBody;
    public static final String PROTOCOL_CONTENT_TYPE =
            "application/xml; charset=utf-8";

    public TritonXmlRequest(int method, String url, String requestBody, DefaultHandler handler,
                            Response.Listener<DefaultHandler> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        _handler = handler;
        _listener = listener;
        _requestBody = requestBody;
    }

    @Override
    public void deliverResponse(DefaultHandler defaultHandler) {
        _listener.onResponse(defaultHandler);
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        try {
            // A null body means the request carries no body; if UTF-8 encoding were unavailable,
            // the request would also go out without a body.
            return _requestBody == null ? null : _requestBody.getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            return null;
        }
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public Response<DefaultHandler> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes with the charset named in the Content-Type header, falling back to
            // ISO-8859-1 when the header names none.
            String xmlString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "ISO-8859-1"));
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser saxParser = factory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            xmlReader.setContentHandler(_handler);
            // Never resolve external entities from the response
            xmlReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            xmlReader.parse(new InputSource(new StringReader(xmlString)));

            // The cache entry is built from the response headers, so Volley's caching follows the
            // server's cache directives.
            return Response.success(_handler, HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (SAXException e) {
            return Response.error(new ParseError(e));
        } catch (ParserConfigurationException e) {
            return Response.error(new ParseError(e));
        } catch (IOException e) {
            return Response.error(new ParseError(e));
        }
    }
}
