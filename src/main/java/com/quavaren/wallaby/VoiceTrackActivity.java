package com.quavaren.wallaby;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The voice-track screen that the player's voice-track button opens (only when
 * R.bool.show_voice_track_button is true). Its content is not part of this tree.
 */
public class VoiceTrackActivity extends AppCompatActivity {
    public static Intent createIntent(Activity activity) {
        return new Intent(activity, VoiceTrackActivity.class);
    }
}
