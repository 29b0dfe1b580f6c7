package com.quavaren.wallaby.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.data.AppConfig;

/**
 * Static helpers that apply a module's header colors, tall-header height, button tint and centered
 * logo to an AppCompat Toolbar. The class has no instances.
 */
public class ActionBarConfigurator {
    private ActionBarConfigurator(){}

    /**
     * Helper to configure a view module's toolbar. The module's settings in
     * SharedPreferences (like header color, button color, logo, etc) will
     * be applied to the module's toolbar.
     * @param activity The Activity to configure the toolbar for
     * @param toolbar The toolbar to configure
     * @param insets The insets for determining padding
     * @param imageLoader The NetworkImageView ImageLoader for the logo
     * @param prefs Optional. Pass the SharedPreferences instance to use or null to use the default settings SharedPreferences file.
     */
    public static void configureToolbar(final AppCompatActivity activity, Toolbar toolbar, final Insets insets, final ImageLoader imageLoader, final SharedPreferences prefs) {
        // Read the module's custom settings
        final SharedPreferences preferences = (prefs == null ? activity.getSharedPreferences("settings", Context.MODE_PRIVATE) : prefs);
        // A missing key yields 0, which the main overload reads as "leave unchanged": no tint and
        // no background change. A stored color of 0 (fully transparent black) is treated the same
        // way.
        final int mainTextColor = (preferences.contains("main_text") ? preferences.getInt("main_text", Color.WHITE) : 0);
        int headerColor = (preferences.contains("header") ? preferences.getInt("header", Color.BLACK) : 0);
        // Without a stored secondary color the tall-header layers get the header color, so the
        // background shows one color.
        int secondaryHeaderColor = (preferences.contains("header_secont") ? preferences.getInt("header_secont", headerColor) : headerColor);
        // Null when the key is absent. It is passed on as the logo URL.
        final String logo = (preferences.contains("logo") ? preferences.getString("logo", "") : null);
        final boolean tallHeader = preferences.getBoolean("tall_header", false);
        configureToolbar(activity, toolbar, insets, tallHeader, false, imageLoader, mainTextColor, headerColor, secondaryHeaderColor, logo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Provide default behavior here to exit the current activity and return back
                // to the main activity when the user clicks the logo
                NavUtils.navigateUpFromSameTask(activity);
            }
        });
        // This runs after the main overload, which has already enabled home-as-up. The tinted
        // arrow then replaces the theme's default indicator.
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // Up arrow drawable
            Drawable upArrow = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_arrow_back, null);
            if (upArrow != null) {
                if (mainTextColor != 0) {
                    // MULTIPLY tints the arrow with the button color. A color of 0 skips the
                    // filter, so the drawable keeps its own colors.
                    upArrow.setColorFilter(mainTextColor, PorterDuff.Mode.MULTIPLY);
                }
                actionBar.setHomeAsUpIndicator(upArrow);
            }
        }
    }

    /**
     * Helper to configure a view module's toolbar. The module's settings in
     * AppConfig.Settings (like header color, button color, logo, etc) will
     * be applied to the module's toolbar.
     * @param activity The Activity to configure the toolbar for
     * @param toolbar The toolbar to configure
     * @param insets The insets for determining padding
     * @param imageLoader The NetworkImageView ImageLoader for the logo
     * @param settings The module's settings as found in the AppConfig.
     */
    public static void configureToolbar(final AppCompatActivity activity, Toolbar toolbar, final Insets insets, final ImageLoader imageLoader, AppConfig.Settings settings) {

        int mainTextColor, backgroundColor, secondaryBackgroundColor;
        // Settings hold hex without the '#', so "FFFFFF" becomes "#FFFFFF". If any one value fails
        // to parse, all three fall back to white text on black, discarding the valid ones too.
        try {
            mainTextColor = Color.parseColor("#" + settings.mainText);
            backgroundColor = Color.parseColor("#" + settings.header);
            // A null or empty secondary color reuses the header color rather than failing the
            // parse.
            if(settings.headerSecond != null && !settings.headerSecond.isEmpty()){
                secondaryBackgroundColor = Color.parseColor("#" + settings.headerSecond);
            }else{
                secondaryBackgroundColor = backgroundColor;
            }
        } catch (IllegalArgumentException e) {
            mainTextColor = Color.WHITE;
            backgroundColor = Color.BLACK;
            secondaryBackgroundColor = backgroundColor;
        }

        configureToolbar(activity, toolbar, insets, settings.tallHeader, false, imageLoader, mainTextColor, backgroundColor, secondaryBackgroundColor, settings.logo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Provide default behavior here to exit the current activity and return back
                // to the main activity when the user clicks the logo
                NavUtils.navigateUpFromSameTask(activity);
            }
        });
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // Up arrow drawable
            Drawable upArrow = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_arrow_back, null);
            if (upArrow != null) {
                // After parsing, 0 only arises from a fully transparent black such as "00000000".
                // An opaque "000000" still gets the filter.
                if (mainTextColor != 0) {
                    upArrow.setColorFilter(mainTextColor, PorterDuff.Mode.MULTIPLY);
                }
                actionBar.setHomeAsUpIndicator(upArrow);
            }
        }
    }

    /**
     * Helper to configure a Toolbar.
     * @param activity The Activity containing the Toolbar to configure
     * @param toolbar The Toolbar to configure
     * @param insets The insets for determining padding
     * @param tallHeader Should tall header mode be enabled?
     * @param hideAppIcon Should the app icon be hidden?
     * @param imageLoader The ImageLoader to use when loading the app logo
     * @param mainTextColor The color to use for the buttons in the header
     * @param headerColor The background color to use for the header
     * @param secondaryHeaderColor The secondary background color to use for the header. Only used when tallHeader is true.
     * @param logoUrl The logo URL to load in the header
     * @param listener The OnClickListener to call when the logo is clicked. Pass null for
     *                 no click action.
     */
    public static void configureToolbar(final AppCompatActivity activity, Toolbar toolbar, final Insets insets, final boolean tallHeader,
            boolean hideAppIcon, final ImageLoader imageLoader, final int mainTextColor, int headerColor, int secondaryHeaderColor,
                                        final String logoUrl, final View.OnClickListener listener) {
        // Configure the action bar
        final ActionBar actionBar = activity.getSupportActionBar();

        Log.d("ActionBarConfigurator", "configureToolbar: actionBar "+(actionBar==null?"null":"not null")+", insets "+(insets!=null?(""+insets.top):"null"));
        // No support action bar means the home, up and title flags are left untouched. Layout and
        // colors below are still applied.
        if(actionBar != null) {
            if(hideAppIcon) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setHomeButtonEnabled(false);
                actionBar.setDisplayShowHomeEnabled(false);
            }else{
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
            actionBar.setDisplayShowTitleEnabled(true);
        }

        // Save the top inset, if available
        int topInset = (insets != null ? insets.top : 0);

        // Figure out action bar height
        TypedValue typedValue = new TypedValue();
        // The height starts from the top inset so the toolbar extends under the status bar. The
        // same inset is applied as top padding below so the content stays below it. Example: a
        // 24px inset plus a 56px action bar gives 80px.
        int height = topInset;
        // If the attribute does not resolve, the height is only the inset, plus the tall-header
        // extra when enabled.
        if (activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, typedValue, true)) {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data,activity.getResources().getDisplayMetrics());
            height += actionBarHeight;
        }
        ViewGroup.LayoutParams params = toolbar.getLayoutParams();
        // Apply tall header if needed
        if (tallHeader) {
            height += activity.getResources().getDimensionPixelSize(R.dimen.tall_header_extra_height);
            // A toolbar without layout params gets full width and the computed height.
            if (params == null) {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            } else {
                params.height = height;
            }
            toolbar.setLayoutParams(params);
            // The layered background is applied only when both colors are nonzero. Otherwise the
            // toolbar keeps its existing background.
            if(headerColor != 0 && secondaryHeaderColor != 0) {
                // Colorize background layers
                LayerDrawable bg = (LayerDrawable) activity.getDrawable(R.drawable.toolbar_background);
                if (bg != null) {
                    // Tint this toolbar's own copy, not the state shared with other toolbars
                    bg.mutate();
                    bg.findDrawableByLayerId(R.id.toolbar_background_header).setTint(headerColor);
                    bg.findDrawableByLayerId(R.id.toolbar_background_header_second).setTint(secondaryHeaderColor);
                    toolbar.setBackground(bg);
                }
            }

        } else{
            // short header
            if(params == null) {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            }else{
                params.height = height;
            }
            toolbar.setLayoutParams(params);

            if(headerColor != 0) {
                // Colorize background
                toolbar.setBackgroundColor(headerColor);
            }
        }
        // Without insets the toolbar's existing padding is kept. Bottom padding is always 0 so the
        // extra height sits above the content.
        if(insets != null) {
            // Apply the side and top insets as padding, leaving the bottom at 0
            toolbar.setPadding(insets.left, topInset, insets.right, 0);
        }

        // Only ImageButtons present at this moment are tinted. The up arrow is tinted separately
        // by the two settings-based overloads.
        if(mainTextColor != 0) {
            // Colorize the toolbar's image buttons
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View view = toolbar.getChildAt(i);
                if (view instanceof ImageButton) {
                    ((ImageButton) view).setColorFilter(mainTextColor, PorterDuff.Mode.MULTIPLY);
                }
            }
        }

        // Load the logo and place it in the center of the toolbar
        NetworkImageView logo = new NetworkImageView(activity, null);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setImageUrl(logoUrl, imageLoader);
        logo.setOnClickListener(listener);

        // Check to see if there is an existing logo in the toolbar (if so, we must have
        // created it previously). If so, remove it first.
        for (int i = 0, count = toolbar.getChildCount(); i < count; i++) {
            if (toolbar.getChildAt(i) instanceof NetworkImageView) {
                toolbar.removeViewAt(i);
                break;
            }
        }

        // The end margin always applies. The start margin applies only when the app icon is
        // hidden, since otherwise the home button already occupies the start.
        int margin = activity.getResources().getDimensionPixelSize(R.dimen.toolbar_logo_margin);
        Toolbar.LayoutParams logoParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT);
        logoParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        logoParams.setMarginEnd(margin);
        if (hideAppIcon) {
            logoParams.setMarginStart(margin);
        }
        toolbar.addView(logo, logoParams);
    }

}
