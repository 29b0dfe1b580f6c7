/*
 * Shows and edits one alarm's time, repeat days, sound and on/off state, reading them from an
 * AlarmManager and writing changes back to its fields and shared preferences. onCreate builds the
 * sound list and picks a default sound. onCreateView colours the views and wires each row to a
 * child dialog. Each dialog callback stores the chosen value, reschedules the alarm if it is on,
 * and redraws through updateAlarmDisplay. The host activity must implement EventTrackerInterface,
 * which receives an event when the alarm is switched on.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.data.AlarmAudio;
import com.quavaren.wallaby.databinding.FragmentAlarmBinding;
import com.quavaren.wallaby.feature.Alarm;
import com.quavaren.wallaby.feature.FeatureColors;
import com.jacobsmedia.view.ListDialogFragment;
import com.jacobsmedia.view.TimePickerFragment;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The fragment is itself the listener for the time picker and for both the single-choice and
 * multi-choice list dialogs, so their results come back to the callbacks at the end of the class.
 */
public class AlarmFragment extends Fragment implements TimePickerFragment.TimePickerFragmentListener,
        ListDialogFragment.ListDialogFragmentMultiChoiceListener, ListDialogFragment.ListDialogFragmentListener {

    /**
     * Set in onAttach from the host context and used only to log that an alarm was set.
     */
    public EventTrackerInterface _eventTracker;

    public FragmentAlarmBinding binding;
    public Alarm _feature;
    public AlarmManager _alarmManager;

    /**
     * Raw list whose elements are cast to AlarmAudio; it is kept in the same order as _soundNames,
     * so a dialog index picks the matching sound.
     */
    public ArrayList _sounds;
    public String[] _soundNames;
    public String[] _dayNames;

    /**
     * Null only when the manager has no saved sound and the sound list is empty;
     * updateAlarmDisplay then leaves the sound text as it is.
     */
    public AlarmAudio _sound;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // Casting here makes a host without the interface fail at attach time, with the context
        // named in the message, rather than later at first use.
        try {
            _eventTracker = (EventTrackerInterface) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement EventTrackerInterface");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new manager is built for each onCreate; the fragment reads and writes its fields
        // directly instead of going through methods.
        _alarmManager = new AlarmManager(requireContext());
        _dayNames = getResources().getStringArray(R.array.days_of_week);

        final Bundle args = getArguments();
        // Arguments are required, because the feature read from them supplies colours and extra
        // audio used below.
        if (args == null) {
            throw new IllegalArgumentException("missing args");
        }

        _feature = args.getParcelable("com.quavaren.wallaby.feature");

        _sounds = args.getParcelableArrayList("com.quavaren.wallaby.Streams");
        if (_sounds == null) {
            _sounds = new ArrayList();
        }
        else {
            // A copy, so the list in the arguments is not extended again when they are reused.
            _sounds = new ArrayList(_sounds);
        }
        // The feature's extra audio goes after the streams from the arguments, so with 3 streams
        // the first extra sound has index 3.
        _sounds.addAll(_feature._additionalAudio);
        _soundNames = new String[_sounds.size()];
        for (int i=0; i< _soundNames.length; i++) {
            _soundNames[i] = ((AlarmAudio)_sounds.get(i)).name;
        }

        _sound = _alarmManager._sound;
        // With no saved sound, the first list entry is chosen and saved, so the manager and the
        // display name the same sound.
        if (_sound == null && _sounds.size() > 0) {
            _sound = (AlarmAudio) _sounds.get(0);
            _alarmManager.setSound(_sound);
        }
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        binding = FragmentAlarmBinding.inflate(inflater, container, false);

        // Returning true consumes every touch on the root so it does not reach views underneath;
        // performClick on release still reports the tap as a click.
        binding.getRoot().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });
        int fgColor;
        fgColor = _feature._foregroundColor;
        binding.getRoot().setBackgroundColor(_feature._backgroundColor);
        binding.alarmTimeValue.setTextColor(fgColor);
        binding.alarmRepeatValue.setTextColor(fgColor);
        binding.alarmSoundValue.setTextColor(fgColor);
        binding.alarmToggleButton.setColors(_feature._colors);
        binding.alarmTimeLabel.setTextColor(fgColor);
        binding.alarmRepeatLabel.setTextColor(fgColor);
        binding.alarmSoundLabel.setTextColor(fgColor);
        binding.alarmAlarmLabel.setTextColor(fgColor);

        binding.alarmTimeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlarmFragment f = AlarmFragment.this;
                final AlarmManager am = f._alarmManager;
                // The picker opens at the alarm's current hour and minute.
                final int h = am._alarmHour;
                final int m = am._alarmMinutes;

                TimePickerFragment newFragment = new TimePickerFragment();
                Bundle pickerArgs = new Bundle(3);
                pickerArgs.putInt("titleResource", R.string.alarm_time);
                pickerArgs.putInt("hour", h);
                pickerArgs.putInt("minute", m);
                newFragment.setArguments(pickerArgs);
                // The listener is set on the field, not passed in the arguments, so onTimeSet on
                // this fragment receives the picked time.
                newFragment._listener = f;
                newFragment.show(f.getChildFragmentManager(), "dialog");
            }
        });

        binding.alarmRepeatContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the seven active flags, indexed 0 for Sunday to 6 for Saturday, so the
                // dialog opens with the current days checked.
                final boolean[] days = new boolean[7];
                for (int i=0; i<7; i++) {
                    days[i] = _alarmManager._alarmActiveDays.get(i);
                }
                String[] dayNames = getResources().getStringArray(R.array.alarm_repeat_days);
                ListDialogFragment dialog = ListDialogFragment.newMultiChoiceInstance(
                        R.string.noun_repeat,
                        dayNames,
                        days);
                dialog._multiChoiceListener = AlarmFragment.this;
                dialog.show(getChildFragmentManager(), "dialog");
            }
        });

        binding.alarmSoundContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The names are in the same order as _sounds, so the index given to
                // onListItemSelected selects the matching AlarmAudio.
                ListDialogFragment dialog = ListDialogFragment.newInstance(R.string.noun_sound, _soundNames);
                dialog._listener = AlarmFragment.this;
                dialog.show(getChildFragmentManager(), "dialog");
            }
        });

        // Shown before the toggle listener is set, so showing a saved "on" isn't taken for a tap.
        updateAlarmDisplay();
        binding.alarmToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The event is logged only when switching on and the manager accepts it; the hour
                // is grouped into 6-hour bands, so hour 7 logs "6am - 12pm" and hour 18 logs "6pm
                // - 12am". When switching on fails, the toggle is set back, which re-enters this
                // listener with isChecked false and calls setAlarmEnabled(false).
                if (_alarmManager.setAlarmEnabled(isChecked) && isChecked) {
                    int h = _alarmManager._alarmHour;
                    String period;
                    if (h < 6) {
                        period = "12am - 6am";
                    }
                    else if (h < 12) {
                        period = "6am - 12pm";
                    }
                    else if (h < 18) {
                        period = "12pm - 6pm";
                    }
                    else {
                        period = "6pm - 12am";
                    }
                    _eventTracker.logEvent(EventTrackerInterface.EventType.ALARM_SET, period);
                }
                else if (isChecked) {
                    // alarm cannot be set
                    binding.alarmToggleButton.setChecked(false);
                }
            }
        });

        // tint the dividers with the border color
        int borderColor = FeatureColors.createBorderColor(fgColor);
        // The dividers are looked up by id on the root rather than through the binding.
        binding.getRoot().findViewById(R.id.alarm_divider1).setBackgroundColor(borderColor);
        binding.getRoot().findViewById(R.id.alarm_divider2).setBackgroundColor(borderColor);
        binding.getRoot().findViewById(R.id.alarm_divider3).setBackgroundColor(borderColor);
        binding.getRoot().findViewById(R.id.alarm_divider4).setBackgroundColor(borderColor);

        return binding.getRoot();
    }

    /**
     * Redraws the toggle, time, repeat and sound values from the manager's state; it is called
     * once while building the view and again after each dialog result.
     */
    public void updateAlarmDisplay() {
        binding.alarmToggleButton.setChecked(_alarmManager._isAlarmOn);

        int h = _alarmManager._alarmHour;
        int m = _alarmManager._alarmMinutes;
        String s;
        // Converts the 24-hour value to 12-hour form: hour 0 becomes 12 am, hour 12 becomes 12 pm,
        // and later hours lose 12, so 18:05 shows "6:05 pm". Locale.US keeps the digits ASCII.
        if (h == 0) {
            s = String.format(Locale.US, "%1$d:%2$02d %3$s", 12, m, "am");
        }
        else if (h == 12) {
            s = String.format(Locale.US, "%1$d:%2$02d %3$s", 12, m, "pm");
        }
        else if (h > 12) {
            s = String.format(Locale.US, "%1$d:%2$02d %3$s", h - 12, m, "pm");
        }
        else {
            s = String.format(Locale.US, "%1$d:%2$02d %3$s", h , m, "am");
        }
        binding.alarmTimeValue.setText(s);

        ArrayList<String> repeatDays = new ArrayList<>(6);
        // Each flag starts true and is cleared by any day that breaks it. An inactive day clears
        // everyday. A weekday clears weekends when active and weekdays when inactive. A weekend
        // day does the reverse, so only Saturday and Sunday active leaves just weekends true.
        boolean everyday = true;
        boolean weekends = true;
        boolean weekdays = true;
        // days are indexed 0 (Sunday) to 6 (Saturday)
        for (int i=0; i<7; i++) {
            if (_alarmManager._alarmActiveDays.get(i)) {
                repeatDays.add(_dayNames[i]);
                if (i != 0 && i != 6) {
                    weekends = false;
                } else {
                    weekdays = false;
                }
            }
            else {
                if (i != 0 && i != 6) {
                    everyday = false;
                    weekdays = false;
                } else {
                    everyday = false;
                    weekends = false;
                }
            }
        }

        if (everyday) {
            binding.alarmRepeatValue.setText(R.string.every_day);
        }
        else if (weekdays) {
            binding.alarmRepeatValue.setText(R.string.weekdays);
        }
        else if (weekends) {
            binding.alarmRepeatValue.setText(R.string.weekends);
        }
        else {
            // For other patterns the count decides the text: none, one or two days through format
            // strings, and three or more as each name cut to three characters, e.g. "Mon, Wed,
            // Fri". Each day name must therefore have at least three characters, or substring
            // throws.
            switch (repeatDays.size()) {
                case 0:
                    binding.alarmRepeatValue.setText(R.string.none);
                    break;

                case 1:
                    binding.alarmRepeatValue.setText(getString(R.string.format_alarm_repeat_one_day, repeatDays.get(0)));
                    break;

                case 2:
                    binding.alarmRepeatValue.setText(getString(R.string.format_alarm_repeat_two_days, repeatDays.get(0), repeatDays.get(1)));
                    break;

                default:
                    StringBuilder formatted = new StringBuilder(repeatDays.get(0).substring(0,3));
                    for (int i=1; i<repeatDays.size(); i++) {
                        formatted.append(", ").append(repeatDays.get(i).substring(0,3));
                    }
                    binding.alarmRepeatValue.setText(formatted.toString());
                    break;
            }
        }
        if (_sound != null) {
            binding.alarmSoundValue.setText(_sound.name);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The binding is dropped with the view, so updateAlarmDisplay must run only while a view
        // exists.
        binding = null;
    }

    @Override
    public void onListItemSelected(ListDialogFragment dialog, int which) {
        // The index refers to _sounds in the order its names were given to the dialog.
        _sound = (AlarmAudio) _sounds.get(which);
        _alarmManager.setSound(_sound);
        updateAlarmDisplay();
    }

    @Override
    public void onTimeSet(int hourOfDay, int minute) {
        AlarmManager am = _alarmManager;
        am._alarmHour = hourOfDay;
        am._alarmMinutes = minute;
        // Saved under "hours" and "minutes"; apply writes in the background, while the manager's
        // fields are updated first so the display shows the new time at once.
        am._sharedPreferences.edit().putInt("hours", hourOfDay).putInt("minutes", minute).apply();
        // reschedule a running alarm with the new time
        if (am._isAlarmOn) {
            am.setAlarmEnabled(true);
        }
        updateAlarmDisplay();
    }

    @Override
    public void onListItemsSelected(ArrayList items) {
        AlarmManager am = _alarmManager;
        SharedPreferences.Editor editor = am._sharedPreferences.edit();
        for (int i=0; i<7; i++) {
            // contains boxes i to an Integer, so a day counts as active only if its index appears
            // in the list as an Integer; each day is saved under a key from "d0" to "d6".
            boolean active = items.contains(i);
            am._alarmActiveDays.put(i, active);
            editor.putBoolean("d" + i, active);
        }
        editor.apply();
        // reschedule a running alarm with the new days
        if (am._isAlarmOn) {
            am.setAlarmEnabled(true);
        }
        updateAlarmDisplay();
    }
}
