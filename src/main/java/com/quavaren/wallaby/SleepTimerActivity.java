/*
 * Hosts the sleep timer dialog with no screen of its own and finishes as soon as the dialog
 * reports that it has closed.
 */
package com.quavaren.wallaby;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened from the sleep timer's notification: shows the sleep timer dialog and closes with it.
 */
public class SleepTimerActivity extends AppCompatActivity implements SleepTimerDialogFragment.SleepTimerDialogCloseListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the dialog by itself, so showing it again
        // here would stack a second one.
        if (savedInstanceState == null) {
            new SleepTimerDialogFragment().show(getSupportFragmentManager(), "sleep_timer");
        }
    }

    @Override
    public void onAttachFragment(@androidx.annotation.NonNull androidx.fragment.app.Fragment fragment) {
        super.onAttachFragment(fragment);
        // Runs for the restored dialog too, whose close listener field starts empty in the new
        // instance.
        if (fragment instanceof SleepTimerDialogFragment) {
            ((SleepTimerDialogFragment) fragment)._closeListener = this;
        }
    }

    @Override
    public void onSleepTimerDialogClose() {
        finish();
    }
}
