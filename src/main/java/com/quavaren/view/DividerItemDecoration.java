package com.quavaren.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a line _size pixels thick between neighbouring items. getItemOffsets reserves the space,
 * and onDraw paints it under the items.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration
{
    public final int _orientation;

    public final Paint _paint;
    public final int _size;

    public final Rect _bounds = new Rect();

    public final int _startMargin;
    public final int _endMargin;

    /**
     * Creates a vertical, one dp thick divider {@link RecyclerView.ItemDecoration}.
     *
     * @param context  Current context, it will be used to access resources.
     * @param color the color of the divider in a Color Int notation
     * @param startMargin the start margin in pixels of the divider
     * @param endMargin the end margin in pixels of the divider
     */
    public DividerItemDecoration(Context context, int color, int startMargin, int endMargin)
    {
        // One dp in pixels: density 2.625 gives 3 px, and density 1.5 gives 2 px.
        final float scale = context.getResources().getDisplayMetrics().density;

        // plus .5f for rounding adjustment to nearest value rather than truncation
        _size = (int) (scale + 0.5f);

        _paint = new Paint();

        _paint.setColor(color);

        _orientation = LinearLayoutManager.VERTICAL;

        _startMargin = startMargin;
        _endMargin = endMargin;

    }

    @Override
    public final void getItemOffsets(final @NonNull Rect outRect, final @NonNull View view, final @NonNull RecyclerView parent, final @NonNull RecyclerView.State state)
    {
        final RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);

        final int position = viewHolder == null
                ? RecyclerView.NO_POSITION
                : viewHolder.getAbsoluteAdapterPosition();

        // Every item except adapter position 0 gets the gap above it (or to its left), so the
        // first item sits flush. A holder with no position (-1) also gets the gap.
        if (position != 0)
        {
            if (_orientation == LinearLayoutManager.VERTICAL)
            {
                outRect.top = _size;
            }
            else
            {
                outRect.left = _size;
            }
        }

    }

    @Override
    public final void onDraw(final @NonNull Canvas c, final @NonNull RecyclerView parent)
    {


        if (_orientation == LinearLayoutManager.VERTICAL)
        {
            // The margins inset the line from the list's padding at both ends.
            _bounds.left = parent.getPaddingLeft() + _startMargin;
            _bounds.right = parent.getWidth() - parent.getPaddingRight() - _endMargin;

            // Every attached child but adapter position 0 has the gap above it, as getItemOffsets
            // reserves it.
            for (int i = 0; i < parent.getChildCount(); i++)
            {
                View child = parent.getChildAt(i);
                if (parent.getChildAdapterPosition(child) == 0)
                    continue;

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // The line fills the gap just above the child's top margin. A child top of 120,
                // margin 0 and size 3 give top 117 and bottom 120.
                _bounds.bottom = child.getTop() - params.topMargin;
                _bounds.top =  _bounds.bottom - _size;
                c.drawRect(_bounds, _paint);
            }
        }
        else
        {
            _bounds.top = parent.getPaddingTop()  + _startMargin;
            _bounds.bottom = parent.getHeight() - parent.getPaddingBottom() - _endMargin;

            for (int i = 0; i < parent.getChildCount(); i++)
            {
                View child = parent.getChildAt(i);
                if (parent.getChildAdapterPosition(child) == 0)
                    continue;

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                _bounds.right = child.getLeft() - params.leftMargin;
                _bounds.left = _bounds.right - _size;
                c.drawRect(_bounds, _paint);
            }
        }
    }

}
