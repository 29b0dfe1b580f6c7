/*
 * Shows a horizontally scrolling ticker of sports scores, one game at a time. onAttach takes the
 * host as the VolleyProvider and reads the SportsTicker feature from the arguments, and onResume
 * queues a feed request when no scores are loaded. onResponse stores the list and starts a chain:
 * the scrolling view calls onScrollFinished after each pass, which calls showNextItem to render
 * the next score. After the last item it queues a fresh request and restarts from the first.
 * onPause cancels any request in flight, and an error stops the chain only when nothing has been
 * loaded.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavaren.view.ScrollingTextView;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.SportsScore;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.SportsTicker;

import java.util.List;
import java.util.Locale;

public class SportsTickerFragment extends Fragment implements
        Response.Listener<List<SportsScore>>,
        Response.ErrorListener,
        ScrollingTextView.ScrollingTextViewListener {

    public SportsTicker _feature;
    public VolleyProvider _volleyProvider;
    /**
     * Null until the first response, then replaced as a whole by each later one.
     */
    public List<SportsScore> _items;
    /**
     * Cleared on error and on pause; after a success it stays set, and hasHadResponseDelivered
     * tells a finished request from a pending one.
     */
    public Request<?> _feedRequest;
    public TextView _title;
    public ScrollingTextView _text;
    /**
     * Index of the next score to render, reset to 0 by every response.
     */
    public int _currentIndex;

    public String _pregameFormat;
    public String _finalString;
    public int _winnerColor;

    public SportsTickerFragment() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host context must implement VolleyProvider, or this cast throws.
        _volleyProvider = (VolleyProvider) context;
        // The arguments must carry the feature under this key before attach; without them this
        // throws.
        _feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
        if (_feature == null) {
            throw new IllegalStateException("Missing required argument com.quavaren.wallaby.FEATURE");
        }
        _pregameFormat = getString(R.string.sports_ticker_pregame_score_format);
        _finalString = getString(R.string.sports_ticker_final);
        _winnerColor = _feature._winnerColor;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sports_ticker, container, false);

        _title = view.findViewById(R.id.sports_ticker_title);
        _text = view.findViewById(R.id.sports_ticker_text);

        FeatureColors colors = _feature._colors;
        view.setBackgroundColor(colors._background);
        _title.setTextColor(_feature._sportColor);
        _text.setTextColor(colors._foreground.intValue());

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Makes the text at least as wide as the screen in pixels, so even a short score line
        // spans the display.
        _text.setMinimumWidth(metrics.widthPixels);

        return view;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        _feedRequest = null;
        // Unwraps the error to its underlying cause so the log shows the real failure.
        if (error instanceof VolleyErrorWithCachedResponse) error = (VolleyError) error.getCause();
        Log.e("SportsTickerFragment", "Error loading feed: " + error.getMessage(), error);
        // Scores already loaded keep scrolling, and the pass after the last one asks again.
        if (_items != null && _items.size() > 0) return;
        _title.setText("");
        // Removing the listener and stopping continuous scrolling ends the showNextItem chain.
        // With no scores loaded, onResume asks again.
        _text.setListener(null);
        _text.setContinuousScrolling(false);
        _text.setText("");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (_feedRequest != null) {
            // Clearing the field after cancelling lets the next onResume queue a fresh request.
            _feedRequest.cancel();
            _feedRequest = null;
        }
    }

    @Override
    public void onResponse(List<SportsScore> response) {
        // An empty list renders nothing here, and the next onResume asks again.
        _items = response;
        _currentIndex = 0;
        // The listener is set before the first showNextItem so that the end of this pass calls
        // back and keeps the chain going.
        _text.setListener(this);
        _text.setContinuousScrolling(true);
        showNextItem();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (_items == null || _items.size() == 0) {
            // Prevents a second request while one is pending; a request that has already finished
            // may be replaced.
            if (_feedRequest == null || _feedRequest.hasHadResponseDelivered()) {
                _feedRequest = _feature.getFeedRequest(this, this);
                RequestQueue queue = _volleyProvider.getRequestQueue();
                queue.add(_feedRequest);
            }
        }
    }

    @Override
    public void onScrollFinished() {
        showNextItem();
    }

    @SuppressLint("SetTextI18n")
    public void showNextItem() {
        if (_items != null && _items.size() > 0) {
            // Example: with 3 items, after index 2 is shown the counter is 3, so this call queues
            // a refresh and shows index 0.
            if (_currentIndex >= _items.size()) {
                // this was the last item, now try and get a fresh feed...
                if (_feedRequest == null || _feedRequest.hasHadResponseDelivered()) {
                    _feedRequest = _feature.getFeedRequest(this, this);
                    RequestQueue queue = _volleyProvider.getRequestQueue();
                    queue.add(_feedRequest);
                }

                // keep showing the current items from the start while the new feed loads
                _currentIndex = 0;
            }

            // Post-increment renders the current score and moves the counter to the next.
            SportsScore item = _items.get(_currentIndex++);
            _title.setText(item._sportName);
            if (item._isPregame) {
                String team1Alias = item._awayTeamAlias;
                String team1Name = item._awayTeamName;
                // The alias is preferred, and the full name is used when the alias is null or
                // empty.
                String team1 = (TextUtils.isEmpty(team1Alias)) ? team1Name : team1Alias;

                String team2Alias = item._homeTeamAlias;
                String team2Name = item._homeTeamName;
                String team2 = (TextUtils.isEmpty(team2Alias)) ? team2Name : team2Alias;

                String time = item._gameTime;
                String date = item._gameDate;
                // The pregame format receives away team, home team, time and date, in that order.
                String string = String.format(Locale.US, _pregameFormat, team1, team2, time, date);
                _text.setText(string);
            } else {
                if (item._isFinal) {
                    String awayTeamAlias = item._awayTeamAlias;
                    String awayTeamName = item._awayTeamName;
                    String awayTeamScore = item._awayTeamScore;

                    String homeTeamAlias = item._homeTeamAlias;
                    String homeTeamName = item._homeTeamName;
                    String homeTeamScore = item._homeTeamScore;

                    boolean homeTeamWon;
                    try {
                        // Example: home "21" against away "17" means the home team won; "10"
                        // against "10" gives false and takes the away-or-tie layout.
                        homeTeamWon = Integer.parseInt(homeTeamScore) > Integer.parseInt(awayTeamScore);
                    } catch (NumberFormatException e) {
                        Log.w("SportsTickerFragment", "NumberFormatException comparing team scores: " + e.getMessage(), e);
                        // A score that is not a number, such as an empty string, falls back to the
                        // home-won layout.
                        homeTeamWon = true;
                    }

                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    // On a home win, only the home name, its score and the final label are
                    // colored; otherwise the away name and score plus the final label are colored
                    // and the home side stays plain.
                    if (homeTeamWon) {
                        // if home team won...
                        builder
                                .append((TextUtils.isEmpty(awayTeamAlias) ? awayTeamName : awayTeamAlias))
                                .append(" ")
                                .append(awayTeamScore)
                                .append(" ")
                                .append(makeWinnerColor((TextUtils.isEmpty(homeTeamAlias) ? homeTeamName : homeTeamAlias) + " " + homeTeamScore + " " + _finalString));
                    } else {
                        // away team won or tied
                        builder
                                .append(makeWinnerColor((TextUtils.isEmpty(awayTeamAlias) ? awayTeamName : awayTeamAlias) + " " + awayTeamScore))
                                .append(" ")
                                .append((TextUtils.isEmpty(homeTeamAlias) ? homeTeamName : homeTeamAlias))
                                .append(" ")
                                .append(homeTeamScore)
                                .append(" ")
                                .append(makeWinnerColor(_finalString));
                    }
                    _text.setText(builder);
                } else {
                    // away 12 home 23 time
                    String awayTeamAlias = item._awayTeamAlias;
                    String awayTeamName = item._awayTeamName;
                    String team1 = (TextUtils.isEmpty(awayTeamAlias)) ? awayTeamName : awayTeamAlias;
                    String team1Score = item._awayTeamScore;

                    String team2Alias = item._homeTeamAlias;
                    String team2Name = item._homeTeamName;
                    String team2 = (TextUtils.isEmpty(team2Alias)) ? team2Name : team2Alias;
                    String team2Score = item._homeTeamScore;

                    String time = item._gameTime;
                    // A game in progress gets plain text with no colored spans.
                    StringBuilder builder = new StringBuilder();
                    builder
                            .append(team1)
                            .append(" ")
                            .append(team1Score)
                            .append(" ")
                            .append(team2)
                            .append(" ")
                            .append(team2Score)
                            .append(" ")
                            .append(time);
                    _text.setText(builder.toString());
                }
            }
        }
    }

    public SpannableString makeWinnerColor(String text) {
        SpannableString spannable = new SpannableString(text);
        // The span covers the whole text, and the exclusive flags keep text added at either edge
        // from taking the color.
        spannable.setSpan(new ForegroundColorSpan(_winnerColor), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
