// Stand-in for the maker's library class com.jacobsmedia.view.TimePickerFragment, written from
// the app's callers only: a time picker started at the arguments "hour" and "minute", titled by
// the string resource "titleResource" (0: none); the picked time goes to _listener.
package com.jacobsmedia.view;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class TimePickerFragment extends DialogFragment {

    public interface TimePickerFragmentListener {
        void onTimeSet(int hourOfDay, int minute);
    }

    public TimePickerFragmentListener _listener;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        TimePickerDialog dialog = new TimePickerDialog(requireContext(), (view, hourOfDay, minute) -> {
            if (_listener != null) _listener.onTimeSet(hourOfDay, minute);
        }, args.getInt("hour"), args.getInt("minute"), DateFormat.is24HourFormat(requireContext()));
        if (args.getInt("titleResource") != 0) dialog.setTitle(args.getInt("titleResource"));
        return dialog;
    }
}
