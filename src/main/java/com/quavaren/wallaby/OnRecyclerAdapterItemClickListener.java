package com.quavaren.wallaby;

import android.view.View;

/**
 * A tap on a RecyclerView row, by its adapter position.
 */
public interface OnRecyclerAdapterItemClickListener {
    void onItemClick(View v, int position, long id);
}
