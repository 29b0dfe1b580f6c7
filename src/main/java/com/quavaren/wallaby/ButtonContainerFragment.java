/*
 * Shows a container feature's child features either as a list (ListView) or as a tile grid
 * (RecyclerView), with toggle buttons and flip animations to switch between the two. onAttach
 * pulls the image loader, feature support and event tracker from the host context, reads the
 * container and its contents from the arguments bundle, and derives pixel sizes and the column
 * count. onCreateView uses those values to style the title, build each adapter its settings allow,
 * load the four flip animators, size the tiles and pick the starting view, so onAttach must have
 * run first. Taps in either view end in onItemClick(Feature), which logs the tap and either lets
 * the feature act on its own or asks the host to show its content fragment.
 */
package com.quavaren.wallaby;

import static com.quavaren.wallaby.feature.Feature.DisplayType.BOTTOM_NAV;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.feature.ButtonContainer;
import com.quavaren.wallaby.feature.ButtonContainer.Position;
import com.quavaren.wallaby.feature.EmptyFeature;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.Feature.DetailDisplayType;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements OnItemClickListener only for the ListView; grid rows get their own click listeners in
 * ButtonGridAdapter. The public fields are shared state that the inner adapters read directly when
 * they create and bind rows.
 */
public class ButtonContainerFragment extends Fragment implements AdapterView.OnItemClickListener {
    private static final String TAG = "ButtonContainer";

    /**
     * Bound to the main looper so that the delayed visibility changes posted by the flip-in
     * animators run on the UI thread.
     */
    public final Handler _handler = new Handler(Looper.getMainLooper());

    /**
     * Never null once onAttach has run, because a missing list becomes an empty one. The ListView
     * adapter is filled from this list in the same order, so a list position indexes it directly.
     */
    public List<Feature> _contents;

    public FeatureSupportInterface _featureSupport;
    public ImageLoader _imageLoader;
    public EventTrackerInterface _eventTracker;
    /**
     * Read from the arguments in onAttach and used afterwards without a null check, so the bundle
     * must carry it.
     */
    public ButtonContainer _feature;

    public View _titleContainer;
    public TextView _title;
    public ImageButton _listButton;
    public ImageButton _tileButton;
    public ListView _listView;
    public RecyclerView _gridView;

    /**
     * Pixel sizes set in onAttach; _rowHeight of 0 means no fixed row height, and every use below
     * checks for that.
     */
    public int _textMargin;
    public int _rowHeight;
    public int _gradientPadding;

    /**
     * tileWidth and tileHeight are computed in onCreateView before the grid adapter is created,
     * because onCreateViewHolder reads them. tileColumns and singleRow come from onAttach.
     */
    public int tileWidth;
    public int tileHeight;
    public int tileColumns;
    public boolean singleRow;

    /**
     * Set only when the container asks for padded images; otherwise both stay 0, which turns off
     * every padding branch in the adapters.
     */
    public int imagePadding;
    public int horizontalPadding;

    /**
     * Two pairs: the flip-left animators move from the list to the grid, and the flip-right
     * animators move from the grid back to the list.
     */
    public Animator _flipLeftIn;
    public Animator _flipLeftOut;
    public Animator _flipRightIn;
    public Animator _flipRightOut;
    /**
     * When true, the title bar is hidden and the fragment starts on the grid even if the list is
     * the default.
     */
    public boolean inScroller;

