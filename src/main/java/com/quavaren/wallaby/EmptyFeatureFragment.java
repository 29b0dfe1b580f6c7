/*
 * Shows a placeholder screen for a feature that has no content of its own. The host activity is
 * cast to FeatureSupportInterface and EventTrackerInterface in onAttach, and the Feature is read
 * from the arguments in onCreateView. The view's background and name label take the feature's
 * colors, falling back to white and black. Tapping the name reports to the host that the preview
 * is finished. Create it through newInstance so the argument that onCreateView needs is present.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.databinding.FragmentEmptyFeatureBinding;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;

public class EmptyFeatureFragment extends Fragment {

    /**
     * Set only between onCreateView and onDestroyView; it is cleared there so the fragment does
     * not keep the destroyed view tree alive.
     */
    public FragmentEmptyFeatureBinding binding;

    /**
     * The host activity, cast in onAttach; the name's click listener calls it to end the preview.
     */
    public FeatureSupportInterface _featureSupport;
    public EventTrackerInterface _eventTracker;

    public EmptyFeatureFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the feature under the same key that onCreateView reads. The Bundle is sized for that
     * one entry.
     */
    public static EmptyFeatureFragment newInstance(Feature feature) {
        EmptyFeatureFragment fragment = new EmptyFeatureFragment();
        final Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Both casts share one try, so a host missing either interface fails with a message that
        // names both.
        try {
            _featureSupport = (FeatureSupportInterface) context;
            _eventTracker = (EventTrackerInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement FeatureSupportInterface and EventTrackerInterface");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        binding = FragmentEmptyFeatureBinding.inflate(inflater, container, false);

        // Set fragment to consume touch events to prevent propagation to feature container
        binding.getRoot().setOnTouchListener((view, motionEvent) -> true);

        // Configure using feature data from arguments
        final Bundle args = this.getArguments();
        // Missing arguments and a missing feature both become null, so one check rejects both.
        final Feature feature = args == null ? null : args.getParcelable("com.quavaren.wallaby.FEATURE");
        if (feature == null) {
            throw new RuntimeException("Missing data");
        }
        final FeatureColors colors = feature._colors;
        int backgroundColor = Color.WHITE;
        // A null color means the feature sets none; the defaults (white background, black text)
        // stay in place.
        Integer background = colors._background;
        if (background != null) {
            backgroundColor = background;
        }
        binding.getRoot().setBackgroundColor(backgroundColor);
        binding.emptyFeatureName.setText(feature._name);
        int textColor = Color.BLACK;
        Integer foreground = colors._foreground;
        if (foreground != null) {
            textColor = foreground;
        }
        binding.emptyFeatureName.setTextColor(textColor);

        // Respond to feature name "click"
        binding.emptyFeatureName.setOnClickListener(view ->
                _featureSupport.onFeaturePreviewFinished(this));

        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

}
