/*
 * Builds and models one configurable app feature, either from a server JSON object through
 * FeatureDeserializer or from a Parcel through CREATOR. Both paths end in instantiateFeature,
 * which chooses the concrete subclass from the FeatureType code and then fills that subclass's own
 * fields from the settings JSON object. The base constructor keeps the shared immutable fields and
 * derives colors and title flags from settings. The getSetting helpers read optional values with
 * fallbacks (0, null, false or a given color), so a missing key rarely stops a feature from being
 * built. writeToParcel and createFromParcel must keep the same field order; equals and hashCode
 * cover the base fields, and compareTo sorts by display order.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.util.StateSet;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.quavaren.wallaby.data.AlarmAudio;
import com.quavaren.wallaby.volley.GsonCustomDeserializer;
import com.jacobsmedia.util.EnumConverter;
import com.jacobsmedia.util.ReverseEnumMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Subclasses supply onSelected and may override fragmentForContainer; all other behaviour,
 * including equality, hashing, ordering and parceling, is final here, so it is shared by every
 * feature type.
 */
public abstract class Feature implements Parcelable, Comparable {
    /**
     * Reads the fields in exactly the order writeToParcel writes them. Any field added to or moved
     * in one method must be mirrored in the other, or every later read picks up the wrong value.
     */
    public static final Creator<Feature> CREATOR = new Parcelable.Creator<Feature>() {

        @Override
        public Feature createFromParcel(Parcel in) {

            // Id and name come first, matching the first two writes in writeToParcel.
            final int id = in.readInt();
            final String name = in.readString();

            // Enum values travel as their integer codes. writeToParcel stores -1 for a null type,
            // and no FeatureType constant has code -1, so a type lost before parceling is not
            // turned back into a real constant here.
            final int featureTypeInt = in.readInt();
            final FeatureType type = FeatureType.REVERSEMAP.get(featureTypeInt);

            // Same scheme as the feature type: the display code is read as an int and mapped back
            // through the DisplayType lookup, and -1 marks a null display type.
            final int displayTypeInt = in.readInt();
            final DisplayType displayType = DisplayType.REVERSEMAP.get(displayTypeInt);

            final String image = in.readString();
            // Pairs with writeStringList in writeToParcel, which keeps the order of the deep
            // links.
            final ArrayList<String> deepLinks = in.createStringArrayList();
            final String userLevel = in.readString();
            final int order = in.readInt();
            // Uses the same lookup that FeatureDeserializer uses, but without its fallback to
            // NONE.
            final DetailDisplayType detailDisplayType = DetailDisplayType.getForValue(in.readInt());
            final int parent = in.readInt();
            JsonObject settings;
            // Settings cross the parcel as JSON text produced by Gson in writeToParcel and are
            // parsed again here.
            final String settingsString = in.readString();
            if (settingsString != null) {
                try {
                    JsonElement settingsElement = JsonParser.parseString(settingsString);
                    // Parsed text that is valid JSON but not an object, such as an array or a bare
                    // number, is replaced by an empty object, so _settings is always a JsonObject.
                    settings = settingsElement instanceof JsonObject ? settingsElement.getAsJsonObject() : new JsonObject();
                } catch (final JsonSyntaxException e) {
                    // Malformed text drops all settings instead of failing the whole unparcel.
                    settings = new JsonObject();
                }
            } else {
                // A null string also means an empty settings object, which keeps the later
                // getSetting calls free of null checks.
                settings = new JsonObject();
            }

            // Goes through the same factory as the JSON path. Subclass fields are never written to
            // the parcel, so they exist again only because instantiateFeature rereads them from
            // the restored settings.
            return instantiateFeature(id, name, type, displayType, image, deepLinks, userLevel, order,
                    detailDisplayType, parent, settings);
        }

        @Override
        public Feature[] newArray(int size) {
            // Standard Parcelable array factory; the slots start as null.
            return new Feature[size];
        }
    };

    /**
     * Log tag shared by the static helpers and the deserializer.
     */
    private static final String TAG = "Feature";

    /**
     * Also the source of the default deep link when the JSON has no deep_links array.
     */
    public final int _id;
    public final @NonNull String _name;
    public final FeatureType _type;
    public final DisplayType _displayType;
    public final String _image;
    /**
     * May be the immutable one-element list that the deserializer builds, so callers should not
     * try to add to it.
     */
    public final @NonNull List<String> _deepLinks;
    public final String _userLevel;
    /**
     * The only key used by compareTo.
     */
    public final int _order;
    public final @NonNull DetailDisplayType _detailDisplayType;
    /**
     * 0 when the JSON has no parent_id or has it as null.
     */
    public final int _parent;
    /**
     * Never null after construction. Every instance helper reads from it, and the subclass fields
     * set in instantiateFeature are read from it too.
     */
    public final @NonNull JsonObject _settings;
    /**
     * Built once in the constructor from the normalized settings.
     */
    public final @NonNull FeatureColors _colors;
    /**
     * Key show_title; false when it is absent or null.
     */
    public final boolean _showTitle;
    /**
     * Key show_title_left; false when it is absent or null.
     */
    public final boolean _titleAlignStart;

    /**
     * Stores the arguments as given and normalizes only settings. The title flags are computed
     * once, so a later change to the _settings object does not update them.
     */
    public Feature(final int id, final String name, final FeatureType type, final DisplayType displayType,
                      final String image, final List<String> deepLinks, final String userLevel,
                      final int order, final DetailDisplayType detailDisplayType, final int parent, final JsonObject settings) {
        _id = id;
        _name = name;
        _type = type;
        _displayType = displayType;
        _image = image;
        _deepLinks = deepLinks;
        _userLevel = userLevel;
        _order = order;
        _detailDisplayType = detailDisplayType;
        _parent = parent;
        // Replacing null here lets getSettingBoolean, getSettingColor and the other instance
        // helpers call _settings.get directly.
        _settings = settings == null ? new JsonObject() : settings;
        // Must come after the _settings assignment, because it reads the normalized object rather
        // than the possibly null argument.
        _colors = new FeatureColors(_settings);
        // getSettingBoolean reads _settings, so this also depends on the assignment above having
        // run.
        _showTitle = getSettingBoolean("show_title");
        _titleAlignStart = getSettingBoolean("show_title_left");
    }

