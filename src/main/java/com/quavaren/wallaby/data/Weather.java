package com.quavaren.wallaby.data;

import android.util.SparseArray;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Current weather from the service's JSON (OpenWeatherMap's shape, asked for in imperial units):
 * {"name": city, "weather": [{"id", "description", "icon"}], "main": {"temp": °F}}. The Celsius
 * value is worked out from the Fahrenheit one; both are rounded to whole degrees.
 */
public class Weather {
    /** Weather-font glyph by condition id; built once by the weather card, under the lock. */
    public static volatile SparseArray<String> _weatherIdMap;
    public static final Object WEATHER_MAP_LOCK = new Object();

    public final int weatherId;
    public final String city;
    public final String icon;
    public final String description;
    public final int temperature;
    public final int celsius;

    /**
     * @throws JSONException when the city, the condition or the temperature is missing
     */
    public Weather(final JSONObject json) throws JSONException {
        final JSONObject condition = json.getJSONArray("weather").getJSONObject(0);
        weatherId = condition.getInt("id");
        icon = condition.getString("icon");
        description = condition.optString("description");
        city = json.getString("name");
        final double fahrenheit = json.getJSONObject("main").getDouble("temp");
        temperature = (int) Math.round(fahrenheit);
        celsius = (int) Math.round((fahrenheit - 32) * 5 / 9);
    }
}
