/*
 * Handles every click on the audio player screen through one listener class, with kind choosing
 * the action: 0 toggles mute, 1 starts or stops playback, 2 toggles the current song as a
 * favorite, 3 shares it, and any other value shows the stream list. All state lives on the
 * fragment. Each toggle view's selected flag mirrors its state, and the favorite and share actions
 * read the play button's selected flag as "now playing".
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.quavaren.wallaby.data.SimpleShareable;

import java.util.stream.Collectors;

import java.util.Locale;

public final class AudioPlayerClickListener implements android.view.View.OnClickListener {
    /**
     * Chooses the branch in onClick; negative values and values above 3 all fall to the
     * stream-list dialog.
     */
    public final int kind;
    public final AudioPlayerFragment fragment;

    public AudioPlayerClickListener(AudioPlayerFragment audioPlayerFragment, int kind) {
        this.kind = kind;
        this.fragment = audioPlayerFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        AudioPlayerFragment audioPlayerFragment = this.fragment;
        switch (this.kind) {
            case 0:
                if (view.isSelected()) {
                    // Flags of 0 show no volume UI. The selected state tracks muted.
                    audioPlayerFragment._systemAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                    view.setSelected(false);
                    return;
                } else {
                    audioPlayerFragment._systemAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                    view.setSelected(true);
                    return;
                }
            case 1:
                // A selected play button means a stream is playing, so this click stops it, logs
                // the stop and redraws the stopped state.
                if (audioPlayerFragment._playButton.isSelected()) {
                    audioPlayerFragment.audioManager.stop();
                    audioPlayerFragment.logStreamEvent(null, false);
                    audioPlayerFragment.showStopped();
                    return;
                } else {
                    // Plays at once only when the splash ad is done. The runnable handed over is
                    // kind 1, which, when run, plays if the fragment is resumed and otherwise sets
                    // _playOnResume.
                    if (audioPlayerFragment._featureSupportInterface.isSplashAdComplete(new AudioPlayerRunnable(audioPlayerFragment, 1))) {
                        audioPlayerFragment.playStream(true);
                        return;
                    }
                    return;
                }
            case 2:
                // Both a known song and active playback are required; otherwise the click is
                // ignored and the view's selected state stays unchanged.
                if (audioPlayerFragment._lastSong != null && audioPlayerFragment._playButton.isSelected()) {
                    if (view.isSelected()) {
                        audioPlayerFragment._songManager.removeFavorite(audioPlayerFragment._lastSong);
                        view.setSelected(false);
                        return;
                    } else {
                        audioPlayerFragment._songManager.addFavorite(audioPlayerFragment._lastSong);
                        view.setSelected(true);
                        return;
                    }
                }
                return;
            case 3:
                if (audioPlayerFragment._lastSong != null && audioPlayerFragment._playButton.isSelected()) {
                    String str = audioPlayerFragment._currentStream._alternateShareLink;
                    // TextUtils.isEmpty treats null and an empty string alike, so either one falls
                    // back to the store URL.
                    if (TextUtils.isEmpty(str)) {
                        str = audioPlayerFragment._shareProvider.getStoreUrl();
                    }
                    // The message is formatted from the song's byline, built with the separator
                    // string and the default locale, followed by the current stream's name.
                    audioPlayerFragment._shareProvider.shareItem(new SimpleShareable(audioPlayerFragment.getString(R.string.share_message_now_playing, audioPlayerFragment._lastSong.getByLine(audioPlayerFragment.getString(R.string.separator_artist_title), Locale.getDefault()), audioPlayerFragment._currentStream._name), str));
                    return;
                }
                return;
            default:
                // Skipped when the fragment has no context, because both inflation and the dialog
                // need one.
                if (audioPlayerFragment.getContext() != null) {
                    // Inflating against the play button's parent gives the content proper layout
                    // params, and false keeps it unattached so the dialog can take it as its view.
                    View contentView = LayoutInflater.from(audioPlayerFragment.getContext()).inflate(R.layout.content_streams, (ViewGroup) audioPlayerFragment._playButton.getParent(), false);
                    String label = audioPlayerFragment.getString(R.string.main_stream);
                    // Each stream becomes one formatted line through StreamNameFunction, and the
                    // lines are joined with newlines; an empty stream list gives empty text.
                    String streamList = (String) audioPlayerFragment._feature._streams.stream().map(new StreamNameFunction(audioPlayerFragment, label)).collect(Collectors.joining("\n"));
                    ((TextView) contentView.findViewById(R.id.content_streams_text)).setText(streamList);
                    Context context = audioPlayerFragment.getContext();
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                    builder.P.mView = contentView;
                    builder.setPositiveButton();
                    builder.create().show();
                    return;
                }
                return;
        }
    }
}
