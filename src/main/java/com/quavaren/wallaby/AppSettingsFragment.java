/*
 * Shows push-notification topics from the Jacapush instance as part of the shared settings list,
 * along with their sync status. initializePush observes three LiveData streams for the view's
 * lifecycle: topics, subscription status and last topic sync time. Topic changes show or hide the
 * subscription row, and status or time changes redraw the status view passed in through
 * connectStatusViewForSettingType. showPushSubscriptions opens a multi-choice dialog, and the
 * dialog's answer returns through onListItemsSelected, which sends the changed topics to Jacapush.
 * The status LiveData fields stay null until initializePush has run.
 */
package com.quavaren.wallaby;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import androidx.lifecycle.LiveData;

import com.quavaren.push.Jacapush;
import com.quavaren.push.model.Status;
import com.quavaren.push.model.Topic;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.jacobsmedia.view.ListDialogFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AppSettingsFragment extends AppSettingsCommonFragment {

    /**
     * Latest topic list from Jacapush, null until the first emission; its iteration order fixes
     * the dialog positions that onListItemsSelected maps back to topics.
     */
    private List<Topic> _pushTopics;
    private TextView pushStatusTextView;
    private DateFormat pushStatusDateFormat;
    /**
     * Set only by initializePush, so it stays null when no JACAPUSH api is configured;
     * connectStatusViewForSettingType checks this before reading.
     */
    private LiveData<Status> pushSubscriptionStatus;
    private LiveData<Long> pushTopicTimestamp;

    @Override
    public boolean canShowPushSubscriptions() {
        return _pushTopics != null && !_pushTopics.isEmpty();
    }

    @Override
    public void connectStatusViewForSettingType(TextView statusTextView, AppSettingsCommon.SettingType settingType) {
        Log.d("AppSettingsF", "connectStatusViewForSettingType: " + settingType);

        if (settingType == AppSettingsCommon.SettingType.PUSH_SUBSCRIPTIONS_WITH_STATUS) {
            // Only one status view is tracked, so a later push-status view replaces an earlier
            // one.
            pushStatusTextView = statusTextView;
            // Long press copies the push diagnostics to the clipboard
            pushStatusTextView.setOnLongClickListener(v -> {
                final String infos = Jacapush.getInstance().getInfos();
                ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("push infos", infos));
                Log.d("AppSettingsF", "copied\n" + infos);
                return true;
            });

            // Fills the view at once from the current values instead of waiting for the next
            // LiveData change.
            if (pushSubscriptionStatus != null && pushTopicTimestamp != null) {
                updatePushStatus(pushSubscriptionStatus.getValue(), pushTopicTimestamp.getValue());
            }
        } else if (statusTextView == pushStatusTextView) {
            pushStatusTextView = null;
        }
    }

    @Override
    public void onListItemsSelected(ArrayList<Integer> checkedItems) {
        // checkedItems holds dialog positions, which match _pushTopics indexes because
        // showPushSubscriptions fills the dialog in the same order. Example: A subscribed and B
        // not, with checked = [1], sends A unsubscribed and B subscribed.
        ArrayList<Topic> updateTopics = new ArrayList<>(_pushTopics.size());

        int index = 0;
        for (Topic topic: _pushTopics) {
            boolean checked = checkedItems.contains(index);

            // A topic with a pending change is sent even when its state already matches, so the
            // dialog's choice overrides the change in flight.
            if ((topic.isSubscribed() != checked) || (topic.getPendingSubscribed() != null)) {
                updateTopics.add(topic.withSubscribed(checked));
            }

            index++;
        }

        // Skips the Jacapush call when nothing changed.
        if (!updateTopics.isEmpty()) {
            Jacapush.getInstance().updateSubscriptions(requireContext(), updateTopics);
        }
    }

    @Override
    public void showPushSubscriptions() {
        // A null or empty topic list gives 0, and then no dialog opens.
        final int count = _pushTopics != null ? _pushTopics.size() : 0;

        if (count > 0) {
            String[] items = new String[count];
            boolean[] checked = new boolean[count];

            int index = 0;

            for (Topic topic: _pushTopics) {
                items[index] = topic.getDisplayName();
                checked[index] = topic.isSubscribed();
                index++;
            }

            ListDialogFragment listDialogFragment = ListDialogFragment.newMultiChoiceInstance(R.string.app_settings, items, checked);
            // The checked positions come back through onListItemsSelected.
            listDialogFragment._multiChoiceListener = this;
            listDialogFragment.show(getChildFragmentManager(), "list");
        }
    }

    @Override
    public void initializePush() {
        if (_featureSupport.getApiOfType(ApiType.JACAPUSH) != null) {
            final Jacapush jacapush = Jacapush.getInstance();

            // Observers are bound to the view lifecycle, so they stop when the view is destroyed.
            jacapush.getTopics().observe(getViewLifecycleOwner(), topics -> {
                _pushTopics = topics;

                if (_adapter != null) {
                    // The row is shown only when topics exist and push messaging is enabled;
                    // otherwise it is hidden.
                    if ((_pushTopics != null) && (!_pushTopics.isEmpty()) && (_featureSupport.isPushMessagingEnabled())) {
                        _adapter.showPushSubscriptions();
                    } else {
                        _adapter.hidePushSubscriptions();
                    }
                }
            });

            pushSubscriptionStatus = jacapush.getSubscriptionStatus();
            pushTopicTimestamp = jacapush.getLastTopicSync();

            // Each observer reads the other stream's current value, so the text always reflects
            // both status and sync time.
            pushSubscriptionStatus.observe(getViewLifecycleOwner(), pushStatus -> {
                updatePushStatus(pushStatus, pushTopicTimestamp.getValue());
            });

            pushTopicTimestamp.observe(getViewLifecycleOwner(), timestamp -> {
                updatePushStatus(pushSubscriptionStatus.getValue(), timestamp);
            });
        }
    }

    private void updatePushStatus(Status status, Long timestamp) {
        Log.d("AppSettingsF", "updatePushStatus: " + status + ", " + (timestamp == null ? "never" : new Date(timestamp).toString()));

        // Updates that arrive with no connected view are dropped; the view catches up when it is
        // connected.
        if (pushStatusTextView != null) {
            if (status == Status.LOADING) {
                pushStatusTextView.setText(R.string.app_settings_push_subscription_loading);
            } else if (status == Status.ERROR) {
                pushStatusTextView.setText(R.string.app_settings_push_subscription_error);
            } else {
                // A null time means topics have never synced, so the "never" text goes into the
                // updated message.
                if (timestamp == null) {
                    pushStatusTextView.setText(getString(R.string.app_settings_push_subscription_updated, getString(R.string.app_settings_push_subscription_never)));
                } else {
                    // The short date and time format is created lazily on first use and then
                    // reused.
                    if (pushStatusDateFormat == null) {
                        pushStatusDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                    }

                    pushStatusTextView.setText(getString(R.string.app_settings_push_subscription_updated, pushStatusDateFormat.format(new Date(timestamp))));
                }
            }
        }
    }
}
