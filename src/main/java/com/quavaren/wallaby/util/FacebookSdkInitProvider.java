package com.quavaren.wallaby.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.facebook.FacebookSdk;
import com.quavaren.wallaby.R;

/**
 * Starts the Facebook SDK as the app starts, as the SDK's own init provider does (the app id and
 * client token are the manifest's meta-data), after setting its Graph domain from the string
 * resource facebook_domain.
 */
public class FacebookSdkInitProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        FacebookSdk.setFacebookDomain(getContext().getString(R.string.facebook_domain));
        FacebookSdk.sdkInitialize(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
