package com.quavaren.wallaby.data;

/**
 * A registration prompt that a player shows before it plays: the message, the sign-up and skip
 * button texts, and whether play may go on after the prompt.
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
