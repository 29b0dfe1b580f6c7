/*
 * Builds intents that open the activity in single-fragment mode: the fragment's class name and
 * arguments go in the extras that MainCommonActivity.onCreate reads to create that fragment.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hosts one feature screen full screen, under the app's toolbar.
 */
public class FragmentContainerActivity extends MainCommonActivity {

    public static Intent createIntent(Context context, String fragmentClassName, Bundle args) {
        return new Intent(context, FragmentContainerActivity.class)
                .putExtra(EXTRA_FRAGMENT_CLASS, fragmentClassName)
                .putExtra(EXTRA_FRAGMENT_ARGS, args);
    }
}
