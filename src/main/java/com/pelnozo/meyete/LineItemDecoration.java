/*
 * Draws a divider drawable below every child currently attached to a RecyclerView, spanning the
 * list's width inside its horizontal padding. The drawable is loaded once in the constructor and
 * repositioned for each child on every draw pass.
 */
package com.pelnozo.meyete;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class LineItemDecoration extends RecyclerView.ItemDecoration
{
    private Drawable divider;

    public LineItemDecoration(Context context)
    {
        divider = context.getResources().getDrawable(R.drawable.line_drawer);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state)
    {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The divider starts just under the child's bottom margin, so it sits in the gap after
            // the row rather than over it. Its height is the drawable's intrinsic height.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
