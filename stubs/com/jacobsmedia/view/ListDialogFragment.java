// Stand-in for the maker's library class com.jacobsmedia.view.ListDialogFragment, written from
// the app's callers only: a titled list to pick one item from, or (multi-choice) a list of
// check boxes confirmed with OK.
package com.jacobsmedia.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

public class ListDialogFragment extends DialogFragment {

    /** The picked index alone; _listener takes this as a lambda. */
    public interface ListDialogFragmentIndexListener {
        void onListItemSelected(int which);
    }

    /** The picked index with the dialog; the dialog calls the two-argument form. */
    public interface ListDialogFragmentListener extends ListDialogFragmentIndexListener {
        void onListItemSelected(ListDialogFragment dialog, int which);

        @Override
        default void onListItemSelected(int which) {
            onListItemSelected(null, which);
        }
    }

    public interface ListDialogFragmentMultiChoiceListener {
        /** The checked indexes, ascending. */
        void onListItemsSelected(ArrayList<Integer> checkedItems);
    }

    public ListDialogFragmentIndexListener _listener;
    public ListDialogFragmentMultiChoiceListener _multiChoiceListener;

    public static ListDialogFragment newInstance(@StringRes int title, String[] items) {
        return newMultiChoiceInstance(title, items, null);
    }

    /** checked: the starting state of each item (null: a single-choice list). */
    public static ListDialogFragment newMultiChoiceInstance(@StringRes int title, String[] items, boolean[] checked) {
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putStringArray("items", items);
        args.putBooleanArray("checked", checked);
        ListDialogFragment fragment = new ListDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        String[] items = args.getStringArray("items");
        boolean[] checked = args.getBooleanArray("checked");
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        if (args.getInt("title") != 0) builder.setTitle(args.getInt("title"));
        if (checked == null) {
            return builder.setItems(items, (d, which) -> {
                if (_listener instanceof ListDialogFragmentListener) {
                    ((ListDialogFragmentListener) _listener).onListItemSelected(this, which);
                } else if (_listener != null) {
                    _listener.onListItemSelected(which);
                }
            }).create();
        }
        // The array lives in the arguments, so the checks survive a re-creation.
        return builder.setMultiChoiceItems(items, checked, (d, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    ArrayList<Integer> selected = new ArrayList<>();
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) selected.add(i);
                    }
                    if (_multiChoiceListener != null) _multiChoiceListener.onListItemsSelected(selected);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
