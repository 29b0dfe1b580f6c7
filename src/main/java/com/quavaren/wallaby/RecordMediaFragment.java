/*
 * Shows a screen where the user adds photos or videos from the gallery or camera, keeps them in a
 * local SQLite table and lists them newest first with preview, share and swipe-to-delete. Button
 * taps go through RecordMediaClickListener to the gallery picker or startCapture; results return
 * in onActivityResult (request 1943 gallery, 1984 camera) or, for a photo written into a temp
 * file, through a media scan, and each becomes a RecordMediaItem stored by AddItemTask. On Android
 * 10 and later, content from other providers is first copied into a FileProvider file. Each
 * finished add or delete restarts loader 0 so RecordMediaItemLoader rereads the table and refills
 * the adapter.
 */
package com.quavaren.wallaby;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.quavaren.loader.CompleteAsyncTaskLoader;
import com.quavaren.wallaby.databinding.FragmentRecordMediaV5Binding;
import com.quavaren.wallaby.feature.RecordMedia;
import com.quavaren.wallaby.util.RecyclerItemTouchHelper;
import com.jacobsmedia.view.AlertDialogFragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class RecordMediaFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<List<RecordMediaFragment.RecordMediaItem>> {

    /**
     * Prefix for temp file names, 15 characters long; File.createTempFile adds its own random
     * part, so two files made in the same second still get distinct names.
     */
    public static final SimpleDateFormat FILE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

    /**
     * Captures the last word after a slash in a MIME type: "video/mp4" gives "mp4", used as
     * ".mp4". A subtype with non-word characters such as "image/svg+xml" fails the match and takes
     * the fallback in checkLocalFileAndUri, which yields ".svg_xml".
     */
    public static final Pattern TYPE_PATTERN = Pattern.compile("^.+/(\\w+)$");

    /**
     * Feature configuration parsed from the arguments in onCreateView; it is non-null after that
     * call, since a missing one throws there.
     */
    public RecordMedia _feature;
    public RecordMediaAdapter adapter;

    /**
     * Created in onActivityCreated and closed in onDestroy; the loader and both tasks use this one
     * instance.
     */
    public RecordMediaSqlHelper _sqlHelper;

    /**
     * Set when the camera permission is refused; onResume consumes it to show the settings
     * snackbar once.
     */
    public boolean _wasPermissionDenied = false;
    /**
     * Package name plus ".fileprovider". It must name a FileProvider the app declares or
     * getUriForFile throws IllegalArgumentException, which each caller catches;
     * checkLocalFileAndUri also uses it to tell this app's URIs from foreign ones.
     */
    public String _contentAuthority;
    /**
     * App-specific external Pictures directory where camera temp photos and local copies are
     * created.
     */
    public File filePath;
    /**
     * Temp file the camera app writes a photo into. It survives process death through
     * onSaveInstanceState, and it is deleted and cleared whenever the capture fails, is cancelled
     * or returns its own URI.
     */
    public File _cameraFile;

    public int highlightColor;
    public ColorStateList buttonColorStateList;
    public ColorStateList buttonTextColor;

    /**
     * Item most recently handed to AddItemTask; RecordMediaScanListener also writes it.
     */
    public RecordMediaItem _lastItem;

    public FragmentRecordMediaV5Binding binding;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this._contentAuthority = context.getPackageName() + ".fileprovider";
        filePath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A photo capture pending when the process was killed still writes into its file.
        if (savedInstanceState != null && savedInstanceState.getString("cameraFile") != null) {
            _cameraFile = new File(savedInstanceState.getString("cameraFile"));
        }

        // The divider and swipe handling need a context; the adapter and loader below are set up
        // either way.
        if (getContext() != null) {
            Drawable divider = getContext().getDrawable(R.drawable.divider);
            if (divider != null) {
                DividerItemDecoration decoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
                decoration.setDrawable(divider);
                binding.recordMediaList.addItemDecoration(decoration);
            }

            // A swipe removes the row from the adapter's list at once and deletes it by id in the
            // background; the delete's completion restarts the loader, which replaces the list
            // with what the table holds.
            RecyclerItemTouchHelper itemTouchHelper = new RecyclerItemTouchHelper(getContext()) {
                @Override
                public void onSwiped(@NonNull final RecyclerView.ViewHolder viewHolder) {
                    int position = viewHolder.getBindingAdapterPosition();
                    RecordMediaItem item = adapter.items.remove(position);
                    new DeleteItemTask(_sqlHelper, new RecordMediaTaskCompleteListener(RecordMediaFragment.this, 2))
                            .execute(item);
                    adapter.notifyItemRemoved(position);
                }
            };
            new ItemTouchHelper(itemTouchHelper).attachToRecyclerView(binding.recordMediaList);
        }

        // Database name and schema version 2; raising the version runs onUpgrade, which drops and
        // recreates the table and so discards every saved item.
        _sqlHelper = new RecordMediaSqlHelper(getContext(), "RecordMediaDatabase", null, 2);

        adapter = new RecordMediaAdapter();
        binding.recordMediaList.setAdapter(adapter);

        // Loader 0 reads the table on a background thread and onLoadFinished fills the adapter;
        // the same id is restarted after every add or delete.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_record_media_v5, container, false);
        binding = FragmentRecordMediaV5Binding.bind(view);
        // Returning true consumes every touch on the root, so taps do not fall through to views
        // beneath this fragment.
        binding.getRoot().setOnTouchListener((v, event) -> true);
        // The feature must arrive as a parcelable argument under this key; without it the screen
        // cannot be built, so it fails at once.
        _feature = getArguments() != null ? getArguments().getParcelable("com.quavaren.wallaby.feature") : null;
        if (_feature == null)
            throw new RuntimeException("Missing data");

        int foregroundColor = _feature._foregroundColor;
        highlightColor = _feature._colors._highlight;

        // Icon tint states: disabled, pressed and selected take the feature's button text colors
        // for those states, falling back to the foreground color. ColorStateList uses the first
        // state set that matches, so the empty catch-all set must stay last.
        int[] colors = new int[4];
        ColorStateList buttonTextColorList = _feature._buttonTextColor;
        colors[0] = buttonTextColorList.getColorForState(new int[]{-android.R.attr.state_enabled}, _feature._foregroundColor);
        colors[1] = buttonTextColorList.getColorForState(new int[]{android.R.attr.state_pressed}, _feature._foregroundColor);
        colors[2] = buttonTextColorList.getColorForState(new int[]{android.R.attr.state_selected}, _feature._foregroundColor);
        colors[3] = _feature._foregroundColor;

        int[][] states = new int[4][];
        states[0] = new int[]{-android.R.attr.state_enabled};
        states[1] = new int[]{android.R.attr.state_pressed};
        states[2] = new int[]{android.R.attr.state_selected};
        states[3] = new int[]{};
        ColorStateList colorStateList = new ColorStateList(states, colors);
        ColorStateList backgroundColors = ColorStateList.valueOf(highlightColor);

        // Background tint for buttons from the feature's "button_" settings; the adapter also
        // passes it to each row as the name text color.
        buttonColorStateList = _feature.getSettingColorStateList("button_");
        buttonTextColor = _feature._buttonTextColor;

        binding.getRoot().setBackgroundColor(_feature._backgroundColor);

        binding.recordMediaTitle.setBackgroundColor(_feature._colors._titleBackground);
        binding.recordMediaTitle.setTextColor(_feature._colors._titleText);
        binding.recordMediaTitle.setText(_feature._name);
        binding.recordMediaTitle.setGravity(Gravity.BOTTOM | (_feature._titleAlignStart ? Gravity.START : Gravity.CENTER_HORIZONTAL));

        if (!TextUtils.isEmpty(_feature._directions)) {
            binding.recordMediaDirections.setText(_feature._directions);
            binding.recordMediaDirections.setTextColor(foregroundColor);
        }
        if (!TextUtils.isEmpty(_feature._disclaimer)) {
            binding.recordMediaDisclaimer.setText(_feature._disclaimer);
            binding.recordMediaDisclaimer.setTextColor(foregroundColor);
        }

        // With neither example URL set, action 0 would do nothing, so the button is hidden.
        if (TextUtils.isEmpty(_feature._videoExample) && TextUtils.isEmpty(_feature._photoExample)) {
            binding.recordMediaPlayExampleButton.setVisibility(View.GONE);
        } else {
            binding.recordMediaPlayExampleButton.setTextColor(buttonTextColor);
            binding.recordMediaPlayExampleButton.setBackgroundTintList(buttonColorStateList);
        }

        binding.buttonRecordMediaGallery.setImageTintList(colorStateList);
        binding.buttonRecordMediaCamera.setImageTintList(colorStateList);

        binding.backgroundRecordMediaGallery.setImageTintList(backgroundColors);
        binding.backgroundRecordMediaCamera.setImageTintList(backgroundColors);

        // The camera button shows only when the device reports at least one camera.
        binding.buttonRecordMediaCamera.setVisibility(requireContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) ? View.VISIBLE : View.GONE);

        binding.recordMediaList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        binding.recordMediaList.setHasFixedSize(true);

        // Codes 0, 1 and 2 select example, gallery and capture in RecordMediaClickListener.
        binding.recordMediaPlayExampleButton.setOnClickListener(new RecordMediaClickListener(this, 0));
        binding.buttonRecordMediaGallery.setOnClickListener(new RecordMediaClickListener(this, 1));
        binding.buttonRecordMediaCamera.setOnClickListener(new RecordMediaClickListener(this, 2));
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // camera permission request
        if (requestCode == 246) {
            // An empty grantResults array, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCapture();
            } else {
                // Only flagged here; the snackbar is shown from onResume, once the fragment is
                // back in front after the permission dialog.
                _wasPermissionDenied = true;
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the path is saved; onActivityCreated rebuilds the File from it.
        if (_cameraFile != null) {
            outState.putString("cameraFile", _cameraFile.getPath());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (_wasPermissionDenied) {
            // Cleared before use so the snackbar is not shown again on later resumes.
            _wasPermissionDenied = false;
            // Opens this app's system settings page so the user can grant the camera permission by
            // hand; the flags keep that page out of history and recents.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + requireContext().getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                    .addCategory(Intent.CATEGORY_DEFAULT);
            Snackbar snackbar = Snackbar.make(binding.buttonRecordMediaGallery,
                    getString(R.string.permission_denied, getString(R.string.camera)), Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.settings, v -> startActivity(intent));
            snackbar.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1943: picked from the gallery, 1984: captured with the camera
        if (requestCode == 1943) {
            String mimeType = null;
            if (getContext() != null && data != null && data.getData() != null) {
                mimeType = getContext().getContentResolver().getType(data.getData());
                // The pick is kept only if its resolved MIME type is an image with photos enabled
                // or a video with videos enabled; for example a video picked while only photos are
                // enabled shows the unsupported alert and adds nothing.
                if (mimeType == null || (!(_feature._savePhotos && mimeType.startsWith("image/")) && !(_feature._saveVideos && mimeType.startsWith("video/")))) {
                    AlertDialogFragment.newInstance(0, R.string.media_type_not_supported, false)
                            .show(getChildFragmentManager(), "alert");
                    return;
                }
            }
            // mimeType stays null when the context, intent or URI is missing. An OK result in that
            // state fails this test and reaches the error alert below, because RESULT_OK is not
            // RESULT_CANCELED; only a cancel stays silent.
            if (resultCode == RESULT_OK && data != null && mimeType != null) {
                if (mimeType.startsWith("video/")) {
                    Context context = getContext();
                    Uri uri = data.getData();
                    Date date = new Date();

                    // MediaPlayer reports length in milliseconds, and integer division turns
                    // 95,400 ms into 95 s. If the player cannot open the URI, create returns null
                    // and the duration stays 0.
                    MediaPlayer player = MediaPlayer.create(context, uri);
                    int duration = 0;
                    if (player != null) {
                        duration = player.getDuration() / 1000;
                        player.release();
                    }
                    _lastItem = new RecordMediaItem(uri, mimeType, duration, date);
                } else {
                    _lastItem = new RecordMediaItem(data.getData(), mimeType, new Date());
                }

                // A non-null result means the content is to be copied into a local file, so the
                // task also gets a resolver to read the source; otherwise it stores the original
                // URI.
                LocalFileAndUri localFileAndUri = checkLocalFileAndUri(_lastItem);
                new AddItemTask(_sqlHelper,
                        localFileAndUri,
                        localFileAndUri != null ? requireContext().getContentResolver() : null,
                        new RecordMediaTaskCompleteListener(this, 2))
                        .execute(_lastItem);
            } else if (resultCode != RESULT_CANCELED) {
                AlertDialogFragment.newInstance(0, R.string.error_video, false)
                        .show(getChildFragmentManager(), "alert");
            }
        } else if (requestCode == 1984) {
            String mimeType = null;
            // Same type check as for a gallery pick, applied only when the camera returned a URI.
            if (getContext() != null && data != null && data.getData() != null) {
                mimeType = getContext().getContentResolver().getType(data.getData());
                if (mimeType == null || (!(_feature._savePhotos && mimeType.startsWith("image/")) && !(_feature._saveVideos && mimeType.startsWith("video/")))) {
                    AlertDialogFragment.newInstance(0, R.string.media_type_not_supported, false)
                            .show(getChildFragmentManager(), "alert");
                    return;
                }
            }

            Log.d("RecordMediaFragment", "onActivityResult camera: " + (data != null ? data.getData() : "null") + " " + mimeType);
            if (resultCode == RESULT_OK) {
                // A returned URI means the camera app stored the media itself, so the pending
                // photo temp file goes unused and is deleted.
                if (data != null && data.getData() != null) {
                    if (_cameraFile != null) {
                        _cameraFile.delete();
                        _cameraFile = null;
                    }

                    Context context = getContext();
                    Uri uri = data.getData();
                    String type = requireContext().getContentResolver().getType(data.getData());
                    Date date = new Date();
                    // Duration is read as for a gallery video; the item is built with the video
                    // constructor, so isPhoto is false here whatever the type.
                    MediaPlayer player = MediaPlayer.create(context, uri);
                    int duration = 0;
                    if (player != null) {
                        duration = player.getDuration() / 1000;
                        player.release();
                    }
                    _lastItem = new RecordMediaItem(uri, type, duration, date);

                    LocalFileAndUri localFileAndUri = checkLocalFileAndUri(_lastItem);
                    new AddItemTask(_sqlHelper,
                            localFileAndUri,
                            localFileAndUri != null ? requireContext().getContentResolver() : null,
                            new RecordMediaTaskCompleteListener(this, 0))
                            .execute(_lastItem);
                } else if (_cameraFile != null) {
                    // No URI but a pending photo file: the camera wrote into EXTRA_OUTPUT.
                    // Scanning registers the file with the media store, and
                    // RecordMediaScanListener adds the item from the scan callback.
                    MediaScannerConnection.scanFile(getContext(), new String[]{_cameraFile.toString()}, null, new RecordMediaScanListener(this));
                } else {
                    // A video capture that returned no URI left nothing to add.
                    AlertDialogFragment.newInstance(0, R.string.error_camera, false)
                            .show(getChildFragmentManager(), "alert");
                }
            } else {
                // On failure or cancel the unused temp file is removed; only a real error, not a
                // cancel, shows an alert.
                if (_cameraFile != null) {
                    _cameraFile.delete();
                    _cameraFile = null;
                }
                if (resultCode != RESULT_CANCELED) {
                    AlertDialogFragment.newInstance(0, R.string.error_camera, false)
                            .show(getChildFragmentManager(), "alert");
                }
            }
        }
    }

    @NonNull
    @Override
    public Loader<List<RecordMediaItem>> onCreateLoader(int id, @Nullable Bundle args) {
        // The loader reads through the same helper the tasks write through.
        return new RecordMediaItemLoader(getContext(), _sqlHelper);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<RecordMediaItem>> loader, List<RecordMediaItem> items) {
        adapter.setItems(items);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<RecordMediaItem>> loader) {
        // Passing null empties the adapter's list but keeps the list object.
        adapter.setItems(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_sqlHelper != null) {
            // The helper lives as long as the fragment, not its view. The tasks and the loader
            // share its one database, so only this closes it.
            _sqlHelper.close();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The binding holds the view hierarchy; dropping it lets the destroyed views be released,
        // so code running after this must not use binding.
        binding = null;
    }

    /**
     * Builds a photo intent, a video intent or both from the feature flags and starts one of them
     * under request 1984; when neither can be built it shows an alert.
     */
    public void startCapture() {
        Intent cameraIntent = null;
        if (_feature._savePhotos) {
            // mkdirs does nothing when the directory exists; its result is not checked, so a
            // failure surfaces as an IOException from createTempFile below.
            filePath.mkdirs();
            Log.d("RecordMediaFragment", "FILE_PATH " + filePath.getAbsolutePath() + " exists: " + filePath.exists());
            try {
                Log.d("RecordMediaFragment", "temp file for camera photo: " + FILE_DATE_FORMAT.format(new Date()) + " .jpg " + filePath);

                // The camera app writes the full-size photo into this file through the
                // FileProvider URI below, which is why write permission is granted on the intent.
                _cameraFile = File.createTempFile(FILE_DATE_FORMAT.format(new Date()), ".jpg", filePath);

                Uri cameraFileUri = FileProvider.getUriForFile(requireContext(), _contentAuthority, _cameraFile);
                Log.d("RecordMediaFragment", "cameraFileUri = " + cameraFileUri.toString());

                cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraFileUri);
                cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (IOException | IllegalArgumentException e) {
                Log.e("RecordMediaFragment", "Error creating temp file for camera photo: " + e.getMessage(), e);
                if (_cameraFile != null) {
                    _cameraFile.delete();
                    _cameraFile = null;
                }
            }
        }

        Intent videoIntent = null;
        if (_feature._saveVideos) {
            videoIntent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
            // Recording limit in seconds, taken from the feature.
            videoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, _feature._duration);
        }

        if (cameraIntent != null) {
            if (videoIntent != null) {
                // Both enabled: the chooser lists the photo intent with the video intent added as
                // an extra choice, and either result comes back under 1984.
                Intent chooserIntent = Intent.createChooser(cameraIntent, getString(R.string.record_media_capture));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{videoIntent});
                try {
                    startActivityForResult(chooserIntent, 1984);
                } catch (ActivityNotFoundException e) {
                    // The capture never started, so the temp file made for it is removed.
                    if (_cameraFile != null) {
                        _cameraFile.delete();
                        _cameraFile = null;
                    }
                    AlertDialogFragment.newInstance(0, R.string.camera_not_available, false)
                            .show(getChildFragmentManager(), "alert");
                }
            } else {
                try {
                    startActivityForResult(cameraIntent, 1984);
                } catch (ActivityNotFoundException e) {
                    if (_cameraFile != null) {
                        _cameraFile.delete();
                        _cameraFile = null;
                    }
                    AlertDialogFragment.newInstance(0, R.string.camera_not_available, false)
                            .show(getChildFragmentManager(), "alert");
                }
            }
        } else if (videoIntent != null) {
            try {
                startActivityForResult(videoIntent, 1984);
            } catch (ActivityNotFoundException e) {
                AlertDialogFragment.newInstance(0, R.string.camera_not_available, false)
                        .show(getChildFragmentManager(), "alert");
            }
        } else {
            // Reached when photos are disabled or their temp file failed, and videos are disabled.
            AlertDialogFragment.newInstance(0, R.string.record_media_capture_not_supported, false)
                    .show(getChildFragmentManager(), "alert");
        }
    }

    /**
     * Pairs a new local temp file with the FileProvider URI that points at it; AddItemTask copies
     * the bytes into file and stores uri.
     */
    public static class LocalFileAndUri {
        public final Uri uri;
        public final File file;

        public LocalFileAndUri(Uri uri, File file) {
            this.uri = uri;
            this.file = file;
        }
    }

    // On Android 10 and later, media from other providers gets a local copy shared through the FileProvider.
    @Nullable
    public LocalFileAndUri checkLocalFileAndUri(@NonNull RecordMediaItem item) {
        // Items already under this app's authority, such as camera photos shared through the
        // FileProvider, need no copy. Null is returned for them, below Android 10, and when the
        // file cannot be made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && item.uri != null && !_contentAuthority.equals(item.uri.getAuthority())) {
            Uri uri = item.uri;
            String type = item.type;
            Log.d("RecordMediaFragment", "checkLocalFileAndUri: " + type + " - " + uri);

            String extension = null;
            // Example: "image/jpeg" matches and gives ".jpeg".
            Matcher matcher = TYPE_PATTERN.matcher(type);
            if (matcher.matches()) {
                extension = "." + matcher.group(1);
            } else {
                String[] split = type.split("/");
                extension = "." + split[split.length - 1].replaceAll("\\W", "_");
            }

            File file = null;
            try {
                // The file is created empty here; AddItemTask fills it later on its background
                // thread.
                file = File.createTempFile(FILE_DATE_FORMAT.format(new Date()), extension, filePath);
                Uri result = FileProvider.getUriForFile(requireContext(), _contentAuthority, file);
                Log.d("RecordMediaFragment", "checkLocalFileAndUri Result: " + file.getPath() + " - " + result);
                return new LocalFileAndUri(result, file);
            } catch (IOException | IllegalArgumentException e) {
                Log.e("RecordMediaFragment", "Error creating local file", e);
                if (file != null) {
                    file.delete();
                }
            }
        }
        return null;
    }

    /**
     * One saved photo or video; id is 0 until AddItemTask stores the row id that insert returns.
     */
    public static class RecordMediaItem implements Comparable<RecordMediaItem> {
        public final Uri uri;
        public final String type;
        public final int duration;
        public final Date date;
        public final boolean isPhoto;
        public long id = 0L;

        public RecordMediaItem(Uri uri, String type, Date date) {
            this.uri = uri;
            this.type = type;
            this.duration = 0;
            this.date = date;
            this.isPhoto = true;
        }

        /**
         * Video constructor: duration is in whole seconds and isPhoto is false.
         */
        public RecordMediaItem(Uri uri, String type, int duration, Date date) {
            this.uri = uri;
            this.type = type;
            this.duration = duration;
            this.date = date;
            this.isPhoto = false;
        }

        /**
         * Used when reading rows back and when AddItemTask swaps in the local URI.
         */
        public RecordMediaItem(long id, Uri uri, String type, int duration, Date date, boolean isPhoto) {
            this.id = id;
            this.uri = uri;
            this.type = type;
            this.duration = duration;
            this.date = date;
            this.isPhoto = isPhoto;
        }

        @Override
        public int compareTo(RecordMediaItem item) {
            // Negated so sorting puts newer dates first, matching the loader's DESC order.
            return -1 * date.compareTo(item.date);
        }
    }

    @SuppressWarnings("SameParameterValue")
    public static class RecordMediaSqlHelper extends SQLiteOpenHelper implements BaseColumns {

        private static final String TABLE_NAME = "items";
        private static final String COLUMN_URI = "uri";
        private static final String COLUMN_TYPE = "type";
        private static final String COLUMN_DURATION = "duration";
        private static final String COLUMN_DATE = "date";
        private static final String COLUMN_PHOTO = "photo";

        public RecordMediaSqlHelper(@Nullable Context context, @Nullable String name, @Nullable SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Column order matters: the loader reads columns by index 0 to 5 in this order, and
            // date holds epoch milliseconds.
            db.execSQL("CREATE TABLE " + TABLE_NAME +
                    "(" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " " + COLUMN_URI + " TEXT," +
                    COLUMN_TYPE + " TEXT," +
                    COLUMN_DURATION + " INTEGER," +
                    COLUMN_DATE + " INTEGER," +
                    COLUMN_PHOTO + " INTEGER" +
                    ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops every saved row and recreates the same schema.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            db.execSQL("CREATE TABLE " + TABLE_NAME +
                    "(" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " " + COLUMN_URI + " TEXT," +
                    COLUMN_TYPE + " TEXT," +
                    COLUMN_DURATION + " INTEGER," +
                    COLUMN_DATE + " INTEGER," +
                    COLUMN_PHOTO + " INTEGER" +
                    ")");
        }
    }

    public interface TaskCompleteListener {
        void onTaskComplete(boolean success);
    }

    /**
     * Runs the optional copy and the insert on a background thread, then reports success or
     * failure to its listener on the main thread.
     */
    public static class AddItemTask extends AsyncTask<RecordMediaItem, Void, Boolean> {

        public final RecordMediaSqlHelper _sqlHelper;
        public final TaskCompleteListener _listener;
        public final LocalFileAndUri localFileAndUri;
        public final ContentResolver contentResolver;

        public AddItemTask(RecordMediaSqlHelper sqlHelper, @Nullable LocalFileAndUri localFileAndUri, @Nullable ContentResolver contentResolver, @Nullable TaskCompleteListener taskCompleteListener) {
            this._sqlHelper = sqlHelper;
            this._listener = taskCompleteListener;
            this.localFileAndUri = localFileAndUri;
            this.contentResolver = contentResolver;
        }

        @Override
        public Boolean doInBackground(RecordMediaItem... items) {
            RecordMediaItem item = items[0];

            // copy the content into the local file before saving its FileProvider URI
            if (localFileAndUri != null && contentResolver != null && item.uri != null) {
                // try-with-resources closes the sink, source and stream in reverse order; a null
                // stream gives a null source, which it skips closing.
                try (InputStream is = contentResolver.openInputStream(item.uri);
                     Source source = is != null ? Okio.source(is) : null;
                     BufferedSink fileSink = Okio.buffer(Okio.sink(localFileAndUri.file))) {
                    long size = 0L;
                    if (source != null) {
                        long read;
                        // Each pass moves up to 8192 bytes into the sink's buffer and writes out
                        // complete segments, so memory stays bounded; read returns -1 at end of
                        // stream.
                        while ((read = source.read(fileSink.buffer(), 8192L)) != -1) {
                            size += read;
                            fileSink.emitCompleteSegments();
                        }
                        Log.d("RecordMediaFragment", "AddItemTask copied " + size + " bytes");
                        // Only a finished copy replaces the item with one pointing at the local
                        // URI; the id set below then lands on this new object, not on the caller's
                        // item.
                        item = new RecordMediaItem(item.id, localFileAndUri.uri, item.type, item.duration, item.date, item.isPhoto);
                    } else {
                        Log.d("RecordMediaFragment", "AddItemTask null content");
                        // Nothing could be opened to read, so no row is written.
                        return false;
                    }
                } catch (IOException e) {
                    Log.e("RecordMediaFragment", "Error copying to local file", e);
                    // A failed copy removes the partial file and writes no row.
                    localFileAndUri.file.delete();
                    return false;
                }
            }
            boolean result = false;
            try {
                SQLiteDatabase db = _sqlHelper.getWritableDatabase();
                ContentValues values = new ContentValues(5);
                values.put(RecordMediaSqlHelper.COLUMN_URI, item.uri.toString());
                values.put(RecordMediaSqlHelper.COLUMN_TYPE, item.type);
                values.put(RecordMediaSqlHelper.COLUMN_DURATION, item.duration);
                values.put(RecordMediaSqlHelper.COLUMN_DATE, item.date.getTime());
                values.put(RecordMediaSqlHelper.COLUMN_PHOTO, item.isPhoto ? 1 : 0);
                // The new row id is kept on the item.
                item.id = db.insert(RecordMediaSqlHelper.TABLE_NAME, null, values);
                result = true;
            } catch (SQLiteException sqle) {
                Log.e("com.quavaren.wallaby.RecordMediaFragment$RecordMediaSqlHelper", "SQLite Exception adding item: " + sqle.getMessage(), sqle);
            }
            return result;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // onPostExecute runs on the main thread, so the listener may restart the loader.
            if (_listener != null) {
                _listener.onTaskComplete(result);
            }
        }
    }

    public static class DeleteItemTask extends AsyncTask<RecordMediaItem, Void, Boolean> {

        public final RecordMediaSqlHelper _sqlHelper;
        public final TaskCompleteListener _listener;

        public DeleteItemTask(RecordMediaSqlHelper sqlHelper, @Nullable TaskCompleteListener taskCompleteListener) {
            this._sqlHelper = sqlHelper;
            this._listener = taskCompleteListener;
        }

        @Override
        public Boolean doInBackground(RecordMediaItem... items) {
            RecordMediaItem item = items[0];
            boolean result = false;
            try {
                SQLiteDatabase db = _sqlHelper.getWritableDatabase();
                // Rows are matched by primary key; an item whose id is still 0 matches nothing,
                // since AUTOINCREMENT ids start at 1.
                db.delete(RecordMediaSqlHelper.TABLE_NAME, RecordMediaSqlHelper._ID + " = " + item.id, null);
                result = true;
            } catch (SQLiteException sqle) {
                Log.e("com.quavaren.wallaby.RecordMediaFragment$RecordMediaSqlHelper", "SQLite Exception deleting item: " + sqle.getMessage(), sqle);
            }
            return result;
        }

        @Override
        public void onPostExecute(Boolean result) {
            if (_listener != null) {
                _listener.onTaskComplete(result);
            }
        }
    }

    public static class RecordMediaItemLoader extends CompleteAsyncTaskLoader<List<RecordMediaItem>> {

        public final RecordMediaSqlHelper _sqlHelper;

        public RecordMediaItemLoader(@NonNull Context context, @NonNull RecordMediaSqlHelper sqlHelper) {
            super(context);
            _sqlHelper = sqlHelper;
        }

        @Override
        public List<RecordMediaItem> loadInBackground() {
            ArrayList<RecordMediaItem> items = new ArrayList<>();
            try {
                SQLiteDatabase db = _sqlHelper.getReadableDatabase();
                // Newest first by stored epoch milliseconds.
                Cursor cursor = db.rawQuery("SELECT * FROM " + RecordMediaSqlHelper.TABLE_NAME
                        + " ORDER BY " + RecordMediaSqlHelper.COLUMN_DATE + " DESC", null);
                // moveToFirst is false for an empty table, which leaves the list empty.
                if (cursor.moveToFirst()) {
                    do {
                        // Columns are read by position, which relies on the CREATE TABLE order;
                        // photo is true only for a stored 1.
                        items.add(new RecordMediaItem(cursor.getLong(0), Uri.parse(cursor.getString(1)),
                                cursor.getString(2), cursor.getInt(3), new Date(cursor.getLong(4)),
                                cursor.getInt(5) == 1));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (SQLiteException sqle) {
                // The items read so far are returned, so a failed query yields an empty list
                // rather than null.
                Log.e("com.quavaren.wallaby.RecordMediaFragment$RecordMediaSqlHelper", "SQLite Exception getting items: " + sqle.getMessage(), sqle);
            }
            return items;
        }
    }

    public static class RecordMediaHolder extends RecyclerView.ViewHolder {

        public final TextView name;
        public final ImageView previewButton;

        public RecordMediaHolder(View view, int backgroundColor, StateListDrawable buttonBackground, ColorStateList nameTextColor, ColorStateList buttonTextColor, RecordMediaListener listener) {
            super(view);
            name = view.findViewById(R.id.media_name);
            previewButton = view.findViewById(R.id.media_preview_button);
            // The view with the media_delete_button id serves as the share button; action 1 of
            // RecordMediaHolderClickListener shares the item.
            TextView shareButton = view.findViewById(R.id.media_delete_button);
            view.setBackgroundColor(backgroundColor);
            name.setTextColor(nameTextColor);
            shareButton.setTextColor(buttonTextColor);
            shareButton.setBackground(buttonBackground);
            // The adapter always passes its listener, so both buttons get wired there.
            if (listener != null) {
                previewButton.setOnClickListener(new RecordMediaHolderClickListener(this, listener, 0));
                shareButton.setOnClickListener(new RecordMediaHolderClickListener(this, listener, 1));
            }
        }
    }

    /**
     * Lets row click listeners reach the adapter's current item list and the fragment.
     */
    public interface RecordMediaListener {

        RecordMediaFragment.RecordMediaAdapter getAdapter();

        RecordMediaFragment getFragment();
    }

    /**
     * Inner class so it can read the fragment's colors and feature when rows are created and scope
     * Glide requests to the fragment.
     */
    public class RecordMediaAdapter extends RecyclerView.Adapter<RecordMediaHolder> {

        public final SimpleDateFormat dateFormat;
        public ArrayList<RecordMediaItem> items;
        public final RecordMediaListener listener;

        public RecordMediaAdapter() {
            // Row titles show the item's date in the device locale, without the time.
            dateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
            listener = new RecordMediaListener() {
                @Override
                public RecordMediaAdapter getAdapter() {
                    return RecordMediaAdapter.this;
                }

                @Override
                public RecordMediaFragment getFragment() {
                    return RecordMediaFragment.this;
                }
            };
        }

        @NonNull
        @Override
        public RecordMediaHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_record_media_v3, parent, false);
            // Reads the fragment's colors as each row is created, so onCreateView must have set
            // them before any row inflates.
            return new RecordMediaHolder(view, highlightColor, _feature.getSettingStateListDrawable(), buttonColorStateList, buttonTextColor, listener);
        }

        @Override
        public void onBindViewHolder(@NonNull RecordMediaHolder holder, int position) {
            RecordMediaItem item = items.get(position);
            String title = dateFormat.format(item.date);
            holder.name.setText(title);

            // Loads a center-cropped preview of the item's URI; Glide scopes the request to the
            // fragment's lifecycle.
            Glide.with(RecordMediaFragment.this).load(item.uri).centerCrop().into(holder.previewButton);
        }

        @Override
        public int getItemCount() {
            // items is null until the first load delivers a list.
            return items != null ? items.size() : 0;
        }

        /**
         * Copies into the adapter's own list, creating it on the first non-null load; a null
         * argument clears it. notifyDataSetChanged then rebinds every row.
         */
        private void setItems(List<RecordMediaItem> items) {
            if (this.items != null) {
                this.items.clear();
                if (items != null) {
                    this.items.addAll(items);
                }
            } else if (items != null) {
                this.items = new ArrayList<>(items);
            }
            notifyDataSetChanged();
        }
    }
}
