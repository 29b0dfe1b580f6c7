package com.quavaren.wallaby.util;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;

import com.quavaren.wallaby.data.Shareable;

public class ShareUtil {
    public final AppCompatActivity _activity;

    public ShareUtil(AppCompatActivity activity) {
        _activity = activity;
    }

    /**
     * The item's own subject wins when non-null, otherwise a default built from an app string is
     * used. A chooser is always shown, even when one share target exists.
     */
    public final void shareItem(Shareable item) {
        ShareCompat.IntentBuilder builder = new ShareCompat.IntentBuilder(_activity)
                .setChooserTitle(_activity.getText(2131952228))
                .setText(_activity.getString(2131952234, _activity.getString(2131951654), item.getFullMessage(), item.getLink()))
                .setSubject(item.getSubject() != null ? item.getSubject() : _activity.getString(2131952231, _activity.getString(2131951654)))
                .setType("text/plain");

        _activity.startActivity(builder.createChooserIntent());
    }
}
