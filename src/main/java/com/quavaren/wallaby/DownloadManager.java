/*
 * Keeps the app's record of episode audio downloads and starts them. Each Download is stored as a
 * JSON string in the private "downloads" preferences under its file name, and held in memory in
 * two maps: one by file name, one by media link. The constructor rebuilds both maps from
 * preferences, drops entries that fail to parse and, when storage is mounted, reconciles the
 * download directory with the records. New records are saved before DownloadService is started
 * with the link and target path, so clean() can restart a record whose file is absent.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AudioRssFeed;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager {

    public static final SimpleDateFormat FILENAME_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    public static final SimpleDateFormat EPISODE_DATE_FORMAT = new SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.US);

    /**
     * Created lazily by getInstance; volatile so the double-checked locking there sees a fully
     * built object.
     */
    public static volatile DownloadManager __instance;

    /**
     * Builds the instance on first call under the class lock, checking null again inside it so
     * racing callers create only one. Later calls ignore their argument unless the stored context
     * is null, in which case it is filled in.
     */
    public static DownloadManager getInstance(ContextWrapper contextWrapper) {
        if (__instance == null) {
            synchronized (DownloadManager.class) {
                if (__instance == null) {
                    __instance = new DownloadManager(contextWrapper);
                }
            }
        } else if (__instance._context == null) {
            synchronized (DownloadManager.class) {
                if (__instance._context == null) {
                    __instance._context = contextWrapper;
                }
            }
        }
        return __instance;
    }

    public final SharedPreferences _sharedPreferences;
    public final ConnectivityManager _connectivityManager;
    public final ArrayMap<String, Download> _downloads;
    /**
     * Lets newDownload and getDownload find an episode's download by link; if two records share a
     * link, the one put last wins.
     */
    public final ArrayMap<String, Download> _downloadsByLink;
    public File _downloadDirectory;
    public ContextWrapper _context;

    public DownloadManager(ContextWrapper context) {
        _context = context;
        _connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        _sharedPreferences = context.getSharedPreferences("downloads", Context.MODE_PRIVATE);
        // The result is ignored here; clean() and newDownload call getDownloadsDir again and stop
        // if it still fails.
        getDownloadsDir();

        //load list of downloads from Prefs
        ArrayList<String> erroredFiles = new ArrayList<>();
        Map<String, ?> allPrefs = _sharedPreferences.getAll();
        _downloads = new ArrayMap<>(allPrefs.size());
        _downloadsByLink = new ArrayMap<>(allPrefs.size());
        for (String key : allPrefs.keySet()) {
            String downloadJson = (String) allPrefs.get(key);
            try {
                Download download = new Download(new JSONObject(downloadJson));
                _downloads.put(key, download);
                _downloadsByLink.put(download.downloadLink, download);
            } catch (JSONException e) {
                erroredFiles.add(key); //invalid values
            }
        }

        //remove invalid values
        if (erroredFiles.size() > 0) {
            // Keys that failed to parse are removed in one editor batch after the loop, so later
            // launches do not parse them again.
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            for (String key : erroredFiles) editor.remove(key);
            editor.apply();
        }

        //clean up old files
        if (isStorageAvailable()) {
            clean();
        }
    }

    /**
     * Deletes each file in the directory whose name matches no record, except names ending in
     * .tmp, which DownloadService uses while writing. Each record left without a file is passed to
     * startDownload, only while a network is connected. For example, records a.mp3 and b.mp3 with
     * files a.mp3 and x.mp3 delete x.mp3 and restart b.mp3.
     */
    public final void clean() {
        if (!getDownloadsDir()) return;
        //find files that aren't in Prefs
        @SuppressWarnings("unchecked")
        ArrayList<String> keys = new ArrayList<>(_downloads.keySet());
        ArrayList<File> orphanFiles = new ArrayList<>();
        for (File file : Arrays.asList(_downloadDirectory.listFiles())) {
            // remove returns true only for a name still in the list, so each record matches at
            // most one file.
            if (!keys.remove(file.getName())) { //no matching file in Prefs
                orphanFiles.add(file);
            }
        }
        //delete orphanFiles
        for (File file : orphanFiles) {
            if (!file.getName().endsWith(".tmp")) file.delete();
        }
        //remaining keys are Prefs w/o files. Re-download.
        if (isNetworkConnected()) {
            for (String key : keys) {
                Download download = _downloads.get(key);
                if (download != null) {
                    startDownload(download);
                }
            }
        }
    }

    /**
     * Removes the record from both maps and preferences, deletes its file, then broadcasts the
     * file name locally. An unknown name does nothing and sends no broadcast.
     */
    public final void deleteDownload(String filename) {
        Download download = _downloads.remove(filename);
        if (download == null) return;
        _downloadsByLink.remove(download.downloadLink);
        _sharedPreferences.edit().remove(filename).apply();
        new File(download.filePath).delete();
        Intent intent = new Intent("com.quavaren.wallaby.ACTION_DOWNLOAD_DELETED")
                .putExtra("com.quavaren.wallaby.DOWNLOAD_FILENAME", filename);
        LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
    }

    /**
     * Matches by media link, so it returns a finished or in-progress download, or null if none was
     * recorded.
     */
    public final Download getDownload(FeedItem episode) {
        return _downloadsByLink.get(episode.getMediaLink());
    }

    /**
     * Resolves and creates the podcasts directory under the app's external files dir on the first
     * successful call; once set it is not looked up again.
     */
    public final boolean getDownloadsDir() {
        if (_downloadDirectory == null) {
            _downloadDirectory = _context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
            if (_downloadDirectory == null) return false;
            //noinspection ResultOfMethodCallIgnored
            _downloadDirectory.mkdirs();
        }
        return true;
    }

    /**
     * Compares the podcast id as a string, since records store it as text, and returns matches in
     * compareTo order, newest episode first.
     */
    public final ArrayList<Download> getDownloadsForPodcast(AudioRssFeed podcast) {
        String id = String.valueOf(podcast._id);
        ArrayList<Download> downloads = new ArrayList<>(_downloads.size());
        for (Download download : _downloads.values()) {
            if (id.equals(download.podcastId)) downloads.add(download);
        }
        Collections.sort(downloads);
        return downloads;
    }

    public final boolean isNetworkConnected() {
        NetworkInfo networkInfo = _connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public final boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && getDownloadsDir();
    }

    /**
     * Returns the existing download for the episode's link without restarting it. Otherwise
     * records, logs and starts a new one; returns null when the directory cannot be resolved or
     * the record cannot be encoded.
     */
    public final Download newDownload(AudioRssFeed podcast, FeedItem episode, EventTrackerInterface eventTracker) {
        //see if already downloading or downloaded
        Download download = _downloadsByLink.get(episode.getMediaLink());
        if (download != null) return download;

        //nope. build a new download
        if (!getDownloadsDir()) return null;
        Date downloadDate = new Date();
        // The link's hash code, the time as yyyyMMdd_HHmmss and .mp3; the timestamp keeps links
        // with equal hash codes apart unless started in the same second.
        String filename = episode.getMediaLink().hashCode() + "_" + FILENAME_FORMAT.format(downloadDate) + ".mp3";
        String filePath = _downloadDirectory.getPath() + File.separator + filename;
        String episodeDate = episode.getDateString(EPISODE_DATE_FORMAT);
        String podcastId = String.valueOf(podcast._id);
        String downloadLink = episode.getMediaLink();
        String episodeName = episode._title;
        download = new Download(filename, filePath, podcastId, episode, episodeName, episodeDate, downloadDate, downloadLink);

        //save to Prefs
        String value = null;
        // These keys must match those read by the Download(JSONObject) constructor, or stored
        // records fail to parse and are deleted at the next start.
        try {
            value = new JSONObject()
                    .put("fn", filename)
                    .put("fp", filePath)
                    .put("id", podcastId)
                    .put("ep", episode.toJson())
                    .put("en", episodeName)
                    .put("ed", episodeDate)
                    .put("dd", downloadDate.getTime())
                    .put("dl", downloadLink)
                    .toString();
        } catch (JSONException ignore) { /* shouldn't happen */}
        if (value == null) return null;
        _downloads.put(filename, download);
        _downloadsByLink.put(download.downloadLink, download);
        // Saved before the service starts, so a download whose final file never appeared can be
        // restarted by clean() on a later launch.
        _sharedPreferences.edit().putString(filename, value).apply();

        //Log the download event
        if (eventTracker != null) {
            String eventDetails;
            int count = _downloads.size();
            // Buckets the record count, this one included: 4 gives "< 5", 7 gives "< 10", and 25
            // or more gives "> 25".
            if (count < 5) {
                eventDetails = "< 5";
            } else if (count < 10) {
                eventDetails = "< 10";
            } else if (count < 25) {
                eventDetails = "< 25";
            } else {
                eventDetails = "> 25";
            }
            eventTracker.logEvent(EventTrackerInterface.EventType.DOWNLOAD_CLICK, eventDetails);
        }

        //Start the download
        startDownload(download);

        return download;
    }

    /**
     * DownloadService names its callbacks by the save path's last segment, which equals fileName
     * because filePath is the directory plus fileName. Does nothing without a context.
     */
    public final void startDownload(Download download) {
        if (_context == null) return;
        Intent downloadIntent = new Intent(_context, DownloadService.class)
                .setData(Uri.parse(download.downloadLink))
                .putExtra(DownloadService.EXTRA_SAVE_AS, download.filePath);
        _context.startService(downloadIntent);
    }

    public static class Download implements Comparable, Parcelable {
        public final String fileName;
        public final String filePath;
        public final String podcastId;
        public final FeedItem episode;
        public final String episodeName;
        public final String episodeDate;
        public final Date downloadDate;
        public final String downloadLink;
        /**
         * Not written to JSON or the parcel, so every constructed instance starts at -1.
         */
        public int percent = -1;

        public Download(String fileName, String filePath, String podcastId, FeedItem episode, String episodeName, String episodeDate, Date downloadDate, String downloadLink) {
            this.fileName = fileName;
            this.filePath = filePath;
            this.podcastId = podcastId;
            this.episode = episode;
            this.episodeName = episodeName;
            this.episodeDate = episodeDate;
            this.downloadDate = downloadDate;
            this.downloadLink = downloadLink;
        }

        /**
         * Any missing key throws JSONException, which makes the manager's constructor drop that
         * record.
         */
        public Download(JSONObject json) throws JSONException {
            fileName = json.getString("fn");
            filePath = json.getString("fp");
            podcastId = json.getString("id");
            episode = new FeedItem(json.getJSONObject("ep"));
            episodeName = json.getString("en");
            episodeDate = json.getString("ed");
            downloadDate = new Date(json.getLong("dd"));
            downloadLink = json.getString("dl");
        }

        @Override
        public final int compareTo(@NonNull Object o) {
            Download that = (Download) o;
            int result = that.episode._date.compareTo(episode._date);
            if (result == 0) result = that.downloadDate.compareTo(downloadDate);
            if (result == 0 && episodeName != null) result = episodeName.compareTo(that.episodeName);
            return result;
        }

        public static final Creator<Download> CREATOR = new Creator<Download>() {
            @Override
            public Download createFromParcel(Parcel in) {
                return new Download(in);
            }

            @Override
            public Download[] newArray(int size) {
                return new Download[size];
            }
        };

        @Override
        public final int describeContents() {
            return 0;
        }

        /**
         * Order must match the Parcel constructor exactly, since values are read back in sequence.
         */
        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            dest.writeString(fileName);
            dest.writeString(filePath);
            dest.writeString(podcastId);
            dest.writeParcelable(episode, flags);
            dest.writeString(episodeName);
            dest.writeString(episodeDate);
            dest.writeLong(downloadDate.getTime());
            dest.writeString(downloadLink);
        }

        public Download(Parcel in) {
            fileName = in.readString();
            filePath = in.readString();
            podcastId = in.readString();
            episode = in.readParcelable(FeedItem.class.getClassLoader());
            episodeName = in.readString();
            episodeDate = in.readString();
            downloadDate = new Date(in.readLong());
            downloadLink = in.readString();
        }
    }
}
