/*
 * Downloads one file per intent to a given path and reports progress to registered listeners.
 * onStartCommand runs on the main thread for each intent, recording a percent of -1 and a
 * not-canceled flag under the file name and announcing the start; the base IntentService then
 * hands intents one at a time to onHandleIntent on its worker thread. That method streams the
 * response into a .tmp file beside the target, checks the cancel flag between chunks and renames
 * the file on success. Every listener callback is posted to the main looper, and the two
 * Hashtables are the state shared between the threads.
 */
package com.quavaren.wallaby;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Hashtable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadService extends IntentService {

    public static final String EXTRA_SAVE_AS = "com.quavaren.wallaby.SaveAs";
    private static final String TAG = "DownloadService";

    /**
     * Returned from onBind so a client in the same process can reach this instance and add
     * listeners.
     */
    public final LocalBinder _binder;
    /**
     * Iterated only inside runnables posted to the main thread.
     */
    public final ArrayList<DownloadServiceListener> _listeners;
    /**
     * Last reported percent per file name; entries live from onStartCommand until the intent is
     * handled.
     */
    public final Hashtable<String, Integer> _percents;
    /**
     * Cancel flag per file name, read by the worker between chunks; Hashtable's synchronized
     * methods let both threads use it.
     */
    public final Hashtable<String, Boolean> _canceled;
    public final Handler _handler;
    public OkHttpClient _okHttpClient;

    public DownloadService() {
        super("DownloadService");
        _binder = new LocalBinder();
        _listeners = new ArrayList<>(1);
        _percents = new Hashtable<>(1);
        _canceled = new Hashtable<>(1);
        _handler = new Handler(Looper.getMainLooper());
    }

    /**
     * The application is attached only after the constructor, so the shared client is taken here.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Falls back to a default client when the application is not a WallabyCommonApplication.
        if (getApplication() instanceof WallabyCommonApplication) {
            //noinspection ConstantConditions
            _okHttpClient = ((WallabyCommonApplication) getApplication()).getOkHttpClient();
        } else {
            _okHttpClient = new OkHttpClient.Builder().build();
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return _binder;
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        // Matches onStartCommand, which registers nothing for intents without a target path.
        if (!intent.hasExtra(EXTRA_SAVE_AS)) return;
        String savePath = intent.getStringExtra(EXTRA_SAVE_AS);
        File outputFile = new File(savePath);
        File tempFile = new File(savePath + ".tmp");
        final String name = outputFile.getName();
        // No flag means onStartCommand never registered this name, so the intent is dropped with
        // no callback.
        if (!_canceled.containsKey(name)) return;
        if (_canceled.get(name)) { //must have been canceled while starting
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    for (DownloadServiceListener listener : _listeners) {
                        listener.onFileDownloadCanceled(name);
                    }
                }
            });
            _percents.remove(name);
            _canceled.remove(name);
            return;
        }
        // Starts true so any exit before a complete read, an IOException or a non-200 status,
        // deletes the temp file instead of renaming it.
        boolean deleteNotRename = true;
        InputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        try {
            long fileSize = 0;
            Request request = new Request.Builder()
                    .url(intent.getDataString())
                    .get()
                    .build();
            // Runs synchronously on the IntentService worker thread.
            Response response = _okHttpClient.newCall(request).execute();
            ResponseBody responseBody = response.body();
            if (response.code() == HttpURLConnection.HTTP_OK) {
                //noinspection ConstantConditions
                long contentLength = responseBody.contentLength();
                if (contentLength > 0) {
                    fileSize = contentLength;
                }
                // Stays -1 when the server gives no positive length, and then no progress is
                // reported.
                int percent = (fileSize > 0) ? 0 : -1;
                if (percent == 0) {
                    final int percentCopy = percent;
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (DownloadServiceListener listener : _listeners) {
                                listener.onFileProgressUpdate(percentCopy, name);
                            }
                        }
                    });
                }
                inputStream = responseBody.byteStream();
                // clean() in DownloadManager skips .tmp names, so a partial file is not deleted as
                // an orphan.
                outputStream = new BufferedOutputStream(new FileOutputStream(tempFile));
                byte buffer[] = new byte[1024];
                int read;
                long pos = 0;
                while ((read = inputStream.read(buffer, 0, buffer.length)) >= 0) {
                    // Checked after each read and before writing it, so a cancel drops that chunk
                    // and leaves read non-negative for the check after the loop.
                    if (_canceled.get(name)) {
                        break;
                    }
                    pos += read;
                    if (fileSize > 0) {
                        // Multiplying in long before dividing gives whole percents without
                        // overflow: 512,000 of 2,048,000 bytes gives 25.
                        int newPercent = (int) (100L * pos / fileSize);
                        // Posting only on change sends at most one update per percent step rather
                        // than one per 1024-byte chunk.
                        if (newPercent != percent) {
                            percent = newPercent;
                            _percents.put(name, percent);
                            final int percentCopy = percent;
                            _handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    for (DownloadServiceListener listener : _listeners) {
                                        listener.onFileProgressUpdate(percentCopy, name);
                                    }
                                }
                            });
                        }
                    }
                    outputStream.write(buffer, 0, read);
                }
                // the loop only ends with data left when the download was canceled
                deleteNotRename = read >= 0;
            } else {
                Log.e(TAG, "Unexpected response while downloading: " + response.code() + " " + response.message());
                response.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException downloading file: " + intent.getDataString() + " to " + savePath, e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException closing output stream", e);
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException closing input stream", e);
                }
            }
        }
        boolean failed = deleteNotRename;
        if (failed) {
            //noinspection ResultOfMethodCallIgnored
            tempFile.delete();
        } else {
            //noinspection ResultOfMethodCallIgnored
            outputFile.delete(); //shouldn't exist, but might
            // A failed rename turns a complete download into a failure.
            failed |= !tempFile.renameTo(outputFile);
        }
        // Listeners hear a cancel for a cancel, an error or a failed rename alike, and completion
        // only when the final file is in place.
        if (failed) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    for (DownloadServiceListener listener : _listeners) {
                        listener.onFileDownloadCanceled(name);
                    }
                }
            });
        } else {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    for (DownloadServiceListener listener : _listeners) {
                        listener.onFileDownloadComplete(name);
                    }
                }
            });
        }
        // Clearing both entries last means the name reads as unknown once the result has been
        // posted.
        _percents.remove(name);
        _canceled.remove(name);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_SAVE_AS)) {
            String savePath = intent.getStringExtra(EXTRA_SAVE_AS);
            File outputFile = new File(savePath);
            final String name = outputFile.getName();
            _percents.put(name, -1);
            _canceled.put(name, false);
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    for (DownloadServiceListener listener : _listeners) {
                        listener.onFileDownloadStarted(name);
                    }
                }
            });
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each callback runs on the main thread and names a download by the last segment of its save
     * path.
     */
    public interface DownloadServiceListener {
        void onFileDownloadStarted(String name);

        void onFileProgressUpdate(int percent, String name);

        void onFileDownloadComplete(String name);

        void onFileDownloadCanceled(String name);
    }

    /**
     * Exposes this service instance directly, both as a field and through getService, so it suits
     * binding within one process.
     */
    public class LocalBinder extends Binder {
        public final DownloadService downloadService = DownloadService.this;

        public DownloadService getService() {
            return DownloadService.this;
        }
    }
}
