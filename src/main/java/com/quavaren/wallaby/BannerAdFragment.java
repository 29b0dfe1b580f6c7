/*
 * Shows one Ad Manager banner built from the Feature that newInstance stores in the arguments:
 * onCreateView reads the feature's size and ad_unit_id settings, starts the load and keeps the
 * view so that onDestroyView can destroy it. Attaching to a host that implements
 * FeatureSupportInterface registers the fragment as a menu-change listener, and onDetach
 * unregisters it.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureSupportInterface;

/**
 * A banner ad slot (top or bottom banner): an Ad Manager view for the feature's ad_unit_id and
 * size (width x height, "320x50"), hidden when its ad fails to load. It registers with its
 * host while it is attached.
 */
public class BannerAdFragment extends Fragment {

    /**
     * Key under which newInstance stores the Feature and onCreateView reads it back, so the
     * feature survives re-creation with the arguments.
     */
    public static final String ARG_FEATURE = "com.quavaren.wallaby.FEATURE";

    /**
     * Set in onAttach only when the host implements the interface; null otherwise and after
     * onDetach.
     */
    public FeatureSupportInterface _featureSupport;
    /**
     * The view made by onCreateView, kept so onDestroyView can destroy it; null between views.
     */
    public AdManagerAdView _adView;

    public static BannerAdFragment newInstance(Feature feature) {
        BannerAdFragment fragment = new BannerAdFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_FEATURE, feature);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof FeatureSupportInterface) {
            _featureSupport = (FeatureSupportInterface) context;
            _featureSupport.registerMenuChangeListener(this);
        }
    }

    @Override
    public void onDetach() {
        if (_featureSupport != null) {
            _featureSupport.unregisterMenuChangeListener(this);
            _featureSupport = null;
        }
        super.onDetach();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Feature feature = requireArguments().getParcelable(ARG_FEATURE);
        final AdManagerAdView adView = new AdManagerAdView(inflater.getContext());
        // "320x50" splits into ["320", "50"] and becomes AdSize(320, 50); a value with no "x"
        // leaves one element, so size[1] throws, and non-numeric parts throw
        // NumberFormatException.
        String[] size = Feature.getSettingString(feature._settings, "size").split("x");
        adView.setAdSizes(new AdSize(Integer.parseInt(size[0]), Integer.parseInt(size[1])));
        adView.setAdUnitId(Feature.getSettingString(feature._settings, "ad_unit_id"));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError error) {
                Log.d("BannerAdFragment", "onAdFailedToLoad: " + error.getMessage());
                // GONE rather than INVISIBLE, so the failed slot takes no room in its container.
                adView.setVisibility(View.GONE);
            }
        });
        adView.loadAd(new AdManagerAdRequest.Builder().build());
        _adView = adView;
        return adView;
    }

    @Override
    public void onDestroyView() {
        _adView.destroy();
        _adView = null;
        super.onDestroyView();
    }
}
