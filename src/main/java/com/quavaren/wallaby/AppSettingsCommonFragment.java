/*
 * Builds the settings list from the host's push state and the "settings" preferences, keeping each
 * switch as "on" or absent in _settingValues. SettingsAdapter builds rows from that map, and a
 * turned switch calls onSwitchChanged. That method stores the value, writes the matching
 * preference, handles push and the notification permission, then broadcasts. Subclasses provide
 * the topic row's content through four abstract hooks, and initializePush runs only after the view
 * exists.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jacobsmedia.view.ListDialogFragment;
import com.quavaren.wallaby.databinding.FragmentAppSettingsBinding;
import com.quavaren.wallaby.databinding.ListItemSettingBinding;
import com.quavaren.wallaby.feature.AppSettingsCommon.SettingType;
import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureSupportInterface;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The app settings screen: one row per AppSettingsCommon.SettingType. Switch rows ("on" in
 * _settingValues) are kept in the "settings" preferences under the keys the screens that use them
 * read, and each change is broadcast with AppSettingsCommon.broadcastSettingChange. Push rows show
 * only when the app has a push provider; the topic row also needs topics (subclass).
 */
public abstract class AppSettingsCommonFragment extends Fragment
        implements ListDialogFragment.ListDialogFragmentMultiChoiceListener {

    /**
     * A Parcelable Feature whose colours paint the screen; without it the text is black on white.
     */
    public static final String ARG_FEATURE = "com.quavaren.wallaby.FEATURE";
    public static final String PREF_AUTOPLAY_AUDIO = "com.quavaren.wallaby.AUDIO_AUTO_PLAY";
    public static final String PREF_AUTOPLAY_VIDEO = "com.quavaren.wallaby.VideoActivity.AUTO_PLAY";
    // WeatherFragment's WEATHER_ENABLED and WEATHER_CELSIUS
    public static final String PREF_WEATHER_ENABLED = "com.quavaren.wallaby.WEATHER_ENABLED";
    public static final String PREF_WEATHER_CELSIUS = "com.quavaren.wallaby.WEATHER_CELSIUS";

    /**
     * The attached activity, cast in onAttach.
     */
    public FeatureSupportInterface _featureSupport;
    public SettingsAdapter _adapter;
    /**
     * A type maps to "on" when its switch is on and is absent when off; other values are not
     * written here.
     */
    public final Map<SettingType, String> _settingValues = new EnumMap<>(SettingType.class);
    public SharedPreferences _sharedPreferences;
    /**
     * Null between onDestroyView and the next onCreateView.
     */
    public FragmentAppSettingsBinding binding;

    // Asks for POST_NOTIFICATIONS after push was turned on; a refusal turns push off again.
    public final ActivityResultLauncher<String> _notificationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) {
                    _settingValues.put(SettingType.PUSH_NOTIFICATIONS, "on");
                } else {
                    // A refused permission also turns push off in the host, so its state matches
                    // the switch.
                    _featureSupport.setPushMessagingEnabled(false);
                    _settingValues.remove(SettingType.PUSH_NOTIFICATIONS);
                }
                // Rebinding moves the push switch to the new value.
                _adapter.notifyDataSetChanged();
            });

    public static Bundle createArguments(Feature feature) {
        Bundle args = new Bundle(1);
        args.putParcelable(ARG_FEATURE, feature);
        return args;
    }

    /** Whether the topic row may show (the topics have loaded and are not empty). */
    public abstract boolean canShowPushSubscriptions();

    /** Every row's status view is passed here as it is bound, with the row's setting. */
    public abstract void connectStatusViewForSettingType(TextView statusTextView, SettingType settingType);

    /** Opens the topic choice. */
    public abstract void showPushSubscriptions();

    /** Starts following the push client; runs once the view exists. */
    public abstract void initializePush();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // An activity that does not implement FeatureSupportInterface throws ClassCastException
        // here.
        _featureSupport = (FeatureSupportInterface) context;
        _sharedPreferences = context.getSharedPreferences(WallabyCommonApplication.PREFS_SETTINGS, Context.MODE_PRIVATE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = FragmentAppSettingsBinding.inflate(inflater, container, false);
        // With no arguments the feature is null and the defaults below apply.
        Feature feature = getArguments() != null ? getArguments().getParcelable(ARG_FEATURE) : null;
        int textColor = feature != null ? feature._colors.getForegroundColor() : 0xFF000000;
        binding.getRoot().setBackgroundColor(feature != null ? feature._colors.getBackgroundColor() : 0xFFFFFFFF);

        // Push state comes from the host, not from the preferences.
        if (_featureSupport.isPushMessagingEnabled()) _settingValues.put(SettingType.PUSH_NOTIFICATIONS, "on");
        putSwitch(SettingType.AUTOPLAY_AUDIO, _sharedPreferences.getBoolean(PREF_AUTOPLAY_AUDIO, false));
        putSwitch(SettingType.AUTOPLAY_VIDEO, _sharedPreferences.getBoolean(PREF_AUTOPLAY_VIDEO, false));
        // Weather is on when the preference has never been written.
        putSwitch(SettingType.WEATHER, _sharedPreferences.getBoolean(PREF_WEATHER_ENABLED, true));
        // The unit falls back to the host's default, and true means Celsius.
        putSwitch(SettingType.WEATHER_UNIT, _sharedPreferences.getBoolean(PREF_WEATHER_CELSIUS,
                _featureSupport.isDefaultWeatherUnitCelcius()));

        // Push availability is fixed when the adapter is built, so it changes only with a new
        // view.
        _adapter = new SettingsAdapter(_featureSupport.hasPushMessaging(), textColor);
        binding.settingsList.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        binding.settingsList.setAdapter(_adapter);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so binding and _adapter already exist for the subclass.
        initializePush();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
        // A later onSwitchChanged or permission result uses this adapter.
        _adapter = null;
    }

    private void putSwitch(SettingType type, boolean on) {
        if (on) {
            _settingValues.put(type, "on");
        } else {
            // Off is stored as absence, which onBindViewHolder reads as unchecked.
            _settingValues.remove(type);
        }
    }

    /** A switch row was turned: keep it, tell the screens that use it, and act on push. */
    public void onSwitchChanged(SettingType type, boolean on) {
        // Stored first, so any rebinding triggered below already shows the new value.
        putSwitch(type, on);
        switch (type) {
            case PUSH_NOTIFICATIONS:
                _featureSupport.setPushMessagingEnabled(on);
                // Turning push on before topics exist leaves the topic row hidden; the subclass
                // must show it later.
                if (on && canShowPushSubscriptions()) {
                    _adapter.showPushSubscriptions();
                } else if (!on) {
                    _adapter.hidePushSubscriptions();
                }
                // On API 33 and later, push is enabled first, and the permission result may turn
                // it off again.
                if (on && Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(requireContext(),
                        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    _notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
                break;
            case AUTOPLAY_AUDIO:
                _sharedPreferences.edit().putBoolean(PREF_AUTOPLAY_AUDIO, on).apply();
                break;
            case AUTOPLAY_VIDEO:
                _sharedPreferences.edit().putBoolean(PREF_AUTOPLAY_VIDEO, on).apply();
                break;
            case WEATHER:
                _sharedPreferences.edit().putBoolean(PREF_WEATHER_ENABLED, on).apply();
                break;
            case WEATHER_UNIT:
                _sharedPreferences.edit().putBoolean(PREF_WEATHER_CELSIUS, on).apply();
                break;
            default:
                break;
        }
        // Broadcast for every type, including those with no preference of their own.
        AppSettingsCommon.broadcastSettingChange(requireContext(), type, on);
    }

    /** The setting rows, in SettingType order; the topic row only while shown. */
    public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.Holder> {
        private final boolean _hasPush;
        private final int _textColor;
        /**
         * Whether the topic row is included; it starts hidden.
         */
        private boolean _showSubscriptions;
        private final List<SettingType> _rows = new ArrayList<>();

        SettingsAdapter(boolean hasPush, int textColor) {
            _hasPush = hasPush;
            _textColor = textColor;
            buildRows();
        }

        /**
         * Rebuilt from the enum order each time. Without push both push types are dropped whatever
         * _showSubscriptions says; with push the topic row appears right after it only while
         * shown.
         */
        private void buildRows() {
            _rows.clear();
            for (SettingType type : SettingType.values()) {
                boolean isPush = type == SettingType.PUSH_NOTIFICATIONS || type == SettingType.PUSH_SUBSCRIPTIONS_WITH_STATUS;
                if (isPush && !_hasPush) continue;
                if (type == SettingType.PUSH_SUBSCRIPTIONS_WITH_STATUS && !_showSubscriptions) continue;
                _rows.add(type);
            }
        }

        public void showPushSubscriptions() {
            _showSubscriptions = true;
            buildRows();
            // A full refresh, because a row is inserted or removed in the middle of the list.
            notifyDataSetChanged();
        }

        public void hidePushSubscriptions() {
            _showSubscriptions = false;
            buildRows();
            notifyDataSetChanged();
        }

        public SettingType getSettingType(int position) {
            // Positions index the visible rows, not the enum ordinals, so they shift when the
            // topic row appears.
            return _rows.get(position);
        }

        @Override
        public int getItemCount() {
            return _rows.size();
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(ListItemSettingBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            SettingType type = _rows.get(position);
            ListItemSettingBinding row = holder.row;
            row.settingTitle.setTextColor(_textColor);
            row.settingStatus.setTextColor(_textColor);
            row.settingTitle.setText(titleFor(type));
            boolean isTopics = type == SettingType.PUSH_SUBSCRIPTIONS_WITH_STATUS;
            row.settingStatus.setVisibility(isTopics ? View.VISIBLE : View.GONE);
            row.settingStatus.setOnLongClickListener(null);
            // Both listeners are cleared before setChecked, so a recycled holder does not report
            // the new value against its previous row's type.
            row.settingSwitch.setOnCheckedChangeListener(null);
            row.settingSwitch.setVisibility(isTopics ? View.GONE : View.VISIBLE);
            // A missing value binds as unchecked.
            row.settingSwitch.setChecked("on".equals(_settingValues.get(type)));
            if (isTopics) {
                row.getRoot().setOnClickListener(v -> AppSettingsCommonFragment.this.showPushSubscriptions());
            } else {
                // A tap anywhere on the row toggles the switch, and the listener set below then
                // calls onSwitchChanged.
                row.getRoot().setOnClickListener(v -> row.settingSwitch.toggle());
                row.settingSwitch.setOnCheckedChangeListener((button, checked) -> onSwitchChanged(type, checked));
            }
            // Called for every row, including those whose status view is hidden.
            connectStatusViewForSettingType(row.settingStatus, type);
        }

        private int titleFor(SettingType type) {
            switch (type) {
                case PUSH_NOTIFICATIONS: return R.string.app_settings_push_notifications;
                case PUSH_SUBSCRIPTIONS_WITH_STATUS: return R.string.app_settings_push_subscriptions;
                case AUTOPLAY_AUDIO: return R.string.app_settings_autoplay_audio;
                case AUTOPLAY_VIDEO: return R.string.app_settings_autoplay_video;
                case WEATHER: return R.string.app_settings_weather;
                // The default branch gives WEATHER_UNIT's title, and also any type not listed.
                default: return R.string.app_settings_weather_unit;
            }
        }

        public class Holder extends RecyclerView.ViewHolder {
            public final ListItemSettingBinding row;

            Holder(ListItemSettingBinding row) {
                super(row.getRoot());
                this.row = row;
            }
        }
    }
}