    @Override
    public void onAttach(@NonNull Context context) {
        // The three casts share one try, so a host missing any of the interfaces fails with a
        // single message naming all three.
        super.onAttach(context);
        try {
            VolleyProvider volleyProvider = (VolleyProvider) context;
            _imageLoader = volleyProvider.getImageLoader();
            _featureSupport = (FeatureSupportInterface) context;
            _eventTracker = (EventTrackerInterface) context;

        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement FeatureSupportInterface, VolleyProvider, and EventTrackerInterface");
        }

        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("missing args");
        } else {
            _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");

            _contents = args.getParcelableArrayList("com.quavaren.wallaby.CONTENTS");
            if (_contents == null) {
                _contents = Collections.emptyList();
            }

            _textMargin = getResources().getDimensionPixelSize(R.dimen.text_margin);
            // Converts the row height from dp to pixels, rounding to nearest: 50 dp at density
            // 2.625 gives 131.25 + 0.5 = 131.75, truncated to 131. A row height of 0 stays 0.
            _rowHeight = (int) ((_feature._rowHeight * getResources().getDisplayMetrics().density) + 0.5);
            _gradientPadding = getResources().getDimensionPixelSize(R.dimen.gradient_padding);

            if (_feature._imagePadded) {
                imagePadding = getResources().getDimensionPixelSize(R.dimen.theme_image_inset);
                horizontalPadding = getResources().getDimensionPixelSize(R.dimen.gradient_padding_end);
            }
            // A column count of zero or less falls back to 3.
            tileColumns = _feature._tileViewNumberAcross > 0 ? _feature._tileViewNumberAcross : 3;

            // A single row becomes a horizontally scrolling grid with one span instead of a
            // vertical grid with tileColumns spans.
            singleRow = _feature._displayType == Feature.DisplayType.BOTTOM_NAV || _feature._tileViewSingleLine;
            inScroller = args.getBoolean("com.quavaren.wallaby.IN_SCROLLER");

            Log.d(TAG, "onAttach contents " + _contents.size() + ", row height " + _rowHeight + ", columns " + tileColumns + ", singleRow " + singleRow);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_button_container, container, false);
        // Returning true consumes any touch that reaches the root view, so it does not fall
        // through to views behind the fragment. Children still get their touches first.
        view.setOnTouchListener((v, event) -> true);

        _titleContainer = view.findViewById(R.id.title_container);
        _title = view.findViewById(R.id.title);
        _listButton = view.findViewById(R.id.list_view_button);
        _tileButton = view.findViewById(R.id.tile_view_button);
        _listView = view.findViewById(R.id.listview);
        _gridView = view.findViewById(R.id.gridview);

        FeatureColors colors = _feature._colors;
        view.setBackgroundColor(colors._background);

        boolean hasListOption = _feature._listViewSettings != null;
        boolean hasTileOption = _feature._tileViewSettings != null;
        // The list/tile toggle is offered only when both list and tile settings exist; otherwise
        // both buttons are hidden and no switching is possible.
        if (!hasListOption || !hasTileOption) {
            _listButton.setVisibility(View.GONE);
            _tileButton.setVisibility(View.GONE);
        } else {
            ColorStateList buttonTintList = colors._buttonBackground;
            _listButton.setImageTintList(buttonTintList);
            _tileButton.setImageTintList(buttonTintList);
        }

        // Title gravity is horizontally centered unless _titleAlignStart is set, and always
        // bottom-aligned.
        if (_feature._showTitle) {
            _titleContainer.setBackgroundColor(colors._titleBackground);

            _title.setTextColor(colors._titleText);

            _title.setText(_feature._name);
            int gravity = Gravity.CENTER_HORIZONTAL;
            if (_feature._titleAlignStart) {
                gravity = Gravity.START;
            }
            _title.setGravity(gravity | Gravity.BOTTOM);

        } else if (_listButton.getVisibility() == View.GONE) {
            _titleContainer.setVisibility(View.GONE);
        }

        // This overrides the choice above. Bottom navigation, a single row with more items than
        // columns, or placement in a scroller hides the title bar even when a title or toggle
        // would have shown.
        if ((_feature._displayType == BOTTOM_NAV) ||
                (singleRow && _contents.size() > tileColumns) || inScroller){
            Log.d(TAG, "onCreateView is bottom nav or extra contents with single row or in scroller");
            _titleContainer.setVisibility(View.GONE);
        }

        Resources res = getResources();

