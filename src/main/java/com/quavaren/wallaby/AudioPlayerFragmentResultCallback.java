/*
 * Receives activity results for the audio player fragment, with kind picking the source: 0 is the
 * return from the video preroll, and any other value is the location permission request. After a
 * preroll, RESULT_FIRST_USER opens the preroll button's link by its type, while any other code
 * confirms the preroll through its confirmation link. Either way the stored link is cleared and
 * playStream(false) follows. For permissions, any grant continues the location update, and a full
 * denial ends the lookup and plays the stream.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.quavaren.registration.RegistrationClient;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.jacobsmedia.activity.VideoPlayerActivity;
import com.jacobsmedia.view.AlertDialogFragment;

import java.util.Locale;
import java.util.Map;

public final class AudioPlayerFragmentResultCallback implements ActivityResultCallback {
    /**
     * 0 for the preroll's ActivityResult, anything else for the permission result map.
     */
    public final int kind;
    public final AudioPlayerFragment fragment;

    public AudioPlayerFragmentResultCallback(AudioPlayerFragment audioPlayerFragment, int kind) {
        this.kind = kind;
        this.fragment = audioPlayerFragment;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object obj) {
        AudioPlayerFragment audioPlayerFragment = this.fragment;
        switch (this.kind) {
            case 0:
                ActivityResult activityResult = (ActivityResult) obj;
                int resultCode = activityResult.getResultCode();
                Log.d("AudioPlayerFragment", "back from video preroll with result " + resultCode);
                // RESULT_FIRST_USER here marks a tap on the preroll's button, as opposed to any
                // other way the preroll activity finished.
                if (resultCode == Activity.RESULT_FIRST_USER) {
                    // A null or empty link skips straight to clearing it and resuming playback.
                    if (!TextUtils.isEmpty(audioPlayerFragment._prerollButtonLink)) {
                        if (MailTo.isMailTo(audioPlayerFragment._prerollButtonLink)) {
                            MailTo mailTo = MailTo.parse(audioPlayerFragment._prerollButtonLink);
                            // EXTRA_EMAIL and EXTRA_CC expect string arrays, so each single
                            // address is wrapped, and the message/rfc822 type asks for apps that
                            // handle email.
                            Intent intent = new Intent("android.intent.action.SEND");
                            if (mailTo.getTo() != null) {
                                intent.putExtra("android.intent.extra.EMAIL", new String[]{mailTo.getTo()});
                            }
                            intent.putExtra("android.intent.extra.TEXT", mailTo.getBody());
                            intent.putExtra("android.intent.extra.SUBJECT", mailTo.getSubject());
                            if (mailTo.getCc() != null) {
                                intent.putExtra("android.intent.extra.CC", new String[]{mailTo.getCc()});
                            }
                            intent.setType("message/rfc822");
                            // A missing mail app is ignored without notice, and playback still
                            // resumes below.
                            try {
                                audioPlayerFragment.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                            }
                        } else if (audioPlayerFragment._prerollButtonLink.startsWith("tel:")) {
                            Intent dialIntent = new Intent("android.intent.action.DIAL", Uri.parse(audioPlayerFragment._prerollButtonLink));
                            try {
                                audioPlayerFragment.startActivity(dialIntent);
                            } catch (ActivityNotFoundException e) {
                            }
                        } else {
                            // The type comes from the URL's file extension. For example, a link
                            // ending in clip.mp4 gives mp4 and then video/mp4, which opens the
                            // in-app video player. A link with no known extension gives null and
                            // falls through to the web branch.
                            String mimeTypeFromExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(audioPlayerFragment._prerollButtonLink));
                            if (mimeTypeFromExtension != null && mimeTypeFromExtension.startsWith("video/")) {
                                audioPlayerFragment.startActivity(new Intent(audioPlayerFragment.getActivity(), VideoPlayerActivity.class).setData(Uri.parse(audioPlayerFragment._prerollButtonLink)));
                            } else if (mimeTypeFromExtension != null && mimeTypeFromExtension.startsWith("audio/")) {
                                Intent audioIntent = new Intent("android.intent.action.VIEW");
                                // normalizeMimeType lower-cases the type and drops parameters, so
                                // intent matching sees a canonical type.
                                audioIntent.setDataAndType(Uri.parse(audioPlayerFragment._prerollButtonLink), Intent.normalizeMimeType(mimeTypeFromExtension));
                                try {
                                    audioPlayerFragment.startActivity(audioIntent);
                                } catch (ActivityNotFoundException e) {
                                }
                            } else {
                                RegistrationClient registrationClient = audioPlayerFragment.registrationClient;
                                // When a registration client exists, its processWebLink output is
                                // used for opening; otherwise the raw link is used.
                                String processWebLink = registrationClient != null ? registrationClient.processWebLink(audioPlayerFragment._prerollButtonLink) : audioPlayerFragment._prerollButtonLink;
                                if (audioPlayerFragment._isPrerollButtonLinkExternal || !audioPlayerFragment._prerollButtonLink.toLowerCase(Locale.US).startsWith("http")) {
                                    Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(processWebLink));
                                    try {
                                        audioPlayerFragment.startActivity(viewIntent);
                                    } catch (ActivityNotFoundException e) {
                                        // Only this branch tells the user when no app can open the
                                        // link; the mail, dial and audio branches fail without
                                        // notice.
                                        AlertDialogFragment.newInstance(0, R.string.error_no_app_open_url, false).show(audioPlayerFragment.getChildFragmentManager(), "alert");
                                    }
                                } else {
                                    // The web view takes the feature's background and foreground
                                    // colors, and both must be non-null because they are unboxed.
                                    FeatureColors colors = audioPlayerFragment._feature._colors;
                                    try {
                                        // The hosting activity must implement
                                        // FeatureSupportInterface; a failed cast is rethrown with
                                        // a message naming the activity.
                                        FeatureSupportInterface featureSupportInterface = (FeatureSupportInterface) audioPlayerFragment.requireActivity();
                                        featureSupportInterface.showFeatureContentFragment(WebLinkFragment.newInstance(colors._background.intValue(), colors._foreground.intValue(), processWebLink));
                                    } catch (ClassCastException e) {
                                        throw new ClassCastException(audioPlayerFragment.requireActivity() + " must implement FeatureSupportInterface");
                                    }
                                }
                            }
                        }
                    }
                    // Cleared so that a later preroll result cannot reopen this link.
                    audioPlayerFragment._prerollButtonLink = null;
                } else {
                    RegistrationClient registrationClient = audioPlayerFragment.registrationClient;
                    // The confirmation link goes through processWebLink when a registration client
                    // exists, and is sent on the shared Volley queue before being cleared.
                    PrerollManager.confirm(registrationClient != null ? registrationClient.processWebLink(audioPlayerFragment._confirmationLink) : audioPlayerFragment._confirmationLink, audioPlayerFragment._volleyProvider.getRequestQueue());
                    audioPlayerFragment._confirmationLink = null;
                }
                // Playback resumes on every preroll outcome with false, whereas the play-button
                // click path passes true.
                audioPlayerFragment.playStream(false);
                return;
            default:
                Map map = (Map) obj;
                // One true entry is enough. For example, with one permission granted and another
                // denied, the location update still continues.
                if (map.containsValue(Boolean.TRUE)) {
                    audioPlayerFragment.continueLocationUpdate();
                    return;
                }
                // Reached only when no permission was granted; playback then proceeds with the
                // stored locationCheckPreroll flag.
                audioPlayerFragment.locationRequestActive = false;
                audioPlayerFragment.wasPermissionDenied = true;
                audioPlayerFragment.playStream(audioPlayerFragment.locationCheckPreroll);
                return;
        }
    }
}
