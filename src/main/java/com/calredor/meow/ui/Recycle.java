/*
 * Keeps the avatar frame, mask and rounds bitmaps in static fields, so every user shares one
 * decoded copy of each. init decodes only the fields that are still null, so calling it again is
 * cheap, and after release it decodes them anew. release recycles each bitmap and sets its field
 * to null.
 */
package com.calredor.meow.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calredor.meow.R;

/**
 * Класс принудительной очистки памяти, отведенной для битмапов
 * Не использовать для shared ресурсов
 */
public class Recycle {
    public static Bitmap s_FrameSmall_in = null;
    public static Bitmap s_FrameSmall_out = null;
    public static Bitmap s_FrameBig = null;
    public static Bitmap s_Rounds = null;
    public static Bitmap s_MaskSmall = null;
    public static Bitmap s_MaskBig = null;
    /**
     * Returns false if a decode throws. Fields decoded before the error stay set and the rest stay
     * null. decodeResource returns null rather than throwing when an image cannot be decoded, so
     * true does not mean every field is set.
     */
    public static boolean init(Context context) {
        try {

            if(s_FrameSmall_in == null)
                s_FrameSmall_in = BitmapFactory.decodeResource(context.getResources(), R.drawable.im_avatar_small_frame_in);
            if(s_FrameSmall_out == null)
                s_FrameSmall_out = BitmapFactory.decodeResource(context.getResources(), R.drawable.im_avatar_small_frame_out);
            if(s_FrameBig == null)
                s_FrameBig = BitmapFactory.decodeResource(context.getResources(),R.drawable.im_avatar_big_frame);
            if(s_Rounds == null)
                s_Rounds = BitmapFactory.decodeResource(context.getResources(),R.drawable.im_rounds);
            if(s_MaskSmall == null)
                s_MaskSmall = BitmapFactory.decodeResource(context.getResources(), R.drawable.im_avatar_small_mask);
            if(s_MaskBig == null)
                s_MaskBig = BitmapFactory.decodeResource(context.getResources(), R.drawable.im_avatar_big_mask);

        } catch(Exception e) {
            return false;
        }
        return true;
    }
    public static void release() {
        // A recycled bitmap frees its pixel memory and can no longer be drawn, so nothing may draw
        // these bitmaps after release. Setting each field to null lets init load it again.
        if (s_FrameSmall_in != null) s_FrameSmall_in.recycle();
        s_FrameSmall_in = null;
        if (s_FrameSmall_out != null) s_FrameSmall_out.recycle();
        s_FrameSmall_out = null;
        if (s_FrameBig != null) s_FrameBig.recycle();
        s_FrameBig = null;
        if (s_Rounds != null) s_Rounds.recycle();
        s_Rounds = null;
        if (s_MaskSmall != null) s_MaskSmall.recycle();
        s_MaskSmall = null;
        if (s_MaskBig != null) s_MaskBig.recycle();
        s_MaskBig = null;
    }

    @Override
    protected void finalize() throws Throwable {
        // This runs only when an instance of Recycle is collected, and it still clears the static
        // fields that every user shares.
        release();
        super.finalize();
    }
}
