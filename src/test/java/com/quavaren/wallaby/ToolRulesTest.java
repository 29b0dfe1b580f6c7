/*
 * Checks the rules beneath the tool screens, mostly without opening them. It covers weather
 * parsing and conversion, the weather card's location-off and denied-permission paths, score and
 * directory feed parsing, and the alarm's next-time rule and toggle. feature() builds a Feature
 * from a type number and a JSON settings string, and parse() runs a Volley request's
 * parseNetworkResponse on an XML body, so feed rules are tested with no network. The weather card
 * and alarm screen tests still start the app through CoreScreensTest and ToolsTest.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.android.volley.NetworkResponse;
import com.google.gson.JsonParser;
import com.jacobsmedia.view.AlertDialogFragment;
import com.quavaren.wallaby.data.LocationItem;
import com.quavaren.wallaby.data.SportsScore;
import com.quavaren.wallaby.data.Weather;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.LocationDirectory;
import com.quavaren.wallaby.feature.SportsTicker;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The rules the tool jobs rest on: weather conversion and its error and dialog paths, score and
 * directory feed parsing, and the alarm's schedule and toggle.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolRulesTest {

    /**
     * Builds a home-screen Feature named "F", picking the FeatureType through REVERSEMAP and
     * parsing the settings string with Gson. The directory test reads LocationDirectory.__cache at
     * key 1, the same number passed first here.
     */
    static Feature feature(int type, String settings) {
        return Feature.instantiateFeature(1, "F", Feature.FeatureType.REVERSEMAP.get(type), Feature.DisplayType.HOME_SCREEN,
                null, new ArrayList<>(), null, 1, Feature.DetailDisplayType.NORMAL, 0, JsonParser.parseString(settings).getAsJsonObject());
    }

    /**
     * parseNetworkResponse is protected in Volley's Request, so it is reached by reflection. The
     * XML is wrapped as UTF-8 bytes in a NetworkResponse, and only the Response's result is
     * returned, cast unchecked to the caller's type.
     */
    @SuppressWarnings("unchecked")
    static <T> T parse(com.android.volley.Request<?> request, String xml) throws Exception {
        java.lang.reflect.Method m = com.android.volley.Request.class.getDeclaredMethod("parseNetworkResponse", NetworkResponse.class);
        m.setAccessible(true);
        return ((com.android.volley.Response<T>) m.invoke(request, new NetworkResponse(xml.getBytes(StandardCharsets.UTF_8)))).result;
    }

    @Test
    public void weatherConvertsFahrenheitAndRejectsAReplyWithoutTemperature() throws JSONException {
        // -40.4 rounds to -40, and (-40.4 − 32) × 5/9 ≈ -40.2 also rounds to -40, so both fields
        // meet at -40.
        Weather weather = new Weather(new JSONObject("{\"name\":\"X\",\"weather\":[{\"id\":800,\"icon\":\"01d\"}],\"main\":{\"temp\":-40.4}}"));
        assertEquals(-40, weather.temperature);
        assertEquals(-40, weather.celsius);
        assertEquals(800, weather.weatherId);
        try {
            // Without main.temp the constructor must throw JSONException. Reaching the next line
            // means the reply was accepted.
            new Weather(new JSONObject("{\"name\":\"X\",\"weather\":[{\"id\":800,\"icon\":\"01d\"}]}"));
            throw new AssertionError("no temperature accepted");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void weatherWithLocationOffOffersTheSettingsAndADeniedPermissionTurnsItOff() {
        MainCommonActivity activity = CoreScreensTest.start();
        WeatherFragment weather = (WeatherFragment) activity.getSupportFragmentManager().findFragmentByTag("weather");
        // Location is switched off on the device before the tap, so the card offers the settings
        // through its "alert" dialog.
        shadowOf(activity.getSystemService(android.location.LocationManager.class)).setLocationEnabled(false);
        weather._turnOnButton.performClick();
        AppRunner.waitFor(() -> true);
        AlertDialogFragment dialog = (AlertDialogFragment) weather.getChildFragmentManager().findFragmentByTag("alert");
        // The dialog's positive button is called through its listener, and it must start the
        // system location settings screen.
        dialog._listener.onAlertDialogPositiveButton();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Empty permission and result arrays carry no grant, and the card must treat them as a
        // denial.
        weather.onRequestPermissionsResult(WeatherFragment.REQUEST_PERMISSION_CODE, new String[0], new int[0]);
        // The pause and resume cycle makes the card read its state again. After it, weather is off
        // in preferences and the turn-on button shows.
        weather.onPause();
        weather.onResume();
        assertFalse(weather._sharedPreferences.getBoolean(WeatherFragment.WEATHER_ENABLED, true));
        assertEquals(View.VISIBLE, weather._turnOnButton.getVisibility());
    }

    @Test
    public void scoresReadStatusCaseInsensitivelyAndKeepUnmappedSportNames() throws Exception {
        // The settings map the feed's tags: each g is a game, s its sport, st its status and h its
        // home score. sport_name_map renames only NBA.
        SportsTicker ticker = (SportsTicker) feature(8, "{\"feed\":\"http://127.0.0.1:8765/x\",\"status_match_final\":\"final\","
                + "\"status_match_pregame\":\"pre\",\"sport_name_map\":{\"NBA\":\"Basketball\"},\"item_name\":\"g\","
                + "\"sport\":{\"tag\":\"s\"},\"game_status\":{\"tag\":\"st\"},\"home_score\":{\"tag\":\"h\"}}");
        // Both callbacks are empty because parse() calls the response parser directly and nothing
        // is delivered.
        List<SportsScore> scores = parse(ticker.getFeedRequest(r -> { }, e -> { }),
                "<x><g><s>NBA</s><st>FINAL</st><h>3</h></g><g><s>WNBA</s><st>Q2</st></g></x>");
        assertEquals("Basketball", scores.get(0)._sportName);
        // "FINAL" matches the status_match_final value "final" despite the case, so the first game
        // is final. "Q2" matches neither that nor "pre".
        assertTrue(scores.get(0)._isFinal);
        assertEquals("3", scores.get(0)._homeTeamScore);
        // WNBA has no entry in sport_name_map, so its name passes through unchanged.
        assertEquals("WNBA", scores.get(1)._sportName);
        assertFalse(scores.get(1)._isFinal || scores.get(1)._isPregame);
        // The feature's own request URL carries no random query; ToolsTest sees one only on the
        // ticker's refetch.
        assertFalse(ticker.getFeedRequest(r -> { }, e -> { }).getUrl().contains("random"));
    }

    @Test
    public void directoryDropsUnplaceableItemsAndCachesOnlyFeedsWithoutAPosition() throws Exception {
        // Shared tags: l is an item, n its name, la and lo its latitude and longitude.
        String tags = "\"item_name\":\"l\",\"name\":{\"tag\":\"n\"},\"lat_point\":{\"tag\":\"la\"},\"long_point\":{\"tag\":\"lo\"}";
        // Three items: Far at (1, 1), Bad with an unreadable latitude, and Near at (0.1, 0).
        String xml = "<x><l><n>Far</n><la>1</la><lo>1</lo></l><l><n>Bad</n><la>?</la><lo>0</lo></l><l><n>Near</n><la>0.1</la><lo>0</lo></l></x>";
        LocationDirectory placed = (LocationDirectory) feature(28, "{\"feed\":\"http://h/?a=LAT&b=LNG\",\"placeholder_location_lat\":\"LAT\","
                + "\"placeholder_location_lng\":\"LNG\"," + tags + "}");
        // A position of (0, 0) replaces both the LAT and LNG placeholders with 0.0.
        com.android.volley.Request<?> request = placed.getRequest(new com.google.android.gms.maps.model.LatLng(0, 0), r -> { }, e -> { });
        assertEquals("http://h/?a=0.0&b=0.0", request.getUrl());
        List<LocationItem> items = parse(request, xml);
        // Bad is dropped, leaving two. Near, 0.1 degree from (0, 0), sorts ahead of Far at (1, 1).
        assertEquals(2, items.size());
        assertEquals("Near", items.get(0)._name);
        // A feed that depends on the position is not cached, and without a position this feature
        // gives no request at all.
        assertNull(LocationDirectory.__cache.get(1));
        assertNull(placed.getRequest(r -> { }, e -> { }));

        // With no placeholders the feed is fixed. Items keep feed order with Far first, and the
        // parsed list is cached under key 1.
        LocationDirectory fixed = (LocationDirectory) feature(28, "{\"feed\":\"http://h/\"," + tags + "}");
        items = parse(fixed.getRequest(r -> { }, e -> { }), xml);
        assertEquals("Far", items.get(0)._name);
        assertEquals(items, LocationDirectory.__cache.get(1));
    }

    @Test
    public void alarmFallsOnTheNextActiveDayAndOpeningItOnLogsNoNewSetting() {
        // The alarm time is set straight on the fields, with no active day marked at first.
        AlarmManager alarm = new AlarmManager(RuntimeEnvironment.getApplication());
        alarm._alarmHour = 8;
        alarm._alarmMinutes = 0;
        // set() leaves the current milliseconds in place, so only day and hour are compared below.
        Calendar saturdayNine = Calendar.getInstance();
        saturdayNine.set(2024, Calendar.JUNE, 1, 9, 0, 0);
        Calendar next = Calendar.getInstance();
        // On a Saturday the 1st at 9:00, 8:00 has passed, so with no day marked the next ring is
        // the 2nd at 8:00.
        next.setTimeInMillis(alarm.nextAlarmTime(saturdayNine.getTimeInMillis()));
        assertEquals(2, next.get(Calendar.DAY_OF_MONTH));
        // Marking day key 1 active moves the next ring to the 3rd, the Monday, still at 8:00.
        alarm._alarmActiveDays.put(1, true);
        next.setTimeInMillis(alarm.nextAlarmTime(saturdayNine.getTimeInMillis()));
        assertEquals(3, next.get(Calendar.DAY_OF_MONTH));
        assertEquals(8, next.get(Calendar.HOUR_OF_DAY));

        // Without permission for exact alarms, setAlarmEnabled reports failure; with it, the alarm
        // turns on.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertFalse(alarm.setAlarmEnabled(true));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertTrue(alarm.setAlarmEnabled(true));
        // Opening the screen with the alarm already on shows the toggle checked, but must not log
        // a new "Alarm Set" event.
        MainCommonActivity activity = ToolsTest.openTool(604);
        AlarmFragment screen = CoreScreensTest.shown(activity, AlarmFragment.class);
        assertTrue(screen.binding.alarmToggleButton.isChecked());
        assertFalse(ToolsTest.lastEvent(activity).startsWith("Alarm Set"));
    }
}
