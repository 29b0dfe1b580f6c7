// Stand-in for the maker's library class com.jacobsmedia.view.TextDialogFragment, written from
// the app's callers only: asks for a line of text under the title in the argument "titleString";
// OK hands the text to _listener.
package com.jacobsmedia.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class TextDialogFragment extends DialogFragment {

    public interface TextDialogFragmentListener {
        void onTextEntered(String text);
    }

    public TextDialogFragmentListener _listener;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        EditText input = new EditText(requireContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        Bundle args = getArguments();
        return new AlertDialog.Builder(requireContext())
                .setTitle(args != null ? args.getString("titleString") : null)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    if (_listener != null) _listener.onTextEntered(input.getText().toString());
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
