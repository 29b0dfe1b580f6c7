/*
 * Extends Volley's network image view so that an optional listener hears each time setImageBitmap
 * runs, after the superclass has shown the bitmap.
 */
package com.quavaren.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

public class NotifyNetworkImageView extends NetworkImageView {
	public NotifyNetworkImageViewListener _listener;

	public NotifyNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// With no listener set, the bitmap is still shown and no one is told.
		if (_listener!= null) {
			_listener.onBitmapLoaded();
		}
	}

	public void setNotifyNetworkImageViewListener ( NotifyNetworkImageViewListener listener ) {
		_listener = listener;
	}

	public interface NotifyNetworkImageViewListener {
		void onBitmapLoaded();
	}
}
