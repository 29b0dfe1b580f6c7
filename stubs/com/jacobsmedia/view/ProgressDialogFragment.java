// Stand-in for the maker's library class com.jacobsmedia.view.ProgressDialogFragment, written
// from the app's callers only: a dialog holding a spinner (indeterminate) or a progress bar.
package com.jacobsmedia.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {
    /** Read when the dialog is built. */
    public boolean _isIndeterminate;
    /** Null until the dialog is built. */
    public ProgressBar _progressBar;

    public static ProgressDialogFragment newInstance() {
        return new ProgressDialogFragment();
    }

    /** Lets back and outside taps close the dialog. */
    public void setCancelable() {
        setCancelable(true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) _isIndeterminate = savedInstanceState.getBoolean("indeterminate");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("indeterminate", _isIndeterminate);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        _progressBar = new ProgressBar(requireContext(), null,
                _isIndeterminate ? android.R.attr.progressBarStyle : android.R.attr.progressBarStyleHorizontal);
        _progressBar.setIndeterminate(_isIndeterminate);
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        _progressBar.setPadding(padding, padding, padding, padding);
        return new AlertDialog.Builder(requireContext()).setView(_progressBar).create();
    }
}
