/*
 * Holds static helpers for the UI: masking a picture to an avatar shape by drawing a preloaded
 * mask and then the scaled picture over it, checking text against the platform's email pattern,
 * and hiding the on-screen keyboard for a view's window.
 */
package com.calredor.meow.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.calredor.meow.ui.Recycle;
import com.calredor.meow.ui.views.AvatarFrame;

public class Utils {

    /**
     * Scales the bitmap to width by height and cuts it to the avatar mask: the big mask for BIG,
     * the small one otherwise.
     */
    public static Bitmap getRoundedBitmap(Bitmap bitmap, int width, int height, int frameType) {
        // Recycle.s_MaskBig and s_MaskSmall must already be loaded; any frameType other than BIG
        // gets the small mask.
        Bitmap mask = frameType == AvatarFrame.BIG ? Recycle.s_MaskBig : Recycle.s_MaskSmall;
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(Bitmap.createScaledBitmap(mask, width, height, true), 0, 0, null);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // SRC_IN keeps the picture's pixels only where the mask drawn first is opaque, weighted by
        // the mask's alpha, so the mask has to be drawn before the picture.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(Bitmap.createScaledBitmap(bitmap, width, height, true), 0, 0, paint);
        return result;
    }

    public static boolean isValidEmail(CharSequence text) {
        // A null text gives false without reaching the matcher; matches() needs the whole text to
        // be an address, so a trailing space makes it fail.
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    public static void hideSoftKeyboard(Context context, View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view must be attached to a window to have a token; flags 0 puts no limit on which
        // shown keyboard is hidden.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
