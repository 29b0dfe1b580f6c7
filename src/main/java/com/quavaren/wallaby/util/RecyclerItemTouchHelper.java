package com.quavaren.wallaby.util;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Swipe-to-delete for list rows: a row swiped left or right is handed to onSwiped; rows don't
 * move by dragging.
 */
public abstract class RecyclerItemTouchHelper extends ItemTouchHelper.SimpleCallback {
    public final Context _context;

    public RecyclerItemTouchHelper(Context context) {
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        _context = context;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        onSwiped(viewHolder);
    }

    public abstract void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder);
}
