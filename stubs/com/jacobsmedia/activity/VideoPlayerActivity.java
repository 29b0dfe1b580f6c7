// Stand-in for the maker's library class com.jacobsmedia.activity.VideoPlayerActivity, written
// from the app's callers only: plays the intent's data URI full screen in a VideoView with media
// controls. With the extra "com.jacobsmedia.BUTTON_TEXT" it shows a button with that text, which
// finishes with result code 1 (RESULT_FIRST_USER); the video's end (or a playback error, after
// the VideoView's message) finishes with RESULT_OK, and back with RESULT_CANCELED.
package com.jacobsmedia.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoPlayerActivity extends Activity {
    public static final String EXTRA_BUTTON_TEXT = "com.jacobsmedia.BUTTON_TEXT";

    private VideoView _videoView;
    private int _position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        _videoView = new VideoView(this);
        root.addView(_videoView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        String buttonText = getIntent().getStringExtra(EXTRA_BUTTON_TEXT);
        if (!TextUtils.isEmpty(buttonText)) {
            Button button = new Button(this);
            button.setText(buttonText);
            button.setOnClickListener(v -> {
                setResult(RESULT_FIRST_USER);
                finish();
            });
            root.addView(button, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
        setContentView(root);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(_videoView);
        _videoView.setMediaController(controller);
        _videoView.setOnCompletionListener(mp -> {
            setResult(RESULT_OK);
            finish();
        });
        _videoView.setVideoURI(getIntent().getData());
        if (savedInstanceState != null) _position = savedInstanceState.getInt("position");
    }

    @Override
    protected void onResume() {
        super.onResume();
        _videoView.seekTo(_position);
        _videoView.start();
    }

    @Override
    protected void onPause() {
        _position = _videoView.getCurrentPosition();
        _videoView.pause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", _position);
    }
}
