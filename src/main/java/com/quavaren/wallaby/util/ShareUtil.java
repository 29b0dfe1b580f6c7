/*
 * Opens the system share chooser with a plain-text message built from a Shareable item.
 */
package com.quavaren.wallaby.util;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;

import com.quavaren.wallaby.R;
import com.quavaren.wallaby.data.Shareable;

public class ShareUtil {
    public final AppCompatActivity _activity;

    public ShareUtil(AppCompatActivity activity) {
        _activity = activity;
    }

    /**
     * The text resource is formatted with the app name, the item's full message and its link. When
     * the item has no subject, a subject formatted with the app name is used instead.
     */
    public final void shareItem(Shareable item) {
        ShareCompat.IntentBuilder builder = new ShareCompat.IntentBuilder(_activity)
                .setChooserTitle(_activity.getText(R.string.share_chooser_title))
                .setText(_activity.getString(R.string.share_text, _activity.getString(R.string.app_name), item.getFullMessage(), item.getLink()))
                .setSubject(item.getSubject() != null ? item.getSubject() : _activity.getString(R.string.share_subject, _activity.getString(R.string.app_name)))
                .setType("text/plain");

        _activity.startActivity(builder.createChooserIntent());
    }
}
