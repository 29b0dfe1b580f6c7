/*
 * Records microphone audio into timestamped .m4a files in an app storage folder, lists them newest
 * first, and lets the user play, swipe-delete or share each one. onCreateView styles the views
 * from the feature parcel, and onActivityCreated then picks the storage folder, builds the adapter
 * and starts loader 0. That loader scans the same folder on a background thread and hands the list
 * to the adapter. A recording runs as a countdown driven by a main-thread Handler, and stopping it
 * restarts the loader so the new file shows up. Playback goes through an AudioManager whose state
 * callback tells the adapter which file row to mark as playing.
 */
package com.quavaren.wallaby;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.quavaren.loader.CompleteAsyncTaskLoader;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.RecordAudio;
import com.quavaren.wallaby.util.AudioManager;
import com.quavaren.wallaby.util.RecyclerItemTouchHelper;
import com.jacobsmedia.view.AlertDialogFragment;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RecordAudioFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<RecordAudioFragment.RecordAudioFile>> {

    /**
     * New recordings are named with this pattern, and the loader parses it back out of each name
     * to date the row. A name that does not match falls back to the file's last-modified time.
     */
    public static final SimpleDateFormat FILE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

    /**
     * Request code that onRequestPermissionsResult matches to know the RECORD_AUDIO answer has
     * arrived.
     */
    private static final int RECORD_AUDIO_PERMISSION = 245;

    /**
     * Decides whether the record button starts or stops, and turns stopRecording into a no-op when
     * nothing is being recorded.
     */
    public boolean _isRecording = false;
    /**
     * Set by startPlaying and by the preview handlers, and recomputed from the AudioManager in its
     * playback-state callback.
     */
    public boolean _isPlaying = false;

    public TextView _title;
    public TextView _directions;
    public TextView _status;
    public TextView _disclaimer;
    public Button _playExample;
    public ImageView _recordButton;
    public ImageView _recordButtonBackground;
    public RecyclerView _listView;

    public MediaRecorder _mediaRecorder;
    public RecordAudio _feature;
    public RecordAudioAdapter adapter;
    /**
     * Folder that recordings are written to, set in onActivityCreated. It must be the same folder
     * the loader scans, or new files would never be listed.
     */
    public String _filePath;
    public ColorStateList buttonTextColor;
    public ColorStateList buttonColorStateList;
    @ColorInt
    public int highlightColor;
    /**
     * Authority passed to FileProvider.getUriForFile when a recording is shared; it is the package
     * name plus ".fileprovider".
     */
    public String _contentAuthority;
    /**
     * Set when the RECORD_AUDIO request is refused and cleared in onResume, which then offers the
     * settings Snackbar once.
     */
    public boolean _wasPermissionDenied = false;
    /**
     * Seconds left in the current recording, counted down by _countdownUpdate.
     */
    public int _countdownTime = 0;
    public final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * Each tick shows the current count, then decrements it, and stops the recording once it drops
     * below zero. With a _duration of 3 the status shows 3, 2, 1, 0 a second apart, and the fourth
     * tick calls stopRecording about 3 s after recording began.
     */
    public final Runnable _countdownUpdate = new Runnable() {
        @Override
        public void run() {
            // Dropping any pending copy first keeps a single tick chain alive even if this
            // runnable was posted twice.
            _handler.removeCallbacks(this);
            _status.setText(String.valueOf(_countdownTime));
            if (--_countdownTime < 0) {
                stopRecording();
            } else {
                _handler.postDelayed(this, 1000);
            }
        }
    };

    public AudioManager audioManager;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getContext() != null) {
            File path;
            // The folder choice must match the loader's exact test and names, so both sides see
            // the same files.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                path = new File(getContext().getExternalFilesDir(null), "RecordAudioFilesExternal");
            } else {
                path = new File(getContext().getFilesDir(), "RecordAudioFilesInternal");
            }

            _filePath = path.getPath();

            // The divider is optional; if the drawable cannot be loaded the list simply has no
            // item decoration.
            Drawable divider = getContext().getDrawable(R.drawable.divider_main_padding);
            if (divider != null) {
                DividerItemDecoration decoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
                decoration.setDrawable(divider);
                _listView.addItemDecoration(decoration);
            }

            // A swipe deletes the file on disk and removes its row. The adapter field is read at
            // swipe time, so creating the adapter after this helper is fine.
            RecyclerItemTouchHelper helper = new RecyclerItemTouchHelper(getContext()) {

                @Override
                public void onSwiped(RecyclerView.ViewHolder holder) {
                    adapter.deleteFileAt(holder.getBindingAdapterPosition());
                }
            };

            new ItemTouchHelper(helper).attachToRecyclerView(_listView);
        }

        // The adapter is built here rather than in onCreateView; the AudioManager callback checks
        // for null until this point.
        adapter = new RecordAudioAdapter();

        // If a file was already playing when the view is rebuilt, its row is marked so the preview
        // button shows a stop state.
        if (audioManager.isPlaying() && audioManager.getStreamUrl() != null) {
            adapter.setPlayingUri(Uri.parse(audioManager.getStreamUrl()));
        }

        _listView.setAdapter(adapter);

        // initLoader reuses a loader that already exists for id 0, so a rebuilt view gets the last
        // scan through onLoadFinished without a rescan.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // FileProvider needs this authority to build content URIs for sharing.
        _contentAuthority = context.getPackageName() + ".fileprovider";

        // The AudioManager is created on attach because onActivityCreated reads it. The cast needs
        // the host to be a FragmentActivity, otherwise a ClassCastException is thrown.
        audioManager = new AudioManager((FragmentActivity) context, this, true) {

            @Override
            public void onPlaybackStateChanged(int state) {
                // _isPlaying counts as true only while something plays and a stream URL is known.
                // The adapter receives the URL, or null, so it can mark or clear the playing row.
                String streamUrl = audioManager.getStreamUrl();
                _isPlaying = audioManager.isPlaying() && streamUrl != null;

                if (adapter != null) {
                    adapter.setPlayingUri(_isPlaying ? Uri.parse(streamUrl) : null);
                }
            }
        };
    }

    @NonNull
    @Override
    public Loader onCreateLoader(int id, @Nullable Bundle args) {
        return new RecordAudioFileLoader(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.record_audio, container, false);

        // Consume touch events on the fragment's background
        view.setOnTouchListener((v, e) -> true);

        _title = view.findViewById(R.id.recordaudio_title);
        _directions = view.findViewById(R.id.recordaudio_directions);
        _status = view.findViewById(R.id.recordaudio_status);
        _disclaimer = view.findViewById(R.id.record_audio_disclaimer);
        _playExample = view.findViewById(R.id.record_audio_play_example);
        _listView = view.findViewById(R.id.record_audio_listview);
        _recordButton = view.findViewById(R.id.record_audio_record_button);
        _recordButtonBackground = view.findViewById(R.id.record_audio_record_bg);

        Bundle arguments = getArguments();
        // The feature parcel supplies colors, texts, duration and share fields; without it the
        // fragment cannot work and fails right away.
        _feature = arguments != null ? arguments.getParcelable("com.quavaren.wallaby.feature") : null;

        if (_feature == null) {
            throw new RuntimeException("Missing data");
        }

        int textcolor = _feature._foregroundColor;
        buttonColorStateList = _feature
                .getSettingColorStateList("button_");
        buttonTextColor = _feature._buttonTextColor;
        highlightColor = _feature._colors._highlight;

        view.setBackgroundColor(_feature._backgroundColor);

        FeatureColors colors = _feature._colors;

        _title.setBackgroundColor(colors._titleBackground);
        _title.setTextColor(colors._titleText);
        _title.setText(_feature._name);
        _title.setGravity(Gravity.BOTTOM | (_feature._titleAlignStart
                ? Gravity.START
                : Gravity.CENTER_HORIZONTAL));

        // Empty directions or disclaimer leave the layout's own text and color in place.
        if (!TextUtils.isEmpty(_feature._directions)) {
            _directions.setText(_feature._directions);
            _directions.setTextColor(textcolor);
        }

        _status.setTextColor(textcolor);

        if (!TextUtils.isEmpty(_feature._disclaimer)) {
            _disclaimer.setText(_feature._disclaimer);
            _disclaimer.setTextColor(textcolor);
        }

        // With no example URL the button is hidden and its click listener never fires.
        if (TextUtils.isEmpty(_feature._exampleUrl)) {
            _playExample.setVisibility(View.GONE);
        } else {
            _playExample.setTextColor(buttonTextColor);
            _playExample.setBackgroundTintList(buttonColorStateList);
        }

        // Record button tint: button text colors for disabled/pressed/selected, foreground color otherwise
        ColorStateList recordTextColor = _feature._buttonTextColor;
        int foregroundColor = _feature._foregroundColor;
        // A minus sign on an attribute means "not in this state". ColorStateList uses the first
        // set that matches, so a disabled button keeps the first color even while pressed. The
        // empty set at the end matches everything, so it has to come last.
        int[] disabledState = {-android.R.attr.state_enabled};
        int[] pressedState = {android.R.attr.state_pressed};
        int[] selectedState = {android.R.attr.state_selected};
        int[][] recordStates = {disabledState, pressedState, selectedState, new int[0]};
        // When the button text colors have no entry for a state, foregroundColor is used, so each
        // slot gets a color.
        int[] recordColors = {
                recordTextColor.getColorForState(disabledState, foregroundColor),
                recordTextColor.getColorForState(pressedState, foregroundColor),
                recordTextColor.getColorForState(selectedState, foregroundColor),
                foregroundColor
        };
        _recordButton.setImageTintList(new ColorStateList(recordStates, recordColors));
        _recordButtonBackground.setImageTintList(ColorStateList.valueOf(highlightColor));

        _listView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        _listView.setHasFixedSize(true);

        if (_playExample != null) {
            _playExample.setOnClickListener(v -> startPlaying(_feature._exampleUrl));
        }

        if (_recordButton != null) {
            // One button toggles: it stops an active recording and otherwise starts one, which may
            // first ask for permission.
            _recordButton.setOnClickListener(v -> {
                if (_isRecording) {
                    stopRecording();
                } else {
                    startRecording();
                }
            });
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Dropping view references lets the old hierarchy be freed. onPause runs before this and
        // has already stopped any recording and its countdown.
        super.onDestroyView();

        _title = null;
        _directions = null;
        _status = null;
        _disclaimer = null;
        _playExample = null;
        _listView = null;
        _recordButton = null;
        _recordButtonBackground = null;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<RecordAudioFile>> loader, List<RecordAudioFile> files) {
        // Fires after each scan, including the one restartLoader starts from stopRecording.
        adapter.setData(files);
    }

    @Override
    public void onLoaderReset(@NonNull Loader loader) {
        // A reset loader leaves no data, so the list is emptied.
        adapter.setData(null);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancelling the countdown first keeps a pending tick from calling stopRecording again
        // while the fragment is paused.
        _handler.removeCallbacks(_countdownUpdate);

        if (_isPlaying) {
            audioManager.stop();
            _isPlaying = false;
        }

        // Finishes any recording in progress, so its file is closed and the list is rescanned.
        stopRecording();

        // The recorder is released only after stopRecording, which needs it to still be live to
        // call stop().
        if (_mediaRecorder != null) {
            _mediaRecorder.release();
            _mediaRecorder = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case RECORD_AUDIO_PERMISSION:
                // An empty result array means the request was interrupted, and it is handled as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was just granted, so recording starts at once without a second
                    // tap.
                    startRecording();
                } else {
                    _wasPermissionDenied = true;
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared first, so a denial produces exactly one Snackbar.
        if (_wasPermissionDenied) {
            _wasPermissionDenied = false;

            if (getContext() != null) {
                Resources res = getResources();
                // Opens this app's details page in system settings, where the user can grant the
                // microphone permission by hand.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getContext().getPackageName()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_NO_HISTORY
                                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                        .addCategory(Intent.CATEGORY_DEFAULT);
                Snackbar snackbar = Snackbar.make(_recordButton, res.getString(R.string.dialog_permission_denied,
                        res.getString(R.string.app_name)), Snackbar.LENGTH_LONG);
                snackbar.setAction(R.string.dialog_save_settings, v ->
                        startActivity(intent));
                snackbar.show();
            }
        }
    }

    /**
     * Any recording is stopped first. A path starting with "http", such as the example URL, is
     * streamed, and anything else becomes a file: URI. setPlayingUri can match that file: URI back
     * to a row by its path. _isPlaying is set at once rather than waiting for the state callback.
     */
    public void startPlaying(@NonNull String path) {
        stopRecording();

        Uri uri = path.startsWith("http")
                ? Uri.parse(path)
                : Uri.fromFile(new File(path));

        audioManager.playFile(uri, "Recorded Audio", null);
        _isPlaying = true;
    }

    /**
     * There are three outcomes: do nothing when detached; ask for permission (a rationale dialog
     * first if the system advises it), with the answer re-entering here through
     * onRequestPermissionsResult; or record when permission is held.
     */
    public void startRecording() {
        if (getContext() == null || getActivity() == null) {
            return;
        } else if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    android.Manifest.permission.RECORD_AUDIO)) {
                AlertDialogFragment dialog = AlertDialogFragment.newInstance(null,
                        getString(R.string.dialog_permission_message,
                                getString(R.string.app_name)), true);
                dialog.setListener(new AlertDialogFragment.AlertDialogFragmentListener() {

                    @Override
                    public void onAlertDialogNeutralButton(AlertDialogFragment dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onAlertDialogPositiveButton() {
                        requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO},
                                RECORD_AUDIO_PERMISSION);
                    }

                    @Override
                    public void onAlertDialogNegativeButton() {
                        // Unused.
                    }
                });
                dialog.show(getChildFragmentManager(), "permission rationale");
            } else {
                requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO},
                        RECORD_AUDIO_PERMISSION);
            }
        } else {
            // Any playback is stopped before the microphone opens.
            audioManager.stop();
            _isPlaying = false;

            // Make sure the path exists
            new File(_filePath).mkdirs();
            // The name comes from the current time to the second, so two starts in the same second
            // produce the same path.
            final String outputFile = _filePath + File.separator
                    + FILE_DATE_FORMAT.format(new Date())
                    + ".m4a";

            // A recorder kept from an earlier run is reused; after a failed stop or prepare it was
            // released and set to null, so a new one is made.
            if (_mediaRecorder == null) {
                _mediaRecorder = new MediaRecorder();
            }

            // MediaRecorder needs the audio source before the output format, and the output file
            // and encoder after it. The settings give 64 kbps AAC at 44.1 kHz in an MPEG-4
            // container, which matches the .m4a name and the audio/mp4 share type.
            _mediaRecorder.setAudioEncodingBitRate(64000);
            _mediaRecorder.setAudioSamplingRate(44100);
            _mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            _mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            _mediaRecorder.setOutputFile(outputFile);
            _mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            // If prepare fails, the recorder is released and cleared and an error dialog is shown.
            // _isRecording and the UI stay as they were.
            try {
                _mediaRecorder.prepare();
            } catch (Exception e) { // IllegalStateException, IOException
                Log.d("RecordAudioFragment", "Exception while preparing MediaRecorder: " + e.getMessage(), e);
                _mediaRecorder.release();
                _mediaRecorder = null;
                AlertDialogFragment dialog = AlertDialogFragment
                        .newInstance(0, R.string.dialog_recording_error, false);
                dialog.show(getChildFragmentManager(), "alert");
                return;
            }
            // While recording, the button shows its selected tint, the list is hidden and the
            // countdown text is shown in its place.
            _mediaRecorder.start();
            _isRecording = true;
            _recordButton.setSelected(true);
            _listView.setVisibility(View.GONE);
            _status.setVisibility(View.VISIBLE);

            // The countdown starts from the feature's duration in seconds, and its first tick runs
            // as soon as the looper gets to it.
            _countdownTime = _feature._duration;
            _handler.post(_countdownUpdate);
        }
    }

    public void stopRecording() {
        // Returning early lets onPause and startPlaying call this whether or not a recording is
        // running.
        if (!_isRecording) {
            return;
        }
        // The flag is cleared before stop() so a failure below cannot leave the fragment believing
        // it is still recording.
        _isRecording = false;

        _handler.removeCallbacks(_countdownUpdate);
        // stop() throws when no audio was captured, as when stop follows start at once; the
        // recorder is then released, and the loader deletes the empty file.
        try {
            _mediaRecorder.stop();
        } catch (RuntimeException e) {
            Log.d("RecordAudioFragment", "Exception while stopping MediaRecorder: " + e.getMessage(), e);
            _mediaRecorder.release();
            _mediaRecorder = null;
        }
        _status.setText("");
        _recordButton.setSelected(false);
        _listView.setVisibility(View.VISIBLE);
        _status.setVisibility(View.GONE);

        // Rescanning the folder adds the finished file to the list; a file that turns out empty is
        // deleted by the loader.
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Rows are labelled by position rather than by file name, and the row whose file is playing
     * gets a selected preview button.
     */
    public class RecordAudioAdapter extends RecyclerView.Adapter<RecordAudioHolder> {

        public final RecordAudioListener listener = new RecordAudioListener() {
        };
        /**
         * Row dates use the device locale, unlike the fixed US pattern used for file names.
         */
        public final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
        public ArrayList<RecordAudioFragment.RecordAudioFile> items;
        /**
         * Path of the file playing now, or null; onBindViewHolder compares it with each row's
         * absolute path.
         */
        public String playingFile;

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        /**
         * The same list object is reused when one already exists. Passing null empties it, and
         * each call redraws every row.
         */
        void setData(List<RecordAudioFile> data) {
            if (items != null) {
                items.clear();
                if (data != null) {
                    items.addAll(data);
                }
            } else if (data != null) {
                items = new ArrayList<>(data);
            }
            notifyDataSetChanged();
        }

        public void setPlayingUri(Uri uri) {
            // Only file: URIs with a path mark a row. An http stream such as the example, or null,
            // clears the mark. Redraws happen only when the playing path actually changes.
            if (uri != null && ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null) {
                if (!uri.getPath().equals(playingFile)) {
                    playingFile = uri.getPath();
                    notifyDataSetChanged();
                }

                return;
            }

            if (playingFile != null) {
                playingFile = null;
                notifyDataSetChanged();
            }
        }

        void deleteFileAt(int index) {
            // The row is removed from the list and its file is deleted before the removal is
            // animated.
            RecordAudioFile file = items.remove(index);
            deleteFile(file);
            notifyItemRemoved(index);
        }

        private void deleteFile(RecordAudioFile file) {
            file.filePath.delete();
        }

        @Override
        public void onBindViewHolder(@NonNull RecordAudioHolder holder, int position) {
            final RecordAudioFile item = items.get(position);
            // The label is position + 1, so the newest recording is item 1.
            holder.name.setText(getString(R.string.alarm_item_name, position + 1));
            // Duration is in whole seconds, as the loader computes it.
            holder.duration.setText(getString(R.string.record_audio_duration, item.duration));
            holder.date.setText(dateFormat.format(item.date));

            // The selected state is what the preview click handler reads to choose between
            // stopping and playing.
            boolean isPlaying = playingFile != null && playingFile.equals(item.filePath.getAbsolutePath());

            holder.previewButton.setSelected(isPlaying);
        }

        @NonNull
        @Override
        public RecordAudioHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.record_audio_item, parent, false);
            // Every holder gets the shared feature styling and the fragment, which its click
            // handlers use for playback and sharing.
            return new RecordAudioHolder(view, highlightColor, _feature.getSettingStateListDrawable(),
                    buttonColorStateList, buttonTextColor,
                    ((listener instanceof RecordAudioListener) ? RecordAudioFragment.this : null));
        }
    }

    /**
     * Each row is styled from the feature colors, and its preview button and preview text are
     * wired to the play/stop and share actions.
     */
    public static class RecordAudioHolder extends RecyclerView.ViewHolder {

        public final TextView name;
        public final TextView duration;
        public final TextView date;
        public final ImageView previewButton;

        public RecordAudioHolder(@NonNull View itemView, @ColorInt int highlightColor, StateListDrawable buttonDrawable,
                          ColorStateList textColorList, ColorStateList buttonTextColor, RecordAudioFragment fragment) {
            super(itemView);
            name = itemView.findViewById(R.id.record_audio_item_name);
            duration = itemView.findViewById(R.id.record_audio_item_duration);
            date = itemView.findViewById(R.id.record_audio_item_date);
            previewButton = itemView.findViewById(R.id.record_audio_item_preview_button);
            TextView previewText = itemView.findViewById(R.id.record_audio_item_preview_text);

            itemView.setBackgroundColor(highlightColor);
            name.setTextColor(textColorList);
            duration.setTextColor(textColorList);
            date.setTextColor(textColorList);
            previewButton.setImageTintList(textColorList);
            previewText.setTextColor(buttonTextColor);
            previewText.setBackground(buttonDrawable);

            if (fragment != null) {
                previewButton.setOnClickListener(v -> {
                    RecordAudioAdapter adapter = fragment.adapter;
                    // The selected state was set in onBindViewHolder and is true when this row's
                    // file is the one playing.
                    boolean isPlaying = v.isSelected();

                    // A row that is being removed or rebound has no position; the tap is ignored.
                    if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
                    RecordAudioFile file = adapter.items.get(getBindingAdapterPosition());
                    if (isPlaying) {
                        // Playback is stopped only when the fragment has it flagged as on;
                        // otherwise the tap does nothing.
                        if (fragment._isPlaying) {
                            fragment.audioManager.stop();
                            fragment._isPlaying = false;
                        }
                    } else {
                        // startPlaying stops any recording before it plays this file.
                        fragment.startPlaying(file.filePath.getPath());
                    }
                });

                // Sharing turns the file into a FileProvider content URI and offers it through a
                // chooser as audio/mp4, with optional text, subject and recipients from the
                // feature.
                previewText.setOnClickListener(v -> {
                    RecordAudioAdapter adapter = fragment.adapter;

                    if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
                    RecordAudioFile file = adapter.items.get(getBindingAdapterPosition());
                    Context context = fragment.getContext();
                    if (context == null) {
                        Log.w("RecordAudioFragment", "Unable to get attachment URI: context is null");
                    } else {
                        Uri uri;
                        try {
                            // getUriForFile throws IllegalArgumentException when the file lies
                            // outside the provider's configured paths; the share is then skipped.
                            uri = FileProvider.getUriForFile(context, fragment._contentAuthority, file.filePath);
                        } catch (IllegalArgumentException e) {
                            Log.w("RecordAudioFragment", "Unable to get attachment URI: " + e.getMessage(), e);
                            return;
                        }
                        Log.d("RecordAudioFragment", "attachmentUri = " + uri.toString());

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("audio/mp4"); // .m4a
                        if (!TextUtils.isEmpty(fragment._feature._emailMessage)) {
                            intent.putExtra(Intent.EXTRA_TEXT, fragment._feature._emailMessage);
                        }
                        if (!TextUtils.isEmpty(fragment._feature._emailSubject)) {
                            intent.putExtra(Intent.EXTRA_SUBJECT, fragment._feature._emailSubject);
                        }
                        if (!TextUtils.isEmpty(fragment._feature._emailAddress)) {
                            // The recipient list is split on commas, so "a,b" gives two entries;
                            // spaces around the commas are kept.
                            intent.putExtra(Intent.EXTRA_EMAIL, fragment._feature._emailAddress.split(","));
                        }
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        // The read grant lets the receiving app open the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        fragment.startActivity(Intent.createChooser(intent, fragment.getString(R.string.email_subject)));
                    }
                });
            }
        }
    }

    /**
     * The scan runs on a loader background thread, picks the storage folder with the same test as
     * onActivityCreated and drops files that cannot be played.
     */
    public static class RecordAudioFileLoader extends CompleteAsyncTaskLoader<List<RecordAudioFile>> {

        public final FragmentActivity _context;

        public RecordAudioFileLoader(FragmentActivity activity) {
            super(activity);
            _context = activity;
        }

        @Nullable
        @Override
        public List<RecordAudioFile> loadInBackground() {
            File path;
            File[] files;
            MediaPlayer mediaPlayer;
            int duration;

            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                path = new File(_context.getExternalFilesDir(null), "RecordAudioFilesExternal");
            } else {
                path = new File(_context.getFilesDir(), "RecordAudioFilesInternal");
            }
            // listFiles returns null when the folder does not exist yet, which is treated as no
            // recordings.
            files = path.listFiles();
            if (files == null) {
                files = new File[0];
            }

            List<RecordAudioFile> list = new ArrayList<>(files.length);

            String fileName;
            int index;
            // A format of its own, since startRecording formats with FILE_DATE_FORMAT on the main
            // thread while this runs.
            SimpleDateFormat fileDateFormat = new SimpleDateFormat(FILE_DATE_FORMAT.toPattern(), Locale.US);
            for (File file : files) {
                fileName = file.getName();
                // Everything from the first dot on is cut off, so "name.m4a" becomes "name" before
                // it is parsed.
                index = fileName.indexOf(".");
                if (index >= 0) {
                    fileName = fileName.substring(0, index);
                }

                Date date;
                try {
                    date = fileDateFormat.parse(fileName);
                } catch (ParseException e) {
                    Log.w("RecordAudioFileLoader", "ParseException getting date from file name: " + fileName, e);
                    // Fall back to the file's last-modified time
                    date = new Date(file.lastModified());
                }

                // MediaPlayer.create returns null for a file it cannot open. Its duration is in
                // milliseconds, and integer division drops the remainder: 2999 ms becomes 2 and
                // 900 ms becomes 0.
                mediaPlayer = MediaPlayer.create(_context, Uri.fromFile(file));
                duration = 0;
                if (mediaPlayer != null) {
                    duration = mediaPlayer.getDuration() / 1000;
                    mediaPlayer.release();
                }

                // A file shorter than one second, or one that cannot be opened, gets a duration of
                // 0 and is deleted from disk.
                if (duration > 0) {
                    list.add(new RecordAudioFile(file, duration, date));
                } else {
                    // Errant, corrupted or empty file
                    file.delete();
                }
            }
            // Most recent first
            Collections.sort(list);
            // compareTo orders the list newest first.
            return list;
        }
    }

    /**
     * compareTo negates the date comparison, so sorting puts later dates first. The argument is
     * cast, so comparing against any other type throws ClassCastException.
     */
    public static class RecordAudioFile implements Comparable {
        public final int duration;
        public final File filePath;
        public final Date date;

        public RecordAudioFile(File filePath, int duration, Date date) {
            this.filePath = filePath;
            this.duration = duration;
            this.date = date;
        }

        @Override
        public int compareTo(Object o) {
            return -date.compareTo(((RecordAudioFile) o).date);
        }
    }

    public interface RecordAudioListener {
    }
}
