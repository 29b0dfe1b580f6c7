// Stand-in for the maker's push client (its push server can't be had here): keeps the client's
// enabled state and device id on the device, and the topics and this device's subscriptions on
// the stub push server (JacapushRoutes), whose address is the app's string resource
// jacapush_server_url. Only the members the app calls.
package com.quavaren.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.quavaren.push.model.Status;
import com.quavaren.push.model.Topic;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps one process-wide client: initialize builds it from a Builder, and getInstance throws until
 * initialize has run. Turning it on, or reading getTopics while it is on with no topics yet and no
 * fetch running, queues a GET on one daemon worker thread, while updateSubscriptions shows the
 * asked-for states at once and queues a POST. Each exchange first posts LOADING. On HTTP 200 it
 * then posts the parsed topics, the sync time and SUCCESS, and on any failure it posts ERROR.
 */
public final class Jacapush {
    private static final String TAG = "Jacapush";

    public static final class Builder {
        final Context _context;
        final String _appKey;
        String _packageName;

        public Builder(Context context, String appKey) {
            _context = context.getApplicationContext();
            _appKey = appKey;
            _packageName = context.getPackageName();
        }

        public Builder packageName(String packageName) {
            _packageName = packageName;
            return this;
        }
    }

    private static Jacapush _instance;

    private final Builder _config;
    private final String _deviceId;
    private final String _serverUrl;
    private final ExecutorService _executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "jacapush");
        thread.setDaemon(true);
        return thread;
    });
    private final MutableLiveData<List<Topic>> _topics = new MutableLiveData<>();
    private final MutableLiveData<Status> _status = new MutableLiveData<>();
    private final MutableLiveData<Long> _lastSync = new MutableLiveData<>();
    private volatile List<Topic> _currentTopics;
    private boolean _enabled;
    private volatile boolean _fetching;

    private Jacapush(Builder config) {
        _config = config;
        Context context = config._context;
        SharedPreferences prefs = context.getSharedPreferences("jacapush", Context.MODE_PRIVATE);
        String deviceId = prefs.getString("device_id", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", deviceId).apply();
        }
        _deviceId = deviceId;
        // getIdentifier gives 0 when the resource is missing, so _serverUrl stays null and every
        // exchange ends in ERROR.
        int urlId = context.getResources().getIdentifier("jacapush_server_url", "string", context.getPackageName());
        _serverUrl = urlId != 0 ? context.getString(urlId) : null;
    }

    public static synchronized void initialize(Builder builder) {
        _instance = new Jacapush(builder);
    }

    public static synchronized Jacapush getInstance() {
        if (_instance == null) {
            throw new IllegalStateException("Jacapush.initialize has not been called");
        }
        return _instance;
    }

    /** Turning it on registers the device and fetches the topics with this device's subscriptions. */
    public void setEnabled(boolean enabled) {
        boolean wasEnabled = _enabled;
        _enabled = enabled;
        if (enabled && !wasEnabled) {
            fetchTopics();
        }
    }

    private void fetchTopics() {
        _fetching = true;
        _executor.execute(() -> {
            exchange("GET", "topics?" + query(), null);
            _fetching = false;
        });
    }

    public boolean isEnabled() {
        return _enabled;
    }

    /** The topics (null until the first answer from the server, which is asked again if it failed). */
    public LiveData<List<Topic>> getTopics() {
        if (_enabled && _currentTopics == null && !_fetching) fetchTopics();
        return _topics;
    }

    public LiveData<Status> getSubscriptionStatus() {
        return _status;
    }

    /** When the topics last came from the server, in epoch milliseconds (null: never). */
    public LiveData<Long> getLastTopicSync() {
        return _lastSync;
    }

    /**
     * Sends the topics' asked-for states to the server. Until it confirms, the topics carry them
     * as pending; after a failure they stay pending.
     */
    public void updateSubscriptions(Context context, List<Topic> topics) {
        List<Topic> current = _currentTopics != null ? _currentTopics : new ArrayList<>();
        List<Topic> merged = new ArrayList<>(current.size());
        for (Topic topic : current) {
            Topic changed = topic;
            for (Topic update : topics) {
                // Only ids already in the current list change here; an update for any other id is
                // still sent, but shows only once the server answers.
                if (update.getId().equals(topic.getId())) changed = update;
            }
            merged.add(changed);
        }
        _currentTopics = merged;
        _topics.postValue(merged);
        StringBuilder body = new StringBuilder(query());
        for (Topic topic : topics) {
            if (topic.getPendingSubscribed() != null) {
                body.append("&topic=").append(Uri.encode(topic.getId() + ":" + (topic.getPendingSubscribed() ? 1 : 0)));
            }
        }
        _executor.execute(() -> exchange("POST", "subscriptions", body.toString()));
    }

    public String getInfos() {
        List<Topic> topics = _currentTopics;
        Long lastSync = _lastSync.getValue();
        return "app key: " + _config._appKey + "\npackage: " + _config._packageName + "\ndevice: " + _deviceId
                + "\nenabled: " + _enabled + "\nserver: " + _serverUrl + "\ntopics: " + topics
                + "\nlast sync: " + (lastSync != null ? new java.util.Date(lastSync) : "never");
    }

    private String query() {
        return "app_key=" + Uri.encode(_config._appKey) + "&package=" + Uri.encode(_config._packageName)
                + "&device=" + Uri.encode(_deviceId);
    }

    /** One request to the push server; its answer is the topic list with this device's states. */
    private void exchange(String method, String path, String formBody) {
        _status.postValue(Status.LOADING);
        HttpURLConnection connection = null;
        try {
            if (_serverUrl == null) throw new IOException("no jacapush_server_url resource");
            connection = (HttpURLConnection) new URL(_serverUrl + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (formBody != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(formBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            if (code != 200) throw new IOException(method + " " + path + ": HTTP " + code);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            }
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("topics");
            List<Topic> topics = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject topic = array.getJSONObject(i);
                topics.add(new Topic(topic.getString("id"), topic.getString("name"), topic.getBoolean("subscribed"), null));
            }
            _currentTopics = topics;
            _topics.postValue(topics);
            _lastSync.postValue(System.currentTimeMillis());
            _status.postValue(Status.SUCCESS);
        } catch (Exception e) {
            Log.w(TAG, "push server exchange failed: " + e);
            _status.postValue(Status.ERROR);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
