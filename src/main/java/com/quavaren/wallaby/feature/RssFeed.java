package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.RssFeedFragment;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * An RSS feed list (content_type 0; 2 is VideoRssFeed, 3 AudioRssFeed). Settings: limit (negative:
 * one item when in a scroller), row_height, content_display_type, default_image, image_type (0 none,
 * 1 large, 2 standard, 3 video), image_options {padded, scale, ratio}, hide_separator, title_image,
 * title_image_options {place, padded, scale}, download, favorite, share, soften_overlay, media_type
 * (1 YouTube, 2 file, 3 audio), media_display_type, media_watch_name, next_name, and the tag objects
 * title, subtitle, author, date, image, content; the feed itself: feed (URL), item_name (the item
 * element, "item" or "entry") and the tag objects link and media (the enclosure or video link).
 */
@SuppressLint("ParcelCreator")
public class RssFeed extends Feature {
    public final int _limit;
    public final int _rowHeight;
    public final DetailDisplayType _contentDisplayType;
    public final String _defaultImage;
    public final int _imageType;
    public final boolean _isImagePadded;
    public final boolean _isImageScaleFill;
    public final boolean _isImageSquare;
    public final boolean _isSeparatorHidden;
    public final String _titleImage;
    public final String _titleImagePlace;
    public final boolean _isTitleImagePadded;
    public final boolean _isTitleImageScaleFill;
    public final int _headerColor;
    public final int _foregroundColor;
    public final int _backgroundColor;
    public final ColorStateList inverseColorStateList;
    public final boolean _hasDownload;
    public final boolean _hasFavorite;
    public final boolean _hasShare;
    public final boolean _softenOverlay;
    public final int _mediaType;
    public final int _mediaDisplayType;
    public final String _mediaWatchName;
    public final String _nextName;
    public final XmlTagSettings _titleTag;
    public final XmlTagSettings _subtitleTag;
    public final XmlTagSettings _authorTag;
    public final XmlTagSettings _dateTag;
    public final XmlTagSettings _imageTag;
    public final XmlTagSettings _contentTag;
    public final String _feed;
    public final String _itemTagName;
    public final XmlTagSettings _linkTag;
    public final XmlTagSettings _mediaTag;

    /**
     * The last list each feed delivered, by feature id, and when. Static because features are
     * rebuilt from their settings on every unparcel; both maps are written under the lock on
     * __cache.
     */
    public static final SimpleArrayMap<Integer, List<FeedItem>> __cache = new SimpleArrayMap<>();
    public static final SimpleArrayMap<Integer, Long> __cacheAge = new SimpleArrayMap<>();
    /** How long a cached list counts as fresh. */
    public static final long CACHE_FRESH_MS = 5 * 60 * 1000;
    /** Dates as RSS (RFC 822, with or without the weekday) and Atom (RFC 3339) write them. */
    private static final String[] DATE_PATTERNS = {"EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX"};

