/*
 * Renders one team member per list row: rank, name or a self label, fundraising total, a progress
 * bar scaled to the first member, and that member's visible badges. Badge images are created
 * invisible with fresh view ids and loaded asynchronously. The number of visible badges is stored
 * in the container's tag first, and each image's BadgeLoadListener counts it down so the last load
 * triggers a single pre-draw layout that positions and reveals the badges.
 */
package com.solrotia.android.communicator.activity;

import android.app.ListActivity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrotia.android.communicator.R;
import com.solrotia.android.communicator.domain.Badge;
import com.solrotia.android.communicator.domain.ImageLoadTask;
import com.solrotia.android.communicator.domain.ParticipantInfo;
import com.solrotia.android.communicator.util.Skin;

final class TeamMemberAdapter extends ArrayAdapter<ParticipantInfo> {
    final TeamChallengeActivity activity;

    TeamMemberAdapter(TeamChallengeActivity activity, Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.activity = activity;
    }

    @Override
    public final View getView(int p, View view, ViewGroup parent) {
        // A recycled row is reused as is; its old badges are cleared below by removeAllViews.
        View v = view;
        if (v == null) {
            LayoutInflater vi = ((ListActivity) this.getContext()).getLayoutInflater();
            v = vi.inflate(R.layout.tca_teammember_row, null);
        }
        // Reads from activity.teamAdapter, which onCreate sets to this adapter.
        ParticipantInfo participant = activity.teamAdapter.getItem(p);
        // Highlight the current user's row
        boolean isSelf = participant.supporterId.equals(Integer.toString(activity.event.supporterId));
        int color = activity.getResources().getColor(
                isSelf ?
                        R.color.TCA_self_row_background :
                        R.color.TCA_row_background);
        v.setBackgroundColor(color);

        TextView ranking = (TextView) v
                .findViewById(R.id.tca_teammember_row_rank);
        // Rank is position plus one, so it follows the order refreshList sorted into.
        ranking.setText(Integer.toString(p + 1));
        TextView teammember = (TextView) v.findViewById(R.id.tca_teammember_row_name);
        if (isSelf) {
            teammember
                    .setText(activity.getString(R.string.tca_self_row_label));
        } else {
            teammember.setText(participant.firstName
                    +
                    " "
                    +
                    participant.lastName);
        }
        TextView fundAmount = (TextView) v
                .findViewById(R.id.tca_teammember_row_fundraise_total);
        // Empty when the skin hides totals; the user's own row takes the event's cent amount
        // divided by 100, and other rows use the participant's amount.
        fundAmount.setText(Skin.hideFundraisingTotals() ? "" : "$"
                +
                (isSelf ?
                        activity.event.getAmountRaisedCents() / 100 :
                        participant.getAmountRaised()));
        ProgressBar progressBar = (ProgressBar) v
                .findViewById(R.id.tca_teammember_row_progress_bar);
        // The bar's maximum is the first member's amount, so with a maximum of 500 a member at 250
        // fills half the bar.
        progressBar
                .setMax(activity.event.teamMembers.get(0).getAmountRaised());
        progressBar.setProgress(participant.getAmountRaised());
        RelativeLayout badgeContainer =
                (RelativeLayout) v
                        .findViewById(R.id.tca_teammember_row_badge_container);
        badgeContainer.removeAllViews();
        // Counted before any image is added so the tag holds the full countdown before the first
        // load can finish.
        int numVisibleBadges = 0;
        for (Badge badge : participant.badges) {
            numVisibleBadges += (activity.isBadgeVisible(badge, participant) ? 1 : 0);
        }
        badgeContainer.setTag(R.id.tca_tag_badge_id, numVisibleBadges);


        for (Badge badge : participant.badges) {
            if (activity.isBadgeVisible(badge, participant)) {
                // Stays invisible until the pre-draw layout positions it; a fresh id lets other
                // badges' RIGHT_OF and BELOW rules refer to it.
                ImageView badgeImage = new ImageView(activity.getApplicationContext());
                badgeImage.setVisibility(View.INVISIBLE);
                badgeImage.setId(TeamChallengeActivity.nextViewId());
                badgeImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                badgeImage.setPadding(activity.dpToPx(5), 0, activity.dpToPx(5), 0);
                badgeContainer.addView(badgeImage);
                // onClick reads both tags to open the badge details.
                badgeImage.setTag(R.id.tca_tag_badge_id,
                        badge);
                badgeImage.setTag(R.id.tca_tag_teammember_id, participant);
                badgeImage.setOnClickListener((TeamChallengeActivity) this.getContext());
                ImageLoadTask imgLoadTask = new ImageLoadTask(badgeImage, this.getContext(),
                        badge.imageUrl);
                // Every listener for this row shares the same container and its tag count, so only
                // the last finished load triggers layout.
                imgLoadTask.setLoadListener(new BadgeLoadListener(this, badgeContainer));
                imgLoadTask.execute();
            }
        }

        // With no badges, 40 dp of bottom padding stands in for the empty badge area; otherwise 5
        // dp.
        progressBar.setPadding(0, 0, 0,
                numVisibleBadges == 0 ? activity.dpToPx(40) : activity.dpToPx(5));

        return v;

    }

}
