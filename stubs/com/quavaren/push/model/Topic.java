// Stand-in for the maker's push client (com.quavaren.push, not served): a push topic the device
// can subscribe to, with the change the user asked for that the server has not confirmed yet.
package com.quavaren.push.model;

import androidx.annotation.Nullable;

public final class Topic {
    private final String _id;
    private final String _displayName;
    private final boolean _subscribed;
    private final Boolean _pendingSubscribed;

    public Topic(String id, String displayName, boolean subscribed, @Nullable Boolean pendingSubscribed) {
        _id = id;
        _displayName = displayName;
        _subscribed = subscribed;
        _pendingSubscribed = pendingSubscribed;
    }

    public String getId() {
        return _id;
    }

    public String getDisplayName() {
        return _displayName;
    }

    /** The state the server last confirmed. */
    public boolean isSubscribed() {
        return _subscribed;
    }

    /** The state asked for and not yet confirmed, or null. */
    @Nullable
    public Boolean getPendingSubscribed() {
        return _pendingSubscribed;
    }

    /** This topic with the given state asked for. */
    public Topic withSubscribed(boolean subscribed) {
        return new Topic(_id, _displayName, _subscribed, subscribed);
    }

    @Override
    public String toString() {
        return _id + (_subscribed ? "+" : "-") + (_pendingSubscribed == null ? "" : "->" + (_pendingSubscribed ? "+" : "-"));
    }
}
