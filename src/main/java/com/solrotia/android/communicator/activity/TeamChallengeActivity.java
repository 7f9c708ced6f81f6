/*
 * Shows one event's team members as a ranked list with their badges, plus search, team email and
 * badge-detail actions. onCreate reads the event id and auto-load flag from the intent, wires the
 * views and listeners, installs a TeamMemberAdapter and starts a TeamChallengeLoader. Once the
 * event field holds a loaded event, showTeam fills the header and controls and calls refreshList,
 * which rebuilds the adapter's rows from event.teamMembers. Each search edit calls refreshList
 * again. onClick sends taps either to fixed controls or, for any other view, to badge images whose
 * tags carry their Badge and ParticipantInfo.
 */
package com.solrotia.android.communicator.activity;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.solrotia.android.communicator.R;
import com.solrotia.android.communicator.domain.Badge;
import com.solrotia.android.communicator.domain.Event;
import com.solrotia.android.communicator.domain.ImageLoadTask;
import com.solrotia.android.communicator.domain.Message;
import com.solrotia.android.communicator.domain.ParticipantInfo;
import com.solrotia.android.communicator.util.AnalyticsHelper;
import com.solrotia.android.communicator.util.AnalyticsHelper.TrackActivity;
import com.solrotia.android.communicator.util.SegmentedGroup;
import com.solrotia.android.communicator.util.Skin;
import com.solrotia.android.communicator.util.Skin.EmailTeamMode;
import com.solrotia.android.communicator.util.Skin.EmailTeamVisibility;
import com.solrotia.android.communicator.util.Skin.TeamChallengeBadgeDisplayMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class TeamChallengeActivity extends ListActivity implements
        View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Shared by every instance and thread; starts at 1 so the first generated view id is 1.
     */
    private static final AtomicInteger nextViewId = new AtomicInteger(1);
    private SegmentedGroup mSegmentedGroup;
    private EditText mSearchText;
    private FrameLayout mSearchFrame;
    private TextView mEmailTeamView;
    Event                                 event;
    int                                   eventId;
    ImageView                             eventIcon;
    TextView                              teamNameHeader;
    Button                                awardButton;
    ImageButton                           infoButton;
    private boolean                       unfiltered;
    boolean                               autoLoad;
    ProgressDialog                        progressDialog;
    ArrayAdapter<ParticipantInfo>         teamAdapter;

    /**
     * Compare-and-set loop: reads the counter, works out the next value and retries if another
     * thread changed it in between. It returns the value from before the increment, so with the
     * counter at 0x00FFFFFF the caller gets 0x00FFFFFF and the counter becomes 1.
     */
    public static int nextViewId() {
        for (;;) {
            final int result = nextViewId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            // This is still a big number of IDs, just a safe proportion.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (nextViewId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * False for a null badge. A type "0" badge counts only when Skin.showTypeZeroBadges() is true,
     * and any other type always counts. Under skin id "AHA_JUMP", on the row that is the same
     * object as event.getSelf() when that user is captain, only type "128" badges remain visible.
     */
    final boolean isBadgeVisible(Badge badge, ParticipantInfo participant) {
        boolean hiddenOnCaptainsOwnRow = (Skin.getSkinId().equals("AHA_JUMP") && (badge != null && (participant != null
                && participant == event.getSelf() && event.getSelf().isCaptain && !badge.type
                .equals("128"))));
        return !hiddenOnCaptainsOwnRow &&
                (badge != null && ((Skin.showTypeZeroBadges() && badge.type.equals("0")) || (!badge.type
                        .equals("0"))));
    }

    /**
     * Adds 0.5 before the int cast so the result rounds to the nearest pixel, e.g. 5 dp at density
     * 1.5 gives 7.5 + 0.5 = 8.0, so 8 px.
     */
    final int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Returns without change until both event and its teamMembers exist, so search edits made
     * before loading are ignored. The sort reorders event.teamMembers in place by their natural
     * ordering, and the adapter is cleared and refilled in that order, so row rank follows it.
     */
    final void refreshList() {
        if (event != null && event.teamMembers != null) {
            Collections.sort(event.teamMembers);
            teamAdapter.clear();
            // Because && binds tighter than ||, other members pass the first gate unless the
            // display mode is PERSONAL, or is TEAM while the current user is not captain; in
            // either of those cases only the current user's row is considered.
            for (ParticipantInfo member : event.teamMembers) {
                // always show the current user, regardless of filter
                if (member.supporterId.equals(Integer.toString(event.supporterId))
                        || !(Skin.getTeamChallengeBadgeDisplayMode() == TeamChallengeBadgeDisplayMode.PERSONAL ||
                        Skin.getTeamChallengeBadgeDisplayMode() == TeamChallengeBadgeDisplayMode.TEAM &&
                                !event.getSelf().isCaptain)) {
                    // With unfiltered false, as onCreate sets it, addMember starts true and the
                    // badge loop cannot change the result; only when unfiltered is true must a
                    // member have at least one visible badge to be added.
                    boolean addMember = !unfiltered;
                    // Skips members whose full name does not contain the search text, both
                    // lowercased under Locale.US; an empty search text is contained in every name,
                    // so it skips no one.
                    if (mSearchText.getText() != null && !mSearchText.getText().equals("") && !member.getFullName().toLowerCase(Locale.US).contains(mSearchText.getText().toString().toLowerCase(Locale.US))) {
                        continue;
                    }

                    for (Badge badge : member.badges) {
                        if (isBadgeVisible(badge, member)) {
                            addMember = true;
                        }
                    }
                    if (addMember) {
                        teamAdapter.add(member);
                    }
                }
            }
            // Refreshes the list view after the clear and the adds above.
            teamAdapter.notifyDataSetChanged();
        }
    }



    /**
     * Maps 0 to "To" and 1 to "Bcc", and any other value to an empty string. showTeam labels
     * segments tca_seg_0 and tca_seg_1 with these, and sendTeamEmail treats tca_seg_1 as the Bcc
     * choice.
     */
    static String emailModeLabel(int mode) {
        String result = "";
        switch (mode) {
            case 0:
                result = "To";
                break;
            case 1:
                result = "Bcc";
        }
        return result;
    }

    /**
     * Creates the dialog on first use and reuses it afterwards; each call replaces the message and
     * shows it. It is not cancelable, so it stays up until dismissProgress closes it, as showTeam
     * does.
     */
    static void showProgress(TeamChallengeActivity activity, String message) {
        if (activity.progressDialog == null) {
            activity.progressDialog = new ProgressDialog(activity);
            activity.progressDialog.setIndeterminate(false);
            activity.progressDialog.setCancelable(false);
        }
        activity.progressDialog.setMessage(message);
        activity.progressDialog.show();
    }

    /**
     * Builds an ACTION_SEND intent of type message/rfc822 and collects every team member's
     * non-null email address. In BCC mode the user's own address goes in To and the team in Bcc;
     * in TO mode the team goes in To; in UI mode the checked segment picks between those two
     * layouts. For any other mode no recipient extras are added.
     */
    private void sendTeamEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822"); // set mime type
        List<String> recipients = new ArrayList<String>();
        for (ParticipantInfo member : event.teamMembers) {
            if (member.email != null) {
                recipients.add(member.email);
            }
        }
        String[] recipientArray = recipients.toArray(new String[recipients
                .size()]);

        // A one-element array so EXTRA_EMAIL always gets an array; an empty string stands in when
        // the user has no email.
        String[] self = new String[1];
        self[0] = event.getSelf().email != null ? event.getSelf().email : "";

        // Add recipient list
        if (Skin.getEmailTeamMode() == EmailTeamMode.BCC) {
            // Bcc layout: own address in To, the whole team hidden in Bcc.
            emailIntent.putExtra(Intent.EXTRA_EMAIL, self);
            emailIntent
                    .putExtra(Intent.EXTRA_BCC, recipientArray);
        } else if (Skin.getEmailTeamMode() == EmailTeamMode.TO) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, recipientArray);
        } else if (Skin.getEmailTeamMode() == EmailTeamMode.UI) {
            boolean bccSelected = mSegmentedGroup.getCheckedRadioButtonId() == R.id.tca_seg_1;
            if (bccSelected) {
                emailIntent.putExtra(Intent.EXTRA_EMAIL, self);
                emailIntent
                        .putExtra(Intent.EXTRA_BCC, recipientArray);
            } else {
                emailIntent.putExtra(Intent.EXTRA_EMAIL, recipientArray);
            }
        }

        // Analytics are recorded only when the chooser starts without ActivityNotFoundException;
        // on that exception a short toast is shown and nothing is tracked.
        try {
            startActivity(Intent.createChooser(emailIntent,
                    getString(R.string.da_email_chooser_header)));
            AnalyticsHelper.trackScreen("email");
            HashMap<String, String> hm = new HashMap<String, String>();
            // Activity, Event, supplemental filters
            hm.put("prefix", "rally");
            hm.put("suffix", "email");
            AnalyticsHelper.trackActivityWithFilters(TrackActivity.Message, event, hm);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this,
                    getString(R.string.da_no_email_error),
                    Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Does nothing until event and its teamMembers are loaded. It sets the header from a format
     * string with the team name, starts the event icon load and shows the award button only when
     * the skin allows it and the user is captain. It then closes the progress dialog, labels the
     * email segments and calls refreshList, so the list is first filled here.
     */
    static void showTeam(TeamChallengeActivity activity) {
        if (activity.event != null && activity.event.teamMembers != null) {
            activity.teamNameHeader.setText(String.format(
                    activity.getString(R.string.tca_team_name_header), activity.event.teamName));
            new ImageLoadTask(activity.eventIcon, activity, activity.event.getIconUrl(activity)).execute();
            if (Skin.showAwardButton() && activity.event.getSelf().isCaptain) {
                activity.awardButton.setVisibility(View.VISIBLE);
                activity.awardButton.setText(Skin.getAwardButtonText());
                activity.awardButton.setOnClickListener(activity);
            }
            activity.infoButton.setOnClickListener(activity);
            // && binds tighter than ||: controls show for ALL visibility, or for CAPTAIN
            // visibility when the user is captain.
            if (Skin.getEmailTeamVisibility() == EmailTeamVisibility.ALL
                    || Skin.getEmailTeamVisibility() == EmailTeamVisibility.CAPTAIN
                    && activity.event.getSelf().isCaptain) {
                activity.findViewById(R.id.tca_controls).setVisibility(View.VISIBLE);
            }
            activity.dismissProgress();
            // autoLoad comes from the intent extra read in onCreate.
            if (activity.autoLoad) {
                Toast.makeText(activity, activity.getString(R.string.tca_return_to_dash),
                        Toast.LENGTH_LONG).show();
            }
            ((RadioButton) activity.findViewById(R.id.tca_seg_0)).setText(emailModeLabel(0));
            ((RadioButton) activity.findViewById(R.id.tca_seg_1)).setText(emailModeLabel(1));
            activity.refreshList();
        }
    }

    /**
     * Does nothing when the dialog was never created or is already hidden.
     */
    final void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // sendTeamEmail reads the checked segment when it runs.
    }

    /**
     * Dispatches on the tapped view's id. Award, search, email and info buttons have fixed ids;
     * any other view is treated as a badge image from TeamMemberAdapter, so its tags must hold a
     * Badge and a ParticipantInfo and its drawable must be a BitmapDrawable.
     */
    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (vid == R.id.tca_award_button) {
            AnalyticsHelper.trackActivity(TrackActivity.TeamChallengeAwards, event);
            Intent leaderIntent = new Intent(this, TeamLeaderActivity.class);
            leaderIntent.putExtra(this.getResources().getString(
                    R.string._EXTRA_EVENT_ID), eventId);
            startActivity(leaderIntent);
        } else if (vid == R.id.tca_search_button) {
            // Hiding the search frame clears the text, and the text watcher then calls
            // refreshList, so the unsearched list returns.
            if (mSearchFrame.getVisibility() == View.GONE) {
                mSearchFrame.setVisibility(View.VISIBLE);
            } else {
                mSearchFrame.setVisibility(View.GONE);
                mSearchText.setText("");
            }
        } else if (vid == R.id.tca_email_team) {
            AnalyticsHelper.trackActivity(TrackActivity.TeamChallengeEmail, event);
            sendTeamEmail();
        } else if (vid == R.id.tca_info_btn) {
            AnalyticsHelper.trackActivity(TrackActivity.TeamChallengeAllBadges, event);
            Intent infoIntent = new Intent(this, WebViewActivity.class);
            // The first entry is a script path; the second is a JavaScript call built from the
            // skin id and the user's badge data as text, passed to WebViewActivity under the
            // scripts extra.
            String[] allBadgesScripts = new String[2];
            allBadgesScripts[0] = "js/badge-list.js";
            allBadgesScripts[1] = "Communicator.BadgeListView.start('" +
                    Skin.getSkinId() +
                    "',"
                    +
                    event.getSelf().badgeData.toString() +
                    ");";
            infoIntent.putExtra(
                    this.getResources().getString(R.string._EXTRA_WV_TITLE),
                    "All Badges");
            infoIntent.putExtra(
                    this.getResources().getString(
                            R.string._EXTRA_WV_SCRIPTS), allBadgesScripts);
            infoIntent.putExtra(
                    this.getResources().getString(R.string._EXTRA_WV_VERT_SCROLL),
                    true);
            infoIntent.putExtra(
                    this.getResources().getString(R.string._EXTRA_WV_SCREEN_NAME),
                    "badges");
            startActivity(infoIntent);
        } else {
            // The suffix filter is the badge level in decimal, e.g. level 2 gives "2".
            HashMap<String, String> hm = new HashMap<String, String>();
            // Activity, Event, supplemental filters
            hm.put("suffix",
                    Integer.toString(((Badge) v
                            .getTag(R.id.tca_tag_badge_id)).level));
            AnalyticsHelper.trackActivityWithFilters(TrackActivity.TeamChallengeAnyBadge, event, hm);
            Badge badge = (Badge) v
                    .getTag(R.id.tca_tag_badge_id);
            ImageView badgeImage = (ImageView) v;
            Bitmap bitmap = ((BitmapDrawable) badgeImage
                    .getDrawable()).getBitmap();
            ParticipantInfo participant = (ParticipantInfo) v
                    .getTag(R.id.tca_tag_teammember_id);
            Intent badgeIntent = new Intent(this, BadgeInfoActivity.class);
            Resources res = this.getResources();
            String badgeTitleKey = res.getString(R.string._EXTRA_BADGE_TITLE);
            String badgeDescriptionKey = res.getString(R.string._EXTRA_BADGE_DESCRIPTION);
            String badgeBitmapKey = res.getString(R.string._EXTRA_BADGE_BITMAP);
            String mia = res.getString(R.string._EXTRA_BADGE_MIA_P);
            String isSelf = res.getString(R.string._EXTRA_TEAMMEMBER_IS_SELF);
            String firstName = res.getString(R.string._EXTRA_TEAMMEMBER_FIRST_NAME);
            String phone = res.getString(R.string._EXTRA_TEAMMEMBER_PHONE);
            String email = res.getString(R.string._EXTRA_TEAMMEMBER_EMAIL);
            String smtpSubj = res.getString(R.string._EXTRA_BADGE_MSG_EMAIL_SUBJECT);
            String smtpBody = res.getString(R.string._EXTRA_BADGE_MSG_EMAIL_BODY);
            String sms = res.getString(R.string._EXTRA_BADGE_MSG_SMS);
            String eventIdKey = res.getString(R.string._EXTRA_BADGE_EVENT_ID);
            String supporterIdKey = res.getString(R.string._EXTRA_BADGE_EVENT_SUPPORTER_ID);
            // Level 0 marks the badge as not yet earned here and also selects the ENCOURAGE
            // message purpose below; any other level selects CONGRATULATE.
            badgeIntent.putExtra(mia, badge.level == 0);
            badgeIntent.putExtra(badgeTitleKey, badge.title);
            badgeIntent.putExtra(badgeDescriptionKey, badge.description);
            badgeIntent.putExtra(badgeBitmapKey, bitmap);
            // The current user is recognised by comparing the participant's supporterId string
            // with the event's supporterId written in decimal.
            badgeIntent.putExtra(isSelf, (participant.supporterId.equals(String
                    .valueOf(event.supporterId))));
            badgeIntent.putExtra(firstName, participant.firstName);
            // A null phone or the literal string "null" becomes an empty string, so the extra is
            // always a non-null String; email below follows the same rule.
            if (participant.phone != null && !participant.phone.equals("null")) {
                badgeIntent.putExtra(phone, participant.phone);
            } else {
                badgeIntent.putExtra(phone, "");
            }
            if (participant.email != null && !participant.email.equals("null")) {
                badgeIntent.putExtra(email, participant.email);
            } else {
                badgeIntent.putExtra(email, "");
            }
            Message.Purpose smtpPurpose = Message.Purpose.ENCOURAGE;
            if (badge.level != 0) {
                smtpPurpose = Message.Purpose.CONGRATULATE;
            }
            // Both the email and the SMS message are looked up with the same purpose and
            // Trigger.NONE, and each "<BADGE>" placeholder is replaced with the badge title, e.g.
            // "You earned <BADGE>!" with title "Gold" becomes "You earned Gold!".
            Message smtpMessage = event.getMessage(Message.Channel.EMAIL,
                    smtpPurpose, Message.Trigger.NONE);
            badgeIntent
                    .putExtra(
                            smtpSubj,
                            smtpMessage.subject
                                    .replace("<BADGE>", badge.title));
            badgeIntent
                    .putExtra(
                            smtpBody,
                            smtpMessage.body
                                    .replace("<BADGE>", badge.title));
            Message smsMessage = event.getMessage(Message.Channel.SMS,
                    smtpPurpose, Message.Trigger.NONE);
            badgeIntent
                    .putExtra(
                            sms,
                            smsMessage.body
                                    .replace("<BADGE>", badge.title));
            badgeIntent.putExtra(eventIdKey, event.id);
            badgeIntent.putExtra(supporterIdKey, event.supporterId);

            startActivity(badgeIntent);
        }
    }

    /**
     * setContentView runs first because every findViewById below needs the inflated layout. When
     * there are no extras, eventId and autoLoad keep their defaults of 0 and false.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_teamchallenge);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            eventId = extras.getInt(this.getResources().getString(
                    R.string._EXTRA_EVENT_ID));
            autoLoad = extras.getBoolean(this.getResources().getString(
                    R.string._EXTRA_TC_AUTOLOAD));
        }
        eventIcon = (ImageView) findViewById(R.id.da_event_icon);
        teamNameHeader = (TextView) findViewById(R.id.tca_header_teamname);
        awardButton = (Button) findViewById(R.id.tca_award_button);
        infoButton = (ImageButton) findViewById(R.id.tca_info_btn);
        ImageButton searchButton = (ImageButton) findViewById(R.id.tca_search_button);
        searchButton.setOnClickListener(this);
        mSearchFrame = (FrameLayout) findViewById(R.id.tca_search_frame);
        mSearchText = (EditText) findViewById(R.id.tca_search_text);
        // Each edit calls refreshList, which returns early while event or its members are still
        // null.
        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                refreshList();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

            }
        });
        // mEmailTeamView and mSegmentedGroup are assigned only here; sendTeamEmail's UI branch
        // reads mSegmentedGroup, which is set only when visibility is not NONE and the mode is UI.
        if (Skin.getEmailTeamVisibility() != EmailTeamVisibility.NONE) {
            mEmailTeamView = (TextView) findViewById(R.id.tca_email_team);
            mEmailTeamView.setText(Skin.getEmailTeamText());
            mEmailTeamView.setOnClickListener(this);
            if (Skin.getEmailTeamMode() == EmailTeamMode.UI) {
                mSegmentedGroup = (SegmentedGroup) findViewById(R.id.tca_seg);
                mSegmentedGroup.setOnCheckedChangeListener(this);
                // Starts on tca_seg_0, which showTeam labels "To".
                mSegmentedGroup.check(R.id.tca_seg_0);
                mSegmentedGroup.setVisibility(View.VISIBLE);
                // The cast requires the segmented group's parent in the layout to be a
                // LinearLayout.
                LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams)
                        mSegmentedGroup.getLayoutParams();
                lparams.setMargins(0, 0, dpToPx(10), 0);
                mSegmentedGroup.setLayoutParams(lparams);
            }
        }

        unfiltered = false;

        // The activity is passed both as the adapter's owner and as its context; the adapter later
        // casts the context to ListActivity and to TeamChallengeActivity.
        teamAdapter = new TeamMemberAdapter(this, this, R.layout.tca_teammember_row);

        this.setListAdapter(teamAdapter);

        // Started last, once the views, listeners and adapter above are in place.
        TeamChallengeLoader loader = new TeamChallengeLoader(this);
        loader.execute();

    }

    /**
     * Tracks the screen on every resume, not only the first show.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.trackScreen("team-challenge");
    }
}
