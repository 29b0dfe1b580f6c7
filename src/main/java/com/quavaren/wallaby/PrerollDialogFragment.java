/*
 * Shows a preroll ad in a dialog, either as an image loaded through the host's Volley image loader
 * or as a web page in a WebView with JavaScript and DOM storage enabled. onAttach requires the
 * host activity to provide back-button interception and a registration client. The fragment
 * registers itself as a back-button interceptor so that pressing back dismisses the dialog, and it
 * unregisters in onDismiss. Links tapped in the page are sent to a mail app, the dialer, the video
 * player, an audio viewer or an in-app web page. Every dismissal resumes the audio player fragment
 * held in _listener by posting an AudioPlayerRunnable on its handler.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.jacobsmedia.activity.VideoPlayerActivity;

import java.util.Locale;

public class PrerollDialogFragment extends DialogFragment implements BackButtonInterceptorInterface.OnBackButtonInterceptedInterface, View.OnClickListener {

	public interface PrerollDialogListener {
	}

	public interface PrerollImageClickListener extends PrerollDialogListener {
		public void onImageClicked();
	}
	
	/**
	 * Can be null: onDismiss checks for null, and instanceof is false for null, so the click paths
	 * skip it.
	 */
	public AudioPlayerFragment _listener;
	public BackButtonInterceptorInterface _backButtonIntercept;
	/**
	 * Code that uses this checks for null and falls back to the unmodified link.
	 */
	public RegistrationClient registrationClient;
	
	@Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Both casts share one try block, so a host that lacks either interface gets the same
        // message naming both.
        try {
        	_backButtonIntercept = (BackButtonInterceptorInterface) context;
			registrationClient = ((FeatureSupportInterface) context).getRegistrationClient();
        } catch (ClassCastException e) {
			throw new ClassCastException(context + " must implement BackButtonInterceptorInterface and FeatureSupportInterface");
		}
        // This registration is undone in onDismiss, so each attach pairs with one dismissal.
        _backButtonIntercept.addBackButtonInterceptor(this);
    }
	
	@Override
	public void onBackButtonIntercepted() {
		dismissInternal(false, false);
	}

	@Override
	public void onClick(View view) {
		dismissInternal(false, false);
		// Any image click closes the dialog. onImageClicked is only reached for listeners that
		// implement PrerollImageClickListener.
		if (_listener instanceof PrerollImageClickListener) {
			((PrerollImageClickListener) _listener).onImageClicked();
		}
	}

	@SuppressLint({"SetJavaScriptEnabled", "InflateParams"})
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View content = getActivity().getLayoutInflater().inflate(R.layout.fragment_preroll, null);
		Bundle args = getArguments();
		// These colors are only passed on to WebLinkFragment when an http link is opened; a
		// missing key gives 0.
		final int background = args.getInt("com.quavaren.wallaby.BACKGROUND_COLOR");
		final int accent = args.getInt("com.quavaren.wallaby.FOREGROUND_COLOR");
		final View progressBar = content.findViewById(R.id.progressbar);
		progressBar.setVisibility(View.VISIBLE);
        WebView webView = content.findViewById(R.id.webview);
        NetworkImageView imageView = content.findViewById(R.id.image_view);
        if (args.getBoolean("com.quavaren.wallaby.IS_IMAGE")) {
        	webView.setVisibility(View.GONE);
			// The click listener is only set when the listener can receive onImageClicked.
			// Otherwise tapping the image does nothing and the dialog stays open.
			if (_listener instanceof PrerollImageClickListener) {
				imageView.setOnClickListener(this);
			}
        	try {
				imageView.setImageUrl(args.getString("com.quavaren.wallaby.LINK"), ((VolleyProvider) getActivity()).getImageLoader());
			} catch (ClassCastException e) {
    			throw new ClassCastException(getActivity().toString() + " must implement VolleyProvider");
    		}
        } else {
			imageView.setVisibility(View.GONE);
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            webView.setWebChromeClient(new WebChromeClient());
            webView.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageFinished(WebView view, String url) {
					progressBar.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					progressBar.setVisibility(View.VISIBLE);
				}

            	// Every path returns true, so the WebView never navigates by itself; each link is
            	// either handed to another screen or dropped.
            	@Override
            	public boolean shouldOverrideUrlLoading(WebView view, String url) {
            		if (MailTo.isMailTo(url)) {
            			MailTo mt = MailTo.parse(url);
            			Intent i = new Intent(Intent.ACTION_SEND);
            			// Only the single To and Cc values are wrapped into the one-element arrays
            			// that these extras expect; body and subject are added even when null.
            			if (mt.getTo() != null) {
            				i.putExtra(Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
            			}
            			i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
            			i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
            			if (mt.getCc() != null) {
            				i.putExtra(Intent.EXTRA_CC, new String[] { mt.getCc() });
            			}
            			i.setType("message/rfc822");
            			// When no app can handle the intent, the failure is ignored and the link
            			// still counts as handled.
            			try {
            				startActivity(i);
            			} catch (ActivityNotFoundException e) {
            			}
            			return true;
            		} else if (url.startsWith("tel:")) {
            			Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            			try {
            				startActivity(i);
            			} catch (ActivityNotFoundException e) {
            			}
            			return true;
            		}

            		// The type comes only from the URL's extension; for a URL ending in .mp3 this
            		// gives audio/mpeg, which takes the audio branch.
            		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            		if (mimeType != null) {
            			if (mimeType.startsWith("video/")) {
            				Intent video = new Intent(getActivity(), VideoPlayerActivity.class);
            				video.setData(Uri.parse(url));
            				startActivity(video);
            				return true;
            			} else if (mimeType.startsWith("audio/")) {
            				Intent audio = new Intent(Intent.ACTION_VIEW);
            				// normalizeMimeType lowercases the type and strips parameters, so
            				// intent filters can match it.
            				audio.setDataAndType(Uri.parse(url), Intent.normalizeMimeType(mimeType));
            				try {
            					startActivity(audio);
            				} catch (ActivityNotFoundException e) {
            				}
            				return true;
            			}
            		}

            		// The case-insensitive prefix covers both http and https. Links with other
            		// schemes that reach this point are ignored. The dialog is dismissed before
            		// the web page screen starts, which runs onDismiss and resumes audio.
            		if (url.toLowerCase(Locale.US).startsWith("http")) {
						RegistrationClient client = PrerollDialogFragment.this.registrationClient;
						String updatedUrl = client != null ? client.processWebLink(url) : url;
						dismissInternal(false, false);
						startActivity(FragmentContainerActivity.createIntent(getActivity(), WebLinkFragment.class.getName(), WebLinkFragment.createArguments(background, accent, updatedUrl)));
            		}
            		return true;
            	}

            });

            String link = args.getString("com.quavaren.wallaby.LINK");
			RegistrationClient client = registrationClient;
			// The first page load goes through processWebLink as well, the same way as tapped
			// links.
			webView.loadUrl(client != null ? client.processWebLink(link) : link);
        }
		
        // The negative button's empty handler is enough, because AlertDialog buttons close the
        // dialog on their own, and that reaches onDismiss.
        return new AlertDialog.Builder(getActivity())
        .setView(content)
		.setNegativeButton(R.string.just_go_on, (dialog, which) -> {})
        .create();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		_backButtonIntercept.removeBackButtonInterceptor(this);
		AudioPlayerFragment listener = _listener;
		if (listener != null) {
			Handler handler = listener._handler;
			// Any pending _prerollRunnable is dropped before the new runnable is posted on the
			// same handler, so the player continues from this point.
			handler.removeCallbacks(listener._prerollRunnable);
			listener._isInPreroll = true;
			handler.post(new AudioPlayerRunnable(listener, 0));
		}
	}

	
	/**
	 * When immediate is true, dismissAllowingStateLoss is used, which avoids the exception
	 * dismiss() throws after state has been saved. Every caller here passes false.
	 */
	private void dismissInternal(boolean allowStateLoss, boolean immediate) {
		if (immediate) {
			dismissAllowingStateLoss();
		} else {
			dismiss();
		}
	}
}
