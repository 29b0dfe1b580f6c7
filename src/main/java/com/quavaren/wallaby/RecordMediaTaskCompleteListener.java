/*
 * Reacts to the end of an add or delete task by restarting loader 0, so the fragment rereads the
 * table and refreshes its list.
 */
package com.quavaren.wallaby;

import androidx.loader.app.LoaderManager;

final class RecordMediaTaskCompleteListener implements RecordMediaFragment.TaskCompleteListener {

    private final int action;
    private final RecordMediaFragment fragment;

    RecordMediaTaskCompleteListener(RecordMediaFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override // com.quavaren.wallaby.RecordMediaFragment.TaskCompleteListener
    public final void onTaskComplete(boolean result) {
        // Every code (0 camera add, 1 scanned photo add, 2 gallery add or delete) restarts the
        // loader the same way, whether or not the task succeeded.
        switch (this.action) {
            case 0:
                LoaderManager.getInstance(fragment).restartLoader(0, null, fragment);
                return;
            case 1:
                LoaderManager.getInstance(fragment).restartLoader(0, null, fragment);
                return;
            default:
                LoaderManager.getInstance(fragment).restartLoader(0, null, fragment);
                return;
        }
    }
}
