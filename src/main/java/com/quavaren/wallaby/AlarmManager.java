package com.quavaren.wallaby;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.SparseBooleanArray;

import com.quavaren.wallaby.data.AlarmAudio;

import java.util.Calendar;

/**
 * The alarm's settings, kept in the "alarm" preferences (hours, minutes, d0..d6 for Sunday to
 * Saturday, on, and the chosen sound), and its schedule with the system alarm service: the next
 * time at hours:minutes on an active day (any day when none is active) sends ACTION_ALARM to the
 * app.
 */
public class AlarmManager {
    public static final String ACTION_ALARM = "com.quavaren.wallaby.ALARM";
    public static final String EXTRA_SOUND = "com.quavaren.wallaby.ALARM_SOUND";

    public final Context _context;
    public final SharedPreferences _sharedPreferences;
    public AlarmAudio _sound;
    public int _alarmHour;
    public int _alarmMinutes;
    public final SparseBooleanArray _alarmActiveDays = new SparseBooleanArray(7);
    public boolean _isAlarmOn;

    public AlarmManager(final Context context) {
        _context = context.getApplicationContext();
        _sharedPreferences = _context.getSharedPreferences("alarm", Context.MODE_PRIVATE);
        _alarmHour = _sharedPreferences.getInt("hours", 7);
        _alarmMinutes = _sharedPreferences.getInt("minutes", 0);
        for (int i = 0; i < 7; i++) {
            _alarmActiveDays.put(i, _sharedPreferences.getBoolean("d" + i, false));
        }
        _isAlarmOn = _sharedPreferences.getBoolean("on", false);
        if (_sharedPreferences.contains("sound_source")) {
            _sound = new AlarmAudio(_sharedPreferences.getString("sound_name", null), _sharedPreferences.getInt("sound_id", 0),
                    _sharedPreferences.getString("sound_source", null), _sharedPreferences.getBoolean("sound_stream", false));
        }
    }

    public void setSound(final AlarmAudio sound) {
        _sound = sound;
        _sharedPreferences.edit().putString("sound_name", sound.name).putInt("sound_id", sound.id)
                .putString("sound_source", sound.source).putBoolean("sound_stream", sound.isStream).apply();
    }

    /**
     * Schedules the alarm at its next time, or cancels it.
     *
     * @return false when the alarm can't be scheduled (exact alarms not allowed)
     */
    public boolean setAlarmEnabled(final boolean enabled) {
        final android.app.AlarmManager alarms = (android.app.AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
        final PendingIntent alarm = PendingIntent.getBroadcast(_context, 0,
                new Intent(ACTION_ALARM).setPackage(_context.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (!enabled) {
            alarms.cancel(alarm);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms()) {
                return false;
            }
            final PendingIntent show = PendingIntent.getActivity(_context, 0,
                    new Intent(_context, MainCommonActivity.class), PendingIntent.FLAG_IMMUTABLE);
            alarms.setAlarmClock(new android.app.AlarmManager.AlarmClockInfo(nextAlarmTime(System.currentTimeMillis()), show), alarm);
        }
        _isAlarmOn = enabled;
        _sharedPreferences.edit().putBoolean("on", enabled).apply();
        return true;
    }

    /**
     * The first hours:minutes after now that falls on an active day (or on any day when no day is
     * active).
     */
    public long nextAlarmTime(final long now) {
        final Calendar time = Calendar.getInstance();
        time.setTimeInMillis(now);
        time.set(Calendar.HOUR_OF_DAY, _alarmHour);
        time.set(Calendar.MINUTE, _alarmMinutes);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        if (time.getTimeInMillis() <= now) time.add(Calendar.DAY_OF_YEAR, 1);
        boolean anyDay = true;
        for (int i = 0; i < 7; i++) {
            if (_alarmActiveDays.get(i)) anyDay = false;
        }
        while (!anyDay && !_alarmActiveDays.get(time.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY)) {
            time.add(Calendar.DAY_OF_YEAR, 1);
        }
        return time.getTimeInMillis();
    }
}
