/*
 * Click listener whose onClick ignores every click it receives.
 */
package com.quavaren.wallaby;

import android.view.View;

public final class EmptyClickListener implements View.OnClickListener {
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
    }
}
