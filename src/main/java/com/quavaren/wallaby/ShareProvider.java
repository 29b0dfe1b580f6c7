package com.quavaren.wallaby;

import com.quavaren.wallaby.data.Shareable;

/**
 * Shares items through the system chooser.
 */
public interface ShareProvider {
    void shareItem(Shareable shareable);

    String getStoreUrl();
}
