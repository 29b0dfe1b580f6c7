package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;


import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.VideoRssFeedFragment;

import java.util.List;

/**
 * A video feed (RSS content_type 2). Settings beyond RssFeed's: file_type (a FileType ordinal).
 */
@SuppressLint("ParcelCreator")
public class VideoRssFeed extends RssFeed {
    private final FileType _fileType;

    public VideoRssFeed(int id, String name, DisplayType displayType, String image, List<String> deepLinks,
                        String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
        final int fileType = getSettingInt(_settings, "file_type");
        _fileType = fileType > 0 && fileType < FileType.values().length ? FileType.values()[fileType] : FileType.NORMAL;
    }

    /**
     * The list opens its items in VideoActivity.
     */
    @Override
    public Fragment fragmentForContainer(final FeatureSupportInterface support, final boolean inScroller) {
        return FeatureActions.withFeature(new VideoRssFeedFragment(), this, inScroller);
    }

    public FileType getFileType() {
        return _fileType;
    }

    /**
     * What the item media links are: plain files, YouTube videos, or a YouTube JSON feed.
     */
    public enum FileType {
        NORMAL,
        YOUTUBE,
        YOUTUBE_JSON
    }
}
