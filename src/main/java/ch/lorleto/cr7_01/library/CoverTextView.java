/*
 * Text view whose font and three text colors come from the CoverTextView styleable attributes.
 * Callers switch between the default, highlight and dark colors with the three setters, and the
 * default color is applied on construction.
 */
package ch.lorleto.cr7_01.library;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import ch.lorleto.cr7_01.R;

public class CoverTextView extends TextView
{
    private int _defaultColor;
    private int _highlightColor;
    private int _darkColor;

    public CoverTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        processAttributes(context, attrs);
    }

    public CoverTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        processAttributes(context, attrs);
    }

    private void processAttributes(Context context, AttributeSet attrs)
    {
        Resources resources = context.getResources();
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.CoverTextView);

        // Index 0 names a font file loaded from fonts/<name>.ttf in the assets; when the attribute
        // is unset, "Roboto-Regular" is used.
        String fontFamily = styledAttributes.getString(0);
        if (fontFamily == null)
        {
            fontFamily = "Roboto-Regular";
        }
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFamily + ".ttf");
        if (tf != null)
        {
            this.setTypeface(tf);
        }

        // Indexes 1 to 3 hold color resource IDs, each falling back to a fixed color resource when
        // the attribute is unset.
        _defaultColor = resources.getColor(styledAttributes.getResourceId(1, R.color.text_default));
        _highlightColor = resources.getColor(styledAttributes.getResourceId(2, android.R.color.holo_blue_bright));
        _darkColor = resources.getColor(styledAttributes.getResourceId(3, R.color.text_light_grey));
        setDefaultColor();

        styledAttributes.recycle();
    }

    public void setDefaultColor()
    {
        setTextColor(_defaultColor);
    }

    public void setHighlightColor()
    {
        setTextColor(_highlightColor);
    }

    public void setDarkColor()
    {
        setTextColor(_darkColor);
    }
}
