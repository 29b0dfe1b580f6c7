/*
 * Finishes a camera photo after the media scanner has processed the temp file: it builds a photo
 * item from the scanned URI, or from the file's FileProvider URI when the scanner returned none,
 * and saves it with AddItemTask, whose completion restarts the fragment's loader. It reads and may
 * clear the fragment's _cameraFile and writes its _lastItem.
 */
package com.quavaren.wallaby;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.jacobsmedia.view.AlertDialogFragment;

import java.util.Date;

final class RecordMediaScanListener implements MediaScannerConnection.OnScanCompletedListener {

    private final RecordMediaFragment fragment;

    RecordMediaScanListener(RecordMediaFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.media.MediaScannerConnection.OnScanCompletedListener
    public final void onScanCompleted(String path, Uri uri) {
        Log.d("RecordMediaFragment", "scanFile: " + path + " = " + (uri == null ? "null" : uri.toString()));
        String type;
        // A null URI means the scanner did not index the file; the FileProvider URI is used
        // instead and the type is taken as JPEG, matching the .jpg temp file.
        if (uri == null) {
            try {
                uri = FileProvider.getUriForFile(fragment.requireContext(), fragment._contentAuthority, fragment._cameraFile);
                type = "image/jpeg";
            } catch (IllegalArgumentException e) {
                Log.w("RecordMediaFragment", "Unable to get camera file URI: " + e.getMessage(), e);
                if (fragment._cameraFile != null) {
                    fragment._cameraFile.delete();
                    fragment._cameraFile = null;
                }
                // The scan callback need not run on the main thread, so the alert is posted
                // through the list view to run on the UI thread.
                fragment.binding.recordMediaList.post(() -> AlertDialogFragment.newInstance(0, R.string.error_camera, false)
                        .show(fragment.getChildFragmentManager(), "alert"));
                return;
            }
        } else {
            type = fragment.requireContext().getContentResolver().getType(uri);
        }
        // Always built as a photo, with duration 0.
        fragment._lastItem = new RecordMediaFragment.RecordMediaItem(uri, type, new Date());
        RecordMediaFragment.LocalFileAndUri localFileAndUri = fragment.checkLocalFileAndUri(fragment._lastItem);
        new RecordMediaFragment.AddItemTask(fragment._sqlHelper,
                localFileAndUri,
                localFileAndUri != null ? fragment.requireContext().getContentResolver() : null,
                new RecordMediaTaskCompleteListener(fragment, 1))
                .execute(fragment._lastItem);
    }
}
