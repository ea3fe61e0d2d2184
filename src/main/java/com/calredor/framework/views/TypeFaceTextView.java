package com.calredor.framework.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.calredor.meow.R;

/**
 * TextView in the app's text font.
 */
public class TypeFaceTextView extends TextView {

    /**
     * When inflated from XML, takes the asset path named by the font_neucha string and applies
     * that typeface to the text view.
     */
    public TypeFaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A new Typeface is created from assets for each view built.
        setTypeface(Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_neucha)));
    }
}
