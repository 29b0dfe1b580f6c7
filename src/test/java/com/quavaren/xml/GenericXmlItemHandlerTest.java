/*
 * Tests GenericXmlItemHandler, which gathers values for each element named by its first argument.
 * The first list names the per-item identifiers; the second names singletons read outside items.
 * parse drives the handler through an anonymous XmlRequest, so the XML is parsed as the app parses
 * it. Its createFromXmlHandler returns null and the result is ignored, because the assertions read
 * the filled handler.
 */
package com.quavaren.xml;

import static org.junit.Assert.assertEquals;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.android.volley.NetworkResponse;
import com.quavaren.volley.XmlRequest;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GenericXmlItemHandlerTest {
    private static final ValueIdentifier TITLE = new ValueIdentifier("title", null, null, null, false);
    private static final ValueIdentifier AUDIO = new ValueIdentifier("enclosure", null, null, "url", false);
    /**
     * SELF keeps only a link whose rel is self; ID is flagged true and names the item tag itself,
     * reading its id attribute.
     */
    private static final ValueIdentifier SELF = new ValueIdentifier("link", "rel", "self", null, false);
    private static final ValueIdentifier ID = new ValueIdentifier("item", null, null, "id", true);
    private static final ValueIdentifier OWNER = new ValueIdentifier("copyright", null, null, null, false);

    private static final String FEED = "<rss><channel><title>Station</title><copyright>A</copyright>"
            + "<item id=\"7\"><title>First</title><title>Again</title><enclosure url=\"http://h/1.mp3\"/>"
            + "<link rel=\"alt\">http://h/alt</link><link rel=\"self\">http://h/1</link></item>"
            + "<copyright>B</copyright>"
            + "<item><item><title> Second </title></item><link>http://h/x</link></item>"
            + "</channel></rss>";

    private static GenericXmlItemHandler parse() throws Exception {
        GenericXmlItemHandler handler = new GenericXmlItemHandler("item",
                new ArrayList<>(Arrays.asList(TITLE, AUDIO, SELF, ID)), new ArrayList<>(Arrays.asList(OWNER)));
        // parsed the way the app parses feeds
        new XmlRequest<Object>("http://localhost/feed", handler, null, null) {
            @Override
            public ArrayList createFromXmlHandler(XmlItemHandler h) {
                // Returning null is enough here, since nothing reads the request's result.
                return null;
            }
        }.parseNetworkResponse(new NetworkResponse(FEED.getBytes(UTF_8)));
        return handler;
    }

    @Test
    public void collectsTextAttributeFilteredAndItemTagValues() throws Exception {
        GenericXmlItemHandler h = parse();
        // The nested item is not counted separately, leaving two items.
        assertEquals(2, h.size());
        // When a tag repeats within an item, the first value ("First", not "Again") is kept.
        assertEquals("First", h.getValueForIndex(0, TITLE));
        assertEquals("http://h/1.mp3", h.getValueForIndex(0, AUDIO));
        assertEquals("http://h/1", h.getValueForIndex(0, SELF));
        assertEquals("7", h.getValueForIndex(0, ID));
        // nested <item> stays in the outer item; missing values read as ""
        assertEquals("Second", h.getValueForIndex(1, TITLE));
        // Item two's link lacks rel="self" and the item has no id attribute, so both values come
        // back as "".
        assertEquals("", h.getValueForIndex(1, SELF));
        assertEquals("", h.getValueForIndex(1, ID));
    }

    @Test
    public void singletonsOutsideItemsReachLaterItemsOnly() throws Exception {
        GenericXmlItemHandler h = parse();
        // Each item sees the last singleton value read before it: A for item zero and B for item
        // one.
        assertEquals("A", h.getValueForIndex(0, OWNER));
        assertEquals("B", h.getValueForIndex(1, OWNER));
    }
}
