package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * An RSS feed list (content_type 0; 2 is VideoRssFeed, 3 AudioRssFeed). Settings: limit (negative:
 * one item when in a scroller), row_height, content_display_type, default_image, image_type (0 none,
 * 1 large, 2 standard, 3 video), image_options {padded, scale, ratio}, hide_separator, title_image,
 * title_image_options {place, padded, scale}, download, favorite, share, soften_overlay, media_type
 * (1 YouTube, 2 file, 3 audio), media_display_type, media_watch_name, next_name, and the tag objects
 * title, subtitle, author, date, image, content.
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
