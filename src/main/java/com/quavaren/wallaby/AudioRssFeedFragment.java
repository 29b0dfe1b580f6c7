/*
 * Shows an audio feed list whose rows track episode downloads, and embeds or launches a player for
 * the chosen episode. Two maps link list positions and download file names in both directions;
 * onResponse rebuilds them from the download manager and appends downloaded episodes that are
 * missing from the feed. The bound DownloadService reports start, progress, completion and cancel
 * through the listener methods, and initializeDownloadLists recomputes which positions are active
 * from the service's percent table. updateAdapterViewForDownload draws each row's button or
 * progress ring and records which ring shows which file, so progress updates can set that ring
 * directly. The service is bound in onStart when the feed has downloads and unbound in onDestroy,
 * and a local broadcast receiver registered from onStart to onStop handles deletions made
 * elsewhere.
 */
package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import androidx.collection.ArraySet;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quavaren.view.ProgressRingController;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.jacobsmedia.view.AlertDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class AudioRssFeedFragment extends RssFeedFragment
        implements DownloadService.DownloadServiceListener{

    /**
     * Positions whose file is a key in the service's percent table; cleared and refilled by
     * initializeDownloadLists and read when rows are drawn.
     */
    public final TreeSet<Integer> _activeDownloads = new TreeSet<>();
    /**
     * File name to list position; the add and remove paths below update it together with
     * _downloadsByPosition for the same file.
     */
    public final HashMap<String, Integer> _positionsByFilename = new HashMap<>();
    /**
     * File name to the progress ring currently showing it; filled when an active row is drawn, and
     * emptied for a ring when its row is rebound, when a download completes or is canceled, and
     * when the adapter gets new data.
     */
    public final HashMap<String, ProgressRingController> _activeDownloadViews = new HashMap<>();
    /**
     * List position to its download record, whose percent field holds the latest progress so a
     * redraw can show it.
     */
    public final HashMap<Integer, DownloadManager.Download> _downloadsByPosition = new HashMap<>();
    public AudioRssFeed _podcast;
    public EventTrackerInterface _eventTracker;
    public DownloadManager _downloadManager;
    public DownloadService _downloadService;
    /**
     * Result of bindService, kept apart from _downloadService because a binding can exist without
     * a live connection and onDestroy must still unbind it.
     */
    public boolean _isDownloadServiceBound;
    public final ServiceConnection _downloadServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on the service returning its LocalBinder from onBind.
            DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
            _downloadService = binder.getService();
            // Syncs rows with downloads already running in the service before this fragment starts
            // receiving its events.
            initializeDownloadLists();
            ArrayList<DownloadService.DownloadServiceListener> listeners = _downloadService._listeners;
            // The check keeps a reconnect from registering the fragment twice in the service's
            // listener list.
            if (!listeners.contains(AudioRssFeedFragment.this))
                listeners.add(AudioRssFeedFragment.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // _isDownloadServiceBound stays true here, so onDestroy still unbinds.
            _downloadService = null;
        }
    };
    public AudioFeedPlayerFragment _playerFragment;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement EventTrackerInterface; the tracker is handed to each new
        // download.
        try {
            _eventTracker = (EventTrackerInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement EventTrackerInterface");
        }

        // Requires the attaching context to be a ContextWrapper.
        _downloadManager = DownloadManager.getInstance((ContextWrapper) context);
        // Narrows the inherited feature to the audio feed type; any other feature type throws
        // ClassCastException here.
        _podcast = (AudioRssFeed) _feature;
    }

    @Override
    public void onFileDownloadStarted(String filename) {
        Log.d("AudioRssFeedFragment", "onFileDownloadStarted: " + filename);
        // Only an unknown file triggers a scan: each position without a download asks the manager
        // for its item's download, and the first one with this file name is mapped. Example: file
        // "a" belongs to item 3 and positions 0 to 2 have no match, so position 3 is mapped to it
        // and redrawn.
        if (!_positionsByFilename.containsKey(filename)) {
            List<FeedItem> feedItems = _items;
            for (int i=0; i<feedItems.size(); i++) {
                if (!_downloadsByPosition.containsKey(i)) {
                    DownloadManager.Download download = _downloadManager.getDownload(feedItems.get(i));
                    if (download != null) {
                        String downloadFilename = download.fileName;
                        if (downloadFilename != null && downloadFilename.equals(filename)) {
                            _downloadsByPosition.put(i, download);
                            _positionsByFilename.put(filename, i);
                            notifyPositionChanged(i);
                            break;
                        }
                    }
                }
            }
        }
        // Runs for known files too, so the new position joins _activeDownloads from the service's
        // percent table.
        initializeDownloadLists();
    }

    @Override
    public void onFileDownloadComplete(String filename) {
        // The file's mapping is kept, so the row still shows as downloaded; only its active state
        // and ring are dropped.
        Integer position = _positionsByFilename.get(filename);
        Log.d("AudioRssFeedFragment", "onFileDownloadComplete: " + position + " - " + filename);
        if (position != null) {
            _activeDownloads.remove(position);
            _activeDownloadViews.remove(filename);
            notifyPositionChanged(position);
            // The adapter may be null before the list is created.
            if (_adapter != null)
                _adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFileDownloadCanceled(String filename) {
        // Removing and reading in one step drops the mapping for a canceled file.
        Integer position = _positionsByFilename.remove(filename);
        Log.d("AudioRssFeedFragment", "onFileDownloadCanceled: " + position + " - " + filename);
        if (position == null)
            return;
        _downloadsByPosition.remove(position);
        _activeDownloads.remove(position);
        _activeDownloadViews.remove(filename);
        // Deletes the manager's record of the partly downloaded file.
        _downloadManager.deleteDownload(filename);
        notifyPositionChanged(position);
        initializeDownloadLists();
    }

    @Override
    public void onFileProgressUpdate(int progress, String filename) {
        // Progress for a file that has no position is ignored.
        Integer position = _positionsByFilename.get(filename);
        Log.d("AudioRssFeedFragment", "onFileProgressUpdate: " + filename + " " + progress + "% position " + position);

        if (position != null) {
            DownloadManager.Download download = _downloadsByPosition.get(position);
            // Stored on the record so a later redraw of the row shows the current value.
            if (download != null)
                download.percent = progress;
            ProgressRingController controller = _activeDownloadViews.get(filename);
            // With a ring registered for the file, only the ring is updated; otherwise the row is
            // redrawn, which registers a ring through updateAdapterViewForDownload.
            if (controller != null) {
                Log.d("AudioRssFeedFragment", "onFileProgressUpdate: update view for position " + position);
                controller._progressBar.setProgress(progress);
                controller.updateLabel(progress);
            } else {
                Log.d("AudioRssFeedFragment", "onFileProgressUpdate: no view for position " + position);
                notifyPositionChanged(position);
            }
        }
    }

    /**
     * Rebuilds _activeDownloads from the keys of the service's percent table, counting only files
     * already mapped to a position, and does nothing until both an adapter and a service exist.
     * Positions that stopped being active are redrawn as well. Example: old {2, 5} and the service
     * holds files mapped to 5 and 7, so the set becomes {5, 7}, position 2 is left over, and 2, 5
     * and 7 are all notified.
     */
    public void initializeDownloadLists() {
        BaseAdapter adapter = _adapter;
        DownloadService downloadService = _downloadService;
        if (adapter != null && downloadService != null) {
            // Copied before the shared set is cleared, so the old positions can still be compared.
            ArraySet<Integer> oldDownloads = new ArraySet<>(_activeDownloads);
            TreeSet<Integer> currentDownloads = _activeDownloads;

            currentDownloads.clear();
            // Iterates over a copy of the keys rather than the service's own table.
            List<String> filenames = new ArrayList<>(downloadService._percents.keySet());
            Log.d("AudioRssFeedFragment", "initializeDownloadLists: old " + oldDownloads.size() + ", current " + filenames.size());
            for (String filename : filenames) {
                Integer position = _positionsByFilename.get(filename);
                if (position != null) {
                    currentDownloads.add(position);
                    DownloadManager.Download download = _downloadsByPosition.get(position);
                    if (download != null) {
                        Integer percent = downloadService._percents.get(filename);
                        // A file with no percent gets -2; rows clamp negative percents to 0 when
                        // drawn.
                        download.percent = percent == null ? -2 : percent;
                    }
                    oldDownloads.remove(position);
                    notifyPositionChanged(position);
                }
            }
            Log.d("AudioRssFeedFragment", "initializeDownloadLists: remaining old " + oldDownloads.size());
            for (Integer position : oldDownloads) {
                notifyPositionChanged(position);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public FeedAdapter createAdapter() {
        return new AudioFeedAdapter();
    }

    @Override
    public ArrayList<FeedItem> getDownloads() {
        // Returns the episodes of every download the manager holds for this podcast, in the
        // manager's order.
        ArrayList<DownloadManager.Download> downloads = _downloadManager.getDownloadsForPodcast(_podcast);
        ArrayList<FeedItem> downloadItems = new ArrayList<>(downloads.size());
        for (DownloadManager.Download download : downloads) {
            downloadItems.add(download.episode);
        }
        return downloadItems;
    }

    @Override
    public void onFeedItemClick(int position) {
        // In single view mode the inherited click handling runs; otherwise the item opens in the
        // player and starts playing.
        if (_isSingleViewMode)
            super.onFeedItemClick(position);
        else
            selectItem(position, true);
    }

    @Override
    public void onDownloadClick(int position, boolean isDownloaded) {
        // A downloaded row asks to confirm deletion; any other row starts a new download.
        if (isDownloaded) {
            // A downloaded row with no mapped record shows no dialog.
            DownloadManager.Download download = _downloadsByPosition.get(position);
            if (download != null) {
                String message = getString(R.string.audio_feed_item_view_download_delete_message);
                AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(download.episodeName,
                        message, true);
                alertDialog._listener = new AlertDialogFragment.AlertDialogFragmentListener() {
                    @Override
                    public void onAlertDialogPositiveButton() {
                        // Uses the position captured when the dialog opened, so the confirmed file
                        // and its row mapping are cleared together.
                        String filename = download.fileName;
                        _downloadManager.deleteDownload(filename);
                        _positionsByFilename.remove(filename);
                        _downloadsByPosition.remove(position);
                        notifyPositionChanged(position);
                        initializeDownloadLists();
                    }

                    @Override
                    public void onAlertDialogNegativeButton() {

                    }

                    @Override
                    public void onAlertDialogNeutralButton(AlertDialogFragment alertDialogFragment) {
                        // The neutral button only dismisses the dialog.
                        alertDialogFragment.dismissInternal(false, false);
                    }
                };
                alertDialog.show(getChildFragmentManager(), "alert");
            }
        } else {
            DialogFragment errorDialog = null;

            // Checks network first, then storage; the first failure shows a message without a
            // title and starts nothing.
            if (!_downloadManager.isNetworkConnected()) {
                errorDialog = AlertDialogFragment.newInstance(0, R.string.audio_feed_item_view_download_no_network, false);
            } else if (!_downloadManager.isStorageAvailable()) {
                errorDialog = AlertDialogFragment.newInstance(0, R.string.audio_feed_item_view_download_storage_unmounted, false);
            } else {
                FeedItem item = _items.get(position);
                DownloadManager.Download download = null;
                if (item != null)
                    download = _downloadManager.newDownload(_podcast, item, _eventTracker);
                if (download != null) {
                    // Mapping right away lets onFileDownloadStarted find the file name known and
                    // skip its scan.
                    _positionsByFilename.put(download.fileName, position);
                    _downloadsByPosition.put(position, download);
                } else {
                    errorDialog = AlertDialogFragment.newInstance(0, R.string.audio_feed_item_view_download_failed, false);
                }
            }
            if (errorDialog != null)
                errorDialog.show(getChildFragmentManager(), "alert");
        }
    }

    /**
     * Opens an item in one of three ways: a separate activity, a newly created embedded player, or
     * the existing embedded player.
     */
    public void selectItem(int position, boolean playOnCreate) {
        // Fullscreen players and fragments inside a scroller launch AudioFeedActivity with the
        // feature and the selected index.
        if (_podcast.getPlayerType() == AudioRssFeed.PlayerType.FULLSCREEN || _isInScroller) {
            Context context = requireContext();
            // The item list is handed over through the application instead of the intent
            ((WallabyCommonApplication) context.getApplicationContext())._audioRssFeedItems = _items;
            Intent intent = new Intent(context, AudioFeedActivity.class);
            Bundle extras = new Bundle(2);
            extras.putParcelable("com.quavaren.wallaby.Feature", _podcast);
            extras.putInt("com.quavaren.wallaby.SelectedIndex", position);
            intent.putExtra("com.quavaren.wallaby.Items", extras);
            startActivity(intent);
        } else if (_playerFragment == null) {
            AudioFeedPlayerFragment playerFragment = new AudioFeedPlayerFragment();
            playerFragment.setArguments(AudioFeedPlayerFragment.makeArguments(_podcast, _items, position, false, playOnCreate));
            _playerFragment = playerFragment;

            FragmentManager fm = getChildFragmentManager();
            fm.beginTransaction()
                    .add(R.id.audioRssFeedPlayer, _playerFragment)
                    .commit();
        } else {
            // Later selections push the current list into the existing player and its scroller
            // before selecting.
            ArrayList<FeedItem> items = _items;
            _playerFragment._feedItemsViewModel.items = items;
            AudioFeedScrollerFragment scrollerFragment = _playerFragment._scrollerFragment;
            if (scrollerFragment != null)
                scrollerFragment.onItemsChanged(items);
            _playerFragment.selectItem(position, true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only feeds with downloads bind the service and listen for deletions.
        if (_podcast._hasDownload) {
            Context context = requireContext();

            // Skips binding when a connection from an earlier start is still live.
            if (_downloadService == null) {
                Intent downloadServiceIntent = new Intent(context, DownloadService.class);
                _isDownloadServiceBound = context.bindService(downloadServiceIntent, _downloadServiceConnection, Context.BIND_AUTO_CREATE);
            }

            // Paired with the unregister call in onStop.
            LocalBroadcastManager.getInstance(context).registerReceiver(_downloadDeletedReceiver,
                    new IntentFilter("com.quavaren.wallaby.ACTION_DOWNLOAD_DELETED"));
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (_podcast._hasDownload) {
            Context context = requireContext();
            LocalBroadcastManager.getInstance(context).unregisterReceiver(_downloadDeletedReceiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After clean(), the manager's reference to the context is dropped.
        _downloadManager.clean();
        _downloadManager._context = null;

        if (_downloadService != null) {
            // Stops this fragment from receiving the service's callbacks.
            _downloadService._listeners.remove(this);
            _downloadService = null;
        }
        // Also unbound when the service never connected or has disconnected
        if (_isDownloadServiceBound) {
            requireContext().unbindService(_downloadServiceConnection);
            _isDownloadServiceBound = false;
        }
    }

    @Override
    public void updateAdapterViewForDownload(int position, Holder holder) {
        // A recycled row's ring may still be mapped to the file of the item it showed before
        _activeDownloadViews.values().removeIf(controller -> controller == holder.downloadProgressController);

        DownloadManager.Download download = _downloadsByPosition.get(position);
        // The selected state marks the row as downloaded.
        holder.downloadButton.setSelected(download != null);
        // A row shows its ring only when its position is active and has a download record.
        if (_activeDownloads.contains(position) && download != null) {
            holder.downloadButton.setVisibility(View.INVISIBLE);

            if (holder.downloadProgressController != null) {
                holder.downloadProgressController._container.setVisibility(View.VISIBLE);
                int percent = download.percent;
                // Negative values such as -2 show as 0.
                if (percent < 0)
                    percent = 0;
                holder.downloadProgressController._progressBar.setProgress(percent);
                holder.downloadProgressController.updateLabel(percent);
                // Registers the ring so progress updates for this file reach it without a redraw.
                _activeDownloadViews.put(download.fileName, holder.downloadProgressController);
            }
        } else {
            holder.downloadButton.setVisibility(View.VISIBLE);

            if (holder.downloadProgressController != null) {
                holder.downloadProgressController._container.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Same drawing as the Holder version; ring entries are collected first and then removed.
     */
    @Override
    public void updateAdapterViewForDownload(int position, ItemViewHolder holder) {
        // If there were any existing views for this holder in _activeDownloadViews, remove them
        Set<String> filenames = _activeDownloadViews.entrySet().stream()
                .filter(entry -> entry.getValue() == holder.downloadProgressController)
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        Log.d("AudioRssFeedFragment", "updateAdapterViewForDownload: position " + position
        + ", existing views " + filenames.size());
        for (String filename : filenames) {
            _activeDownloadViews.remove(filename);
        }

        DownloadManager.Download download = _downloadsByPosition.get(position);
        holder.downloadButton.setSelected(download != null);
        if (_activeDownloads.contains(position) && download != null) {
            holder.downloadButton.setVisibility(View.INVISIBLE);

            if (holder.downloadProgressController != null) {
                holder.downloadProgressController._container.setVisibility(View.VISIBLE);
                int percent = download.percent;
                if (percent < 0)
                    percent = 0;
                holder.downloadProgressController._progressBar.setProgress(percent);
                holder.downloadProgressController.updateLabel(percent);
                _activeDownloadViews.put(download.fileName, holder.downloadProgressController);
            }
        } else {
            holder.downloadButton.setVisibility(View.VISIBLE);

            if (holder.downloadProgressController != null) {
                holder.downloadProgressController._container.setVisibility(View.INVISIBLE);
            }
        }
    }

    public final BroadcastReceiver _downloadDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a file name are ignored. A known file (one deleted elsewhere,
            // such as from the player) loses its mapping, and its row is redrawn without the
            // downloaded mark.
            if (intent.hasExtra("com.quavaren.wallaby.DOWNLOAD_FILENAME")) {
                String filename = intent.getStringExtra("com.quavaren.wallaby.DOWNLOAD_FILENAME");
                // An unknown file leaves the maps unchanged.
                Integer position = _positionsByFilename.remove(filename);
                if (position != null) {
                    _downloadsByPosition.remove(position);
                    notifyPositionChanged(position);
                    initializeDownloadLists();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Adds a player container to the inherited view unless the player is fullscreen.
        ViewGroup view = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        if (view == null)
            return null;

        // The FrameLayout gets the audioRssFeedPlayer id that selectItem uses to place the
        // embedded player.
        if (_podcast.getPlayerType() != AudioRssFeed.PlayerType.FULLSCREEN) {
            View playerView = new FrameLayout(requireContext());
            playerView.setId(R.id.audioRssFeedPlayer);
            ViewGroup viewGroup = null;
            // Inside a SwipeRefreshLayout, its first child that is a ViewGroup hosts the player;
            // any other root hosts it directly.
            if (view instanceof SwipeRefreshLayout) {
                for (int i=0; i<view.getChildCount(); i++) {
                    if (view.getChildAt(i) instanceof ViewGroup) {
                        viewGroup = (ViewGroup) view.getChildAt(i);
                        break;
                    }
                }
            }
            if (viewGroup == null)
                viewGroup = view;
            // BOTTOM appends the player; other types insert it before the last child. Example:
            // with 3 children, BOTTOM gives index 3 and the others give 2.
            int index = _podcast.getPlayerType() == AudioRssFeed.PlayerType.BOTTOM ? viewGroup.getChildCount() :
                    viewGroup.getChildCount()-1;
            viewGroup.addView(playerView, index, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        return view;
    }

    public class AudioFeedAdapter extends FeedAdapter {
        public AudioFeedAdapter() {
            super();
        }

        @Override
        public void setData(List<FeedItem> data) {
            // Rows are rebound with new data, so every ring registration is dropped.
            _activeDownloadViews.clear();
            super.setData(data);
        }
    }

    @Override
    public void onResponse(List<FeedItem> items) {
        // Both maps are rebuilt from scratch for the new items.
        _positionsByFilename.clear();
        _downloadsByPosition.clear();

        for (int i=0; i<items.size(); i++) {
            FeedItem item = items.get(i);
            DownloadManager.Download download = _downloadManager.getDownload(item);
            if (download != null) {
                _positionsByFilename.put(download.fileName, i);
                _downloadsByPosition.put(i, download);
            }
        }

        ArrayList<DownloadManager.Download> downloads = _downloadManager.getDownloadsForPodcast(_podcast);
        // Remove any downloads whose items are already in the feed
        Iterator<DownloadManager.Download> iterator = downloads.iterator();
        while (iterator.hasNext()) {
            DownloadManager.Download download = iterator.next();
            if (_positionsByFilename.containsKey(download.fileName)) {
                iterator.remove();
            }
        }

        // Appended downloads take positions after the feed. Example: 10 feed items and two
        // leftover downloads get positions 10 and 11.
        int index = items.size();
        // Add any remaining downloads and add them to the underlying maps
        for (DownloadManager.Download download : downloads) {
            // If the favorites filter is selected, only add the download if it is a favorite
            if (_favoritesButton == null || !_favoritesButton.isSelected() || _favoriteManager.isFavorite(download.episode)) {
                items.add(download.episode);
                _positionsByFilename.put(download.fileName, index);
                _downloadsByPosition.put(index, download);
                index++;
            }
        }

        // The parent receives the extended list before download state is synced.
        super.onResponse(items);
        initializeDownloadLists();

        // Select an item requested in the arguments, only once
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("com.quavaren.wallaby.SELECTED_INDEX")) {
            // The key is removed after use, so a later reload does not select the item again.
            int selectedIndex = arguments.getInt("com.quavaren.wallaby.SELECTED_INDEX");
            selectItem(selectedIndex, true);
            arguments.remove("com.quavaren.wallaby.SELECTED_INDEX");
        }
    }

    /**
     * Cleared on the first list update, so the start-with-player selection happens once.
     */
    public boolean _firstListLoad = true;
    @Override
    public void onListUpdated() {
        initializeDownloadLists();

        if (_firstListLoad) {
            _firstListLoad = false;
            // Opens the first item in the player without starting playback.
            if (_podcast._startWithPlayer && !_items.isEmpty()) {
                selectItem(0, false);
            }
        }
    }

    @Override
    public void onClick(ProgressRingController controller) {
        // The ring's tag holds the list position its row was bound with; the row's current
        // position wins, as for the download button (see currentItemIndex).
        Integer tag = controller._tag;
        int position = currentItemIndex(controller._container, tag == null ? -1 : tag);
        // A position with no download record shows no dialog.
        DownloadManager.Download download = _downloadsByPosition.get(position);
        if (download != null) {
            String message = getString(R.string.audio_feed_item_view_download_cancel_message);
            AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(download.episodeName,
                    message, true);
            alertDialog._listener = new AlertDialogFragment.AlertDialogFragmentListener() {
                @Override
                public void onAlertDialogPositiveButton() {
                    String filename = download.fileName;
                    // Only a file already present in the service's canceled table is flagged.
                    if (_downloadService != null) {
                        // Flag the running download as canceled
                        Hashtable<String, Boolean> canceled = _downloadService._canceled;
                        if (canceled.containsKey(filename))
                            canceled.put(filename, Boolean.TRUE);
                    }
                    _downloadManager.deleteDownload(filename);
                    _positionsByFilename.remove(filename);
                    // Uses the position resolved when the dialog opened.
                    _downloadsByPosition.remove(position);
                    notifyPositionChanged(position);
                    initializeDownloadLists();
                }

                @Override
                public void onAlertDialogNegativeButton() {

                }

                @Override
                public void onAlertDialogNeutralButton(AlertDialogFragment alertDialogFragment) {
                    alertDialogFragment.dismissInternal(false, false);
                }
            };
            alertDialog.show(getChildFragmentManager(), "alert");
        }
    }
}