    /**
     * Creates the feature subclass for the given type and reads its type specific settings.
     */
    public static Feature instantiateFeature(final int id, final String name, final FeatureType type,
                                             final DisplayType displayType, final String image,
                                             final List<String> deepLinks, final String userLevel, final int order,
                                             final DetailDisplayType detailDisplayType, final int parent,
                                             final JsonObject settings) {
        // Logged for every feature built, from JSON or from a parcel.
        Log.d(TAG, "instantiateFeature: " + id + ", " + name + ", " +
                (type == null ? "null type" : type.name()));

        // A null type means the code matched no FeatureType constant. The feature is still built
        // as an UnknownFeature with a null type, so one unknown entry does not drop the rest of
        // the configuration.
        if (type == null) {
            return new UnknownFeature(id, name, null, displayType, image, deepLinks, userLevel, order, detailDisplayType,
                    parent, settings);
        }

        // Each case builds the subclass first and then assigns its type-specific fields directly,
        // so those fields are not yet set while any subclass constructor runs. The cases read from
        // the new instance's _settings rather than the settings argument, because the base
        // constructor has already swapped a null argument for an empty object.
        switch (type) {
            case SCROLLING_CONTAINER:
                return new ScrollingContainer(id, name, FeatureType.SCROLLING_CONTAINER, displayType, image, deepLinks,
                        userLevel, order, detailDisplayType, parent, settings);
            case BUTTON_CONTAINER:
                return new ButtonContainer(id, name, displayType, image, deepLinks, userLevel, order,
                        detailDisplayType, parent, settings);
            case AUDIO_PLAYER:
                return new AudioPlayer(id, name, displayType, image, deepLinks, userLevel, order,
                        detailDisplayType, parent, settings);
            case BANNER_AD:
                return new BannerAd(id, name, displayType, image, deepLinks, userLevel, order,
                        detailDisplayType, parent, settings);
            case RSS_FEED: {
                // content type 3 is audio, 2 is video
                final int contentType = getSettingInt(settings, "content_type");
                // For example, content_type 3 gives an AudioRssFeed and 2 gives a VideoRssFeed.
                // Any other value, including 0 from a missing key, gives a plain RssFeed.
                if (contentType == 3) {
                    return new AudioRssFeed(id, name, displayType, image, deepLinks, userLevel, order,
                            detailDisplayType, parent, settings);
                }
                if (contentType == 2) {
                    return new VideoRssFeed(id, name, displayType, image, deepLinks, userLevel, order,
                            detailDisplayType, parent, settings);
                }
                return new RssFeed(id, name, displayType, image, deepLinks, userLevel, order,
                        detailDisplayType, parent, settings);
            }
            case XML_FEED: {
                // The XML feed keeps its type in the constructor call and reads all of its options
                // after construction.
                final XmlFeed xmlFeed = new XmlFeed(id, name, FeatureType.XML_FEED, displayType, image, deepLinks,
                        userLevel, order, detailDisplayType, parent, settings);
                final JsonObject xmlSettings = xmlFeed._settings;
                // The feed source string; null when the key is absent.
                xmlFeed._feed = getSettingString(xmlSettings, "feed");
                DetailDisplayType.getForValue(getSettingInt(xmlSettings, "content_display_type"));
                // 0 when the key is absent.
                xmlFeed._limit = getSettingInt(xmlSettings, "limit");
                // Only the exact, case-sensitive text "fill" turns this on. Any other value, or a
                // missing key, leaves it false.
                xmlFeed._isScaleFill = "fill".equals(getSettingString(xmlSettings, "scale"));
                xmlFeed._size = getSettingInt(xmlSettings, "size");
                // An absent dots_location reads as 0 and goes through the same lookup as any other
                // code.
                xmlFeed._dotLocation = XmlFeed.DotLocation.REVERSEMAP.get(getSettingInt(xmlSettings, "dots_location"));
                // The 1000L literal makes the product a long, so a large value cannot overflow int
                // arithmetic; for example, 5 becomes 5000.
                xmlFeed._switchDuration = getSettingInt(xmlSettings, "switch_duration") * 1000L;
                xmlFeed._shouldApplyStyle = xmlFeed.getSettingBoolean("apply_style");
                // Name of the repeating item element in the feed.
                xmlFeed._itemTagName = getSettingString(xmlSettings, "item_name");
                // Each tag block is optional. A missing key, or a value that is not an object,
                // leaves the matching field null, so code that reads these tags must check for
                // null.
                JsonObject tagObject = xmlFeed.getSettingObject("content");
                xmlFeed._contentTag = tagObject != null ? new XmlTagSettings(tagObject) : null;
                tagObject = xmlFeed.getSettingObject("link");
                xmlFeed._linkTag = tagObject != null ? new XmlTagSettings(tagObject) : null;
                tagObject = xmlFeed.getSettingObject("redirect");
                xmlFeed._redirectTag = tagObject != null ? new XmlTagSettings(tagObject) : null;
                xmlFeed._redirectYesValue = getSettingString(xmlSettings, "redirect_yes_value");
                return xmlFeed;
            }
            case WEB_LINK:
                return new WebLink(id, name, displayType, image, deepLinks, userLevel, order,
                        detailDisplayType, parent, settings);
            case SPORTS_TICKER: {
                final SportsTicker ticker = new SportsTicker(id, name, FeatureType.SPORTS_TICKER, displayType, image,
                        deepLinks, userLevel, order, detailDisplayType, parent, settings);
                final JsonObject tickerSettings = ticker._settings;
                // Each ticker gets its own Random instance.
                ticker._random = new Random();
                ticker._feed = getSettingString(tickerSettings, "feed");
                // Key random_number; false unless it is present.
                ticker._useRandomNumber = ticker.getSettingBoolean("random_number");
                // Whatever foreground color _colors reports is the fallback for both sport_color
                // and winner_color, so an unset color matches the feature's foreground.
                final int foreground = ticker._colors.getForegroundColor();
                ticker._sportColor = ticker.getSettingColor(foreground, "sport_color");
                ticker._winnerColor = ticker.getSettingColor(foreground, "winner_color");
                // Status strings that the ticker compares against; null when they are absent.
                ticker._statusFinal = getSettingString(tickerSettings, "status_match_final");
                ticker._statusPregame = getSettingString(tickerSettings, "status_match_pregame");
                // Kept as a raw JsonObject rather than copied, and null when it is not an object.
                ticker._sportNameMap = ticker.getSettingObject("sport_name_map");
                ticker._itemTagName = getSettingString(tickerSettings, "item_name");
                // Every game field below is an optional tag block and follows the same
                // null-when-missing rule as the XML feed tags.
                JsonObject tagObject = ticker.getSettingObject("sport");
                ticker._sportTag = tagObject != null ? new XmlTagSettings(tagObject) : null;
                tagObject = ticker.getSettingObject("home_name");
                ticker._homeNameTag = tagObject != null ? new XmlTagSettings(tagObject) : null;
                tagObject = ticker.getSettingObject("home_alias");
                ticker._homeAliasTag = tagObject != null ? new XmlTagSettings(tagObject) : null;
                tagObject = ticker.getSettingObject("home_score");
                ticker._homeScoreTag = tagObject != null ? new XmlTagSettings(tagObject) : null;
                tagObject = ticker.getSettingObject("away_name");
                ticker._awayNameTag = tagObject != null ? new XmlTagSettings(tagObject) : null;
                tagObject = ticker.getSettingObject("away_alias");
                ticker._awayAliasTag = tagObject != null ? new XmlTagSettings(tagObject) : null;
                tagObject = ticker.getSettingObject("away_score");
                ticker._awayScoreTag = tagObject != null ? new XmlTagSettings(tagObject) : null;
                tagObject = ticker.getSettingObject("game_status");
                ticker._statusTag = tagObject != null ? new XmlTagSettings(tagObject) : null;
                tagObject = ticker.getSettingObject("game_time");
                ticker._timeTag = tagObject != null ? new XmlTagSettings(tagObject) : null;
                tagObject = ticker.getSettingObject("game_date");
                ticker._dateTag = tagObject != null ? new XmlTagSettings(tagObject) : null;
                return ticker;
            }
            case TIME_FEED: {
                final TimeFeed timeFeed = new TimeFeed(id, name, FeatureType.TIME_FEED, displayType, image, deepLinks,
                        userLevel, order, detailDisplayType, parent, settings);
                final JsonObject timeSettings = timeFeed._settings;
                timeFeed._feed = getSettingString(timeSettings, "feed");
                // Kept as a raw int with no enum lookup.
                timeFeed._scheduleDisplayType = getSettingInt(timeSettings, "schedule_display_type");
                timeFeed._contentDisplayType = DetailDisplayType.getForValue(getSettingInt(timeSettings,
                        "content_display_type"));
                timeFeed._hasShare = timeFeed.getSettingBoolean("share");
                timeFeed._hasFavorite = timeFeed.getSettingBoolean("favorite");
                // limit_before and limit_after both read 0 when they are absent.
                timeFeed._limitBefore = getSettingInt(timeSettings, "limit_before");
                timeFeed._limitAfter = getSettingInt(timeSettings, "limit_after");
                // Key limit_by_day; false by default.
                timeFeed._isLimitByDay = timeFeed.getSettingBoolean("limit_by_day");
                timeFeed._imageType = getSettingInt(timeSettings, "image_type");
                // When image_options is absent, the square and fill flags are not assigned here
                // and keep whatever value the TimeFeed object already holds.
                final JsonObject imageOptions = timeFeed.getSettingObject("image_options");
                if (imageOptions != null) {
                    // Only the exact text "square" counts; any other ratio leaves this false.
                    timeFeed._isImageSquare = "square".equals(getSettingString(imageOptions, "ratio"));
                    timeFeed._isImageScaleFill = "fill".equals(getSettingString(imageOptions, "scale"));
                }
                timeFeed._defaultImage = getSettingString(timeSettings, "default_image");
                // The time zone options are nested one level down, so the static helpers are given
                // the nested object instead of _settings.
                final JsonObject timeZoneFormat = timeFeed.getSettingObject("timezone_format");
                if (timeZoneFormat != null) {
                    // in_item and etm_flag each default to false when missing from the nested
                    // object.
                    timeFeed._isTimeZoneByItem = getSettingBoolean("in_item", timeZoneFormat, false);
                    timeFeed._timeZoneValue = getSettingString(timeZoneFormat, "value");
                    timeFeed._isTimeZoneEtmValue = getSettingBoolean("etm_flag", timeZoneFormat, false);
                    // A tag, when present, is expected to be a JSON object, because it is cast
                    // directly rather than read through getSettingObject.
                    final JsonObject timeZoneTag = (JsonObject) timeZoneFormat.get("tag");
                    timeFeed._timeZoneTag = timeZoneTag != null ? new XmlTagSettings(timeZoneTag) : null;
                }
                final JsonObject timeFormat = timeFeed.getSettingObject("time_format");
                if (timeFormat != null) {
                    // day_code and time_code read 0 when they are absent from time_format.
                    timeFeed._dayCode = getSettingInt(timeFormat, "day_code");
                    timeFeed._timeCode = getSettingInt(timeFormat, "time_code");
                    // Like the time zone tag, day_tag is cast directly, so a present value must be
                    // an object.
                    final JsonObject dayTag = (JsonObject) timeFormat.get("day_tag");
                    timeFeed._dayTag = dayTag != null ? new XmlTagSettings(dayTag) : null;
                }
                // Key show_days; false by default.
                timeFeed._showDays = timeFeed.getSettingBoolean("show_days");
                timeFeed._itemTagName = getSettingString(timeSettings, "item_name");
                // Item field tags for the time feed; each one is null when it is absent or not an
                // object.
                JsonObject tagObject = timeFeed.getSettingObject("id");
                timeFeed._idTag = tagObject != null ? new XmlTagSettings(tagObject) : null;
                tagObject = timeFeed.getSettingObject("title");
                timeFeed._titleTag = tagObject != null ? new XmlTagSettings(tagObject) : null;
                tagObject = timeFeed.getSettingObject("subtitle");
                timeFeed._subtitleTag = tagObject != null ? new XmlTagSettings(tagObject) : null;
                tagObject = timeFeed.getSettingObject("content");
                timeFeed._contentTag = tagObject != null ? new XmlTagSettings(tagObject) : null;
                tagObject = timeFeed.getSettingObject("image");
                timeFeed._imageTag = tagObject != null ? new XmlTagSettings(tagObject) : null;
                tagObject = timeFeed.getSettingObject("link");
                timeFeed._linkTag = tagObject != null ? new XmlTagSettings(tagObject) : null;
                tagObject = timeFeed.getSettingObject("start_time");
                timeFeed._startTag = tagObject != null ? new XmlTagSettings(tagObject) : null;
                tagObject = timeFeed.getSettingObject("stop_time");
                timeFeed._stopTag = tagObject != null ? new XmlTagSettings(tagObject) : null;
                return timeFeed;
            }
            case FACEBOOK_POSTS: {
                final FacebookPosts facebookPosts = new FacebookPosts(id, name, FeatureType.FACEBOOK_POSTS, displayType,
                        image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                final JsonObject facebookSettings = facebookPosts._settings;
                // handles is a comma-separated string, and every piece is trimmed: "a, b ,c" gives
                // ["a","b","c"]. String.split drops trailing empty pieces, so "a,b," gives two
                // entries, while an inner empty piece such as "a,,b" stays as "".
                final String[] handles = getSettingString(facebookSettings, "handles").split(",");
                // Sized to the exact number of pieces before they are added.
                facebookPosts._handles = new ArrayList<>(handles.length);
                for (String handle : handles) {
                    facebookPosts._handles.add(handle.trim());
                }
                // 0 from a missing key maps through getForValue like any other code.
                facebookPosts._contentDisplayType = DetailDisplayType.getForValue(getSettingInt(facebookSettings,
                        "content_display_type"));
                facebookPosts._limit = getSettingInt(facebookSettings, "limit");
                // Uses the class constant as the default when logo_color is missing or does not
                // parse.
                facebookPosts._logoColor = facebookPosts.getSettingColor(FacebookPosts.FACEBOOK_BLUE, "logo_color");
                // _foreground is a boxed Integer that may be null. Passing null straight into the
                // int parameter would throw on unboxing, so black is used instead.
                final Integer foreground = facebookPosts._colors._foreground;
                facebookPosts.getSettingColor(foreground == null ? Color.BLACK : foreground, "links_color");
                // Key allow_posting; false by default.
                facebookPosts._hasPosting = facebookPosts.getSettingBoolean("allow_posting");
                return facebookPosts;
            }
            case TWITTER_POSTS: {
                final TwitterPosts twitterPosts = new TwitterPosts(id, name, FeatureType.TWITTER_POSTS, displayType,
                        image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                final JsonObject twitterSettings = twitterPosts._settings;
                // Same comma split and trim as the posts case above.
                final String[] handles = getSettingString(twitterSettings, "handles").split(",");
                twitterPosts._handles = new ArrayList<>(handles.length);
                for (String handle : handles) {
                    twitterPosts._handles.add(handle.trim());
                }
                // content_display_type goes through getForValue; 0 from a missing key is a valid
                // code.
                twitterPosts._contentDisplayType = DetailDisplayType.getForValue(getSettingInt(twitterSettings,
                        "content_display_type"));
                twitterPosts._limit = getSettingInt(twitterSettings, "limit");
                // Falls back to the class constant when bird_color is missing or invalid.
                twitterPosts._birdColor = twitterPosts.getSettingColor(TwitterPosts.TWITTER_BLUE, "bird_color");
                // Boxed and possibly null; black is used when no foreground is set.
                final Integer foreground = twitterPosts._colors._foreground;
                twitterPosts._linkColor = twitterPosts.getSettingColor(foreground == null ? Color.BLACK : foreground,
                        "links_color");
                twitterPosts._hasPosting = twitterPosts.getSettingBoolean("allow_posting");
                // Key include_replies; false by default.
                twitterPosts._showReplies = twitterPosts.getSettingBoolean("include_replies");
                return twitterPosts;
            }
            case INSTAGRAM: {
                final Instagram instagram = new Instagram(id, name, FeatureType.INSTAGRAM, displayType, image,
                        deepLinks, userLevel, order, detailDisplayType, parent, settings);
                final JsonObject instagramSettings = instagram._settings;
                // Credentials are kept as given, and each is null when it is absent.
                instagram._clientId = getSettingString(instagramSettings, "client_id");
                instagram._token = getSettingString(instagramSettings, "token");
                final String tags = getSettingString(instagramSettings, "tags");
                // TextUtils.isEmpty treats null and "" the same way, and both give an immutable
                // empty list instead of the single empty entry that splitting "" would produce.
                if (TextUtils.isEmpty(tags)) {
                    instagram._tags = Collections.emptyList();
                } else {
                    // Otherwise the tags are split on commas and trimmed, as with handles.
                    final String[] tagValues = tags.split(",");
                    instagram._tags = new ArrayList<>(tagValues.length);
                    for (String tag : tagValues) {
                        instagram._tags.add(tag.trim());
                    }
                }
                final String users = getSettingString(instagramSettings, "users");
                // The users list follows the same empty-or-split rule as tags.
                if (TextUtils.isEmpty(users)) {
                    instagram._users = Collections.emptyList();
                } else {
                    final String[] userValues = users.split(",");
                    instagram._users = new ArrayList<>(userValues.length);
                    for (String user : userValues) {
                        instagram._users.add(user.trim());
                    }
                }
                // 0 when the key is absent.
                instagram._limit = getSettingInt(instagramSettings, "limit");
                return instagram;
            }
            case SOUNDCLOUD: {
                final SoundCloud soundCloud = new SoundCloud(id, name, FeatureType.SOUNDCLOUD, displayType, image,
                        deepLinks, userLevel, order, detailDisplayType, parent, settings);
                final JsonObject soundCloudSettings = soundCloud._settings;
                // Permalink and client values are stored as given; each is null when it is absent.
                soundCloud._permalink = getSettingString(soundCloudSettings, "permalink");
                soundCloud._clientId = getSettingString(soundCloudSettings, "client_id");
                soundCloud._clientSecret = getSettingString(soundCloudSettings, "client_secret");
                soundCloud._contentDisplayType = DetailDisplayType.getForValue(getSettingInt(soundCloudSettings,
                        "content_display_type"));
                soundCloud._limit = getSettingInt(soundCloudSettings, "limit");
                // The class's orange constant is the fallback color.
                soundCloud._logoColor = soundCloud.getSettingColor(SoundCloud.SOUNDCLOUD_ORANGE, "logo_color");
                // An absent player_type reads as code 0 and is looked up like any other code.
                soundCloud._playerType = SoundCloud.PlayerType.REVERSEMAP.get(getSettingInt(soundCloudSettings,
                        "player_type"));
                // show_setinfo, display_date and share each default to false.
                soundCloud._hasSetInfo = soundCloud.getSettingBoolean("show_setinfo");
                soundCloud._hasDate = soundCloud.getSettingBoolean("display_date");
                soundCloud._hasShare = soundCloud.getSettingBoolean("share");
                return soundCloud;
            }
            case ALARM: {
                final Alarm alarm = new Alarm(id, name, FeatureType.ALARM, displayType, image, deepLinks, userLevel,
                        order, detailDisplayType, parent, settings);
                alarm.getSettingColor(Color.BLACK, "highlight_color");
                alarm.getSettingColor(Color.BLACK, "section_header");
                // Section text defaults to black and the section background to white.
                alarm._foregroundColor = alarm.getSettingColor(Color.BLACK, "section_text");
                alarm._backgroundColor = alarm.getSettingColor(Color.WHITE, "section_color");
                // additional_audio is optional, and a value that is not an array is treated as
                // absent.
                final JsonArray additionalAudio = alarm.getSettingArray("additional_audio");
                if (additionalAudio != null) {
                    alarm._additionalAudio = new ArrayList<>(additionalAudio.size());
                    for (JsonElement audioElement : additionalAudio) {
                        // Each array element must be a JSON object; Gson's getAsJsonObject throws
                        // on any other element, which stops the whole factory call.
                        final JsonObject audioObject = audioElement.getAsJsonObject();
                        // Missing id reads 0, and missing name or source reads null.
                        final int audioId = getSettingInt(audioObject, "id");
                        final String audioName = getSettingString(audioObject, "name");
                        final String audioSource = getSettingString(audioObject, "source");
                        // Argument order is name, id, source, then the fixed false.
                        alarm._additionalAudio.add(new AlarmAudio(audioName, audioId, audioSource, false));
                    }
                } else {
                    // The list is never left null, so callers can iterate it without checking.
                    alarm._additionalAudio = new ArrayList<>(0);
                }
                return alarm;
            }
            case CALL_PHONE_NUMBER: {
                final CallPhoneNumber callPhoneNumber = new CallPhoneNumber(id, name, FeatureType.CALL_PHONE_NUMBER,
                        displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                // The number is kept as raw text, and null when it is absent.
                callPhoneNumber._phoneNumber = getSettingString(callPhoneNumber._settings, "number");
                return callPhoneNumber;
            }
            case SEND_EMAIL: {
                final SendEmail sendEmail = new SendEmail(id, name, FeatureType.SEND_EMAIL, displayType, image,
                        deepLinks, userLevel, order, detailDisplayType, parent, settings);
                final JsonObject emailSettings = sendEmail._settings;
                // Address, subject and message are each null when they are absent.
                sendEmail._address = getSettingString(emailSettings, "email");
                sendEmail._subject = getSettingString(emailSettings, "subject");
                sendEmail._message = getSettingString(emailSettings, "message");
                return sendEmail;
            }
            case SMS_PHONE_NUMBER: {
                final SmsPhoneNumber smsPhoneNumber = new SmsPhoneNumber(id, name, FeatureType.SMS_PHONE_NUMBER,
                        displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                final JsonObject smsSettings = smsPhoneNumber._settings;
                // Number and message are both optional strings.
                smsPhoneNumber._phoneNumber = getSettingString(smsSettings, "number");
                smsPhoneNumber._message = getSettingString(smsSettings, "message");
                return smsPhoneNumber;
            }
            case RECORD_AUDIO: {
                final RecordAudio recordAudio = new RecordAudio(id, name, FeatureType.RECORD_AUDIO, displayType, image,
                        deepLinks, userLevel, order, detailDisplayType, parent, settings);
                final JsonObject recordSettings = recordAudio._settings;
                getSettingInt(recordSettings, "save_recordings");
                // 0 when the key is absent.
                recordAudio._duration = getSettingInt(recordSettings, "duration");
                // Example link, email fields and texts are stored as raw strings.
                recordAudio._exampleUrl = getSettingString(recordSettings, "example");
                recordAudio._emailAddress = getSettingString(recordSettings, "email");
                recordAudio._emailSubject = getSettingString(recordSettings, "subject");
                recordAudio._emailMessage = getSettingString(recordSettings, "message");
                recordAudio._directions = getSettingString(recordSettings, "directions_text");
                recordAudio._disclaimer = getSettingString(recordSettings, "disclaimer_text");
                recordAudio.getSettingColor(Color.BLACK, "section_header");
                // Section text defaults to black and the section background to white.
                recordAudio._foregroundColor = recordAudio.getSettingColor(Color.BLACK, "section_text");
                recordAudio._backgroundColor = recordAudio.getSettingColor(Color.WHITE, "section_color");
                // With the prefix "button_text_" this reads the keys button_text_normal,
                // button_text_disabled, button_text_pressed and button_text_selected. The field is
                // null when the normal color is missing or invalid.
                recordAudio._buttonTextColor = recordAudio.getSettingColorStateList("button_text_");
                return recordAudio;
            }
            case QUIT:
                return new Quit(id, name, FeatureType.QUIT, displayType, image, deepLinks, userLevel, order,
                        detailDisplayType, parent, settings);
            case RECENTLY_PLAYED: {
                final RecentlyPlayed recentlyPlayed = new RecentlyPlayed(id, name, FeatureType.RECENTLY_PLAYED,
                        displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                final JsonObject playedSettings = recentlyPlayed._settings;
                // image, share, favorite and tune_genie each default to false.
                recentlyPlayed._hasImage = recentlyPlayed.getSettingBoolean("image");
                recentlyPlayed._hasShare = recentlyPlayed.getSettingBoolean("share");
                recentlyPlayed._hasFavorite = recentlyPlayed.getSettingBoolean("favorite");
                recentlyPlayed._hasInfo = recentlyPlayed.getSettingBoolean("tune_genie");
                // The only boolean in this case that defaults to true, so include_name must be
                // explicitly false to turn it off.
                recentlyPlayed._hasName = getSettingBoolean("include_name", playedSettings, true);
                // stream_id and limit read 0 when they are absent.
                recentlyPlayed._streamId = getSettingInt(playedSettings, "stream_id");
                recentlyPlayed._limit = getSettingInt(playedSettings, "limit");
                recentlyPlayed._alternateShareLink = getSettingString(playedSettings, "share_link");
                recentlyPlayed._show = getSettingString(playedSettings, "show_type");
                // Both a missing key and a JSON null give the default "songs".
                if (recentlyPlayed._show == null) {
                    recentlyPlayed._show = "songs";
                }
                // Key keep_ad_around; false by default.
                recentlyPlayed._keepAds = recentlyPlayed.getSettingBoolean("keep_ad_around");
                // ads_expire reads 0 when it is absent.
                recentlyPlayed._adsExpire = getSettingInt(playedSettings, "ads_expire");
                recentlyPlayed._roundedStyle = recentlyPlayed.getSettingBoolean("rounded_style");
                final String tritonMount = getSettingString(playedSettings, "triton_mount");
                recentlyPlayed._tritonMount = tritonMount;
                // Needs both a non-empty mount and the triton flag. For example, triton true with
                // triton_mount "" gives false, and so does a mount with the flag absent.
                recentlyPlayed._useTriton = tritonMount != null && !tritonMount.isEmpty()
                        && recentlyPlayed.getSettingBoolean("triton");
                return recentlyPlayed;
            }
            case APP_SETTINGS:
                return new AppSettings(id, name, displayType, image, deepLinks, userLevel, order,
                        detailDisplayType, parent, settings);
            case RECORD_MEDIA: {
                final RecordMedia recordMedia = new RecordMedia(id, name, FeatureType.RECORD_MEDIA, displayType, image,
                        deepLinks, userLevel, order, detailDisplayType, parent, settings);
                final JsonObject mediaSettings = recordMedia._settings;
                // bit 1: photos, bit 2: videos
                final int mediaType = getSettingInt(mediaSettings, "media_type");
                // For example, media_type 3 saves both photos and videos, 1 saves photos only, 2
                // saves videos only, and 0 or a missing key saves neither.
                recordMedia._savePhotos = (mediaType & 1) == 1;
                recordMedia._saveVideos = (mediaType & 2) == 2;
                // Video duration is read from duration_video and is 0 when it is absent.
                recordMedia._duration = getSettingInt(mediaSettings, "duration_video");
                getSettingInt(mediaSettings, "save_photos");
                getSettingInt(mediaSettings, "save_videos");
                // Separate example links for photos and videos; each is null when it is absent.
                recordMedia._photoExample = getSettingString(mediaSettings, "example_photo");
                recordMedia._videoExample = getSettingString(mediaSettings, "example_video");
                recordMedia._emailAddress = getSettingString(mediaSettings, "email");
                recordMedia._emailSubject = getSettingString(mediaSettings, "subject");
                recordMedia._emailMessage = getSettingString(mediaSettings, "message");
                recordMedia._directions = getSettingString(mediaSettings, "directions_text");
                recordMedia._disclaimer = getSettingString(mediaSettings, "disclaimer_text");
                recordMedia.getSettingColor(Color.BLACK, "section_header");
                // Same section color defaults as the audio recorder: black text on white.
                recordMedia._foregroundColor = recordMedia.getSettingColor(Color.BLACK, "section_text");
                recordMedia._backgroundColor = recordMedia.getSettingColor(Color.WHITE, "section_color");
                // Same button_text_ prefix and the same null result as in the audio recorder.
                recordMedia._buttonTextColor = recordMedia.getSettingColorStateList("button_text_");
                return recordMedia;
            }
            case STATIC_IMAGE: {
                final StaticImage staticImage = new StaticImage(id, name, FeatureType.STATIC_IMAGE, displayType, image,
                        deepLinks, userLevel, order, detailDisplayType, parent, settings);
                final JsonObject imageSettings = staticImage._settings;
                // The image link comes from the setting "image", not from the feature-level _image
                // field.
                staticImage._imageLink = getSettingString(imageSettings, "image");
                staticImage._link = getSettingString(imageSettings, "link_to");
                staticImage._contentDisplayType = DetailDisplayType.getForValue(getSettingInt(imageSettings,
                        "content_display_type"));
                // Only "fill" turns scale fill on.
                staticImage._isScaleFill = "fill".equals(getSettingString(imageSettings, "scale"));
                staticImage._size = getSettingInt(imageSettings, "size");
                // size and align are raw ints with no enum lookup, and both are 0 when absent.
                staticImage._align = getSettingInt(imageSettings, "align");
                return staticImage;
            }
            case REGISTRATION:
                return new Registration(id, name, displayType, image, deepLinks, userLevel, order,
                        detailDisplayType, parent, settings);
            case SLEEP_TIMER:
                return new SleepTimer(id, name, FeatureType.SLEEP_TIMER, displayType, image, deepLinks, userLevel,
                        order, detailDisplayType, parent, settings);
            case LOCATION_DIRECTORY: {
                final LocationDirectory directory = new LocationDirectory(id, name, FeatureType.LOCATION_DIRECTORY,
                        displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                final JsonObject directorySettings = directory._settings;
                // The feed and the two placeholder strings are stored as given.
                directory._feed = getSettingString(directorySettings, "feed");
                directory._latitudePlaceholder = getSettingString(directorySettings, "placeholder_location_lat");
                directory._longitudePlaceholder = getSettingString(directorySettings, "placeholder_location_lng");
                getSettingInt(directorySettings, "requery_distance");
                // Kept as raw text with no parsing here.
                directory._defaultLocation = getSettingString(directorySettings, "default_location");
                // Defaults to true, so only an explicit false switches the unit.
                directory._isMiles = getSettingBoolean("unit_miles", directorySettings, true);
                // 0 when max_distance is absent.
                directory._maxDistance = getSettingInt(directorySettings, "max_distance");
                directory._titleText = getSettingString(directorySettings, "title_text");
                directory._titleImageLink = getSettingString(directorySettings, "title_image");
                // Fallbacks are black title text, a white title background and a red pin.
                directory._titleColor = directory.getSettingColor(Color.BLACK, "title_color");
                directory._titleBackgroundColor = directory.getSettingColor(Color.WHITE, "title_background_color");
                directory._pinColor = directory.getSettingColor(Color.RED, "pin_color");
                directory._itemTagName = getSettingString(directorySettings, "item_name");
                // Each directory item field is an optional tag block that is null when it is
                // absent.
                JsonObject tagObject = directory.getSettingObject("id");
                directory._idTag = tagObject != null ? new XmlTagSettings(tagObject) : null;
                tagObject = directory.getSettingObject("name");
                directory._nameTag = tagObject != null ? new XmlTagSettings(tagObject) : null;
                tagObject = directory.getSettingObject("image");
                directory._imageTag = tagObject != null ? new XmlTagSettings(tagObject) : null;
                tagObject = directory.getSettingObject("subtitle");
                directory._subtitleTag = tagObject != null ? new XmlTagSettings(tagObject) : null;
                tagObject = directory.getSettingObject("description");
                directory._descriptionTag = tagObject != null ? new XmlTagSettings(tagObject) : null;
                tagObject = directory.getSettingObject("address");
                directory._addressTag = tagObject != null ? new XmlTagSettings(tagObject) : null;
                tagObject = directory.getSettingObject("lat_point");
                directory._latitudeTag = tagObject != null ? new XmlTagSettings(tagObject) : null;
                tagObject = directory.getSettingObject("long_point");
                directory._longitudeTag = tagObject != null ? new XmlTagSettings(tagObject) : null;
                tagObject = directory.getSettingObject("phone");
                directory._phoneTag = tagObject != null ? new XmlTagSettings(tagObject) : null;
                tagObject = directory.getSettingObject("link");
                directory._linkTag = tagObject != null ? new XmlTagSettings(tagObject) : null;
                return directory;
            }
            case MENU_BUTTON:
                return new MenuButton(id, name, FeatureType.MENU_BUTTON, displayType, image, deepLinks, userLevel,
                        order, detailDisplayType, parent, settings);
            case HOME_BUTTON:
                return new HomeButton(id, name, FeatureType.HOME_BUTTON, displayType, image, deepLinks, userLevel,
                        order, detailDisplayType, parent, settings);
            case TAB_CONTAINER:
                return new TabContainer(id, name, displayType, image, deepLinks, userLevel, order,
                        detailDisplayType, parent, settings);
            case FORM_TO_EMAIL:
                return new FormToEmail(id, name, displayType, image, deepLinks, userLevel, order,
                        detailDisplayType, parent, settings);
            // MENU_ITEM is the only FeatureType constant without its own case, so this branch
            // serves it, keeping the real type, unlike the null-type branch above.
            default:
                return new UnknownFeature(id, name, type, displayType, image, deepLinks, userLevel, order,
                        detailDisplayType, parent, settings);
        }
    }

    /**
     * Looks only at the top level of _settings; a missing key, a JSON null or a non-array value
     * all give null.
     */
    public final JsonArray getSettingArray(final String key) {
        JsonElement element = _settings.get(key);
        if (element != null && element.isJsonArray()) {
            return element.getAsJsonArray();
        } else {
            return null;
        }
    }

    /**
     * Colors are stored without the leading '#', which is added here. For example, "FF0000"
     * becomes opaque red and "80FF0000" red at about half alpha; text that Color.parseColor
     * rejects, such as "GG0000", is logged and gives defaultColor.
     */
    public final int getSettingColor(final @ColorInt int defaultColor, final String key) {
        final String color = getSettingString(_settings, key);
        if (color != null) {
            try {
                return Color.parseColor("#" + color);
            } catch (final IllegalArgumentException  e) {
                Log.w(TAG, "Invalid color: " + color);
                return defaultColor;
            }
        } else {
            return defaultColor;
        }
    }

    /**
     * Static so that it can also read nested objects. A missing key or JSON null gives 0, and so
     * does a non-numeric string ("abc" logs an error and returns 0), so callers cannot tell an
     * explicit 0 from an absent key.
     */
    public static int getSettingInt(final JsonObject settings, final String key) {
        try {
            JsonElement element = settings.get(key);
            return element != null && !element.isJsonNull() ? element.getAsInt() : 0;
        } catch (final NumberFormatException e) {
            Log.e(TAG, "Invalid setting int: " + key);
            return 0;
        }
    }

    /**
     * Top-level lookup only; absent, null or non-object values give null.
     */
    public final JsonObject getSettingObject(final String key) {
        JsonElement element = _settings.get(key);
        if (element != null && element.isJsonObject()) {
            return element.getAsJsonObject();
        } else {
            return null;
        }
    }

    /**
     * A missing key or JSON null gives null. A number is returned as its text, so a numeric value
     * 5 comes back as "5".
     */
    public static String getSettingString(final JsonObject settings, final String key) {
        JsonElement element = settings.get(key);
        return element != null && !element.isJsonNull() ? element.getAsString() : null;
    }

    /**
     * Unlike getSettingObject, it also accepts a null settings object and returns null for it.
     */
    public static JsonObject getSettingsObject(final JsonObject settings, final String key) {
        JsonElement element = settings != null ? settings.get(key) : null;
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /**
     * Missing keys give false.
     */
    public final boolean getSettingBoolean(final String key) {
        return getSettingBoolean(key, _settings, false);
    }

    /**
     * The default is used only when the key is absent or JSON null; a present false stays false.
     */
    public static boolean getSettingBoolean(final String key, final JsonObject settings, final boolean defaultValue) {
        JsonElement element = settings.get(key);
        return element != null && !element.isJsonNull() ? element.getAsBoolean() : defaultValue;
    }

    /**
     * Builds a text color list from up to four keys that share one prefix: normal, disabled,
     * pressed and selected. The normal color is required, and without it, or when it fails to
     * parse, the result is null.
     */
    public final ColorStateList getSettingColorStateList(final String key) {
        final int normal;
        final String normalValue = getSettingString(_settings, key + "normal");
        if (normalValue == null) {
            return null;
        } else {
            try {
                normal = Color.parseColor("#" + normalValue);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Invalid normal color: " + normalValue);
                return null;
            }
        }

        // The count starts at 1 for the normal entry and grows once for each optional color that
        // parses. A color that is present but invalid is logged and not counted, so the arrays
        // below come out exactly full.
        int numValues = 1;
        final String disabledValue = getSettingString(_settings, key + "disabled");
        // null marks a state that was not given or did not parse.
        Integer disabled = null;
        if (disabledValue != null) {
            try {
                disabled = Color.parseColor("#" + disabledValue);
                ++numValues;
            }  catch (IllegalArgumentException e) {
                Log.w(TAG, "Invalid color: " + disabledValue);
            }
        }

        final String pressedValue = getSettingString(_settings, key + "pressed");
        Integer pressed = null;
        if (pressedValue != null) {
            try {
                pressed = Color.parseColor("#" + pressedValue);
                ++numValues;
            }  catch (IllegalArgumentException e) {
                Log.w(TAG, "Invalid color: " + pressedValue);
            }
        }

        final String selectedValue = getSettingString(_settings, key + "selected");
        Integer selected = null;
        if (selectedValue != null) {
            try {
                selected = Color.parseColor("#" + selectedValue);
                ++numValues;
            }  catch (IllegalArgumentException e) {
                Log.w(TAG, "Invalid color: " + selectedValue);
            }
        }

        // For example, with normal and pressed valid and disabled invalid, numValues is 2 and the
        // states are [pressed] then [] (any state).
        final int[][] states = new int[numValues][];
        final int[] colors = new int[numValues];
        int i = 0;
        if (disabled != null) {
            // A negative attribute id means the state must be absent, so this entry applies while
            // the view is not enabled.
            states[i] = new int[]{-android.R.attr.state_enabled};
            colors[i] = disabled;
            ++i;
        }
        if (pressed != null) {
            states[i] = new int[]{android.R.attr.state_pressed};
            colors[i] = pressed;
            ++i;
        }
        if (selected != null) {
            states[i] = new int[]{android.R.attr.state_selected};
            colors[i] = selected;
            ++i;
        }
        // At this point i is numValues - 1. The empty spec matches every state, and a
        // ColorStateList uses the first entry that matches, so normal has to be last or it would
        // hide the other states.
        states[i] = new int[]{};
        colors[i] = normal;
        return new ColorStateList(states, colors);
    }

    /**
     * Same scheme as getSettingColorStateList, but with the fixed keys button_normal,
     * button_disabled, button_pressed and button_selected, and solid ColorDrawables per state.
     * States added to a StateListDrawable are tried in order, so the wildcard normal entry is
     * added after the others.
     */
    public final StateListDrawable getSettingStateListDrawable() {
        final StateListDrawable sld = new StateListDrawable();

        //normal state
        final int normal;
        // A missing or invalid normal color gives null even though the drawable has already been
        // created.
        final String normalValue = getSettingString(_settings, "button_normal");
        if (normalValue == null) {
            return null;
        } else {
            try {
                normal = Color.parseColor("#" + normalValue);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Invalid normal color: " + normalValue);
                return null;
            }
        }

        // disabled state
        final String disabledValue = getSettingString(_settings, "button_disabled");
        // An invalid optional color is logged and skipped, and the drawable is still built from
        // the states that remain.
        if (disabledValue != null) {
            try {
                sld.addState(new int[]{-android.R.attr.state_enabled},
                        new ColorDrawable(Color.parseColor("#" + disabledValue)));
            }  catch (IllegalArgumentException e) {
                Log.w(TAG, "Invalid color: " + disabledValue);
            }
        }

        // pressed state
        final String pressedValue = getSettingString(_settings, "button_pressed");
        if (pressedValue != null) {
            try {
                sld.addState(new int[]{android.R.attr.state_pressed},
                        new ColorDrawable(Color.parseColor("#" + pressedValue)));
            }  catch (IllegalArgumentException e) {
                Log.w(TAG, "Invalid color: " + pressedValue);
            }
        }

        // selected state
        final String selectedValue = getSettingString(_settings, "button_selected");
        if (selectedValue != null) {
            try {
                sld.addState(new int[]{android.R.attr.state_selected},
                        new ColorDrawable(Color.parseColor("#" + selectedValue)));
            }  catch (IllegalArgumentException e) {
                Log.w(TAG, "Invalid color: " + selectedValue);
            }
        }

        // normal state, must go last
        sld.addState(StateSet.WILD_CARD, new ColorDrawable(normal));

        return sld;
    }

    /**
     * Orders features by _order only, ascending. Integer.compare avoids the overflow that
     * subtraction would hit, for example Integer.MIN_VALUE against 1. Two different features with
     * the same order compare as 0, and an argument that is not a Feature throws
     * ClassCastException.
     */
    @Override
    public final int compareTo(@NonNull final Object another) {
        final Feature that = (Feature) another;
        return Integer.compare(this._order, that._order);
    }

    @Override
    public final int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Compares only the base fields. The subclass fields set in instantiateFeature are not
     * compared, and neither are _colors and the title flags, which are derived from _settings,
     * which is compared.
     */
    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requiring the same runtime class keeps equality symmetric, so an UnknownFeature and a
        // WebLink with identical fields are still unequal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Feature other = (Feature) obj;
        // Enum fields are compared by identity, which is exact for enum constants.
        if (_detailDisplayType != other._detailDisplayType) {
            return false;
        }
        if (_displayType != other._displayType) {
            return false;
        }
        if (_id != other._id) {
            return false;
        }
        if (_image == null) {
            if (other._image != null) {
                return false;
            }
        } else if (!_image.equals(other._image)) {
            return false;
        }
        if (_deepLinks == null) {
            if (other._deepLinks != null) {
                return false;
            }
        } else if (!_deepLinks.equals(other._deepLinks)) {
            return false;
        }
        if (_userLevel == null) {
            if (other._userLevel != null) {
                return false;
            }
        } else if (!_userLevel.equals(other._userLevel)) {
            return false;
        }
        if (_name == null) {
            if (other._name != null) {
                return false;
            }
        } else if (!_name.equals(other._name)) {
            return false;
        }
        if (_order != other._order) {
            return false;
        }
        if (_parent != other._parent) {
            return false;
        }
        // JsonObject equality compares the parsed members, so settings that round-trip through a
        // parcel still compare equal.
        if (_settings == null) {
            if (other._settings != null) {
                return false;
            }
        } else if (!_settings.equals(other._settings)) {
            return false;
        }
        return _type == other._type;
    }

    /**
     * Performs the feature's action when it is selected.
     */
    public abstract void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface support);

    /**
     * Defaults to no fragment; the base class ignores both arguments.
     */
    public Fragment fragmentForContainer(final FeatureSupportInterface support, final boolean large) {
        return null;
    }

    /**
     * Uses exactly the fields that equals compares, so equal features always get equal hashes. A
     * null field adds 0 to the 31-based chain.
     */
    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_detailDisplayType == null) ? 0 : _detailDisplayType.hashCode());
        result = prime * result + ((_displayType == null) ? 0 : _displayType.hashCode());
        result = prime * result + _id;
        result = prime * result + ((_image == null) ? 0 : _image.hashCode());
        result = prime * result + ((_deepLinks == null) ? 0 : _deepLinks.hashCode());
        result = prime * result + ((_userLevel == null) ? 0 : _userLevel.hashCode());
        result = prime * result + ((_name == null) ? 0 : _name.hashCode());
        result = prime * result + _order;
        result = prime * result + _parent;
        result = prime * result + ((_settings == null) ? 0 : _settings.hashCode());
        result = prime * result + ((_type == null) ? 0 : _type.hashCode());
        return result;
    }

    /**
     * Writes only the base fields. Subclass fields are rebuilt on the other side because
     * createFromParcel runs instantiateFeature on the restored settings.
     */
    @Override
    public final void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(_id);
        dest.writeString(_name);
        // -1 stands for a null type or display type, and it matches no constant on the way back.
        dest.writeInt(_type != null ? _type.getValue() : -1);
        dest.writeInt(_displayType != null ? _displayType.getValue() : -1);
        dest.writeString(_image);
        // Pairs with createStringArrayList in createFromParcel.
        dest.writeStringList(_deepLinks);
        dest.writeString(_userLevel);
        dest.writeInt(_order);
        // The deserializer turns an unknown detail display type into NONE, so this is never null.
        dest.writeInt(_detailDisplayType.getValue());
        dest.writeInt(_parent);
        // Settings are flattened to JSON text, which createFromParcel parses back into an object.
        Gson gson = new Gson();
        String settingsString = gson.toJson(_settings);
        dest.writeString(settingsString);
    }

    /**
     * Integer codes come from the JSON display_type field and from parcels.
     */
    public enum DisplayType implements EnumConverter<Integer> {
        HOME_SCREEN ( 1),
        MENU_ITEM ( 2 ),
        TOP_BANNER ( 3 ),
        BOTTOM_BANNER ( 4 ),
        TOP_CONTENT ( 5 ),
        BOTTOM_CONTENT ( 6 ),
        INLINE_BY_DATE ( 7 ),
        INLINE_BY_POSITION ( 8 ),
        INLINE_REPEATING ( 9 ),
        BOTTOM_NAV ( 10 );

        /**
         * Maps integer codes back to constants for the deserializer and CREATOR.
         */
        public static final ReverseEnumMap<DisplayType,Integer> REVERSEMAP = new ReverseEnumMap<>(DisplayType.class);

        private final int _value;

        private DisplayType(final int value) {
            _value = value;
        }

        /**
         * getValue and convert both return the same code; convert satisfies EnumConverter.
         */
        public int getValue() {
            return _value;
        }

        @Override
        public Integer convert() {
            return _value;
        }
    }

    /**
     * Codes are not contiguous: 23, 27 and 29 have no constant, and neither does anything between
     * 33 and 10000, so such codes from the server do not map to a FeatureType here.
     */
    public enum FeatureType implements EnumConverter<Integer> {
        SCROLLING_CONTAINER ( 1 ),
        BUTTON_CONTAINER ( 2 ),
        AUDIO_PLAYER ( 3 ),
        BANNER_AD ( 4 ),
        RSS_FEED ( 5 ),
        XML_FEED ( 6 ),
        WEB_LINK ( 7 ),
        SPORTS_TICKER ( 8 ),
        TIME_FEED ( 9 ),
        FACEBOOK_POSTS ( 10 ),
        TWITTER_POSTS ( 11 ),
        INSTAGRAM ( 12 ),
        SOUNDCLOUD ( 13 ),
        ALARM ( 14 ),
        CALL_PHONE_NUMBER ( 15 ),
        SEND_EMAIL ( 16 ),
        SMS_PHONE_NUMBER( 17 ),
        RECORD_AUDIO ( 18 ),
        QUIT ( 19 ),
        RECENTLY_PLAYED ( 20 ),
        APP_SETTINGS ( 21 ),
        RECORD_MEDIA ( 22 ),
        STATIC_IMAGE ( 24 ),
        REGISTRATION ( 25 ),
        SLEEP_TIMER ( 26 ),
        LOCATION_DIRECTORY ( 28 ),
        MENU_BUTTON ( 30 ),
        HOME_BUTTON ( 31 ),
        TAB_CONTAINER ( 32 ),
        FORM_TO_EMAIL ( 33 ),
        /**
         * Has no case in instantiateFeature and so is built by its default branch as an
         * UnknownFeature.
         */
        MENU_ITEM ( 10000 );

        /**
         * Lookup by code, used by both the parcel and JSON paths.
         */
        public static final ReverseEnumMap<FeatureType,Integer> REVERSEMAP = new ReverseEnumMap<>(FeatureType.class);

        private final int _value;

        private FeatureType(final int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        @Override
        public Integer convert() {
            return _value;
        }
    }

    /**
     * Code 0 is NONE, so getSettingInt's 0 for a missing content_display_type resolves to NONE
     * through getForValue.
     */
    public enum DetailDisplayType implements EnumConverter<Integer> {
        NONE ( 0 ),
        NORMAL ( 1 ),
        FULLSCREEN ( 2 ),
        EXTERNAL ( 3 );

        public static final ReverseEnumMap<DetailDisplayType,Integer> REVERSEMAP = new ReverseEnumMap<>(DetailDisplayType.class);

        private final int _value;

        private DetailDisplayType(final int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Delegates to REVERSEMAP. Only FeatureDeserializer replaces a failed lookup with NONE;
         * the other callers store the result as it is.
         */
        public static DetailDisplayType getForValue(final int value) {
            return REVERSEMAP.get(value);
        }

        @Override
        public Integer convert() {
            return _value;
        }
    }

    /**
     * Turns one JSON feature object into a Feature; getType reports Feature.class as the type it
     * produces.
     */
    public static class FeatureDeserializer implements GsonCustomDeserializer<Feature> {

        @Override
        public Class<Feature> getType() {
            return Feature.class;
        }

        /**
         * Checks only that the key is present: a key holding JSON null passes and fails later when
         * read. For example, a missing name throws "Missing name field in Feature".
         */
        public static JsonElement requireElement(JsonObject root, String name) throws JsonParseException {
            JsonElement element = root.get(name);
            if (element == null) {
                throw new JsonParseException("Missing " + name + " field in Feature");
            }
            return element;
        }

        @Override
        public Feature deserialize(JsonElement json, JsonDeserializationContext context) throws JsonParseException {
            // The input must be a JSON object.
            JsonObject root = json.getAsJsonObject();
            // feature_id, name, feature_type, display_type, display_order and detail_display_type
            // are all required, and a missing one aborts the whole feature.
            final int id = requireElement(root, "feature_id").getAsInt();
            final String name = requireElement(root, "name").getAsString();

            final int featureTypeInt = requireElement(root, "feature_type").getAsInt();
            final FeatureType type = FeatureType.REVERSEMAP.get(featureTypeInt);
            // An unknown type is logged rather than rejected; instantiateFeature then builds an
            // UnknownFeature for it.
            if (type == null) {
                Log.w(TAG, "Uknown Feature Type " + requireElement(root, "feature_type").getAsInt() +  ": " + name);
            }

            final int displayTypeInt = requireElement(root, "display_type").getAsInt();
            final DisplayType displayType = DisplayType.REVERSEMAP.get(displayTypeInt);

            int order = requireElement(root, "display_order").getAsInt();
            DetailDisplayType detailDisplayType = DetailDisplayType.getForValue(requireElement(root, "detail_display_type").getAsInt());
            // Forcing NONE keeps the @NonNull promise on _detailDisplayType, which writeToParcel
            // relies on when it calls getValue.
            if (detailDisplayType == null) detailDisplayType = DetailDisplayType.NONE;
            JsonElement imageElement = root.get("image");
            // image and user_level are optional and become null when absent or JSON null.
            String image =  imageElement != null && !imageElement.isJsonNull() ? imageElement.getAsString() : null;
            JsonElement deepLinkElement = root.get("deep_links");
            // A deep_links array is deserialized into an ArrayList<String>. Anything else falls
            // back to one entry holding the id as text: id 42 gives ["42"], an immutable list.
            final List<String> deepLinks = deepLinkElement != null && !deepLinkElement.isJsonNull() && deepLinkElement.isJsonArray() ?
                    context.deserialize(deepLinkElement, new TypeToken<ArrayList<String>>() {}.getType()) :
                    Collections.singletonList(String.valueOf(id));
            JsonElement userLevelElement = root.get("user_level");
            String userLevel = userLevelElement != null && !userLevelElement.isJsonNull() ? userLevelElement.getAsString() : null;
            JsonElement parentElement = root.get("parent_id");
            // A missing or null parent_id gives 0.
            int parent = (parentElement != null && !parentElement.isJsonNull()) ? parentElement.getAsInt() : 0;
            JsonObject settings;
            JsonElement settingsElement = root.get("settings");
            // Settings that are absent or not an object give an empty object, matching the parcel
            // path.
            if (settingsElement != null && settingsElement.isJsonObject()) {
                settings = settingsElement.getAsJsonObject();
            } else
                settings = new JsonObject();

            // Same factory as CREATOR, so JSON and parcel input produce the same subclass and
            // fields.
            return instantiateFeature(id, name, type, displayType, image, deepLinks, userLevel, order,
                    detailDisplayType, parent, settings);
        }
    }
}
