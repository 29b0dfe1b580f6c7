/*
 * Shows a dialog that lists the sleep-timer options with the stored choice checked, and a
 * countdown line computed from the stored expiration time. onAttach loads the "settings"
 * preferences and the format string, and onCreateDialog and updateTimeRemaining both need them, so
 * attach must come first. Tapping a row passes its position to SleepTimer.setSleepTimer and
 * dismisses the dialog, and onDismiss then tells the close listener. updateTimeRemaining reposts
 * itself on a main-thread handler every second or every minute until onDestroyView removes the
 * pending callback.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.quavaren.wallaby.feature.SleepTimer;

import java.util.Locale;

public class SleepTimerDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    public interface SleepTimerDialogCloseListener {
        void onSleepTimerDialogClose();
    }

    /**
     * Bound to the main looper so the repeated refresh touches the views on the UI thread.
     */
    public final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * Held in a field so the very instance that gets posted can later be removed by
     * removeCallbacks.
     */
    public final Runnable _updateTimeRemainingRunnable = this::updateTimeRemaining;

    public SharedPreferences _mainSharedPreferences;
    /**
     * Set from outside the fragment; while it is null, closing the dialog notifies no one.
     */
    public SleepTimerDialogCloseListener _closeListener;
    public TextView _timeRemaining;
    public String _timeRemainingFormat;
    public ListView _listView;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        _mainSharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        _timeRemainingFormat = getString(R.string.sleep_timer_remaining_format);
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // onDismiss follows a cancel and tells the close listener.
        super.onCancel(dialog);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(builder.getContext()).inflate(R.layout.sleep_timer, null);

        _timeRemaining = view.findViewById(R.id.sleep_timer_time_remaining);
        _listView = view.findViewById(R.id.sleep_timer_list_view);

        ArrayAdapter<CharSequence> adapter = new CheckedItemAdapter(
                builder.getContext(),
                R.layout.sleep_timer_list_item,
                android.R.id.text1,
                getResources().getStringArray(R.array.sleep_timer_options)
        );

        // The stored setting is used directly as the list position, so the order of the options
        // array must line up with the stored values; a missing key gives row 0.
        int currentValue = _mainSharedPreferences.getInt("com.quavaren.wallaby.SLEEP_TIMER_SETTING", 0);

        _listView.setOnItemClickListener(this);
        _listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        _listView.setAdapter(adapter);
        // Checking happens after setAdapter because the rows must exist; single choice mode clears
        // any other checked row.
        _listView.setItemChecked(currentValue, true);
        _listView.setSelection(currentValue); // scrolls to the selected item in the list.

        // Runs after both views are assigned because it uses them, and it starts the repeating
        // refresh.
        updateTimeRemaining();

        builder.setView(view);
        builder.setTitle(R.string.sleep_timer);
        // With a null listener the button only closes the dialog, and onDismiss still fires.
        builder.setNegativeButton(R.string.close, null);
        return builder.create();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops any pending refresh so it cannot run against the views of a destroyed dialog.
        _handler.removeCallbacks(_updateTimeRemainingRunnable);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (_closeListener != null) _closeListener.onSleepTimerDialogClose();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position is stored as the new setting, the same value read back as the
        // checked row on the next open.
        SleepTimer.setSleepTimer(requireContext(), _mainSharedPreferences, position);
        dismiss();
    }

    /**
     * Time left is the stored expiration minus now; for example, 150,000 ms gives 150 s, the text
     * shows 150 / 60 = 2 minutes, and the next refresh comes in 60 s, while 45,000 ms shows the
     * under-a-minute text and refreshes every second. It does nothing until onCreateDialog has set
     * the views.
     */
    public void updateTimeRemaining() {
        if (_timeRemaining != null) {
            Context context = getContext();
            // A missing expiration key reads as 0, so the difference is hugely negative and counts
            // as expired.
            long millisRemaining = _mainSharedPreferences.getLong("com.quavaren.wallaby.SLEEP_TIMER_EXPIRATION", 0L)
                    - System.currentTimeMillis();
            int secondsRemaining;
            if (millisRemaining > 0) {
                // Integer division truncates, so 999 ms becomes 0 seconds.
                secondsRemaining = (int) (millisRemaining / 1000);
            } else {
                // expired, turn the sleep timer off
                SleepTimer.setSleepTimer(context, _mainSharedPreferences, 0);
                secondsRemaining = 0;
            }
            // Also catches a positive remainder under one second, which hides the line without
            // resetting the timer.
            if (secondsRemaining == 0) {
                _timeRemaining.setVisibility(View.GONE);
                // No repost happens on this path, so the refresh chain stops once the timer is
                // off.
                _listView.setItemChecked(0, true);
                _listView.setSelection(0); // scroll to the selected item in the list.
            } else {
                if (secondsRemaining < 60) {
                    _timeRemaining.setText(R.string.sleep_timer_less_than_one_minute);
                    _handler.postDelayed(_updateTimeRemainingRunnable, 1000);
                } else {
                    // Minutes are floored: 119 s shows as 1.
                    String string = String.format(Locale.US, _timeRemainingFormat, secondsRemaining / 60);
                    _timeRemaining.setText(string);
                    _handler.postDelayed(_updateTimeRemainingRunnable, 60000);
                }
            }
        }
    }

    /**
     * Reports each position as a stable id, which lets the ListView keep its checked state keyed
     * by id.
     */
    public static class CheckedItemAdapter extends ArrayAdapter<CharSequence> {
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        public CheckedItemAdapter(@NonNull Context context, int resource, int textViewResourceId, @NonNull CharSequence[] objects) {
            super(context, resource, textViewResourceId, objects);
        }
    }
}
