/*
 * Lists features by name, either as a full feature list or as a drawer with names in capitals,
 * chosen by fullMenu at construction. getView reuses row views and caches each row's text view in
 * its tag.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.LayoutRes;

import com.quavaren.wallaby.feature.Feature;

import java.util.Locale;

public class MenuItemAdapter extends ArrayAdapter<Feature> {
    public final LayoutInflater _layoutInflater;
    public final @ColorInt int _textColor;
    public final boolean fullMenu;
    public final Locale defaultLocale;

    public MenuItemAdapter(MainCommonActivity context, @ColorInt int textColor, boolean fullMenu) {
        // Resource 0 is never used, since getView inflates its own layout.
        super(context, 0);
        _layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _textColor = textColor;
        defaultLocale = Locale.getDefault();
        this.fullMenu = fullMenu;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            @LayoutRes int layout = fullMenu ? com.quavaren.wallaby.R.layout.list_item_feature : com.quavaren.wallaby.R.layout.list_item_drawer;
            view = _layoutInflater.inflate(layout, parent, false);
        }
        SimpleHolder textViewHolder;
        // A SimpleHolder tag means the view was set up before; otherwise the text view is found,
        // coloured once and cached.
        if (view.getTag() instanceof SimpleHolder) {
            textViewHolder = (SimpleHolder) view.getTag();
        } else {
            textViewHolder = new SimpleHolder();
            textViewHolder.name = view.findViewById(android.R.id.text1);
            textViewHolder.name.setTextColor(_textColor);
            view.setTag(textViewHolder);
        }
        Feature feature = getItem(position);
        if (feature != null) {
            String name = feature._name;
            if (!fullMenu) {
                // Drawer names are upper-cased with the locale read at construction, e.g. "News"
                // becomes "NEWS".
                name = name.toUpperCase(defaultLocale);
            }
            textViewHolder.name.setText(name);
        }
        return view;
    }

    public static class SimpleHolder {
        public TextView name;
    }
}
