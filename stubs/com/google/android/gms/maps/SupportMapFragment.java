// Stand-in for Google Play services Maps' SupportMapFragment (play-services-maps is not served
// here): a plain pane that lists its map's markers as rows; a tap on a row is a tap on that
// marker's info window. The map is handed out once the pane exists.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> _waiting = new ArrayList<>();
    private GoogleMap _map;
    private LinearLayout _pane;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _pane = new LinearLayout(inflater.getContext());
        _pane.setOrientation(LinearLayout.VERTICAL);
        _pane.setBackgroundColor(Color.rgb(0xE0, 0xE8, 0xD8));
        _map = new GoogleMap(this::showMarkers);
        for (OnMapReadyCallback callback : _waiting) callback.onMapReady(_map);
        _waiting.clear();
        return _pane;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _pane = null;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (_map != null) callback.onMapReady(_map);
        else _waiting.add(callback);
    }

    private void showMarkers() {
        if (_pane == null) return;
        _pane.removeAllViews();
        for (Marker marker : _map.getMarkers()) {
            TextView row = new TextView(_pane.getContext());
            row.setText(marker.getTitle());
            row.setTextColor(marker.getColor());
            row.setPadding(24, 16, 24, 16);
            row.setOnClickListener(v -> _map.clickInfoWindow(marker));
            _pane.addView(row);
        }
    }
}
