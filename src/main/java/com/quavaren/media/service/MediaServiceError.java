/*
 * Captures a failure from the media service as a message, a flattened chain of exception
 * descriptions and an optional record of the device's network state, all of which can be written
 * to and rebuilt from a Parcel. The exception constructor turns a Throwable and its causes into
 * plain strings through recursiveTrace, so the object holds no live exception. NetworkSnapshot is
 * read from a ConnectivityManager when it is built and travels nested inside the parent's parcel
 * form. toString joins everything into one tab-indented, multi-line report.
 */
package com.quavaren.media.service;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A simple object to hold media service errors with concise descriptions
 * and stack traces.
 */
public class MediaServiceError implements Parcelable {
    public static final Creator<MediaServiceError> CREATOR = new Creator<MediaServiceError>() {
        @Override
        public MediaServiceError createFromParcel(Parcel in) {
            // Reads must follow the order writeToParcel uses: message, trace list, then snapshot.
            // A null message falls back to a fixed text, so the field is not null after
            // unparcelling.
            String message = in.readString();
            if (message == null) {
                message = "Parcel Failed";
            }
            // writeToParcel stores an empty trace as a null list, so null is turned back into an
            // empty list here.
            List<String> traces = in.createStringArrayList();
            if (traces == null) {
                traces = Collections.emptyList();
            }
            // May be null, because writeParcelable also records a null snapshot.
            NetworkSnapshot ns = in.readParcelable(NetworkSnapshot.class.getClassLoader());
            return new MediaServiceError(message, traces, ns);
        }

        @Override
        public MediaServiceError[] newArray(int i) {
            return new MediaServiceError[i];
        }
    };

    public final String message;
    public final List<String> trace;
    public final NetworkSnapshot networkSnapshot;

    public MediaServiceError(String message, Exception e, NetworkSnapshot snap) {
        this.message = message;
        networkSnapshot = snap;

        // With no exception the trace is an empty list rather than null, so toString and
        // writeToParcel can iterate it without a null check.
        if (e == null) {
            trace = Collections.emptyList();
        } else {
            ArrayList<String> list = new ArrayList<>();
            trace = list;
            recursiveTrace(e, list);
        }
    }

    /**
     * Appends one line per throwable, outermost first, then follows getCause until it is null. For
     * example, a RuntimeException wrapping an IOException with message "timeout" yields the
     * RuntimeException line followed by "java.io.IOException: timeout". A throwable with no
     * message adds only its class name.
     */
    public static void recursiveTrace(Throwable t, ArrayList<String> trace) {
        String message = t.getMessage();
        trace.add(t.getClass().getName() + ((message != null) ? ": " + message : ""));
        if (t.getCause() != null) {
            recursiveTrace(t.getCause(), trace);
        }
    }

    public MediaServiceError(String message, List<String> trace, NetworkSnapshot networkSnapshot) {
        this.message = message;
        this.trace = trace;
        this.networkSnapshot = networkSnapshot;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @NonNull
    @Override
    public String toString() {
        // Gives the message, then a tab-indented network line when a snapshot exists, then one
        // tab-indented line per trace entry.
        final StringBuilder b = new StringBuilder(message);
        if (networkSnapshot != null) {
            b.append("\n\tNetwork: ");
            b.append(networkSnapshot);
        }
        for (String t : trace) {
            b.append("\n\t");
            b.append(t);
        }
        return b.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(message);
        parcel.writeStringList(trace.isEmpty() ? null : trace);
        parcel.writeParcelable(networkSnapshot, i);
    }

    public static class NetworkSnapshot implements Parcelable {
        public static final Creator<NetworkSnapshot> CREATOR = new Creator<NetworkSnapshot>() {
            @Override
            public NetworkSnapshot createFromParcel(Parcel parcel) {
                boolean connected = parcel.readInt() == 1;
                String networkInfo = parcel.readString();
                if (networkInfo == null) {
                    networkInfo = "[no network]";
                }
                return new NetworkSnapshot(connected, networkInfo);
            }

            @Override
            public NetworkSnapshot[] newArray(int i) {
                return new NetworkSnapshot[i];
            }
        };

        public final boolean connected;
        public final String networkInfo;

        public NetworkSnapshot(ConnectivityManager cm) {
            boolean connected = false;
            String info;
            NetworkCapabilities capabilities;

            // Without an active network or its capabilities, the snapshot reads as disconnected
            // with "[no network]". Otherwise connected reflects only whether the network has the
            // internet capability.
            Network network = cm.getActiveNetwork();
            if (network != null) {
                capabilities = cm.getNetworkCapabilities(network);
            } else {
                capabilities = null;
            }
            if (capabilities == null) {
                info = "[no network]";
            } else {
                connected = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                info = capabilities.toString();
            }
            this.connected = connected;
            this.networkInfo = info;
        }

        public NetworkSnapshot(boolean connected, String networkInfo) {
            this.connected = connected;
            this.networkInfo = networkInfo;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @NonNull
        @Override
        public String toString() {
            return (connected ? "connected " : "disconnected ") + networkInfo;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // Stored as 1 or 0, and the reader treats only 1 as connected.
            parcel.writeInt(connected ? 1 : 0);
            parcel.writeString(networkInfo);
        }
    }
}
