/*
 * Forwards each size change to at most one listener, after LinearLayout has handled it. Setting a
 * new listener replaces the old one, and setting null stops the calls.
 */
package com.calredor.meow.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Tells a listener when its size changes, as when the soft keyboard opens or closes.
 */
public class SizeChangableLayout extends LinearLayout {
    private OnSizeChangedListener mListener;

    public SizeChangableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Before a listener is set, changes are handled but not reported. The first layout also
        // reports, with an old width and height of 0.
        if (mListener != null) {
            mListener.onSizeChanged(w, h, oldw, oldh);
        }
    }

    public interface OnSizeChangedListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }
}
