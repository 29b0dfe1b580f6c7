package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Random;

/**
 * Game scores from an XML feed, one at a time. Its settings are read by Feature.instantiateFeature.
 */
@SuppressLint("ParcelCreator")
public class SportsTicker extends Feature {
    public Random _random;
    public String _feed;
    public boolean _useRandomNumber;
    public int _sportColor;
    public int _winnerColor;
    public String _statusFinal;
    public String _statusPregame;
    public JsonObject _sportNameMap;
    public String _itemTagName;
    public XmlTagSettings _sportTag;
    public XmlTagSettings _homeNameTag;
    public XmlTagSettings _homeAliasTag;
    public XmlTagSettings _homeScoreTag;
    public XmlTagSettings _awayNameTag;
    public XmlTagSettings _awayAliasTag;
    public XmlTagSettings _awayScoreTag;
    public XmlTagSettings _statusTag;
    public XmlTagSettings _timeTag;
    public XmlTagSettings _dateTag;

    public SportsTicker(int id, String name, FeatureType type, DisplayType displayType, String image,
                        List<String> deepLinks, String userLevel, int order, DetailDisplayType detailDisplayType, int parent,
                        JsonObject settings) {
        super(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface support) {
        FeatureActions.show(this, support);
    }
}
