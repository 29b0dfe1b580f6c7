package com.quavaren.wallaby.data;

/**
 * What the registration client says when a play is counted against the play limit: the message
 * and button labels to show, and whether this play may go ahead.
 */
public class PlayLimitPrompt {
    public final String message;
    public final String signUpButton;
    public final String skipButton;
    public final boolean isPlayAllowed;

    public PlayLimitPrompt(String message, String signUpButton, String skipButton, boolean isPlayAllowed) {
        this.message = message;
        this.signUpButton = signUpButton;
        this.skipButton = skipButton;
        this.isPlayAllowed = isPlayAllowed;
    }
}
