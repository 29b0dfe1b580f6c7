/*
 * Walks the tool features as a user reaches them: the sports ticker, the weather card, the
 * location directory, the media recorder and the alarm. Each runs against the stub server, whose
 * requests ToolRoutes records. Static helpers start the app, open a tool by feature id, set up a
 * device with Play services and a position, pick media from OtherApp's provider, count server
 * requests by path and read the last analytics event. ToolPlaybackTest and ToolRulesTest reuse
 * openTool and lastEvent. Checks drive views with clicks, advance the main looper by set times,
 * and reach into fields and private library internals for state the screen doesn't show.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.quavaren.stubserver.ToolRoutes;
import com.quavaren.wallaby.feature.AppSettingsCommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The tool features as a user reaches them from the main screen and the menu, against the stub
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    /** FileProvider keeps each authority's roots in a static cache, but each test has its own files folder. */
    @org.junit.Before
    public void forgetFileProviderRoots() throws ReflectiveOperationException {
        // Left alone, the cache could hold roots resolved for an earlier test's files folder, and
        // FileProvider would then refuse to give URIs for files under this test's folder.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    static long requests(String path) {
        // Only the path is compared, so a refetch with a query string still counts, as the ticker
        // test relies on.
        return ToolRoutes.requests.stream().filter(u -> u.getPath().equals(path)).count();
    }

    /** Lets the ticker scroll until it shows another score. */
    static String nextScore(SportsTickerFragment ticker) {
        // Keeps the text shown now and idles the main looper in 500 ms steps until it changes, for
        // at most 60 steps or 30 seconds. If nothing changes, the same text comes back.
        String shown = ticker._title.getText() + " " + ticker._text.getText();
        for (int i = 0; i < 60 && shown.equals(ticker._title.getText() + " " + ticker._text.getText()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        return ticker._title.getText() + " " + ticker._text.getText();
    }

    /** Starts the app and waits for the ticker's first scores. */
    static SportsTickerFragment ticker() {
        // The ticker can exist before its scores arrive, so the wait needs both the fragment and
        // its _items.
        MainCommonActivity activity = CoreScreensTest.start();
        AppRunner.waitFor(() -> {
            SportsTickerFragment f = CoreScreensTest.findFragment(activity.getSupportFragmentManager(), SportsTickerFragment.class);
            return f != null && f._items != null;
        });
        return CoreScreensTest.findFragment(activity.getSupportFragmentManager(), SportsTickerFragment.class);
    }

    @Test
    public void sportsTickerShowsEachScoreInItsFormatThenRefetches() {
        SportsTickerFragment ticker = ticker();
        // The first score is a game not yet played, shown as its teams and start time.
        assertEquals("Baseball NYY vs BOS 7:05 PM Jun 4", ticker._title.getText() + " " + ticker._text.getText());
        // The count is taken before the ticker goes round, so the wait below sees only a fetch
        // made after it.
        long fetched = requests("/tools/scores.xml");
        // Each nextScore call moves one score on, and after the third the ticker wraps back to the
        // first.
        assertEquals("Basketball Chicago Bulls 88 MIL 91 Q4 2:10", nextScore(ticker));
        assertEquals("NHL CHI 4 DET 2 Final", nextScore(ticker));
        // The final score's text carries two colour spans; the first must cover "CHI 4" and have
        // the checked colour value.
        Spanned text = (Spanned) ticker._text.getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(2, spans.length);
        assertEquals("CHI 4", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
        assertEquals(0xFF66BB6A, spans[0].getForegroundColor());
        assertEquals("Baseball NYY vs BOS 7:05 PM Jun 4", nextScore(ticker));
        AppRunner.waitFor(() -> requests("/tools/scores.xml") > fetched);
        // The refetch adds a query beginning random=, which ToolRulesTest shows the feature's own
        // URL lacks.
        assertTrue(ToolRoutes.requests.get(ToolRoutes.requests.size() - 1).getQuery().startsWith("random="));
    }

    @Test
    public void sportsTickerKeepsScrollingItsScoresWhenARefreshFails() {
        SportsTickerFragment ticker = ticker();
        // A failed refresh is delivered by hand, and the scores already loaded must keep rotating.
        ticker.onErrorResponse(new com.android.volley.NoConnectionError());
        assertEquals("Basketball Chicago Bulls 88 MIL 91 Q4 2:10", nextScore(ticker));
    }

    /** A device with Play services, location allowed, and its position at lat/lon just now. */
    static LocationManager device(double lat, double lon) {
        // Installs a package record for Play services at the version GoogleApiAvailabilityLight
        // requires, so the availability check passes. Fine and coarse location are then both
        // granted.
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        gms.applicationInfo.enabled = true;
        gms.setLongVersionCode(GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        shadowOf(app.getPackageManager()).installPackage(gms);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = app.getSystemService(LocationManager.class);
        moveTo(manager, lat, lon);
        return manager;
    }

    static void moveTo(LocationManager manager, double lat, double lon) {
        // A network-provider fix stamped with the current wall time and elapsed realtime, so that
        // it reads as fresh.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(here);
    }

    @Test
    public void weatherCardInTheMenuShowsTheWeatherWhereTheDeviceIsInTheChosenUnit() {
        LocationManager device = device(43.04, -87.91);
        MainCommonActivity activity = CoreScreensTest.start();
        CoreScreensTest.click(activity, "Menu");
        WeatherFragment weather = (WeatherFragment) activity.getSupportFragmentManager().findFragmentByTag("weather");
        // _lastResponse is set once a weather reply has arrived, so the checks after it read a
        // loaded card.
        AppRunner.waitFor(() -> weather._lastResponse != null);
        assertEquals("57°F", weather._temperature.getText().toString());
        assertEquals("MILWAUKEE", weather._status.getText().toString());
        assertEquals("light rain", weather._image.getContentDescription().toString());
        assertEquals(View.VISIBLE, weather._content.getVisibility());

        CoreScreensTest.click(activity, "Settings");
        AppSettingsCommonFragment settings = CoreScreensTest.shown(activity, AppSettingsCommonFragment.class);
        // The unit switch expects 14°C for the 57°F reading: (57 − 32) × 5/9 ≈ 13.9, rounded.
        settings.onSwitchChanged(AppSettingsCommon.SettingType.WEATHER_UNIT, true);
        AppRunner.waitFor(() -> true);
        assertEquals("14°C", weather._temperature.getText().toString());
        // Turning weather off hides the card's content and shows its turn-on button.
        settings.onSwitchChanged(AppSettingsCommon.SettingType.WEATHER, false);
        AppRunner.waitFor(() -> true);
        assertEquals(View.GONE, weather._content.getVisibility());
        assertEquals(View.VISIBLE, weather._turnOnButton.getVisibility());

        // The device moves before the card is turned back on, so the new request uses the second
        // position and the unit stays Celsius.
        moveTo(device, 42.33, -83.05);
        weather._turnOnButton.performClick();
        AppRunner.waitFor(() -> "DETROIT".equals(weather._status.getText().toString()));
        assertEquals("-3°C", weather._temperature.getText().toString());
        // Within 15 minutes of main-looper time the card must ask the server again.
        long asked = requests("/tools/weather");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        AppRunner.waitFor(() -> requests("/tools/weather") > asked);
    }

    /** Starts the app and opens the tool with that feature id, as a tap on it does. */
    static MainCommonActivity openTool(int featureId) {
        MainCommonActivity activity = CoreScreensTest.start();
        // Every feature whose id matches is opened as a tap would; with no match, nothing opens.
        for (com.quavaren.wallaby.feature.Feature feature : activity._appConfig._features) {
            if (feature._id == featureId) activity.onFeatureSelected(feature);
        }
        AppRunner.waitFor(() -> true);
        return activity;
    }

    @Test
    public void locationDirectoryListsNearbyPlacesByDistanceWithMapAndDetail() {
        // The device sits at the position the directory request must carry as lat and lng.
        device(41.8781, -87.6298);
        MainCommonActivity activity = openTool(602);
        LocationDirectoryFragment directory = CoreScreensTest.shown(activity, LocationDirectoryFragment.class);
        AppRunner.waitFor(() -> !directory._locations.isEmpty());
        assertEquals("lat=41.8781&lng=-87.6298", ToolRoutes.requests.get(ToolRoutes.requests.size() - 1).getQuery());
        LocationDirectoryListFragment list = CoreScreensTest.shown(activity, LocationDirectoryListFragment.class);
        // Two places, listed nearest first.
        assertEquals(2, list._adapter.getItemCount());
        assertEquals("Wallaby Studio", list._adapter._items.get(0)._name);
        assertEquals("Milwaukee Office", list._adapter._items.get(1)._name);
        // Switching to the map adds one marker per place.
        directory.showMap(true);
        assertEquals(2, directory._googleMap.getMarkers().size());
        // Tapping the second place opens its detail, with its distance from the device in miles.
        CoreScreensTest.click(activity, "Milwaukee Office");
        LocationDetailFragment detail = CoreScreensTest.shown(activity, LocationDetailFragment.class);
        assertEquals("81.4 mi", ((android.widget.TextView) detail.requireView().findViewById(R.id.locationDetailDistance)).getText().toString());
        // The phone, Website and Directions rows each start an activity, checked in tap order: a
        // tel URI, an email with a subject, and a maps link to the place's name and address.
        CoreScreensTest.click(activity, "5555550103");
        assertEquals("tel:5555550103", shadowOf(activity).getNextStartedActivity().getDataString());
        CoreScreensTest.click(activity, "Website");
        android.content.Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Hello", mail.getStringExtra(android.content.Intent.EXTRA_SUBJECT));
        CoreScreensTest.click(activity, "Directions");
        assertEquals("http://maps.google.com/?daddr=Milwaukee%20Office%2C%20700%20N%20Water%20St%2C%20Milwaukee%2C%20WI",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // Back shows the list beneath with its rows
        CoreScreensTest.back(activity);
        // After Back, the list beneath must still hold both rows.
        assertEquals(2, list._recyclerView.getChildCount());
    }

    @Test
    public void locationDirectoryBuiltAgainShowsItsRowsAgain() {
        device(41.8781, -87.6298);
        MainCommonActivity activity = openTool(602);
        LocationDirectoryFragment directory = CoreScreensTest.shown(activity, LocationDirectoryFragment.class);
        AppRunner.waitFor(() -> !directory._locations.isEmpty());
        // its views are dropped and built again, as when another screen covers it and Back returns
        directory.getParentFragmentManager().beginTransaction().detach(directory).commitNow();
        directory.getParentFragmentManager().beginTransaction().attach(directory).commitNow();
        AppRunner.waitFor(() -> true);
        // The rebuilt list must show both rows again.
        assertEquals(2, CoreScreensTest.shown(activity, LocationDirectoryListFragment.class)._recyclerView.getChildCount());
    }

    /** Another app's media: the files of stubs/data, typed by their extension. */
    public static class OtherApp extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The type comes from the extension: .mp4 is video and anything else is PNG. openFile
         * serves the file under stubs/data at the URI's path, read only.
         */
        @Override public String getType(android.net.Uri uri) { return uri.getPath().endsWith(".mp4") ? "video/mp4" : "image/png"; }
        @Override public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException {
            return android.os.ParcelFileDescriptor.open(new java.io.File("stubs/data" + uri.getPath()), android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Query, insert, delete and update return null or 0 and change nothing.
         */
        @Override public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
        @Override public int delete(android.net.Uri u, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void recordMediaAddsPickedAndCapturedMediaThenViewsSharesAndDeletes() throws Exception {
        // Registers OtherApp under the other.app authority, so content URIs there resolve to files
        // in stubs/data.
        org.robolectric.Robolectric.setupContentProvider(OtherApp.class, "other.app");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(
                android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true);
        android.net.Uri clip = android.net.Uri.parse("content://other.app/feeds/clip.mp4");
        // Registers a 12000 ms duration for the clip's URI, which the list later shows as 12
        // seconds.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(
                RuntimeEnvironment.getApplication(), clip), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(12000, 0));
        MainCommonActivity activity = openTool(603);
        RecordMediaFragment media = CoreScreensTest.shown(activity, RecordMediaFragment.class);

        media.binding.buttonRecordMediaGallery.performClick();
        // The gallery button starts a pick for result; answering it with the clip's URI adds the
        // first item.
        android.content.Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.content.Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new android.content.Intent().setData(clip));
        AppRunner.waitFor(() -> media.adapter.getItemCount() == 1);

        // With a camera present, the button starts a chooser whose inner capture intent names the
        // output URI to be written.
        media.binding.buttonRecordMediaCamera.performClick();
        android.content.Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        android.content.Intent capture = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        android.net.Uri output = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // The PNG bytes are written to that URI as a camera app would.
        try (java.io.OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/data/banner.png")));
        }
        shadowOf(activity).receiveResult(chooser, android.app.Activity.RESULT_OK, null);
        // The fragment learns of the new file through its scan listener, called here with the
        // camera file's path.
        new RecordMediaScanListener(media).onScanCompleted(media._cameraFile.getPath(), null); // the device's media scanner
        AppRunner.waitFor(() -> media.adapter.getItemCount() == 2);
        // The photo is listed first and the video second, though the video was added first.
        RecordMediaFragment.RecordMediaItem photo = media.adapter.items.get(0), video = media.adapter.items.get(1);
        assertTrue(photo.isPhoto);
        assertEquals(12, video.duration);
        // The picked video is copied into the app's storage and served through its file provider,
        // and the copy has the source file's length.
        assertEquals("com.quavaren.wgn.fileprovider", video.uri.getAuthority());
        try (java.io.InputStream copy = activity.getContentResolver().openInputStream(video.uri)) {
            assertEquals(new java.io.File("stubs/data/feeds/clip.mp4").length(), copy.readAllBytes().length);
        }

        androidx.recyclerview.widget.RecyclerView list = media.binding.recordMediaList;
        // Lays out the list so that both holders exist before the clicks.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        RecordMediaFragment.RecordMediaHolder row = (RecordMediaFragment.RecordMediaHolder) list.findViewHolderForAdapterPosition(0);
        // Previewing the photo starts an activity whose fragment arguments carry its URI.
        // Previewing the video starts VideoPlayerActivity with the video URI as data.
        row.previewButton.performClick();
        assertEquals(photo.uri, shadowOf(activity).getNextStartedActivity().getBundleExtra("com.quavaren.wallaby.fragmentArgs")
                .getParcelable("com.quavaren.wallaby.imageUri"));
        ((RecordMediaFragment.RecordMediaHolder) list.findViewHolderForAdapterPosition(1)).previewButton.performClick();
        android.content.Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.jacobsmedia.activity.VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(video.uri, player.getData());
        // The photo row's media_delete_button starts a chooser whose inner send intent streams the
        // photo to two recipients.
        row.itemView.findViewById(R.id.media_delete_button).performClick();
        android.content.Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals(photo.uri, send.getParcelableExtra(android.content.Intent.EXTRA_STREAM));
        assertEquals(2, send.getStringArrayExtra(android.content.Intent.EXTRA_EMAIL).length);

        // Swiping the photo row through the ItemTouchHelper callback leaves only the video.
        java.lang.reflect.Field callback = androidx.recyclerview.widget.ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((androidx.recyclerview.widget.ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(1))).onSwiped(row, 0);
        AppRunner.waitFor(() -> media.adapter.getItemCount() == 1 && !media.adapter.items.get(0).isPhoto);
    }

    /** Opens the record media tool and picks stubs/data/banner.png from the gallery. */
    static RecordMediaFragment pickPhoto(MainCommonActivity activity, RecordMediaFragment media) {
        // Clicks the gallery button, answers the pick with banner.png from OtherApp and waits for
        // the single row. The caller must already have opened the tool and registered OtherApp.
        media.binding.buttonRecordMediaGallery.performClick();
        android.content.Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.parse("content://other.app/banner.png")));
        AppRunner.waitFor(() -> media.adapter.getItemCount() == 1);
        return media;
    }

    @Test
    public void recordMediaAddLeavesTheDatabaseTheListReadsThroughOpen() {
        org.robolectric.Robolectric.setupContentProvider(OtherApp.class, "other.app");
        MainCommonActivity activity = openTool(603);
        RecordMediaFragment media = CoreScreensTest.shown(activity, RecordMediaFragment.class);
        // Opened before the add, as a reader holding the helper's database would; the add must not
        // close it under that reader.
        android.database.sqlite.SQLiteDatabase reading = media._sqlHelper.getReadableDatabase(); // as the list's loader holds it
        pickPhoto(activity, media);
        assertTrue(reading.isOpen());
    }

    @Test
    public void recordMediaTapOnARowBeingSwipedAwayIsIgnored() throws Exception {
        org.robolectric.Robolectric.setupContentProvider(OtherApp.class, "other.app");
        MainCommonActivity activity = openTool(603);
        RecordMediaFragment media = pickPhoto(activity, CoreScreensTest.shown(activity, RecordMediaFragment.class));
        androidx.recyclerview.widget.RecyclerView list = media.binding.recordMediaList;
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        RecordMediaFragment.RecordMediaHolder row = (RecordMediaFragment.RecordMediaHolder) list.findViewHolderForAdapterPosition(0);
        // The row is swiped away first, and then started activities are cleared, so only what the
        // later tap starts can be seen.
        java.lang.reflect.Field callback = androidx.recyclerview.widget.ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((androidx.recyclerview.widget.ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(1))).onSwiped(row, 0);
        shadowOf(activity).clearNextStartedActivities();
        row.previewButton.performClick();
        // A tap on the swiped row must start nothing.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void recordMediaVideoCaptureThatReturnsNoMediaShowsTheError() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(
                android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true);
        MainCommonActivity activity = openTool(603);
        RecordMediaFragment media = CoreScreensTest.shown(activity, RecordMediaFragment.class);
        // With photos off, the camera button starts ACTION_VIDEO_CAPTURE itself rather than a
        // chooser.
        media._feature._savePhotos = false; // a tool for videos only
        media.binding.buttonRecordMediaCamera.performClick();
        android.content.Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        // An OK result with no data carries no video, which must raise the "alert" dialog.
        shadowOf(activity).receiveResult(capture, android.app.Activity.RESULT_OK, null);
        AppRunner.waitFor(() -> true);
        assertTrue(media.getChildFragmentManager().findFragmentByTag("alert") != null);
    }

    /** The last Google Analytics event: its category and action. */
    static String lastEvent(MainCommonActivity activity) {
        // Reads the last hit's &ec and &ea fields. With no hits sent, the index is -1 and get()
        // throws rather than returning an empty result.
        java.util.List<java.util.Map<String, String>> hits = activity._analyticsUtil._googleAnalytics.sentHits;
        return hits.get(hits.size() - 1).get("&ec") + "/" + hits.get(hits.size() - 1).get("&ea");
    }

    @Test
    public void alarmIsSetForItsTimeRepeatDaysAndSound() {
        org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(true);
        MainCommonActivity activity = openTool(604);
        AlarmFragment alarm = CoreScreensTest.shown(activity, AlarmFragment.class);
        // Default time and sound, before any change.
        assertEquals("7:00 am", alarm.binding.alarmTimeValue.getText().toString());
        assertEquals("Wallaby FM", alarm.binding.alarmSoundValue.getText().toString());
        alarm.binding.alarmTimeContainer.performClick();
        AppRunner.waitFor(() -> true);
        assertTrue(alarm.getChildFragmentManager().findFragmentByTag("dialog") instanceof com.jacobsmedia.view.TimePickerFragment);
        // The callbacks are called directly instead of through the pickers. 18:05 is set, day keys
        // 1 to 5 display as Weekdays, and the sound is the last entry of _soundNames.
        alarm.onTimeSet(18, 5);
        alarm.onListItemsSelected(new java.util.ArrayList<>(java.util.Arrays.asList(1, 2, 3, 4, 5)));
        alarm.onListItemSelected(null, alarm._soundNames.length - 1);
        assertEquals("6:05 pm", alarm.binding.alarmTimeValue.getText().toString());
        assertEquals("Weekdays", alarm.binding.alarmRepeatValue.getText().toString());
        assertEquals("Rooster", alarm.binding.alarmSoundValue.getText().toString());

        alarm.binding.alarmToggleButton.performClick();
        // Turning the alarm on logs category Alarm Set, with the hour bucket that 18:05 falls in.
        assertEquals("Alarm Set/6pm - 12am", lastEvent(activity));
        android.app.AlarmManager system = activity.getSystemService(android.app.AlarmManager.class);
        // The trigger must fall at 18:05 on a weekday no more than three days ahead. That is 3 ×
        // 24 × 3600 × 1000 = 259,200,000 ms, enough to span from a Friday past 18:05 to Monday.
        long next = shadowOf(system).getNextScheduledAlarm().triggerAtTime;
        java.util.Calendar at = java.util.Calendar.getInstance();
        at.setTimeInMillis(next);
        assertEquals(18, at.get(java.util.Calendar.HOUR_OF_DAY));
        assertEquals(5, at.get(java.util.Calendar.MINUTE));
        assertTrue(at.get(java.util.Calendar.DAY_OF_WEEK) != java.util.Calendar.SATURDAY && at.get(java.util.Calendar.DAY_OF_WEEK) != java.util.Calendar.SUNDAY);
        assertTrue(next > System.currentTimeMillis() && next - System.currentTimeMillis() <= 3 * 24 * 3600 * 1000L);
        // Turning it off again cancels the scheduled alarm.
        alarm.binding.alarmToggleButton.performClick();
        assertEquals(null, shadowOf(system).getNextScheduledAlarm());
    }

    @Test
    public void alarmScreenRestoredWithItsArgumentsOffersEachSoundOnce() {
        AlarmFragment alarm = CoreScreensTest.shown(openTool(604), AlarmFragment.class);
        String[] sounds = alarm._soundNames;
        // as the fragment manager restores it on recreation, with the same arguments
        AlarmFragment restored = new AlarmFragment();
        restored.setArguments(alarm.getArguments());
        alarm.getParentFragmentManager().beginTransaction().add(restored, null).commitNow();
        assertEquals(java.util.Arrays.asList(sounds), java.util.Arrays.asList(restored._soundNames));
    }
}
