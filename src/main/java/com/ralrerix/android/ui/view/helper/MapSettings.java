package com.ralrerix.android.ui.view.helper;

import android.content.Context;

import com.ralrerix.android.filter.model.BaseNode;

import java.util.Locale;

/**
 * Layer configuration of a map widget configured through the map settings (GoogleMapController
 * picks it when the widget is a map setting); it reads the same settings as MapLayerConfig.
 */
public class MapSettings extends MapLayerConfig {

    public MapSettings(Context context, BaseNode node, JsonStringMap settings, Locale locale, String baseUrl) {
        super(context, node, settings, locale, baseUrl);
    }
}
