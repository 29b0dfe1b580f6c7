/*
 * Hosts a WebView configured from the arguments bundle: background color, start URL, and an
 * optional redirect prefix with a result key. The WebViewClient decides each navigation: a URL
 * starting with the redirect prefix ends the activity with that URL as its result, a scheme other
 * than http or https goes to the system, and web pages load in place. The page state is saved with
 * the fragment and restored when it is recreated.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Shows a web page inside the app. With a redirect prefix (OAuth flows), loading a URL that starts
 * with it ends the hosting activity with RESULT_OK and that URL under the result key.
 */
public class WebLinkFragment extends Fragment {

    public static final String ARG_BACKGROUND = "com.quavaren.wallaby.BACKGROUND_COLOR";
    public static final String ARG_FOREGROUND = "com.quavaren.wallaby.FOREGROUND_COLOR";
    public static final String ARG_URL = "com.quavaren.wallaby.URL";
    public static final String ARG_REDIRECT_PREFIX = "com.quavaren.wallaby.REDIRECT_PREFIX";
    public static final String ARG_RESULT_KEY = "com.quavaren.wallaby.RESULT_KEY";

    public WebView _webView;

    /**
     * Passes null for both the prefix and the key, so redirect capture is off and every web link
     * loads in the view.
     */
    public static Bundle createArguments(int backgroundColor, int foregroundColor, String url) {
        return createArguments(backgroundColor, foregroundColor, url, null, null);
    }

    /**
     * Both redirect values must be set together: the prefix turns capture on, and the key names
     * the extra that carries the URL back.
     */
    public static Bundle createArguments(int backgroundColor, int foregroundColor, String url, String redirectPrefix, String resultKey) {
        Bundle args = new Bundle();
        args.putInt(ARG_BACKGROUND, backgroundColor);
        args.putInt(ARG_FOREGROUND, foregroundColor);
        args.putString(ARG_URL, url);
        args.putString(ARG_REDIRECT_PREFIX, redirectPrefix);
        args.putString(ARG_RESULT_KEY, resultKey);
        return args;
    }

    /**
     * Builds only the plain form; a caller wanting the redirect result sets createArguments with
     * five values on its own instance.
     */
    public static WebLinkFragment newInstance(int backgroundColor, int foregroundColor, String url) {
        WebLinkFragment fragment = new WebLinkFragment();
        fragment.setArguments(createArguments(backgroundColor, foregroundColor, url));
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // Read once and captured by the client, so every navigation is checked against the same
        // prefix.
        final String redirectPrefix = args.getString(ARG_REDIRECT_PREFIX);
        _webView = new WebView(inflater.getContext());
        _webView.setBackgroundColor(args.getInt(ARG_BACKGROUND));
        // Scripts run because pages such as sign-in forms may need them.
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                Activity activity = getActivity();
                // If the fragment is detached, activity is null and the URL falls through to the
                // scheme check below instead of ending anything.
                if (redirectPrefix != null && url.startsWith(redirectPrefix) && activity != null) {
                    // The whole URL is returned, query included, so the caller can read parameters
                    // such as a code from it.
                    activity.setResult(Activity.RESULT_OK, new Intent().putExtra(args.getString(ARG_RESULT_KEY), url));
                    activity.finish();
                    return true;
                }
                String scheme = request.getUrl().getScheme();
                // A link such as mailto: is handed to the system; returning true keeps the WebView
                // from trying to load a scheme it cannot show.
                if (!"http".equals(scheme) && !"https".equals(scheme)) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        // Nothing on the device handles the link.
                    }
                    return true;
                }
                // Returning false lets the WebView load http and https pages itself.
                return false;
            }
        });
        // restoreState returns null when the bundle holds no page history; then, as on first
        // creation, the start URL loads.
        if (savedInstanceState == null || _webView.restoreState(savedInstanceState) == null) {
            _webView.loadUrl(args.getString(ARG_URL));
        }
        return _webView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The view may already be gone when the state is saved, so the WebView is saved only if it
        // still exists.
        if (_webView != null) _webView.saveState(outState);
    }

    @Override
    public void onDestroyView() {
        _webView = null;
        super.onDestroyView();
    }
}
