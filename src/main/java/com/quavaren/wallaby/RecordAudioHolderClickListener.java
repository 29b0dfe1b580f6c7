/*
 * Handles a tap on a recording-list row: action 0 toggles playback of the row's file, and every
 * other action id shares the file through a chooser. The file is looked up in the fragment's
 * adapter at the holder's current position. The fragment's audioManager, _isPlaying,
 * _contentAuthority and _feature are then used, so those must already be set when a click arrives.
 */
package com.quavaren.wallaby;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

public final class RecordAudioHolderClickListener implements View.OnClickListener {
    /**
     * 0 selects play/stop, and any other value selects share.
     */
    public final int actionId;
    public final RecordAudioFragment.RecordAudioHolder holder;
    public final RecordAudioFragment fragment;

    public RecordAudioHolderClickListener(RecordAudioFragment.RecordAudioHolder recordAudioHolder, RecordAudioFragment recordAudioFragment, int actionId) {
        this.actionId = actionId;
        this.holder = recordAudioHolder;
        this.fragment = recordAudioFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // A row that is being removed or rebound has no position; the tap is ignored.
        if (this.holder.getBindingAdapterPosition() == RecyclerView.NO_POSITION) {
            return;
        }
        switch (this.actionId) {
            case 0:
                RecordAudioFragment recordAudioFragment = this.fragment;
                RecordAudioFragment.RecordAudioHolder recordAudioHolder = this.holder;
                RecordAudioFragment.RecordAudioAdapter recordAudioAdapter = recordAudioFragment.adapter;
                // The view is selected when onBindViewHolder marked this row's file as playing;
                // selected means stop, otherwise this file is played.
                boolean isSelected = view.isSelected();
                RecordAudioFragment.RecordAudioFile recordAudioFile = recordAudioAdapter.items.get(recordAudioHolder.getBindingAdapterPosition());
                if (isSelected) {
                    // Playback is stopped only when the fragment has it flagged as on, so a
                    // selected button with nothing playing does nothing.
                    if (recordAudioFragment._isPlaying) {
                        recordAudioFragment.audioManager.stop();
                        recordAudioFragment._isPlaying = false;
                        return;
                    }
                    return;
                }
                // startPlaying stops any recording before it plays this file.
                recordAudioFragment.startPlaying(recordAudioFile.filePath.getPath());
                return;
            default:
                RecordAudioFragment recordAudioFragment2 = this.fragment;
                RecordAudioFragment.RecordAudioHolder recordAudioHolder2 = this.holder;
                RecordAudioFragment.RecordAudioAdapter recordAudioAdapter2 = recordAudioFragment2.adapter;
                RecordAudioFragment.RecordAudioFile recordAudioFile2 = recordAudioAdapter2.items.get(recordAudioHolder2.getBindingAdapterPosition());
                if (recordAudioFragment2.getContext() == null) {
                    Log.w("RecordAudioFragment", "Unable to get attachment URI: context is null");
                    return;
                }
                Uri uriForFile;
                try {
                    // FileProvider throws IllegalArgumentException for a file outside its
                    // configured paths; the share is then skipped after logging.
                    uriForFile = FileProvider.getUriForFile(recordAudioFragment2.getContext(), recordAudioFragment2._contentAuthority, recordAudioFile2.filePath);
                } catch (IllegalArgumentException e) {
                    Log.w("RecordAudioFragment", "Unable to get attachment URI: " + e.getMessage(), e);
                    return;
                }
                Log.d("RecordAudioFragment", "attachmentUri = " + uriForFile.toString());
                // These action and extra strings are the constant values of Intent.ACTION_SEND and
                // its standard extras.
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("audio/mp4");
                if (!TextUtils.isEmpty(recordAudioFragment2._feature._emailMessage)) {
                    intent.putExtra("android.intent.extra.TEXT", recordAudioFragment2._feature._emailMessage);
                }
                if (!TextUtils.isEmpty(recordAudioFragment2._feature._emailSubject)) {
                    intent.putExtra("android.intent.extra.SUBJECT", recordAudioFragment2._feature._emailSubject);
                }
                if (!TextUtils.isEmpty(recordAudioFragment2._feature._emailAddress)) {
                    // A comma-separated list of recipients becomes an array, so "a,b" gives two
                    // entries.
                    intent.putExtra("android.intent.extra.EMAIL", recordAudioFragment2._feature._emailAddress.split(","));
                }
                intent.putExtra("android.intent.extra.STREAM", uriForFile);
                // The read grant lets the chosen app open the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                recordAudioFragment2.startActivity(Intent.createChooser(intent, recordAudioFragment2.getString(R.string.email_subject)));
                return;
        }
    }
}
