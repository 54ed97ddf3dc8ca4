/*
 * Paints one drawable over the four edge bands covered by the system window insets, on top of the
 * children. The drawable comes from the insetForeground attribute. Insets arrive through
 * dispatchApplyWindowInsets from API 20 and through fitSystemWindows below it. Each arrival stores
 * them, turns drawing on when a drawable exists and requests a redraw, and draw then paints the
 * bands.
 */
package com.pelnozo.meyete;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

/**
 * FrameLayout that draws a scrim drawable over the system window insets
 * (top, bottom, left and right edges).
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrimDrawable;
    /**
     * Null until insets first arrive; draw paints nothing while it is null.
     */
    private Rect insets;
    /**
     * Reused for each band so that draw does not allocate.
     */
    private Rect scrimBounds = new Rect();

    public ScrimInsetsFrameLayout(Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    /**
     * Reads the scrim drawable from the attribute set.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsView, defStyle, 0);
        if (null == array) {
            return;
        }

        scrimDrawable = array.getDrawable(R.styleable.ScrimInsetsView_insetForeground);

        array.recycle();

        // Drawing stays off until insets arrive, and the inset handlers turn it on only when a
        // drawable was set.
        setWillNotDraw(true);
    }

    /**
     * Stores the system window insets and redraws the scrim; the insets are
     * not consumed.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    @Override
    public WindowInsets dispatchApplyWindowInsets(WindowInsets insets) {
        this.insets = new Rect();
        this.insets.bottom = insets.getSystemWindowInsetBottom();
        this.insets.top = insets.getSystemWindowInsetTop();
        this.insets.left = insets.getSystemWindowInsetLeft();
        this.insets.right = insets.getSystemWindowInsetRight();

        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);

        // Returned unconsumed, so children still receive the same insets.
        return insets;
    }

    /**
     * Below API 20 the insets are stored here and consumed; from API 20 on
     * the default behavior is used.
     */
    @Override
    protected boolean fitSystemWindows(Rect insets) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            this.insets = new Rect(insets);
            setWillNotDraw(scrimDrawable == null);
            ViewCompat.postInvalidateOnAnimation(this);

            // Returning true consumes the insets, so below API 20 children do not receive them.
            return true;
        } else {
            return super.fitSystemWindows(insets);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are drawn first, so the scrim lies over them.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Offsetting by the scroll position keeps the bands at the visible edges when the
            // content is scrolled.
            canvas.translate(getScrollX(), getScrollY());

            // Draw top part.
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Draw the bottom part.
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Draw the left part.
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // The side bands run between the top and bottom bands, so no corner is painted twice.
            // With width 1080, height 1920, top 63, bottom 126 and left 0, the left band is the
            // empty rect 0,63,0,1794.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Draw the right part.
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (scrimDrawable != null) {
            // Registering as the callback lets a changing drawable invalidate this view; the
            // callback is cleared on detach.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }
}
