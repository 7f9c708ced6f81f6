/*
 * Counts down the badge images still loading for one badge container, keeping the count as an
 * Integer in the container's tag under tca_tag_badge_id, which TeamMemberAdapter sets before any
 * load starts.
 */
package com.solrotia.android.communicator.activity;

import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.solrotia.android.communicator.R;
import com.solrotia.android.communicator.domain.LoadListener;

final class BadgeLoadListener implements LoadListener {
    final TeamMemberAdapter    adapter;
    final RelativeLayout layout;

    BadgeLoadListener(TeamMemberAdapter adapter, RelativeLayout layout) {
        this.adapter = adapter;
        this.layout = layout;
    }

    @Override
    public final void onLoaded() {
        Integer remainingBadges = (Integer) layout
                .getTag(R.id.tca_tag_badge_id);
        --remainingBadges;
        layout.setTag(R.id.tca_tag_badge_id, remainingBadges);
        // Only the load that brings the count to exactly zero registers the pre-draw listener, so
        // badges are laid out once every image has arrived.
        if (remainingBadges == 0) {
            ViewTreeObserver vto = layout.getViewTreeObserver();
            BadgeLayoutPreDrawListener listener = new BadgeLayoutPreDrawListener(this);
            vto.addOnPreDrawListener(listener);
        }
    }
}
