package com.quavaren.wallaby.feature;

import androidx.core.text.HtmlCompat;

import com.google.gson.JsonObject;
import com.quavaren.xml.ValueIdentifier;

/**
 * Where one value of an XML feed item comes from, and how it is shown. Read from a settings object
 * {tag, attribute, attribute_value, value_attribute, from_item_attribute, in_list, in_content,
 * html, output_format}.
 */
public class XmlTagSettings {
    public final ValueIdentifier identifier;
    public final boolean isInList;
    public final boolean isInContent;
    public final boolean isHtml;
    public final String outputFormat;

    public XmlTagSettings(final JsonObject json) {
        this(new ValueIdentifier(Feature.getSettingString(json, "tag"), Feature.getSettingString(json, "attribute"),
                        Feature.getSettingString(json, "attribute_value"), Feature.getSettingString(json, "value_attribute"),
                        Feature.getSettingBoolean("from_item_attribute", json, false)),
                Feature.getSettingBoolean("in_list", json, false), Feature.getSettingBoolean("in_content", json, false),
                Feature.getSettingBoolean("html", json, false), Feature.getSettingString(json, "output_format"));
    }

    private XmlTagSettings(final ValueIdentifier identifier, final boolean isInList, final boolean isInContent,
                           final boolean isHtml, final String outputFormat) {
        this.identifier = identifier;
        this.isInList = isInList;
        this.isInContent = isInContent;
        this.isHtml = isHtml;
        this.outputFormat = outputFormat;
    }

    public XmlTagSettings cloneWithNewIdentifier(final ValueIdentifier identifier) {
        return new XmlTagSettings(identifier, isInList, isInContent, isHtml, outputFormat);
    }

    /**
     * @return whether the tag is shown in a list row (inList) or in the detail view
     */
    public static boolean useTag(final XmlTagSettings tag, final boolean inList) {
        return tag != null && (inList ? tag.isInList : tag.isInContent);
    }

    /**
     * @return the value, rendered when the tag holds HTML
     */
    public static CharSequence textValue(final XmlTagSettings tag, final String value) {
        return value != null && tag != null && tag.isHtml ? HtmlCompat.fromHtml(value, HtmlCompat.FROM_HTML_MODE_LEGACY) : value;
    }
}
