/*
 * Shows audio feed items as a horizontal strip of image tiles with titles, highlights the selected
 * item, and pages with previous and next buttons. onAttach reads colors and a default image from
 * the arguments and works out the highlight color and the tile width. onCreateView sets up the
 * RecyclerView. initializeAdapter builds the adapter only once the view, colors, image provider
 * and items are all present, which is why it is called from several places. Selection arrives
 * through onSelectedItemChanged, and taps pass from the adapter through this fragment to
 * _playerFragment.selectItem.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.databinding.FragmentAudioFeedScrollerBinding;
import com.quavaren.wallaby.feature.FeatureColors;

import java.util.ArrayList;
import java.util.List;

public class AudioFeedScrollerFragment extends Fragment implements OnRecyclerAdapterItemClickListener {

    private VolleyProvider _volleyProvider;
    private AudioFeedRecyclerAdapter _adapter;
    private FeatureColors _colors;
    private LinearLayoutManager _layoutManager;
    private ArrayList<FeedItem> _items;
    /**
     * Kept in the fragment so the selection can be reapplied to a freshly built adapter.
     */
    private int _selectedIndex = 0;
    private int _selectedItemColorOverlay;
    /**
     * Tile width in pixels; stays 0 if no activity is available at attach.
     */
    private int _viewWidth = 0;
    private String _defaultImage;
    private FragmentAudioFeedScrollerBinding binding;
    /**
     * Receives item taps; taps are ignored while this is null.
     */
    AudioFeedPlayerFragment _playerFragment;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            // The host must supply the image loader; a failed cast is rethrown with a clearer
            // message.
            _volleyProvider = (VolleyProvider) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement VolleyProvider");
        }

        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("missing args");
        }

        _colors = args.getParcelable("com.quavaren.wallaby.Colors");
        _defaultImage = args.getString("com.quavaren.wallaby.DefaultImage");

        int overlay = context.getColor(R.color.highlight_overlay);
        int background = _colors._background != null ? _colors._background : Color.WHITE;
        // Takes the alpha of the highlight color and the RGB of the background. Example: alpha
        // 0x80 with background 0xFF112233 gives 0x80112233.
        _selectedItemColorOverlay = Color.argb(Color.alpha(overlay), Color.red(background), Color.green(background), Color.blue(background));

        Activity activity = getActivity();
        if (activity != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Two tiles span the screen width less 152 pixels; a 1080 px screen gives (1080 - 152)
            // / 2 = 464 px per tile.
            _viewWidth = (displayMetrics.widthPixels - 152) / 2;
        }

        initializeAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = FragmentAudioFeedScrollerBinding.inflate(inflater, container, false);

        binding.getRoot().setOnTouchListener((v, event) -> {
            // Consume touches so they don't reach the views below
            return true;
        });

        final Integer backgroundColor = _colors._background != null ? _colors._background : Color.WHITE;

        binding.audioFeedScrollerPreviousButton.setColors(_colors);
        // MULTIPLY tints the button's background drawable with the feature background color, or
        // white.
        binding.audioFeedScrollerPreviousButton.getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);

        binding.audioFeedScrollerNextButton.setColors(_colors);
        binding.audioFeedScrollerNextButton.getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);

        binding.audioFullScroller.setHasFixedSize(true);

        _layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        binding.audioFullScroller.setLayoutManager(_layoutManager);

        initializeAdapter();

        binding.audioFeedScrollerPreviousButton.setOnClickListener(b -> {
            // Each button moves by two positions from the first fully visible tile, the number of
            // tiles that fit across the width set in onAttach.
            scrollToItem(_layoutManager.findFirstCompletelyVisibleItemPosition() - 2);
        });
        binding.audioFeedScrollerNextButton.setOnClickListener(b -> {
            scrollToItem(_layoutManager.findFirstCompletelyVisibleItemPosition() + 2);
        });

        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing binding stops initializeAdapter from touching a destroyed view.
        binding = null;
        // The next view builds its own adapter in initializeAdapter.
        _adapter = null;
    }

    @Override
    public void onItemClick(View v, int position, long id) {
        if (_playerFragment != null) {
            _playerFragment.selectItem(position, true);
        }
    }

    private void scrollToItem(int position) {
        // Zero or below snaps to the start with no offset.
        if (position <= 0) {
            _layoutManager.scrollToPositionWithOffset(0, 0);
        } else if (position >= _layoutManager.getItemCount() - 1) {
            scrollToItem(_layoutManager.getItemCount() - 2);
        } else {
            // Places the item 76 px from the leading edge, so part of the previous tile stays
            // visible.
            _layoutManager.scrollToPositionWithOffset(position, 76);
        }
    }

    void onItemsChanged(ArrayList<FeedItem> items) {
        _items = items;

        // With no adapter yet, tries to build one from the new list.
        if (_adapter == null) {
            initializeAdapter();
        } else {
            // Refills the adapter's list in place; a null list leaves it empty.
            List<FeedItem> adapterItems = _adapter._items;
            adapterItems.clear();

            if (items != null) {
                adapterItems.addAll(_items);
            }

            _adapter.notifyDataSetChanged();
        }
    }

    void onSelectedItemChanged(int selectedIndex) {
        _selectedIndex = selectedIndex;

        if (_adapter != null) {
            // Redraws the old row to clear its overlay; -1 means no row was highlighted.
            int prevIndex = _adapter._selectedIndex;

            if (prevIndex >= 0) {
                _adapter.notifyItemChanged(prevIndex);
            }

            _adapter._selectedIndex = selectedIndex;
            _adapter.notifyItemChanged(selectedIndex);

            // Scrolls to one past the selection. Example: index 3 calls scrollToItem(4), which
            // puts tile 4 at offset 76, subject to the clamping in scrollToItem.
            scrollToItem(selectedIndex + 1);
        }
    }

    private void initializeAdapter() {
        // Builds at most once per view, and only when every input is ready.
        if (binding != null && _adapter == null && _volleyProvider != null && _colors != null && _items != null) {
            _adapter = new AudioFeedRecyclerAdapter(_items, _colors, _selectedItemColorOverlay, _viewWidth, _volleyProvider.getImageLoader(), _defaultImage);
            _adapter._listener = this;
            binding.audioFullScroller.setAdapter(_adapter);
            // Reapplies the stored selection so the highlight and scroll position survive a
            // rebuild.
            onSelectedItemChanged(_selectedIndex);
        }
    }

    public static class AudioFeedRecyclerAdapter extends RecyclerView.Adapter implements OnRecyclerAdapterItemClickListener {
        private final List<FeedItem> _items;
        private final FeatureColors _colors;
        private final ImageLoader _imageLoader;
        private final int _selectedItemOverlayColor;
        private final int _viewWidth;
        private final String _defaultImage;
        /**
         * -1 until a selection arrives, so no row starts highlighted.
         */
        private int _selectedIndex = -1;
        private AudioFeedScrollerFragment _listener;

        public AudioFeedRecyclerAdapter(List<FeedItem> items, FeatureColors colors, int selectedItemOverlayColor, int viewWidth, ImageLoader imageLoader, String defaultImage) {
            // A null list is replaced by an empty one, so getItemCount is 0.
            _items = items != null ? items : new ArrayList<>();
            _colors = colors;
            _defaultImage = defaultImage;
            _selectedItemOverlayColor = selectedItemOverlayColor;
            _viewWidth = viewWidth;
            _imageLoader = imageLoader;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.audio_feed_item, parent, false);
            // Every tile gets the fixed width computed by the fragment.
            view.getLayoutParams().width = _viewWidth;

            ViewHolder vh = new ViewHolder(view);
            vh.image = view.findViewById(R.id.audio_feed_item_image);
            vh.title = view.findViewById(R.id.audio_feed_item_title);
            vh.title.setTextColor(_colors._foreground);

            // The position is read at click time, so it reflects the holder's current binding and
            // not the one at creation.
            view.setOnClickListener(b -> onItemClick(view, vh.getAdapterPosition(), vh.getItemId()));
            return vh;
        }

        @Override
        public int getItemCount() {
            return _items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewHolder viewHolder = (ViewHolder)holder;
            FeedItem item = _items.get(position);

            viewHolder.title.setText(item._title);

            String imageUrl = item._imageLink;
            // A null or empty image link falls back to the default image.
            if (imageUrl == null || imageUrl.isEmpty()) {
                imageUrl = _defaultImage;
            }

            viewHolder.image.setImageUrl(imageUrl, _imageLoader);

            // The filter is set in both branches because holders are recycled; otherwise a reused
            // view would keep an old highlight.
            if (position == _selectedIndex) {
                viewHolder.image.setColorFilter(_selectedItemOverlayColor);
            } else {
                viewHolder.image.setColorFilter(Color.TRANSPARENT);
            }
        }

        @Override
        public void onItemClick(View view, int position, long rowId) {
            // Taps are forwarded to the fragment, which passes them to the player fragment.
            if (_listener != null) {
                _listener.onItemClick(view, position, rowId);
            }
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        NetworkImageView image;
        TextView title;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
