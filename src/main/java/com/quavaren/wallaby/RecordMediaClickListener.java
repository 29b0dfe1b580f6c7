/*
 * Routes taps on the record-media screen's buttons to the owning fragment, choosing by the action
 * code fixed at construction. Code 0 opens the feature's example, code 1 launches a gallery picker
 * whose result comes back to the fragment's onActivityResult under request code 1943, and any
 * other code hands off to the fragment's startCapture. The listener keeps no state beyond the
 * fragment reference and the code.
 */
package com.quavaren.wallaby;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.jacobsmedia.activity.VideoPlayerActivity;
import com.jacobsmedia.view.AlertDialogFragment;

final class RecordMediaClickListener implements View.OnClickListener {

    /**
     * Action code: 0 shows the example, 1 picks from the gallery, anything else captures; the
     * fragment wires 0, 1 and 2, so 2 reaches the default branch.
     */
    private final int action;
    private final RecordMediaFragment fragment;

    RecordMediaClickListener(RecordMediaFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                // play the example video or show the example photo
                if (!TextUtils.isEmpty(fragment._feature._videoExample)) {
                    // The video URL wins when both examples are set, and the photo is used only
                    // when the video is empty. When both are empty nothing happens, and the
                    // fragment hides this button in that case anyway.
                    Intent intent = new Intent(fragment.getContext(), VideoPlayerActivity.class);
                    intent.setData(Uri.parse(fragment._feature._videoExample));
                    fragment.startActivity(intent);
                } else if (!TextUtils.isEmpty(fragment._feature._photoExample)) {
                    fragment.startActivity(ImageViewerFragment.createFullscreenIntent(fragment.getContext(),
                            Uri.parse(fragment._feature._photoExample)));
                }
                return;
            case 1:
                // pick media from the gallery
                if (fragment.getContext() != null) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    if (fragment._feature._savePhotos) {
                        intent.setType("image/*");
                        if (fragment._feature._saveVideos) {
                            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                        }
                    } else {
                        intent.setType("video/*");
                    }
                    try {
                        // 1943 is the request code onActivityResult tests to recognize a gallery
                        // pick.
                        fragment.startActivityForResult(intent, 1943);
                    } catch (ActivityNotFoundException e) {
                        // No app handles ACTION_PICK for this type; the exception is caught and
                        // the user sees an alert.
                        AlertDialogFragment.newInstance(0, R.string.gallery_not_available, false)
                                .show(fragment.getChildFragmentManager(), "alert");
                    }
                }
                return;
            default:
                fragment.startCapture();
                return;
        }
    }
}
