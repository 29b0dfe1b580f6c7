/*
 * Volley retry policy: 5000 ms initial timeout, 2 retries, 1.5x backoff.
 */
package com.quavaren.volley;

import com.android.volley.DefaultRetryPolicy;

public class QuavaRenRetryPolicy extends DefaultRetryPolicy {

	public QuavaRenRetryPolicy() {
		super(5000, 2, 1.5f);
	}
}
