/*
 * Routes a click on the record fragment's buttons to the fragment, with actionId telling the
 * buttons apart; the recording flag is read at click time, so one button alternates between start
 * and stop.
 */
package com.quavaren.wallaby;

import android.view.View;

/**
 * Click handler: actionId 0 plays the example clip; any other value starts or stops recording,
 * like the record button.
 */
public final class RecordAudioClickListener implements View.OnClickListener {
    public final int actionId;
    public final RecordAudioFragment fragment;

    public RecordAudioClickListener(RecordAudioFragment recordAudioFragment, int actionId) {
        this.actionId = actionId;
        this.fragment = recordAudioFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.actionId) {
            case 0:
                // Plays the feature's example link through the same startPlaying path that the
                // rows use for their saved files.
                this.fragment.startPlaying(this.fragment._feature._exampleUrl);
                return;
            default:
                if (this.fragment._isRecording) {
                    this.fragment.stopRecording();
                    return;
                } else {
                    this.fragment.startRecording();
                    return;
                }
        }
    }
}
