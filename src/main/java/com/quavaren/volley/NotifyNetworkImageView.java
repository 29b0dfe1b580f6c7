package com.quavaren.volley;

import android.graphics.Bitmap;

import com.android.volley.toolbox.NetworkImageView;

/**
 * NetworkImageView that notifies a listener after each bitmap is set.
 */
public class NotifyNetworkImageView extends NetworkImageView {
	public NotifyNetworkImageViewListener _listener;

	protected NotifyNetworkImageView() {
		super(null, null);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// Fires on every setImageBitmap call, whatever its source; no listener means no
		// notification.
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
