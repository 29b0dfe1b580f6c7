/*
 * Runs one of the owner's two deferred steps, chosen by kind: 0 merges the date lists and 1
 * inserts the repeating features. Each runs only when the owner's counts show that every awaited
 * observer or list has reported.
 */
package com.quavaren.wallaby;

import android.util.Log;

final class ScrollingContainerRunnable implements Runnable {
    private final int kind;
    private final ScrollingContainerFragment owner;

    public ScrollingContainerRunnable(ScrollingContainerFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // loadFromDateAdapters
                if (owner._dateObservers.size() == owner._dateFeatures.size()) {
                    Log.d("ScrollingContainer", "all observers added");
                    // all observers
                    owner.loadFromDateAdapters();
                }
                break;
            case 1:
                // contentCompleteRunnable
                if (owner._dateObservers.size() == owner._dateFeatures.size() && owner._nonDateListFeatures.size() == owner._completeNonDateListFeatures.size()) {
                    Log.d("ScrollingContainer", "all content complete");
                    owner.addRepeatingFeatures();
                }
                break;
        }
    }
}