        // The list adapter is built only when list settings exist; otherwise _listView keeps no
        // adapter.
        if (_feature._listViewSettings != null) {

            Log.d(TAG, "hasListView");

            FeatureListAdapter adapter = new FeatureListAdapter();
            List<Feature> contents = _contents;
            adapter.clear();
            if (contents != null) {
                adapter.addAll(contents);
            }

            _listView.setOnItemClickListener(this);
            _listView.setAdapter(adapter);

            ButtonContainer.ListViewSettings settings = _feature._listViewSettings;
            // Rows with no image, or with an image at the side, get a divider drawn in the
            // foreground color and shaped for that image position. Rows with a centered image get
            // no divider (height 0).
            if (!settings.hasImage || settings.imagePosition != Position.CENTER) {

                FeatureColors.ImagePosition imagePosition;
                if (!settings.hasImage) {
                    imagePosition = FeatureColors.ImagePosition.NONE;
                } else {
                    imagePosition = settings.imagePosition == Position.LEFT ?
                            FeatureColors.ImagePosition.LEFT : FeatureColors.ImagePosition.RIGHT;
                }
                InsetDrawable linedPattern = FeatureColors.createDividerDrawable(res, colors._foreground, imagePosition);

                _listView.setDivider(linedPattern);
                _listView.setDividerHeight(res.getDimensionPixelSize(R.dimen.list_divider_height));
            } else {
                _listView.setDividerHeight(0);
            }

        }


