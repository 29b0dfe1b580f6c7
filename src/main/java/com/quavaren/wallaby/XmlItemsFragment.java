/*
 * Fetches the feature's XML feed through the activity's Volley queue, has GenericXmlItemHandler
 * collect the chosen tag values for each item, and turns every item into one row of text, a link
 * and an external flag. onCreateView picks the row, link and redirect tags by feature kind and
 * starts the request; showItems rebuilds the three parallel lists and refreshes the adapter;
 * openLink reads them back by row position. A missing feed, a failed request with no cached data,
 * or an empty result shows the error message.
 */
package com.quavaren.wallaby;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.volley.DefaultHandlerXmlRequest;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.databinding.FragmentXmlItemsBinding;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.TimeFeed;
import com.quavaren.wallaby.feature.XmlFeed;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of an XmlFeed or TimeFeed feed as a plain list: each row shows the item's values of
 * the feature's tags (XmlFeed: content; TimeFeed: the tags marked in_list), and a tap opens the
 * item's link. An XmlFeed link opens in the browser when the redirect tag has the redirect "yes"
 * value; a TimeFeed link as content_display_type asks.
 */
public class XmlItemsFragment extends Fragment {
    public static final String ARG_FEATURE = "com.quavaren.wallaby.FEATURE";

    public FragmentXmlItemsBinding binding;
    public Feature _feature;
    /**
     * Its order sets the order of lines within a row; entries may be null and are skipped.
     */
    public final List<XmlTagSettings> _rowTags = new ArrayList<>();
    public XmlTagSettings _linkTag;
    public XmlTagSettings _redirectTag;
    /**
     * Parallel with _links and _external: index i in each belongs to the same row and list
     * position.
     */
    public final List<CharSequence> _rows = new ArrayList<>();
    public final List<String> _links = new ArrayList<>();
    public final List<Boolean> _external = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = FragmentXmlItemsBinding.inflate(inflater, container, false);
        _feature = requireArguments().getParcelable(ARG_FEATURE);
        binding.getRoot().setBackgroundColor(_feature._colors.getBackgroundColor());
        binding.xmlItemsMessage.setTextColor(_feature._colors.getForegroundColor());
        final String feed;
        final String itemTag;
        // The list is a final field that outlives the view, so a second onCreateView for the same
        // fragment would otherwise append the tags twice.
        _rowTags.clear();
        // Any feature that is not an XmlFeed is cast to TimeFeed, so only these two kinds may be
        // passed in.
        if (_feature instanceof XmlFeed) {
            XmlFeed xmlFeed = (XmlFeed) _feature;
            feed = xmlFeed._feed;
            itemTag = xmlFeed._itemTagName;
            _rowTags.add(xmlFeed._contentTag);
            _linkTag = xmlFeed._linkTag;
            _redirectTag = xmlFeed._redirectTag;
        } else {
            TimeFeed timeFeed = (TimeFeed) _feature;
            feed = timeFeed._feed;
            itemTag = timeFeed._itemTagName;
            // Rows list the kept values in this order: title, subtitle, start, stop, content.
            for (XmlTagSettings tag : new XmlTagSettings[] {timeFeed._titleTag, timeFeed._subtitleTag,
                    timeFeed._startTag, timeFeed._stopTag, timeFeed._contentTag}) {
                if (XmlTagSettings.useTag(tag, true)) _rowTags.add(tag);
            }
            _linkTag = timeFeed._linkTag;
        }
        // The handler stores only values for these identifiers, so a tag missing here reads back
        // as empty.
        ArrayList<ValueIdentifier> identifiers = new ArrayList<>();
        for (XmlTagSettings tag : _rowTags) if (tag != null) identifiers.add(tag.identifier);
        if (_linkTag != null) identifiers.add(_linkTag.identifier);
        if (_redirectTag != null) identifiers.add(_redirectTag.identifier);

