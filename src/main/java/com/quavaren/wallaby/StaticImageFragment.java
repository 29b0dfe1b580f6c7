/*
 * Builds the view of a StaticImage feature read from the arguments bundle: height, scale type and
 * image link come from the feature, and the image is loaded through the activity's Volley image
 * loader. The hosting activity must implement VolleyProvider, and FeatureSupportInterface too when
 * a link is set.
 */
package com.quavaren.wallaby;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.databinding.FragmentStaticImageBinding;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.StaticImage;

/**
 * A StaticImage feature: its image (settings image, size in dp, scale, align) that opens its link
 * (link_to) when tapped.
 */
public class StaticImageFragment extends Fragment {
    public static final String ARG_FEATURE = "com.quavaren.wallaby.FEATURE";

    public FragmentStaticImageBinding binding;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = FragmentStaticImageBinding.inflate(inflater, container, false);
        final StaticImage feature = requireArguments().getParcelable(ARG_FEATURE);
        final ImageView image = binding.staticImage;
        // A size of 0 or less keeps the layout's own height.
        if (feature._size > 0) {
            // Converts dp to pixels with the screen density, truncating the fraction: 48 dp at
            // density 2.0 gives 96 px.
            image.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, feature._size,
                    getResources().getDisplayMetrics());
        }
        // Fill crops to the whole view and overrides align; otherwise align 0 pins the image to
        // the start, 2 to the end, and any other value centers it.
        image.setScaleType(feature._isScaleFill ? ImageView.ScaleType.CENTER_CROP
                : feature._align == 0 ? ImageView.ScaleType.FIT_START
                : feature._align == 2 ? ImageView.ScaleType.FIT_END : ImageView.ScaleType.FIT_CENTER);
        binding.staticImage.setImageUrl(feature._imageLink, ((VolleyProvider) requireActivity()).getImageLoader());
        // Without a link no listener is set, so the image does not react to taps.
        if (!TextUtils.isEmpty(feature._link)) {
            image.setOnClickListener(v -> feature.openLink(this, (FeatureSupportInterface) requireActivity()));
        }
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the binding so the destroyed view is not held while the fragment stays on the back
        // stack.
        binding = null;
    }
}
