// Stand-in for the maker's library class com.jacobsmedia.app.ListWithProgressFragment, written
// from its subclasses' calls only: a ListFragment whose view is inflated from the layout given to
// the constructor. That layout holds a ListView @android:id/list and may hold a TextView
// @android:id/empty and a progress view @android:id/progress; setListShown swaps the progress
// view with the list (or, for an empty adapter, the empty view).
package com.jacobsmedia.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

public class ListWithProgressFragment extends ListFragment {
    private final int _layoutRes;
    private View _progress;
    private boolean _listShown;
    /** Set by ensureList() while the view exists. */
    public ListView mList;
    public TextView _emptyText;

    public ListWithProgressFragment(@LayoutRes int layoutRes) {
        _layoutRes = layoutRes;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(_layoutRes, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ensureList();
    }

    /** Finds the views; the list starts shown. Throws while the fragment has no view. */
    public void ensureList() {
        if (mList != null) return;
        mList = getListView();
        View root = requireView();
        View empty = root.findViewById(android.R.id.empty);
        _emptyText = empty instanceof TextView ? (TextView) empty : null;
        _progress = root.findViewById(android.R.id.progress);
        if (_progress != null) _progress.setVisibility(View.GONE);
        _listShown = true;
    }

    @Override
    public void onDestroyView() {
        mList = null;
        _emptyText = null;
        _progress = null;
        super.onDestroyView();
    }

    /** Shows the list, or the progress view in its place; animate fades them. */
    public void setListShown(boolean shown, boolean animate) {
        ensureList();
        if (_listShown == shown) return;
        _listShown = shown;
        ListAdapter adapter = mList.getAdapter();
        boolean showEmpty = mList.getEmptyView() != null && (adapter == null || adapter.isEmpty());
        show(_progress, !shown, animate);
        show(mList, shown && !showEmpty, animate);
        show(mList.getEmptyView(), shown && showEmpty, animate);
    }

    private static void show(View view, boolean shown, boolean animate) {
        if (view == null || (view.getVisibility() == View.VISIBLE) == shown) return;
        if (animate) {
            view.startAnimation(AnimationUtils.loadAnimation(view.getContext(),
                    shown ? android.R.anim.fade_in : android.R.anim.fade_out));
        } else {
            view.clearAnimation();
        }
        view.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    @Override
    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    /** Called with the position of a clicked row. */
    public void onListItemClick(int position) {
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        onListItemClick(position);
    }
}
