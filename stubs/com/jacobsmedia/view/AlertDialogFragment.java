// Stand-in for the maker's library class com.jacobsmedia.view.AlertDialogFragment, written from
// the app's callers only: an alert with an optional title, a message (or a list of choices) and
// buttons. A plain alert has one neutral "OK"; withCancel gives positive "OK" and negative
// "Cancel"; the three-String form gives the named positive and negative buttons.
package com.jacobsmedia.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;

public class AlertDialogFragment extends DialogFragment {

    public interface AlertDialogFragmentListener {
        void onAlertDialogPositiveButton();
        void onAlertDialogNegativeButton();
        void onAlertDialogNeutralButton(AlertDialogFragment dialog);
    }

    /** Callers implement onCancelled(); as an OnCancelListener it also fits _cancelListener. */
    public interface AlertDialogFragmentCancelListener extends DialogInterface.OnCancelListener {
        void onCancelled();

        @Override
        default void onCancel(DialogInterface dialog) {
            onCancelled();
        }
    }

    /** A pick from setChoices: the fragment's tag, the index and the chosen String. */
    public interface AlertDialogFragmentResultListener {
        void onResult(Object requestTag, int which, Object result);
    }

    public AlertDialogFragmentListener _listener;
    public DialogInterface.OnCancelListener _cancelListener;
    public AlertDialogFragmentResultListener _resultListener;

    /** Resource ids; a title of 0 means none. */
    public static AlertDialogFragment newInstance(@StringRes int title, @StringRes int message, boolean withCancel) {
        Bundle args = new Bundle();
        args.putInt("titleRes", title);
        args.putInt("messageRes", message);
        args.putBoolean("withCancel", withCancel);
        return create(args);
    }

    /** A null title means none. */
    public static AlertDialogFragment newInstance(@Nullable String title, String message, boolean withCancel) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putBoolean("withCancel", withCancel);
        return create(args);
    }

    public static AlertDialogFragment newInstance(String message, String positive, String negative) {
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putString("positive", positive);
        args.putString("negative", negative);
        return create(args);
    }

    private static AlertDialogFragment create(Bundle args) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(AlertDialogFragmentListener listener) {
        _listener = listener;
    }

    public void setResultListener(AlertDialogFragmentResultListener listener) {
        _resultListener = listener;
    }

    /** Shows these items under the message (as the title) in place of OK. */
    public void setChoices(String[] choices) {
        requireArguments().putStringArray("choices", choices);
    }

    /** Public form of the dismissal the listeners call; fromOnDismiss: the dialog is already closing. */
    public void dismissInternal(boolean allowStateLoss, boolean fromOnDismiss) {
        if (allowStateLoss || fromOnDismiss) {
            dismissAllowingStateLoss();
        } else {
            dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        int titleRes = args.getInt("titleRes"), messageRes = args.getInt("messageRes");
        CharSequence title = titleRes != 0 ? getText(titleRes) : args.getString("title");
        CharSequence message = messageRes != 0 ? getText(messageRes) : args.getString("message");
        String positive = args.getString("positive"), negative = args.getString("negative");
        String[] choices = args.getStringArray("choices");
        boolean withCancel = args.getBoolean("withCancel");
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        if (choices != null) {
            builder.setTitle(title != null ? title : message).setItems(choices, (d, which) -> {
                if (_resultListener != null) _resultListener.onResult(getTag(), which, choices[which]);
            });
        } else {
            builder.setTitle(title).setMessage(message);
            if (withCancel || !TextUtils.isEmpty(positive)) {
                builder.setPositiveButton(TextUtils.isEmpty(positive) ? getText(android.R.string.ok) : positive, (d, which) -> {
                    if (_listener != null) _listener.onAlertDialogPositiveButton();
                });
            } else {
                builder.setNeutralButton(android.R.string.ok, (d, which) -> {
                    if (_listener != null) _listener.onAlertDialogNeutralButton(this);
                });
            }
        }
        if (withCancel || !TextUtils.isEmpty(negative)) {
            builder.setNegativeButton(TextUtils.isEmpty(negative) ? getText(android.R.string.cancel) : negative, (d, which) -> {
                if (_listener != null) _listener.onAlertDialogNegativeButton();
            });
        }
        return builder.create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (_cancelListener != null) _cancelListener.onCancel(dialog);
    }
}
