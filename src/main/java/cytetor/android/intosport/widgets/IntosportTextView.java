/*
 * A TextView that can load a typeface from the app's fonts assets and force its text to upper
 * case, both set through layout attributes. Every constructor runs init to read those attributes,
 * and the overridden setText upper-cases any text set afterwards.
 */
package cytetor.android.intosport.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import cytetor.android.intosport.R;

import java.util.Locale;

public class IntosportTextView extends TextView {

    private static final String TAG = "IntosportTextView";

    private boolean allCaps;

    public IntosportTextView(Context context) {
        super(context);
        init(null);
    }

    public IntosportTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public IntosportTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.IntosportTextView);

            String fontName = attributes.getString(R.styleable.IntosportTextView_fontName);
            if (fontName != null) {
                // fontName is a file name under assets/fonts, so a fontName of X.ttf loads
                // fonts/X.ttf.
                Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontName);
                setTypeface(myTypeface);
            }

            // allCaps is set only from attributes, so a view built in code with no AttributeSet
            // keeps it false.
            allCaps = attributes.getBoolean(R.styleable.IntosportTextView_allCaps, false);

            // The TypedArray is recycled only after both attributes have been read from it.
            attributes.recycle();
        }

        // The superclass constructor sets the XML text before allCaps becomes true, so setting it
        // again here runs that text through the upper-casing override.
        if (allCaps) setText(getText());
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        if (allCaps) text = text.toString().toUpperCase(Locale.getDefault());
        super.setText(text, type);
    }

}
