/*
 * An immutable alarm sound that crosses Android component boundaries as a Parcel. writeToParcel
 * and CREATOR must use the same field order: name, id, source, then isStream stored as an int.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A sound the alarm can play: one of the player's streams or an alarm feature's additional audio.
 */
public class AlarmAudio implements Parcelable {
    public static final Creator<AlarmAudio> CREATOR = new Creator<AlarmAudio>() {
        @Override
        public AlarmAudio createFromParcel(Parcel in) {
            // Reads in write order. Any non-zero int restores isStream as true, matching the 1/0
            // written below.
            return new AlarmAudio(in.readString(), in.readInt(), in.readString(), in.readInt() != 0);
        }

        @Override
        public AlarmAudio[] newArray(int size) {
            return new AlarmAudio[size];
        }
    };

    public final String name;
    public final int id;
    public final String source;
    public final boolean isStream;

    public AlarmAudio(final String name, final int id, final String source, final boolean isStream) {
        this.name = name;
        this.id = id;
        this.source = source;
        this.isStream = isStream;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(id);
        dest.writeString(source);
        // A Parcel here has no boolean slot, so the flag travels as 1 or 0.
        dest.writeInt(isStream ? 1 : 0);
    }
}
