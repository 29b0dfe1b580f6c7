/*
 * Tests what an RssFeed built by Feature.instantiateFeature extracts from a fixed RSS document.
 * SETTINGS maps each FeedItem field to a tag, optionally filtered by an attribute value and read
 * from another attribute. parse runs XML through the XmlRequest that getFeedRequest returns,
 * calling parseNetworkResponse directly, so no network is used. The cache is reached through
 * static RssFeed fields keyed by feature id, so each test uses its own id (340, 341, 342) to keep
 * cached lists from leaking between tests.
 */
package com.quavaren.wallaby.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.google.gson.JsonParser;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.data.FeedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * What RssFeed makes of a feed: values by tag, prefix and attribute, dates, absent fields, and
 * the cached list.
 */
@RunWith(RobolectricTestRunner.class)
public class RssFeedRulesTest {
    /**
     * image and media both name media:content and differ only by the medium attribute value; each
     * takes its value from the url attribute.
     */
    private static final String SETTINGS = "{'feed': 'http://127.0.0.1:8765/feeds/x.rss', 'title': {'tag': 'title'},"
            + "'author': {'tag': 'dc:creator'}, 'date': {'tag': 'pubDate'}, 'content': {'tag': 'content:encoded'},"
            + "'link': {'tag': 'link'}, 'image': {'tag': 'media:content', 'attribute': 'medium', 'attribute_value': 'image', 'value_attribute': 'url'},"
            + "'media': {'tag': 'media:content', 'attribute': 'medium', 'attribute_value': 'video', 'value_attribute': 'url'}}";
    /**
     * Item one has every field and lists the video before the image, so the choice must come from
     * the filter and not from order. Item two has no author or content and an unreadable date.
     * Item three has only a title. The channel title sits outside any item.
     */
    private static final String XML = "<?xml version='1.0'?><rss xmlns:dc='urn:dc' xmlns:content='urn:c' xmlns:media='urn:m'><channel>"
            + "<title>Channel</title><item><title> One </title><dc:creator>Ann</dc:creator><pubDate>Tue, 02 Jan 2024 10:00:00 GMT</pubDate>"
            + "<content:encoded><![CDATA[<p>Body</p>]]></content:encoded><link>http://a/1</link>"
            + "<media:content medium='video' url='http://a/1.mp4'/><media:content medium='image' url='http://a/1.png'/></item>"
            + "<item><title>Two</title><link>http://a/2</link><pubDate>someday</pubDate></item>"
            + "<item><title>Three</title></item></channel></rss>";

    static RssFeed feed(int id) {
        return (RssFeed) Feature.instantiateFeature(id, "Feed", Feature.FeatureType.RSS_FEED, Feature.DisplayType.MENU_ITEM,
                null, Collections.emptyList(), null, 1, Feature.DetailDisplayType.NORMAL, 0,
                JsonParser.parseString(SETTINGS).getAsJsonObject());
    }

    @SuppressWarnings("unchecked")
    static List<FeedItem> parse(RssFeed feed, int count) {
        // The listeners do nothing because parseNetworkResponse is called directly and nothing is
        // ever delivered to them.
        XmlRequest<List<FeedItem>> request = (XmlRequest<List<FeedItem>>) feed.getFeedRequest(count, r -> { }, e -> { });
        return request.parseNetworkResponse(new NetworkResponse(XML.getBytes(StandardCharsets.UTF_8))).result;
    }

    @Test
    public void valuesComeByPrefixedTagAndFilteredAttributeAndAbsentOnesAreEmpty() {
        // A count of 0 returns all three items, while 1 (last line of this test) returns just one.
        List<FeedItem> items = parse(feed(340), 0);
        assertEquals(3, items.size());
        FeedItem one = items.get(0);
        // Surrounding spaces in " One " are trimmed.
        assertEquals("One", one._title);
        assertEquals("Ann", one._author);
        // The CDATA body comes back as raw markup text.
        assertEquals("<p>Body</p>", one._content);
        assertEquals("http://a/1.png", one._imageLink);
        assertEquals("http://a/1.mp4", one.getMediaLink());
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // pubDate is 10:00 GMT, so a UTC formatter shows 10:00.
        assertEquals("2024-01-02 10:00", one.getDateString(utc));
        // an absent or unreadable field is empty, never null, and the item dates to nothing
        FeedItem two = items.get(1);
        assertEquals("", two._author);
        assertEquals("", two._content);
        assertEquals("", two.getMediaLink());
        assertEquals("", two.getDateString(utc));
        // _id takes the link when there is one; item three has none and falls back to its title.
        assertEquals("http://a/2", two._id);
        assertEquals("Three", items.get(2)._id);
        assertEquals(1, parse(feed(341), 1).size());
    }

    @Test
    public void datesAreReadInRssAndAtomForms() {
        long expected = 1704189600000L; // 2024-01-02 10:00 UTC
        // All five inputs denote the same instant. The RFC 822 form is given with a weekday, and
        // without one at +0100 (11:00 − 1 h = 10:00 UTC). The ISO 8601 form is given with Z, and
        // at −05:00 with millis (05:00 + 5 h = 10:00 UTC, plus 250 ms). Free text gives null.
        assertEquals(expected, RssFeed.parseDate("Tue, 02 Jan 2024 10:00:00 +0000").getTime());
        assertEquals(expected, RssFeed.parseDate("2 Jan 2024 11:00:00 +0100").getTime());
        assertEquals(expected, RssFeed.parseDate("2024-01-02T10:00:00Z").getTime());
        assertEquals(expected + 250, RssFeed.parseDate("2024-01-02T05:00:00.250-05:00").getTime());
        assertNull(RssFeed.parseDate("yesterday"));
    }

    @Test
    public void cachedListIsACopyAndFreshOnlyForAWhile() {
        RssFeed feed = feed(342);
        // Before any parse nothing is cached, even when a stale list would be accepted.
        assertNull(feed.getCachedList(false));
        parse(feed, 0);
        // Clearing the returned list must leave the cache intact, and a second RssFeed with the
        // same id still sees all three items.
        feed.getCachedList(true).clear();
        assertEquals(3, feed(342).getCachedList(true).size());
        // The age entry is written under the __cache lock.
        synchronized (RssFeed.__cache) {
            // Backdating the stored time by CACHE_FRESH_MS + 1 ms makes the entry just stale. true
            // then asks for a fresh list and gets null, while false still returns the stale three
            // items.
            RssFeed.__cacheAge.put(342, System.currentTimeMillis() - RssFeed.CACHE_FRESH_MS - 1);
        }
        assertNull(feed.getCachedList(true));
        assertTrue(feed.getCachedList(false).size() == 3);
    }
}
