package com.quavaren.wallaby;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureSupportInterface;

/**
 * A banner ad slot (top or bottom banner). No ad network is reachable here, so the slot shows a
 * plain placeholder with the feature's name. It registers with its host while it is attached.
 */
public class BannerAdFragment extends Fragment {

    public static final String ARG_FEATURE = "com.quavaren.wallaby.FEATURE";

    public FeatureSupportInterface _featureSupport;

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
        TextView view = new TextView(inflater.getContext());
        view.setText(feature != null ? feature._name : "Ad");
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.LTGRAY);
        view.setTextColor(Color.BLACK);
        view.setMinHeight((int) (50 * inflater.getContext().getResources().getDisplayMetrics().density));
        return view;
    }
}
