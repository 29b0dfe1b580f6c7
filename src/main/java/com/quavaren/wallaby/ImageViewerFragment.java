/*
 * Shows one image, passed as a Uri in the fragment arguments, loaded with Glide and scaled to fit
 * inside its ImageView. createFullscreenIntent packs that Uri into an argument bundle and sends
 * the bundle plus this class's name as extras to FullscreenFragmentContainerActivity.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

public class ImageViewerFragment extends Fragment
{
    private static final String EXTRA_IMAGE_URI = "com.quavaren.wallaby.imageUri";

    public static Intent createFullscreenIntent(Context context, Uri imageUri)
    {
        final Bundle args = new Bundle(1);
        args.putParcelable(EXTRA_IMAGE_URI, imageUri);

        final Intent intent = new Intent(context, FullscreenFragmentContainerActivity.class);
        intent.putExtra("com.quavaren.wallaby.fragmentClass", ImageViewerFragment.class.getName());
        intent.putExtra("com.quavaren.wallaby.fragmentArgs", args);
        return intent;
    }

    /**
     * The framework recreates fragments through this empty constructor, so the image must arrive
     * through arguments.
     */
    public ImageViewerFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_image_zoom, container, false);

        final Bundle args = getArguments();
        final Uri imageUri = args != null? args.getParcelable(EXTRA_IMAGE_URI) : null;

        // Without a Uri there is nothing to show, so view creation fails at once instead of
        // showing a blank screen.
        if (imageUri == null)
        {
            throw new RuntimeException("Missing data");
        }

        final ImageView imageView = view.findViewById(R.id.image);

        Glide.with(this)
            .load(imageUri)
            .centerInside()
            .into(imageView);

        return view;
    }
}