        // The adapter wraps _rows itself, so showItems refreshes it by refilling that list and
        // notifying, with no new adapter.
        binding.xmlItemsList.setAdapter(new ArrayAdapter<CharSequence>(inflater.getContext(), R.layout.list_item_feature, android.R.id.text1, _rows) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                // Set on each call because recycled row views come from a layout without the
                // feature's color.
                view.setTextColor(_feature._colors.getForegroundColor());
                return view;
            }
        });
        binding.xmlItemsList.setOnItemClickListener((parent, view, position, id) -> openLink(position));

        // With no feed URL or item tag nothing is requested and the error message shows at once.
        if (TextUtils.isEmpty(feed) || TextUtils.isEmpty(itemTag)) {
            showMessage();
        } else {
            GenericXmlItemHandler handler = new GenericXmlItemHandler(itemTag, identifiers, null);
            RequestQueue queue = ((VolleyProvider) requireActivity()).getRequestQueue();
            DefaultHandlerXmlRequest request = new DefaultHandlerXmlRequest(feed, handler,
                    response -> showItems((GenericXmlItemHandler) response),
                    error -> {
                        if (error instanceof VolleyErrorWithCachedResponse) {
                            // A failed request that still has a cached response shows the cached
                            // items instead of the error.
                            showItems((GenericXmlItemHandler) ((VolleyErrorWithCachedResponse) error).response);
                        } else {
                            showMessage();
                        }
                    });
            // Tagged with this fragment so that cancelAll in onDestroyView drops the request if
            // the view goes away.
            request.setTag(this);
            queue.add(request);
        }
        return binding.getRoot();
    }

    public void showItems(GenericXmlItemHandler handler) {
        // A response arriving after the view is destroyed is ignored.
        if (binding == null) return;
        _rows.clear();
        _links.clear();
        _external.clear();
        int count = handler.size();
        // A limit above 0 caps the rows: 25 parsed items with a limit of 10 give 10 rows, and a
        // limit of 0 shows all 25.
        if (_feature instanceof XmlFeed && ((XmlFeed) _feature)._limit > 0) count = Math.min(count, ((XmlFeed) _feature)._limit);
        for (int i = 0; i < count; i++) {
            SpannableStringBuilder row = new SpannableStringBuilder();
            for (XmlTagSettings tag : _rowTags) {
                CharSequence value = tag == null ? null : XmlTagSettings.textValue(tag, handler.getValueForIndex(i, tag.identifier));
                if (!TextUtils.isEmpty(value)) {
                    // Empty values add nothing, so a title "News", an empty subtitle and content
                    // "Text" give "News\nText".
                    if (row.length() > 0) row.append('\n');
                    row.append(value);
                }
            }
            _rows.add(row);
            // Null when there is no link tag; openLink then ignores taps on that row.
            _links.add(_linkTag != null ? handler.getValueForIndex(i, _linkTag.identifier) : null);
            boolean external;
            if (_feature instanceof XmlFeed) {
                // The item is external only on an exact string match with the yes value; with no
                // redirect tag or no yes value it never is.
                external = _redirectTag != null && ((XmlFeed) _feature)._redirectYesValue != null
                        && ((XmlFeed) _feature)._redirectYesValue.equals(handler.getValueForIndex(i, _redirectTag.identifier));
            } else {
                // A TimeFeed flag comes from the feature alone, so every row gets the same value.
                external = ((TimeFeed) _feature)._contentDisplayType == Feature.DetailDisplayType.EXTERNAL;
            }
            _external.add(external);
        }
        ((ArrayAdapter<?>) binding.xmlItemsList.getAdapter()).notifyDataSetChanged();
        // Zero rows, whether from an empty feed or a limit with nothing parsed, show the error
        // message instead of an empty list.
        if (_rows.isEmpty()) showMessage();
        else binding.xmlItemsMessage.setVisibility(View.GONE);
    }

    private void showMessage() {
        if (binding == null) return;
        binding.xmlItemsMessage.setText(R.string.error);
        binding.xmlItemsMessage.setVisibility(View.VISIBLE);
    }

    public void openLink(int position) {
        String link = _links.get(position);
        // A row with no link does nothing on tap.
        if (TextUtils.isEmpty(link)) return;
        FeatureSupportInterface support = (FeatureSupportInterface) requireActivity();
        RegistrationClient client = support.getRegistrationClient();
        // The registration client may rewrite the link before it opens, in the browser as well as
        // in the app.
        if (client != null) link = client.processWebLink(link);
        if (_external.get(position)) {
            try {
                // Opens in any app that handles the link, usually the browser.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            } catch (ActivityNotFoundException e) {
                // Nothing on the device opens the link.
            }
        } else {
            // An XmlFeed always opens in the app as NORMAL; a TimeFeed uses its own display type
            // when one is set.
            Feature.DetailDisplayType type = _feature instanceof TimeFeed && ((TimeFeed) _feature)._contentDisplayType != null
                    ? ((TimeFeed) _feature)._contentDisplayType : Feature.DetailDisplayType.NORMAL;
            support.showFeatureContentFragment(this, type, WebLinkFragment.newInstance(
                    _feature._colors.getBackgroundColor(), _feature._colors.getForegroundColor(), link));
        }
    }

    @Override
    public void onDestroyView() {
        ((VolleyProvider) requireActivity()).getRequestQueue().cancelAll(this);
        super.onDestroyView();
        binding = null;
    }
}
