/*
 * Runs deferred playback steps for the audio player fragment, with kind choosing the task: 0
 * finishes a preroll wait, and any other value resumes playback after the splash ad.
 */
package com.quavaren.wallaby;

import android.util.Log;

import com.quavaren.registration.RegistrationClient;

public final class AudioPlayerRunnable implements Runnable {
    public final int kind;
    public final AudioPlayerFragment fragment;

    public AudioPlayerRunnable(AudioPlayerFragment audioPlayerFragment, int kind) {
        this.kind = kind;
        this.fragment = audioPlayerFragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AudioPlayerFragment audioPlayerFragment = this.fragment;
        switch (this.kind) {
            case 0:
                // While still in preroll, this confirms the preroll the same way the result
                // callback does for a non-button ending, clears the link and the dialog reference,
                // then plays and shows the playing state. Once the preroll is over, it only shows
                // the stopped state.
                if (audioPlayerFragment._isInPreroll) {
                    RegistrationClient registrationClient = audioPlayerFragment.registrationClient;
                    PrerollManager.confirm(registrationClient != null ? registrationClient.processWebLink(audioPlayerFragment._confirmationLink) : audioPlayerFragment._confirmationLink, audioPlayerFragment._volleyProvider.getRequestQueue());
                    audioPlayerFragment._confirmationLink = null;
                    if (audioPlayerFragment._prerollDialogFragment != null) {
                        audioPlayerFragment._prerollDialogFragment = null;
                    }
                    audioPlayerFragment.playStream(false);
                    audioPlayerFragment.showPlaying(true);
                    return;
                }
                audioPlayerFragment.showStopped();
                return;
            default:
                Log.d("AudioPlayerFragment", "playStream after splash ad: " + audioPlayerFragment.isResumed());
                // A fragment that is not resumed gets _playOnResume set instead of starting
                // playback now.
                if (audioPlayerFragment.isResumed()) {
                    audioPlayerFragment.playStream(true);
                    return;
                } else {
                    audioPlayerFragment._playOnResume = true;
                    return;
                }
        }
    }
}
