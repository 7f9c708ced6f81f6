package com.solrotia.android.communicator.activity;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

/**
 * One-shot wrapping layout, run before the next draw, once every badge image has loaded and each
 * child has a width.
 */
final class BadgeLayoutPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    final BadgeLoadListener holder;

    BadgeLayoutPreDrawListener(BadgeLoadListener holder) {
        this.holder = holder;
    }

    @Override
    public final boolean onPreDraw() {
        // Removed first so the layout changes below don't run it again.
        holder.layout.getViewTreeObserver().removeOnPreDrawListener(this);
        RelativeLayout target = holder.layout;
        int cumulativeBadgeWidth = 0;
        // Width available inside the container's padding.
        int maxWidth = target.getWidth()
                -
                target.getPaddingRight()
                - target.getPaddingLeft();
        int row = 0;
        int previousViewId = 0;

        for (int i = 0; i < target.getChildCount(); i++) {
            View child = target.getChildAt(i);
            int badgeWidth = child.getWidth();
            RelativeLayout.LayoutParams lparams =
                    (RelativeLayout.LayoutParams) child.getLayoutParams();
            cumulativeBadgeWidth += badgeWidth;
            // Each badge goes right of the previous one
            // while the running width stays strictly under maxWidth; otherwise it starts a new row
            // at the left, below the previous badge. With maxWidth 300 and 100 px badges, the
            // first two fit, the third reaches 300 and wraps, and the running width resets to 100.
            if (i == 0) {
                lparams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                lparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            } else if (cumulativeBadgeWidth < maxWidth) {
                lparams.addRule(RelativeLayout.RIGHT_OF, previousViewId);
                lparams.addRule(RelativeLayout.ALIGN_BOTTOM, previousViewId);
            } else {
                cumulativeBadgeWidth = badgeWidth;
                lparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                lparams.addRule(RelativeLayout.BELOW, previousViewId);
                ++row;
                // Indent every other row by half a badge width.
                if ((row + 1) % 2 == 0) {
                    cumulativeBadgeWidth += badgeWidth / 2;
                    child.setPadding(
                            child.getPaddingLeft() + child.getWidth() / 2,
                            child.getPaddingTop(),
                            child.getPaddingRight(),
                            child.getPaddingBottom());
                }
            }
            child.setLayoutParams(lparams);
            child.setVisibility(View.VISIBLE);
            previousViewId = child.getId();
        }
        // Returning true lets the current draw go ahead.
        return true;
    }
}
