/*
 * Cancel listener for the play-limit dialog. On cancel it starts playback only when the prompt
 * allows play, passing along the preroll flag captured at construction, and otherwise it does
 * nothing.
 */
package com.quavaren.wallaby;

import com.quavaren.wallaby.data.PlayLimitPrompt;
import com.jacobsmedia.view.AlertDialogFragment;

public final class PlayLimitCancelListener implements AlertDialogFragment.AlertDialogFragmentCancelListener {
    public final AudioPlayerFragment fragment;
    public final PlayLimitPrompt prompt;
    public final boolean checkPreroll;

    public PlayLimitCancelListener(AudioPlayerFragment audioPlayerFragment, PlayLimitPrompt playLimitPrompt, boolean checkPreroll) {
        this.fragment = audioPlayerFragment;
        this.prompt = playLimitPrompt;
        this.checkPreroll = checkPreroll;
    }

    @Override // com.jacobsmedia.view.AlertDialogFragment.AlertDialogFragmentCancelListener
    public final void onCancelled() {
        AudioPlayerFragment audioPlayerFragment = this.fragment;
        // A prompt that disallows play leaves playback stopped after the dialog closes.
        if (this.prompt.isPlayAllowed) {
            audioPlayerFragment.playStream(this.checkPreroll);
        }
    }
}
