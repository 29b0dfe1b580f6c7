/*
 * Handles the two buttons on a saved-media row: action 0 opens the item full screen, in the image
 * viewer for photos and the video player otherwise, and any other code shares it through a
 * chooser. The item is looked up at tap time from the holder's current adapter position through
 * the listener the adapter supplies, so it follows rows that moved after swipes or reloads.
 */
package com.quavaren.wallaby;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jacobsmedia.activity.VideoPlayerActivity;

final class RecordMediaHolderClickListener implements View.OnClickListener {

    private final int action;
    private final RecordMediaFragment.RecordMediaHolder holder;
    private final RecordMediaFragment.RecordMediaListener listener;

    RecordMediaHolderClickListener(RecordMediaFragment.RecordMediaHolder holder, RecordMediaFragment.RecordMediaListener listener, int action) {
        this.action = action;
        this.holder = holder;
        this.listener = listener;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int position = holder.getBindingAdapterPosition();
        // A row that is being removed or rebound has no position; the tap is ignored.
        if (position == RecyclerView.NO_POSITION) return;
        RecordMediaFragment.RecordMediaAdapter adapter = listener.getAdapter();
        RecordMediaFragment fragment = listener.getFragment();
        // Read from the adapter's live list, so the index must be the binding position just
        // checked.
        RecordMediaFragment.RecordMediaItem item = adapter.items.get(position);
        switch (this.action) {
            case 0:
                // open the item in a viewer
                if (item.isPhoto) {
                    fragment.startActivity(ImageViewerFragment.createFullscreenIntent(fragment.getContext(), item.uri));
                } else {
                    Intent intent = new Intent(fragment.getContext(), VideoPlayerActivity.class);
                    intent.setData(item.uri);
                    fragment.startActivity(intent);
                }
                return;
            default: {
                // share the item
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The stored MIME type lets the chooser offer apps that accept this kind of media.
                intent.setType(item.type);
                // Message, subject and recipients come from the feature and are added only when
                // set.
                if (!TextUtils.isEmpty(fragment._feature._emailMessage)) {
                    intent.putExtra(Intent.EXTRA_TEXT, fragment._feature._emailMessage);
                }
                if (!TextUtils.isEmpty(fragment._feature._emailSubject)) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, fragment._feature._emailSubject);
                }
                if (!TextUtils.isEmpty(fragment._feature._emailAddress)) {
                    // The address setting is comma separated: a string with one comma gives two
                    // recipients, with any spaces around the comma kept.
                    intent.putExtra(Intent.EXTRA_EMAIL, fragment._feature._emailAddress.split(","));
                }
                intent.putExtra(Intent.EXTRA_STREAM, item.uri);
                // Lets the receiving app read the item's content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                fragment.startActivity(Intent.createChooser(intent, fragment.getString(R.string.record_media_share)));
                return;
            }
        }
    }
}