        // Each incoming animator shows its view 10 ms after the animation starts. Each outgoing
        // animator makes its view INVISIBLE when it ends, so the view keeps its layout space.
        _flipLeftIn = AnimatorInflater.loadAnimator(getActivity(), R.animator.flip_left_in);
        _flipLeftIn.setTarget(_gridView);
        _flipLeftIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                _handler.postDelayed(() -> _gridView.setVisibility(View.VISIBLE), 10);
            }

            @Override
            public void onAnimationEnd(Animator animator) { }

            @Override
            public void onAnimationCancel(Animator animator) { }

            @Override
            public void onAnimationRepeat(Animator animator) { }
        });

        _flipLeftOut = AnimatorInflater.loadAnimator(getActivity(), R.animator.flip_left_out);
        _flipLeftOut.setTarget(_listView);
        _flipLeftOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) { }

            @Override
            public void onAnimationEnd(Animator animator) {
                _listView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) { }

            @Override
            public void onAnimationRepeat(Animator animator) { }
        });

        _flipRightIn = AnimatorInflater.loadAnimator(getActivity(), R.animator.flip_right_in);
        _flipRightIn.setTarget(_listView);
        _flipRightIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                _handler.postDelayed(() -> _listView.setVisibility(View.VISIBLE), 10);
            }

            @Override
            public void onAnimationEnd(Animator animator) { }

            @Override
            public void onAnimationCancel(Animator animator) { }

            @Override
            public void onAnimationRepeat(Animator animator) { }
        });

        _flipRightOut = AnimatorInflater.loadAnimator(getActivity(), R.animator.flip_right_out);
        _flipRightOut.setTarget(_gridView);
        _flipRightOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) { }

            @Override
            public void onAnimationEnd(Animator animator) {
                _gridView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) { }

            @Override
            public void onAnimationRepeat(Animator animator) { }
        });

        // Tiles split the container width evenly: 1080 px over 3 columns gives 360 px. If the
        // container has not been laid out yet, its width is 0, and onCreateViewHolder then keeps
        // or wraps the width. Height order: square tiles match the width, else the fixed row
        // height, else a dimension chosen by whether tiles show images.
        tileWidth = container.getWidth() / tileColumns;
        if (_feature._tileViewSquare) {
            tileHeight = tileWidth;
        } else if (_rowHeight > 0){
            tileHeight = _rowHeight;
        } else {
            ButtonContainer.TileViewSettings settings = _feature._tileViewSettings;
            if (settings == null || settings.hasImage) {
                tileHeight = res.getDimensionPixelSize(R.dimen.tile_row_height);
            } else {
                tileHeight = res.getDimensionPixelSize(R.dimen.tile_text_only_height);
            }
        }

        Log.d(TAG, "tile width = " + tileWidth + ", tile height = " + tileHeight + ", imagePadding = " + imagePadding
        + ", container width = " + container.getWidth() + ", columns = " + tileColumns);

        if (_feature._tileViewSettings != null) {

            Log.d(TAG, "hasTileView");

            // A single row uses a horizontal manager with one span; otherwise a vertical manager
            // with tileColumns spans.
            GridLayoutManager manager = singleRow ?
                    new GridLayoutManager(getContext(), 1, GridLayoutManager.HORIZONTAL, false) :
                    new GridLayoutManager(getContext(), tileColumns, GridLayoutManager.VERTICAL, false);
            _gridView.setLayoutManager(manager);
            _gridView.setHasFixedSize(true);

            // Bottom navigation shows at most tileColumns items. With 5 items and 3 columns only
            // the first 3 appear; the adapter copies that sub-list.
            ButtonGridAdapter adapter = (_feature._displayType == BOTTOM_NAV) && (_contents.size() > tileColumns) ?
                    new ButtonGridAdapter(_contents.subList(0, tileColumns)) : new ButtonGridAdapter(_contents);

            _gridView.setAdapter(adapter);

        }
        // Start with the list view only when it is the default and the fragment is not in a scroller
        toggleViews(!inScroller && _feature._isListViewDefault, false);

        // A tap on the button that is already selected is ignored, so the flip animation does not
        // replay onto the view already showing.
        _listButton.setOnClickListener(button -> {
            if (!button.isSelected()) {
                toggleViews(true, true);
            }
        });
        _tileButton.setOnClickListener(button -> {
            if (!button.isSelected()) {
                toggleViews(false, true);
            }
        });

        return view;
    }

    /**
     * View references are cleared because the fragment can outlive its view; onCreateView sets
     * them again for the next view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _titleContainer = null;
        _title = null;
        _listButton = null;
        _tileButton = null;
        _listView = null;
        _gridView = null;
    }

    /**
     * Updates the toggle buttons' selected state, then either runs the animator pair for the
     * requested direction or sets the two views' visibility directly. It touches the views, so it
     * only works between onCreateView and onDestroyView.
     */
    public void toggleViews(boolean listShown, boolean animate) {
        if (listShown) {
            _listButton.setSelected(true);
            _tileButton.setSelected(false);
            if (animate && _flipRightOut != null) {
                _flipRightOut.start();
                _flipRightIn.start();
            } else {
                _listView.setVisibility(View.VISIBLE);
                _gridView.setVisibility(View.INVISIBLE);
            }
        } else {
            _listButton.setSelected(false);
            _tileButton.setSelected(true);
            if (animate && _flipRightOut != null) {
                _flipLeftOut.start();
                _flipLeftIn.start();
            } else {
                _listView.setVisibility(View.INVISIBLE);
                _gridView.setVisibility(View.VISIBLE);
            }
        }
    }

    // ListView onItemClick
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position is used directly as an index into _contents, since the list adapter holds
        // the same items in the same order.
        Feature selected = _contents.get(position);
        onItemClick(selected);
    }

    // Handles a feature selected from the list or the grid
    public void onItemClick(Feature selected) {
        // Every selection is logged under the feature's name before it is handled.
        _eventTracker.logEvent(EventTrackerInterface.EventType.BUTTON_CLICK, selected._name);

        DetailDisplayType detailDisplayType = selected._detailDisplayType;
        // External features and empty features handle the selection themselves through onSelected.
        // Every other feature has its content fragment shown by the host, with this fragment and
        // the feature's detail display type passed along.
        if (detailDisplayType == DetailDisplayType.EXTERNAL || selected instanceof EmptyFeature) {
            selected.onSelected(getActivity(), _featureSupport);
        } else {
            _featureSupport.showFeatureContentFragment(this, detailDisplayType, selected.fragmentForContainer(_featureSupport, false));
        }
    }

    /**
     * Passes resource id 0 to ArrayAdapter because getView inflates its own layout. The layout is
     * picked once, in the constructor, from the container's list settings, which must not be null;
     * onCreateView only creates this adapter when they exist.
     */
    public class FeatureListAdapter extends ArrayAdapter<Feature> {

        public final LayoutInflater _inflater;
        public final int _layoutResourceId;
        public final boolean _loadImages;

        public FeatureListAdapter() {
            super(ButtonContainerFragment.this.requireContext(), 0);
            _inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            ButtonContainer.ListViewSettings settings = _feature._listViewSettings;
            if (settings.hasImage) {
                int layoutResId;
                _loadImages = true;
                // With an image: CENTER uses the centered cell, RIGHT the right-image cell, and
                // anything else the plain cell. Without an image the plain cell is used and its
                // image view is hidden in getView.
                if (settings.imagePosition == Position.CENTER) {
                    layoutResId = R.layout.list_cell_centered;
                } else {
                    layoutResId = settings.imagePosition == Position.RIGHT ?
                            R.layout.list_cell_right_image : R.layout.list_cell;
                }
                _layoutResourceId = layoutResId;

            } else {
               _loadImages = false;
               _layoutResourceId = R.layout.list_cell;
            }
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Reuses the recycled row when one is given; a new row is inflated only when
            // convertView is null.
            View row = convertView == null ? _inflater.inflate(_layoutResourceId, parent, false) : convertView;

            ButtonContainerFragment fragment = ButtonContainerFragment.this;
            ButtonContainer featureContainer = fragment._feature;

            int textMargin = fragment._textMargin;
            int rowHeight = fragment._rowHeight;
            int gradientPadding = fragment._gradientPadding;
            int imagePadding = fragment.imagePadding;
            int horizontalPadding = fragment.horizontalPadding;

            ListHolder holder;
            // Styling depends only on the container settings, never on the item, so it is applied
            // once per inflated row and cached via the holder in the row's tag. Recycled rows skip
            // straight to binding the item's image and name.
            if (row.getTag() instanceof ListHolder) {
                holder = (ListHolder) row.getTag();
            } else {
                holder = new ListHolder();
                holder.image = row.findViewById(R.id.image);

                holder.text = row.findViewById(R.id.text);

                FeatureColors colors = featureContainer._colors;
                ButtonContainer.ListViewSettings settings = featureContainer._listViewSettings;

                if (settings.hasText) {
                    // The same normal color is passed for the first two states, so the text
                    // changes color only when pressed or selected.
                    holder.text.setTextColor(FeatureColors.createColorStateList(colors._buttonNormal, colors._buttonNormal,
                            colors._buttonPressed, colors._buttonSelected));
                    // LEFT keeps start alignment, CENTER centers horizontally, and RIGHT aligns to
                    // the end; all three are vertically centered.
                    if (settings.textPosition != Position.LEFT) {
                        int gravity = settings.textPosition == Position.CENTER ? Gravity.CENTER_HORIZONTAL : Gravity.END;
                        holder.text.setGravity(gravity | Gravity.CENTER_VERTICAL);
                    } else {
                        holder.text.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    }
                    // A row height of 0 leaves the text at its natural height.
                    if (rowHeight != 0) {
                        holder.text.setMinimumHeight(rowHeight);
                    }

                } else {
                    holder.text.setVisibility(View.GONE);
                }

                if (_loadImages) {

                    // The wider horizontalPadding goes on the outer side: start for LEFT, end for
                    // RIGHT, and both sides for CENTER. imagePadding fills the remaining sides.
                    // Relative padding follows layout direction.
                    if (imagePadding > 0) {
                        // Pad the image according to its position
                        switch (settings.imagePosition) {
                            case LEFT:
                                holder.image.setPaddingRelative(horizontalPadding, imagePadding, imagePadding, imagePadding);
                                break;
                            case CENTER:
                                holder.image.setPaddingRelative(horizontalPadding, imagePadding, horizontalPadding, imagePadding);
                                break;
                            case RIGHT:
                                holder.image.setPaddingRelative(imagePadding, imagePadding, horizontalPadding, imagePadding);
                                break;
                        }
                    }

                    holder.image.setScaleType(settings.isScaleFill ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);

                    // Runs only when the row layout gives the text a background. The
                    // soften-overlay option swaps it for a vertical gradient and moves the text
                    // down by gradientPadding. Either background is then tinted by multiplying
                    // with the container's background color.
                    Drawable textBg = holder.text.getBackground();
                    if (textBg != null) {
                        if (featureContainer._softenOverlay) {
                            holder.text.setBackgroundResource(R.drawable.gradient_vertical);
                            textBg = holder.text.getBackground();
                            holder.text.setPadding(holder.text.getPaddingLeft(), gradientPadding,
                                    holder.text.getPaddingRight(), holder.text.getPaddingBottom());
                        }
                        textBg.setColorFilter(colors._background, PorterDuff.Mode.MULTIPLY);
                    }

                    // The image height follows the fixed row height. The width is set too only
                    // under LinearLayout params, giving a square image.
                    if (rowHeight != 0) {
                        ViewGroup.LayoutParams layoutParams = holder.image.getLayoutParams();
                        layoutParams.height = rowHeight;
                        if (layoutParams instanceof  LinearLayout.LayoutParams) {
                            layoutParams.width = rowHeight;
                        }
                        holder.image.setLayoutParams(layoutParams);
                    }

                } else {
                    // Without images, the image view is hidden and the text gets a start margin of
                    // textMargin. The cast assumes the text sits in a LinearLayout.
                    holder.image.setVisibility(View.GONE);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.text.getLayoutParams();
                    layoutParams.leftMargin = textMargin;
                    holder.text.setLayoutParams(layoutParams);
                }
                if (rowHeight != 0) {
                    row.setMinimumHeight(rowHeight);
                }
                row.setTag(holder);
            }

            // A null item leaves the row as it was; otherwise the image is loaded from the
            // feature's URL through the shared image loader, or cleared, and the name is set.
            Feature currentFeature = getItem(position);
            if (currentFeature != null) {
                if (_loadImages) {
                    holder.image.setImageUrl(currentFeature._image, fragment._imageLoader);
                } else {
                    holder.image.setImageDrawable(null);
                }

                holder.text.setText(currentFeature._name);
            }

            return row;
        }
    }

    /**
     * Caches a list row's views in the row's tag so getView finds them without repeated lookups.
     */
    public static class ListHolder {
        public NetworkImageView image;
        public TextView text;
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach the grid. Reads
     * the container's tile settings at construction, which must not be null; onCreateView only
     * builds this adapter when they exist.
     */
    public class ButtonGridAdapter extends RecyclerView.Adapter<GridHolder> implements GridItemClickListener {
        public final List<Feature> items;
        public final ButtonContainer.TileViewSettings settings;

        public ButtonGridAdapter(List<Feature> featureContent) {
            super();
            items = featureContent != null ? new ArrayList<>(featureContent) :
                    Collections.emptyList();
            settings = _feature._tileViewSettings;
        }

        @NonNull
        @Override
        public GridHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // As in the list adapter, every piece of styling here depends only on the container,
            // so it is done once per holder; onBindViewHolder sets only the text and image.
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_cell, parent, false);

            ButtonContainerFragment fragment = ButtonContainerFragment.this;
            ButtonContainer featureContainer = fragment._feature;
            int tileWidth = fragment.tileWidth;
            int tileHeight = fragment.tileHeight;
            int imagePadding = fragment.imagePadding;

            GridHolder holder = new GridHolder(row);

            holder.image = row.findViewById(R.id.image);
            holder.text = row.findViewById(R.id.text);
            holder.gridText = row.findViewById(R.id.grid_text);

            // Looks up the position when the click happens rather than capturing it, so a rebound
            // holder opens the right item. Clicks while the holder has no position are dropped.
            row.setOnClickListener(view -> {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    ButtonContainerFragment.this.onItemClick(items.get(position));
                }
            });

            // The row height is always tileHeight. A width of 0 becomes WRAP_CONTENT on new
            // params, or leaves the inflated width unchanged on existing params.
            ViewGroup.LayoutParams layoutParams = row.getLayoutParams();
            if (layoutParams == null) {
                Log.d(TAG, "holder set width null layout params: " + tileWidth + " x " + tileHeight);
                if (tileWidth <= 0) {
                    tileWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                layoutParams = new ViewGroup.LayoutParams(tileWidth, tileHeight);
            } else {
                Log.d(TAG, "holder set width had layout params: " + tileWidth + " x " + tileHeight);
                if (tileWidth > 0) {
                    layoutParams.width = tileWidth;
                }
                layoutParams.height = tileHeight;
            }
            row.setLayoutParams(layoutParams);

            FeatureColors colors = featureContainer._colors;
            int foreground = colors._foreground;
            holder.gridText.setTextColor(foreground);

            ViewGroup.MarginLayoutParams imageLayoutParams = (ViewGroup.MarginLayoutParams) holder.image.getLayoutParams();

            // CENTER centers the text horizontally and any other position aligns it to the end,
            // always vertically centered. It is applied only when the position isn't LEFT, so LEFT
            // keeps the layout's default.
            int hGravity = settings.textPosition == Position.CENTER ? Gravity.CENTER_HORIZONTAL : Gravity.END;
            hGravity |= Gravity.CENTER_VERTICAL;

            if (settings.hasImage) {
                // Image tiles drop all image margins. With text under the image, the padding loses
                // its bottom and halves its top: an imagePadding of 16 gives (16, 8, 16, 0).
                imageLayoutParams.setMargins(0, 0, 0, 0);
                imageLayoutParams.setMarginEnd(0);
                imageLayoutParams.setMarginStart(0);

                boolean hasText = settings.hasText;
                if (imagePadding > 0) {
                    if (hasText) {
                        holder.image.setPadding(imagePadding, imagePadding / 2, imagePadding, 0);
                    } else {
                        holder.image.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
                    }
                }

                // With text, the name goes in the text view. Without it, that view is hidden and
                // the centered gridText holds the name as a fallback when an item has no image
                // URL.
                if (hasText) {
                    holder.text.setTextColor(foreground);
                    if (settings.textPosition != Position.LEFT) {
                        holder.text.setGravity(hGravity);
                    }
                } else {
                    holder.text.setVisibility(View.GONE);
                    holder.gridText.setGravity(Gravity.CENTER);
                }

                holder.image.setScaleType(settings.isScaleFill ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);

            } else {
                // Text-only tiles hide the text view and put the name in gridText. Bottom
                // navigation clears the image and uses a bold auto-sized font. Other tiles show a
                // placeholder image tinted with the foreground color and set the image's bottom
                // margin to its top margin.
                if (featureContainer._displayType == BOTTOM_NAV){
                    holder.image.setImageDrawable(null);
                    holder.gridText.setTypeface(ResourcesCompat.getFont(row.getContext(), R.font.pt_sans_bold), Typeface.BOLD);
                    TextViewCompat.setAutoSizeTextTypeWithDefaults(holder.gridText, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                    imageLayoutParams.setMargins(0, 0, 0, 0);
                } else {
                    holder.image.setDefaultImageResId(R.drawable.ic_placeholder_grid_image);
                    holder.image.setColorFilter(colors._foreground, PorterDuff.Mode.MULTIPLY);
                    imageLayoutParams.bottomMargin = imageLayoutParams.topMargin;
                }
                holder.text.setVisibility(View.GONE);
                if (settings.textPosition != Position.LEFT) {
                    holder.gridText.setGravity(hGravity);
                }
            }
            holder.image.setLayoutParams(imageLayoutParams);

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull GridHolder holder, int position) {
            // Image with text puts the name in the text view. Image without text shows the name in
            // gridText only when the URL is empty. An image with a URL and no text shows no name.
            // The image loads from its URL or is cleared when the URL is empty. Text-only tiles
            // just set gridText.
            Feature feature = items.get(position);

            String featureName = feature._name;

            boolean hasImage = settings.hasImage;
            boolean hasText = settings.hasText;

            Log.d(TAG, "onBindViewHolder " + featureName + ", hasImage " + hasImage + ", hasText " + hasText);

            if (hasImage) {
                String imageUrl = feature._image;
                if (hasText) {
                    holder.text.setText(featureName);
                    holder.gridText.setText(null);
                } else if (TextUtils.isEmpty(imageUrl)) {
                    holder.text.setText(null);
                    holder.gridText.setText(featureName);
                } else {
                    holder.text.setText(null);
                    holder.gridText.setText(null);
                }
                if (TextUtils.isEmpty(imageUrl)) {
                    holder.image.setImageDrawable(null);
                } else {
                    holder.image.setImageUrl(imageUrl, _imageLoader);
                }

            } else {
                holder.gridText.setText(featureName);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Declares no methods; ButtonGridAdapter implements it, but grid clicks go through the row
     * listeners.
     */
    public interface GridItemClickListener {
    }

    /**
     * The view fields are assigned in onCreateViewHolder right after construction, not by this
     * constructor.
     */
    public static class GridHolder extends RecyclerView.ViewHolder {
        public NetworkImageView image;
        public TextView text;
        public TextView gridText;

        public GridHolder(View itemView) {
            super(itemView);
        }
    }

}
