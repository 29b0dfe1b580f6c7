// Stand-in for the Triton Digital mobile SDK's CuePointHistory (the SDK is not served here): asks
// a now-playing history server for a mount's recent cue points (XML "nowplaying-info" elements
// with "property" children) and hands them to the listener as Bundles, newest first. Field names
// follow the shrunk build the app was written against: a the server, b the cue types kept, c the
// mount, d the most items asked for, j the running request.
package com.tritondigital.player;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class CuePointHistory {
    public interface CuePointHistoryListener {
        void onCuePointHistoryReceived(CuePointHistory src, List<Bundle> cuePoints);

        /** errorCode: the server's HTTP status, or 0 when there was no usable answer. */
        void onCuePointHistoryFailed(CuePointHistory src, int errorCode);
    }

    public String a;
    public final List<String> b = new ArrayList<>();
    public String c;
    public int d = 10;
    public AsyncTask<?, ?, ?> j;
    private CuePointHistoryListener _listener;

    public void setListener(CuePointHistoryListener listener) {
        _listener = listener;
    }

    /** Starts a request, dropping one still running; the answer comes on the main thread. */
    public void request() {
        if (j != null) j.cancel(true);
        Uri.Builder url = Uri.parse(a).buildUpon().appendEncodedPath("public/nowplaying")
                .appendQueryParameter("mountName", c)
                .appendQueryParameter("numberToFetch", String.valueOf(d));
        for (String type : b) url.appendQueryParameter("eventType", type);
        Fetch fetch = new Fetch(c == null ? null : url.build().toString());
        j = fetch;
        fetch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private final class Fetch extends AsyncTask<Void, Void, List<Bundle>> {
        private final String _url;
        private int _error;

        Fetch(String url) {
            _url = url;
        }

        @Override
        protected List<Bundle> doInBackground(Void... unused) {
            if (_url == null) return null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(_url).openConnection();
                try {
                    if (connection.getResponseCode() != 200) {
                        _error = connection.getResponseCode();
                        return null;
                    }
                    try (InputStream in = connection.getInputStream()) {
                        return parse(in);
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                return null;
            }
        }

        private List<Bundle> parse(InputStream in) throws Exception {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            List<Bundle> items = new ArrayList<>();
            Bundle item = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "nowplaying-info".equals(parser.getName())) {
                    item = new Bundle();
                    item.putString("cue_type", parser.getAttributeValue(null, "type"));
                    item.putString("mount", parser.getAttributeValue(null, "mountName"));
                } else if (event == XmlPullParser.START_TAG && "property".equals(parser.getName()) && item != null) {
                    String name = parser.getAttributeValue(null, "name");
                    String value = parser.nextText().trim();
                    if (name.startsWith("cue_time_")) {
                        item.putLong(name, Long.parseLong(value));
                    } else {
                        item.putString(name, value);
                    }
                } else if (event == XmlPullParser.END_TAG && "nowplaying-info".equals(parser.getName()) && item != null) {
                    if ((b.isEmpty() || b.contains(item.getString("cue_type"))) && items.size() < d) items.add(item);
                    item = null;
                }
            }
            return items;
        }

        @Override
        protected void onPostExecute(List<Bundle> items) {
            if (j == this) j = null;
            if (_listener == null) return;
            if (items != null) _listener.onCuePointHistoryReceived(CuePointHistory.this, items);
            else _listener.onCuePointHistoryFailed(CuePointHistory.this, _error);
        }
    }
}
