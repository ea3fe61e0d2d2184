package com.calredor.framework.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.calredor.meow.R;

/**
 * Button in the app's title font.
 */
public class TypeFaceButton extends Button {

    /**
     * When inflated from XML, takes the asset path named by the font_gross_kunst_italic string and
     * applies that typeface to the button.
     */
    public TypeFaceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A new Typeface is created from assets for each button built.
        setTypeface(Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_gross_kunst_italic)));
    }
}
