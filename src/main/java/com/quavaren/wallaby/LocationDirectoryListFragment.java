/*
 * Lists a location directory in a RecyclerView for a parent fragment that supplies the data and
 * handles actions. onAttach takes the directory settings and distance format from the parent,
 * which must implement LocationDirectoryParent, and takes the image loader from the hosting
 * context. onStart builds the adapter once from the parent's locations and reuses it whenever the
 * view is rebuilt. Swipe-to-refresh and item taps are forwarded to the parent, and the adapter
 * shows a single message row when there are no locations.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.DividerItemDecoration;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.LocationItem;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.LocationDirectory;
import com.quavaren.wallaby.feature.XmlTagSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationDirectoryListFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, OnRecyclerAdapterItemClickListener {
    /**
     * Default locale read once when the class loads; every distance in the adapter is formatted
     * with it, and it stays fixed for the life of the process.
     */
    public static final Locale LOCALE = Locale.getDefault();
    public LocationDirectory _feature;
    public VolleyProvider _volleyProvider;
    /**
     * Miles or kilometres format resource, chosen in onAttach from the feature; the adapter fills
     * it with the converted distance.
     */
    public String _distanceStringFormat;
    public SwipeRefreshLayout _swipeRefreshLayout;
    public RecyclerView _recyclerView;
    public LocationItemRecyclerAdapter _adapter;
    public LocationDirectoryParent _parent;

    public LocationDirectoryListFragment() {}

    @Override
    public final void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The hosting context must implement VolleyProvider, or this cast throws
        // ClassCastException at attach time.
        _volleyProvider = (VolleyProvider) context;
        Fragment parentFragment = getParentFragment();
        // Only a parent fragment implementing LocationDirectoryParent is accepted; hosted directly
        // in an activity, getParentFragment gives null and this throws, since settings and data
        // come from the parent.
        if (parentFragment instanceof LocationDirectoryParent) {
            _parent = (LocationDirectoryParent) parentFragment;
            _feature = _parent.getFeature();
            _distanceStringFormat = getString(_feature._isMiles ? R.string.distance_miles_string : R.string.distance_km_string);
        } else {
            throw new RuntimeException("Parent fragment must implement " + LocationDirectoryParent.class.getName());
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.fragment_location_list, container, false);

        // The layout's root view is the SwipeRefreshLayout itself, so the cast depends on that
        // root type.
        _swipeRefreshLayout = (SwipeRefreshLayout) view;
        _swipeRefreshLayout.setOnRefreshListener(this);
        // Pull-to-refresh is enabled only when requiresLocation() is true; otherwise the gesture
        // is off and onRefresh is never called.
        _swipeRefreshLayout.setEnabled(_feature.requiresLocation());

        _recyclerView = view.findViewById(R.id.recyclerView);
        _recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Dividers use a border colour derived from the foreground colour so they match the text.
        int dividerColor = FeatureColors.createBorderColor(_feature._colors._foreground);
        int dividerSize = getResources().getDimensionPixelSize(R.dimen.divider_size);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), dividerColor, dividerSize, dividerSize);
        _recyclerView.addItemDecoration(dividerItemDecoration);

        return view;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Created on first start only, from the parent's locations at that moment; the adapter
        // copies the list, so later changes to the parent's list don't reach this adapter.
        if (_adapter == null) {
            _adapter = new LocationItemRecyclerAdapter(_parent.getLocations(), _distanceStringFormat, _feature, _volleyProvider.getImageLoader(), this);
            _recyclerView.setAdapter(_adapter);
        } else if (_recyclerView.getAdapter() == null) {
            // A view built again, e.g. back from the back stack, shows the same adapter.
            _recyclerView.setAdapter(_adapter);
        }
    }

    @Override
    public final void onRefresh() {
        // Refresh work belongs to the parent; nothing in this fragment clears the refreshing
        // indicator.
        _parent.refresh();
    }

    @Override
    public final void onItemClick(View view, int position, long id) {
        LocationItemRecyclerAdapter adapter = _adapter;
        // Position is read with getBindingAdapterPosition at click time; a row that is being
        // removed reports NO_POSITION (-1), which fails this check and throws.
        if (position >= 0 && position < adapter._items.size()) {
            _parent.onLocationItemSelected(adapter._items.get(position));
        } else {
            throw new IllegalArgumentException("Invalid item position.");
        }
    }

    /**
     * Binds LocationItems to rows. Colour, units and image visibility are read once in the
     * constructor, and which fields show is fixed when each holder is created.
     */
    public static class LocationItemRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final ArrayList<LocationItem> _items;
        public final @ColorInt int _textColor;
        public final boolean _isMiles;
        public final String _distanceStringFormat;
        public final ImageLoader _imageLoader;
        public final boolean _showImage;
        public final LocationDirectory _feature;
        public final LocationDirectoryListFragment _listener;

        public LocationItemRecyclerAdapter(List<LocationItem> items, String distanceStringFormat, LocationDirectory feature, ImageLoader imageLoader, LocationDirectoryListFragment listener) {
            // A null list becomes empty, which the adapter then shows as the single message row.
            if (items != null) {
                _items = new ArrayList<>(items);
            } else {
                _items = new ArrayList<>();
            }
            _distanceStringFormat = distanceStringFormat;
            _feature = feature;
            _textColor = _feature._colors._foreground;
            _isMiles = _feature._isMiles;
            _imageLoader = imageLoader;
            // The same image setting hides the image view in onCreateViewHolder, so
            // onBindViewHolder only loads images into views that are shown.
            _showImage = XmlTagSettings.useTag(feature._imageTag, true);
            _listener = listener;
        }

        @NonNull
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // View type 0 is a location row; any other type is the empty-list message, matching
            // getItemViewType.
            if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_location, parent, false);
                ViewHolder holder = new ViewHolder(view);
                LocationDirectory feature = _feature;
                @ColorInt int color = feature._colors._foreground;
                holder.image = view.findViewById(R.id.image);
                // Settings are applied once per holder; they are the same for every row, so
                // recycled holders never need them reset in onBindViewHolder.
                if (!XmlTagSettings.useTag(feature._imageTag, true)) {
                    holder.image.setVisibility(View.GONE);
                }
                holder.name = view.findViewById(R.id.name);
                if (XmlTagSettings.useTag(feature._nameTag, true)) {
                    holder.name.setTextColor(color);
                } else {
                    holder.name.setVisibility(View.GONE);
                }
                holder.subtitle = view.findViewById(R.id.subtitle);
                if (XmlTagSettings.useTag(feature._subtitleTag, true)) {
                    holder.subtitle.setTextColor(color);
                } else {
                    holder.subtitle.setVisibility(View.GONE);
                }
                holder.address = view.findViewById(R.id.address);
                if (XmlTagSettings.useTag(feature._addressTag, true)) {
                    holder.address.setTextColor(color);
                } else {
                    holder.address.setVisibility(View.GONE);
                }
                holder.phone = view.findViewById(R.id.phone);
                if (XmlTagSettings.useTag(feature._phoneTag, true)) {
                    holder.phone.setTextColor(color);
                } else {
                    // The phone view is made INVISIBLE rather than GONE, so it still takes up its
                    // space in the row layout.
                    holder.phone.setVisibility(View.INVISIBLE);
                }
                holder.distance = view.findViewById(R.id.distance);
                holder.distance.setTextColor(color);

                OnRecyclerAdapterItemClickListener listener = _listener;
                if (listener != null) {
                    // Position is read at click time, not at creation, because a recycled holder
                    // shows different items over time.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onItemClick(v, holder.getBindingAdapterPosition(), holder.getItemId());
                        }
                    });
                }
                return holder;
            } else {
                // The message row gets no click listener, so a tap on it never reaches
                // onItemClick.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_empty, parent, false);
                EmptyViewHolder holder = new EmptyViewHolder(view);
                TextView textView = (TextView) view;
                textView.setTextColor(_textColor);
                return holder;
            }
        }

        @Override
        public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The message row needs no binding; nothing is set on it here.
            if (holder instanceof ViewHolder) {
                ViewHolder viewHolder = (ViewHolder) holder;
                LocationItem item = _items.get(position);
                if (_showImage) {
                    viewHolder.image.setImageUrl(item._imageLink, _imageLoader);
                }

                viewHolder.name.setText(XmlTagSettings.textValue(_feature._nameTag, item._name));
                viewHolder.subtitle.setText(XmlTagSettings.textValue(_feature._subtitleTag, item._subtitle));
                viewHolder.address.setText(XmlTagSettings.textValue(_feature._addressTag, item._address));
                viewHolder.phone.setText(XmlTagSettings.textValue(_feature._phoneTag, item._phone));
                // For example, 1500 metres gives 1.5 with kilometres or about 0.93 with miles, and
                // that value is then put into the chosen format string.
                float distance = item._distance / (_isMiles ? 1609.34f : 1000f);
                String distanceString = String.format(LOCALE, _distanceStringFormat, distance);
                viewHolder.distance.setText(distanceString);
            }
        }

        @Override
        public final int getItemCount() {
            // For an empty directory, we want to add a single item to show a message
            return _items.size() > 0 ? _items.size() : 1;
        }

        @Override
        public final int getItemViewType(int position) {
            // Type 1 for the lone message row when empty, 0 otherwise; all positions share one
            // type, since the list is either all locations or only the message.
            return _items.size() == 0 ? 1 : 0;
        }
    }

    /**
     * The view fields are looked up and assigned in the adapter's onCreateViewHolder, not in this
     * constructor.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public NetworkImageView image;
        public TextView name;
        public TextView subtitle;
        public TextView address;
        public TextView phone;
        public TextView distance;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Marks the empty-list message row so onBindViewHolder can tell it apart and skip it.
     */
    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Contract the parent fragment must meet: it supplies settings and locations, handles refresh
     * and receives the chosen item.
     */
    public interface LocationDirectoryParent {
        ArrayList<LocationItem> getLocations();
        void refresh();
        LocationDirectory getFeature();
        void onLocationItemSelected(LocationItem item);
    }
}
