package com.quavaren.wallaby;

import android.view.View;

/**
 * A tap on a RecyclerView row, with the row's adapter position and item id.
 */
public interface OnRecyclerAdapterItemClickListener {
    void onItemClick(View view, int position, long id);
}
