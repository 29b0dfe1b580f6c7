/*
 * Exercises the two tools that hand their audio to the media service from MediaDevice.service().
 * The alarm must start the chosen stream when its scheduled alarm fires, and the audio recorder
 * records, lists, plays, shares and deletes files. Each test opens its tool with
 * ToolsTest.openTool, finds the screen with CoreScreensTest.shown, drives it with clicks and reads
 * the service's state and URI. The service controller is kept in a field so that tearDown can
 * destroy it after each test.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.quavaren.media.service.MediaDevice;
import com.quavaren.media.service.MediaService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The tools that play through the media service: the alarm ringing and the recorded audio.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaDevice.LinkedSession.class, MediaDevice.LinkedController.class, MediaDevice.LinkedTransportControls.class})
public class ToolPlaybackTest {
    // Set by each test before its tool opens. It stays null if a test fails earlier, which
    // tearDown checks.
    private ServiceController<MediaService> _service;

    @After
    public void tearDown() {
        if (_service != null) _service.destroy();
    }

    @Test
    public void alarmRingsWithTheChosenStreamAtItsTime() throws Exception {
        // Exact alarms must be allowed, or the toggle cannot schedule the alarm that the test then
        // fires.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        _service = MediaDevice.service();
        MainCommonActivity activity = ToolsTest.openTool(604);
        AlarmFragment alarm = CoreScreensTest.shown(activity, AlarmFragment.class);
        alarm.onListItemSelected(null, 1); // Wallaby Loop
        alarm.binding.alarmToggleButton.performClick();
        AlarmManager system = activity.getSystemService(AlarmManager.class);
        // The shadow returns the alarm the toggle scheduled. Sending its PendingIntent fires it
        // now instead of at its trigger time.
        ShadowAlarmManager.ScheduledAlarm ring = shadowOf(system).getNextScheduledAlarm();
        ring.operation.send();
        AppRunner.waitFor(() -> _service.get().getState() == PlaybackStateCompat.STATE_PLAYING);
        // The stream's URI is built on the stub server's base URL, so the played URI shows which
        // sound was picked.
        assertEquals(AppRunner.server().baseUrl() + "stream/live", _service.get()._uri.toString());
        assertFalse(new com.quavaren.wallaby.AlarmManager(activity)._isAlarmOn); // rang once, no repeat days
    }

    @Test
    public void recordAudioRecordsListsPlaysSharesAndDeletes() throws Exception {
        _service = MediaDevice.service();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every media source reports 3000 ms and no preparation delay, which the row later shows
        // as "3 s".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        MainCommonActivity activity = ToolsTest.openTool(605);
        RecordAudioFragment recorder = CoreScreensTest.shown(activity, RecordAudioFragment.class);
        AppRunner.waitFor(() -> recorder.audioManager.connected);

        // The example clip plays first through the same service, from the server's feeds path.
        recorder._playExample.performClick();
        AppRunner.waitFor(() -> _service.get()._uri != null
                && _service.get()._uri.toString().equals(AppRunner.server().baseUrl() + "feeds/story.mp3"));

        recorder._recordButton.performClick();
        assertTrue(recorder._isRecording);
        // what the microphone hears goes to the recorder's file
        String output = shadowOf(recorder._mediaRecorder).getOutputPath();
        // The shadow recorder writes no audio, so a real tone file is copied to its output path to
        // give the list a file to read.
        Files.copy(Paths.get("stubs/data/tone.mp3"), Paths.get(output));
        // Eleven seconds of main-looper time pass with no second tap, and after them the recording
        // is expected to have stopped on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(recorder._isRecording);
        AppRunner.waitFor(() -> recorder.adapter.getItemCount() == 1);
        RecyclerView list = recorder._listView;
        // RecyclerView binds rows only during layout, so the list is measured and laid out at 480
        // by 800 before a holder can be looked up.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        RecordAudioFragment.RecordAudioHolder row = (RecordAudioFragment.RecordAudioHolder) list.findViewHolderForAdapterPosition(0);
        assertEquals("Recording 1", row.name.getText().toString());
        assertEquals("3 s", row.duration.getText().toString());

        // Previewing starts the recorded file in the service. The holder is fetched again after
        // another layout before its selected state is read.
        row.previewButton.performClick();
        AppRunner.waitFor(() -> Uri.fromFile(new File(output)).equals(_service.get()._uri));
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        row = (RecordAudioFragment.RecordAudioHolder) list.findViewHolderForAdapterPosition(0);
        assertTrue(row.previewButton.isSelected());
        // Tapping the row's preview text starts a chooser. Its inner EXTRA_INTENT is the send
        // intent, checked for type, provider authority and first recipient.
        row.itemView.findViewById(R.id.record_audio_item_preview_text).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/mp4", send.getType());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.quavaren.wgn.fileprovider", shared.getAuthority());
        assertEquals("studio@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // ItemTouchHelper keeps its callback in the private mCallback field, and the helper is the
        // list's second item decoration. Calling onSwiped directly does what a finished swipe
        // gesture would.
        java.lang.reflect.Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(1))).onSwiped(row, 0);
        // The swipe removes the row and deletes its file from disk.
        assertEquals(0, recorder.adapter.getItemCount());
        assertFalse(new File(output).exists());
    }

    @Test
    public void recordAudioStoppedBeforeAnyAudioIsCapturedCanRecordAgain() {
        _service = MediaDevice.service();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainCommonActivity activity = ToolsTest.openTool(605);
        RecordAudioFragment recorder = CoreScreensTest.shown(activity, RecordAudioFragment.class);
        // the device's recorder throws on a stop that follows start before any audio came in
        recorder._mediaRecorder = new android.media.MediaRecorder() {
            @Override
            public void stop() {
                throw new IllegalStateException("stop failed: no audio");
            }
        };
        // The first tap starts and the second stops, meeting the throwing stop(). The fragment
        // must still leave the recording state, and a third tap must start again.
        recorder._recordButton.performClick();
        recorder._recordButton.performClick();
        assertFalse(recorder._isRecording);
        recorder._recordButton.performClick();
        assertTrue(recorder._isRecording);
    }
}
