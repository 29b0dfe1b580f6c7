package com.quavaren.wallaby.auto;

import java.util.ArrayList;

/**
 * The config's "auto" settings: what the Android Auto browser shows. Field names map to the JSON
 * keys by BenNamingStrategy (_showStreams is "show_streams").
 */
public class AutoSettings {
    public boolean _showStreams;
    public boolean _showStreamImages;
    /** Streams as a grid rather than a list. */
    public boolean _streamsGrid;
    public String _streamMenuName;
    /** "automatic" lists every audio feed not excluded from Auto; "custom" the menu items below. */
    public String _showPodcastsMode;
    public boolean _showPodcastImages;
    public boolean _podcastsGrid;
    public String _podcastMenuName;
    public ArrayList<PodcastMenuItem> _podcastMenuItems;

    /**
     * A podcast (its feature id), or a submenu (type "menu") with a name and its own items.
     */
    public static class PodcastMenuItem {
        public String _type;
        public int _featureId;
        public String _name;
        public ArrayList<PodcastMenuItem> _podcastMenuItems;
    }
}
