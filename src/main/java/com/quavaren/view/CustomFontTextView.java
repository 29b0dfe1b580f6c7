/*
 * Draws the text with font files from the app's assets, picking the file by the style the view
 * ends up with. Subclasses supply the asset paths. Each setTypeface call first lets the base class
 * resolve the requested typeface and style, then reads that style back. It then applies the
 * matching face from an array shared by all instances of the same subclass, loading the face on
 * first use. A style with no file of its own reuses the normal face, and in the layout editor only
 * the base behaviour runs.
 */
package com.quavaren.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.HashMap;
import java.util.Map;

public abstract class CustomFontTextView extends AppCompatTextView
{
    /**
     * Asset path of the regular face, which is also the fallback for every style whose path getter
     * returns null.
     */
    public abstract String getFontPathName();
    public String getItalicFontPathName() { return null; }
    public String getBoldFontPathName() { return null; }
    public String getBoldItalicFontPathName() { return null; }

    /**
     * Shared by every instance of the same subclass (each names its own font files) and indexed by
     * the Typeface style constants NORMAL, BOLD, ITALIC and BOLD_ITALIC (0 to 3), so each face is
     * read from assets at most once.
     */
    public static final Map<Class<?>, Typeface[]> _typefacesByClass = new HashMap<>();
    /**
     * Points at this subclass's array in _typefacesByClass. Having no initializer, it keeps the
     * value assigned while the base constructor calls setTypeface.
     */
    public Typeface[] _typefaces;

    protected CustomFontTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Requires _typefaces to be set, which holds because it is only reached from setTypeface after
     * the array lookup.
     */
    private Typeface getNormalTypeface()
    {
        if (_typefaces[Typeface.NORMAL] == null)
            _typefaces[Typeface.NORMAL] = Typeface.createFromAsset(getContext().getAssets(), getFontPathName());

        return _typefaces[Typeface.NORMAL];
    }

    @Override
    public final void setTypeface(Typeface typeface, int styleIndex)
    {
        super.setTypeface(typeface, styleIndex);

        if (!isInEditMode())
        {
            // Set here, as the base constructor already sets the typeface
            if (_typefaces == null)
            {
                _typefaces = _typefacesByClass.get(getClass());
                if (_typefaces == null)
                    _typefacesByClass.put(getClass(), _typefaces = new Typeface[4]);
            }

            // Taken from the typeface the base call produced, not from styleIndex: for
            // setTypeface(null, Typeface.BOLD) the base picks a default bold face whose getStyle()
            // is BOLD, so the bold branch runs.
            int currentStyle = getTypeface() == null ? Typeface.NORMAL : getTypeface().getStyle();

            switch (currentStyle)
            {
                case Typeface.BOLD:
                    if (_typefaces[Typeface.BOLD] == null)
                    {
                        String boldFontName = getBoldFontPathName();

                        _typefaces[Typeface.BOLD] = boldFontName != null
                                ? Typeface.createFromAsset(getContext().getAssets(), boldFontName)
                                : getNormalTypeface();
                    }

                    // Passing the style again lets the text view fake bold when the face in the
                    // slot is the normal one.
                    super.setTypeface(_typefaces[Typeface.BOLD], Typeface.BOLD);
                    break;
                case Typeface.ITALIC:
                    if (_typefaces[Typeface.ITALIC] == null)
                    {
                        String italicFontName = getItalicFontPathName();

                        _typefaces[Typeface.ITALIC] = italicFontName != null
                                ? Typeface.createFromAsset(getContext().getAssets(), italicFontName)
                                : getNormalTypeface();
                    }
                    super.setTypeface(_typefaces[Typeface.ITALIC], Typeface.ITALIC);
                    break;
                case Typeface.BOLD_ITALIC:
                    if (_typefaces[Typeface.BOLD_ITALIC] == null)
                    {
                        String boldItalicFontName = getBoldItalicFontPathName();

                        _typefaces[Typeface.BOLD_ITALIC] = boldItalicFontName != null
                                ? Typeface.createFromAsset(getContext().getAssets(), boldItalicFontName)
                                : getNormalTypeface();
                    }

                    super.setTypeface(_typefaces[Typeface.BOLD_ITALIC], Typeface.BOLD_ITALIC);
                    break;
                default:
                    // NORMAL lands here, and so would any style value outside the four constants.
                    super.setTypeface(getNormalTypeface(), currentStyle);
                    break;
            }
        }
    }
}