    public RssFeed(int id, String name, DisplayType displayType, String image, List<String> deepLinks,
                   String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.RSS_FEED, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
        _limit = getSettingInt(_settings, "limit");
        _rowHeight = getSettingInt(_settings, "row_height");
        _contentDisplayType = DetailDisplayType.getForValue(getSettingInt(_settings, "content_display_type"));
        _defaultImage = getSettingString(_settings, "default_image");
        _imageType = getSettingInt(_settings, "image_type");
        JsonObject options = getSettingObject("image_options");
        options = options != null ? options : new JsonObject();
        _isImagePadded = getSettingBoolean("padded", options, false);
        _isImageScaleFill = "fill".equals(getSettingString(options, "scale"));
        _isImageSquare = "square".equals(getSettingString(options, "ratio"));
        _isSeparatorHidden = getSettingBoolean("hide_separator");
        _titleImage = getSettingString(_settings, "title_image");
        options = getSettingObject("title_image_options");
        options = options != null ? options : new JsonObject();
        _titleImagePlace = getSettingString(options, "place");
        _isTitleImagePadded = getSettingBoolean("padded", options, false);
        _isTitleImageScaleFill = "fill".equals(getSettingString(options, "scale"));
        _headerColor = _colors._header;
        _foregroundColor = _colors.getForegroundColor();
        _backgroundColor = _colors.getBackgroundColor();
        // selected buttons show the background colour on the foreground
        inverseColorStateList = new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}},
                new int[]{_backgroundColor, _foregroundColor});
        _hasDownload = getSettingBoolean("download");
        _hasFavorite = getSettingBoolean("favorite");
        _hasShare = getSettingBoolean("share");
        _softenOverlay = getSettingBoolean("soften_overlay");
        _mediaType = getSettingInt(_settings, "media_type");
        _mediaDisplayType = getSettingInt(_settings, "media_display_type");
        _mediaWatchName = getSettingString(_settings, "media_watch_name");
        _nextName = getSettingString(_settings, "next_name");
        _titleTag = getTagSettings("title");
        _subtitleTag = getTagSettings("subtitle");
        _authorTag = getTagSettings("author");
        _dateTag = getTagSettings("date");
        _imageTag = getTagSettings("image");
        _contentTag = getTagSettings("content");
        _feed = getSettingString(_settings, "feed");
        final String itemTagName = getSettingString(_settings, "item_name");
        _itemTagName = TextUtils.isEmpty(itemTagName) ? "item" : itemTagName;
        _linkTag = getTagSettings("link");
        _mediaTag = getTagSettings("media");
    }

    @Override
    public Fragment fragmentForContainer(final FeatureSupportInterface support, final boolean inScroller) {
        return FeatureActions.withFeature(new RssFeedFragment(), this, inScroller);
    }

    /**
     * @param count the most items to keep; 0 keeps all
     * @return a request that delivers the feed's items and caches them for getCachedList
     */
    public Request<?> getFeedRequest(final int count, final Response.Listener<List<FeedItem>> listener,
                                     final Response.ErrorListener errorListener) {
        return new RssFeedRequest(count, listener, errorListener);
    }

    /**
     * @param onlyFresh whether a list older than CACHE_FRESH_MS counts as none
     * @return a new copy of the list last loaded for this feed, or null when there is none
     */
    public List<FeedItem> getCachedList(final boolean onlyFresh) {
        synchronized (__cache) {
            final List<FeedItem> list = __cache.get(_id);
            final Long age = __cacheAge.get(_id);
            if (list == null || (onlyFresh && (age == null || System.currentTimeMillis() - age > CACHE_FRESH_MS))) {
                return null;
            }
            return new ArrayList<>(list);
        }
    }

    /**
     * @return the date in one of DATE_PATTERNS, or null when empty or in none of them
     */
    public static Date parseDate(final String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        for (String pattern : DATE_PATTERNS) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(value);
            } catch (ParseException ignored) {
                // try the next pattern
            }
        }
        return null;
    }

    private static String value(final XmlItemHandler handler, final int index, final XmlTagSettings tag) {
        return tag != null ? handler.getValueForIndex(index, tag.identifier) : null;
    }

    /**
     * The feed's XML parsed by the configured tags, a new handler per request.
     */
    public class RssFeedRequest extends XmlRequest<List<FeedItem>> {
        private final int _count;

        public RssFeedRequest(final int count, final Response.Listener<List<FeedItem>> listener,
                              final Response.ErrorListener errorListener) {
            super(_feed, buildItemHandler(), listener, errorListener);
            setRetryPolicy(new QuavaRenRetryPolicy());
            _count = count;
        }

        @Override
        public ArrayList<FeedItem> createFromXmlHandler(final XmlItemHandler handler) {
            final int size = _count > 0 ? Math.min(_count, handler.size()) : handler.size();
            final ArrayList<FeedItem> result = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                result.add(new FeedItem(null, value(handler, i, _titleTag), value(handler, i, _subtitleTag),
                        value(handler, i, _authorTag), value(handler, i, _contentTag), value(handler, i, _imageTag),
                        value(handler, i, _mediaTag), value(handler, i, _linkTag), parseDate(value(handler, i, _dateTag))));
            }
            synchronized (__cache) {
                __cache.put(_id, result);
                __cacheAge.put(_id, System.currentTimeMillis());
            }
            return result;
        }
    }

    private GenericXmlItemHandler buildItemHandler() {
        final ArrayList<ValueIdentifier> identifiers = new ArrayList<>(8);
        for (XmlTagSettings tag : new XmlTagSettings[]{_titleTag, _subtitleTag, _authorTag, _dateTag, _imageTag,
                _contentTag, _linkTag, _mediaTag}) {
            if (tag != null) {
                identifiers.add(tag.identifier);
            }
        }
        return new GenericXmlItemHandler(_itemTagName, identifiers, null);
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface support) {
        FeatureActions.show(this, support);
    }

    private XmlTagSettings getTagSettings(final String key) {
        final JsonObject tagObject = getSettingObject(key);
        return tagObject != null ? new XmlTagSettings(tagObject) : null;
    }
}
