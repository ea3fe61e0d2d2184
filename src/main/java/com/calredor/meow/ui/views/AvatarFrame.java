/*
 * A Volley NetworkImageView that shows an avatar inside one of three frame bitmaps from Recycle,
 * and is sized to that frame. setAttrs reads the frame type from XML and copies that frame's size
 * into width and height. onMeasure then reports that size, and setImageBitmap rounds each incoming
 * bitmap to it. onDraw paints the image first, then a numbered badge when rounds is positive, then
 * the frame on top. The text paint is static and shared by all instances; the first instance
 * inflated with attributes outside edit mode creates it.
 */
package com.calredor.meow.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;
import com.calredor.meow.R;
import com.calredor.meow.ui.Recycle;
import com.calredor.meow.utils.Debug;
import com.calredor.meow.utils.Utils;

public class AvatarFrame extends NetworkImageView {
    /**
     * Frame types, read from the frame attribute. Each picks the Recycle frame that sets
     * the view size and is drawn over the avatar.
     */
    public static final int BIG = 0;
    public static final int OUT  = 1;
    public static final int IN = 2;
    /**
     * Number drawn on the badge in the bottom-right corner; zero or less hides the badge. Callers
     * assign it directly, as FriendsGroupItem does.
     */
    public int rounds;
    /**
     * Size of the chosen frame bitmap, used both as the measured size and as the rounding target;
     * stays 0 when the view is built without attributes.
     */
    public int width;
    public int height;
    private int mFrameType;
    private static Paint mPaint;

    public AvatarFrame(Context context) {this(context, null);}
    public AvatarFrame(Context context, AttributeSet attrs) {this(context, attrs, 0);}
    public AvatarFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setAttrs(attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // A null bitmap clears the image unrounded; if rounding throws, the error is logged and
        // the original bitmap is shown instead.
        if(bm != null) try {
            bm = Utils.getRoundedBitmap(bm, width, height, mFrameType);
        } catch (Exception e) {
            Debug.error(e);
        }
        super.setImageBitmap(bm);
    }

    private void setAttrs(AttributeSet attrs) {
        if(attrs != null) {
            // A missing value gives BIG.
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.AvatarFrame, 0, 0);
            mFrameType = typedArray.getInteger(R.styleable.AvatarFrame_frame, BIG);
            typedArray.recycle();

            // Skipped in the layout editor, where the font asset is not loaded, and skipped once
            // any instance has built the shared paint.
            if(mPaint == null && !isInEditMode()) {
                mPaint = new Paint();
                Typeface neucha = Typeface.createFromAsset(getContext().getAssets(), getContext().getString(R.string.font_neucha));
                mPaint.setTypeface(neucha);
                mPaint.setColor(Color.WHITE);
                mPaint.setAntiAlias(true);
                mDensity = getContext().getResources().getDisplayMetrics().density;
                // Text size scales with screen density, e.g. 16 * 2.0 gives 32 px.
                mPaint.setTextSize(16 * mDensity);
                mPaint.setTextAlign(Paint.Align.CENTER);
            }

            switch (mFrameType) {
                case AvatarFrame.BIG:
                    width = Recycle.s_FrameBig.getWidth();
                    height = Recycle.s_FrameBig.getHeight();
                    break;
                case AvatarFrame.OUT:
                    width = Recycle.s_FrameSmall_out.getWidth();
                    height = Recycle.s_FrameSmall_out.getHeight();
                    break;
                case AvatarFrame.IN:
                    width = Recycle.s_FrameSmall_in.getWidth();
                    height = Recycle.s_FrameSmall_in.getHeight();
                    break;
                default:
                    setMeasuredDimension(1,1);
                break;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's specs, so the view always takes exactly the frame bitmap's size.
        setMeasuredDimension(width, height);
    }

    private float mDensity;

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap frame = null;
        // Any type other than BIG or OUT falls through to the IN frame.
        if (mFrameType == BIG)
            frame = Recycle.s_FrameBig;
        else
            if (mFrameType == OUT)
                frame = Recycle.s_FrameSmall_out;
            else
                frame = Recycle.s_FrameSmall_in;

        // The avatar is drawn first so the badge and then the frame are painted over it.
        super.onDraw(canvas);

        if(rounds > 0) {
            // Places the badge so its bottom-right corner meets the view's.
            int x = getWidth() - Recycle.s_Rounds.getWidth();
            int y = getHeight() - Recycle.s_Rounds.getHeight();
            canvas.drawBitmap(Recycle.s_Rounds, x, y, null);
            // CENTER alignment centres the digits on x, and the baseline drops a quarter of the
            // text size below the badge middle. Example: a 40x40 badge at (60,60) with 32 px text
            // gives x 80 and baseline 60 + 20 + 8 = 88.
            canvas.drawText("" + rounds, x + Recycle.s_Rounds.getWidth()/2, y + Recycle.s_Rounds.getHeight()/2 + mPaint.getTextSize()/4, mPaint);
        }

        canvas.drawBitmap(frame, 0, 0, null);
    }
}
