/*
 * Robolectric tests that drive TeamChallengeActivity against ConvioStandIn, which each test starts
 * first. Most tests open the roster for event 501 with stored credentials and wait until
 * AppTestRunner reports the rows as laid out. They then check the views, or click a control and
 * inspect the intent Robolectric recorded in place of starting it. Some go on to start the target
 * activity from that recorded intent to check it too. The qualifiers give a 400 by 1000 dp screen,
 * on which all four rows are read as list children.
 */
package com.solrotia.android.communicator.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrotia.android.communicator.R;
import com.solrotia.android.communicator.stubs.AppTestRunner;
import com.solrotia.android.communicator.stubs.ConvioStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** The roster, opened as the launcher does and loaded from the stand-in, and what its controls open. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class TeamChallengeActivityTest {
    /**
     * The addresses the whole-team email must carry; assertArrayEquals also fails if they come in
     * any other order.
     */
    private static final String[] TEAM_EMAILS = {"jordan.park@example.org", "taylor.reed@example.org",
            "morgan.lee@example.org", "casey.diaz@example.org"};
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Runs before every test so each load the test triggers reaches ConvioStandIn.
        ConvioStandIn.start();
        app = RuntimeEnvironment.getApplication();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // AppTestRunner.waitFor returns false on timeout; the assertion turns that into a failure
        // reading "timed out".
        assertTrue("timed out", AppTestRunner.waitFor(condition));
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setClass aims the intent at the type, so an intent recorded by getNextStartedActivity
        // can be replayed. setup drives the activity through create, start and resume.
        return Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get();
    }

    /** The roster of event 501 for Taylor, its captain, once every row's badges are laid out. */
    private TeamChallengeActivity openRoster() throws InterruptedException {
        // commit, unlike apply, writes synchronously, so the credentials are stored before the
        // activity's loader reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", "taylor")
                .putString("password", "walk2026").commit();
        TeamChallengeActivity activity = start(TeamChallengeActivity.class, new Intent()
                .putExtra(app.getString(R.string._EXTRA_EVENT_ID), 501));
        // Loading runs in the background, so the test polls until the rows and their badges are
        // laid out.
        waitFor(() -> AppTestRunner.rosterShown(activity.getListView()));
        return activity;
    }

    private static ViewGroup badges(TeamChallengeActivity activity, int row) {
        // Rows are found by position among the ListView's children, so row 0 is the top,
        // highest-ranked row.
        return activity.getListView().getChildAt(row).findViewById(R.id.tca_teammember_row_badge_container);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheTeamRankedByAmountWithVisibleBadges() throws Exception {
        TeamChallengeActivity activity = openRoster();
        // The header shows the team name with a "Team " prefix, unlike the leader screen in a
        // later test.
        assertEquals("Team Cardio Crew", activity.teamNameHeader.getText().toString());
        assertTrue(activity.eventIcon.getDrawable() != null);
        assertFalse(activity.progressDialog.isShowing());
        ListView list = activity.getListView();
        // Rank, name and total for each row, highest amount first as ParticipantInfo.compareTo
        // orders them; the signed-in captain's own row shows "Me".
        String[][] rows = {{"1", "Jordan Park", "$340"}, {"2", "Me", "$125"}, {"3", "Morgan Lee", "$80"},
                {"4", "Casey Diaz", "$0"}};
        int[] visibleBadges = {2, 2, 1, 0};
        for (int i = 0; i < rows.length; i++) {
            View row = list.getChildAt(i);
            assertEquals(rows[i][0], text(row, R.id.tca_teammember_row_rank));
            assertEquals(rows[i][1], text(row, R.id.tca_teammember_row_name));
            assertEquals(rows[i][2], text(row, R.id.tca_teammember_row_fundraise_total));
            // Every row's bar has the top amount, 340, as its maximum, so each bar is measured
            // against the leader.
            assertEquals(340, ((ProgressBar) row.findViewById(R.id.tca_teammember_row_progress_bar)).getMax());
            // Only row 1, the user's own, gets the self background color.
            assertEquals(app.getColor(i == 1 ? R.color.TCA_self_row_background : R.color.TCA_row_background),
                    ((ColorDrawable) row.getBackground()).getColor());
            // Expected badge counts after the skin hides type "0" badges; the last row has none
            // left.
            assertEquals(visibleBadges[i], badges(activity, i).getChildCount());
        }
        // Type "0" badges are hidden by the shipped skin; the rest sit side by side once loaded.
        ViewGroup jordans = badges(activity, 0);
        // The second badge is visible and laid out RIGHT_OF the first badge's id.
        assertEquals(View.VISIBLE, jordans.getChildAt(1).getVisibility());
        assertEquals(jordans.getChildAt(0).getId(), ((RelativeLayout.LayoutParams) jordans.getChildAt(1)
                .getLayoutParams()).getRules()[RelativeLayout.RIGHT_OF]);
    }

    @Test
    public void withoutStoredCredentialsShowsTheErrorAndNoRows() throws Exception {
        // Nothing is written to preferences here, so loadEvent throws its not-signed-in error
        // before any network call.
        TeamChallengeActivity activity = start(TeamChallengeActivity.class, new Intent());
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.tca_not_signed_in), ShadowToast.getTextOfLatestToast());
        // On the error path no rows are added and the progress dialog is dismissed.
        assertEquals(0, activity.teamAdapter.getCount());
        assertFalse(activity.progressDialog.isShowing());
    }

    @Test
    public void searchFiltersRowsByNameAndHidingClearsIt() throws Exception {
        TeamChallengeActivity activity = openRoster();
        View frame = activity.findViewById(R.id.tca_search_frame);
        activity.findViewById(R.id.tca_search_button).performClick();
        assertEquals(View.VISIBLE, frame.getVisibility());
        ((EditText) activity.findViewById(R.id.tca_search_text)).setText("MOR");
        assertEquals(1, activity.teamAdapter.getCount());
        assertEquals("Morgan Lee", activity.teamAdapter.getItem(0).getFullName());
        activity.findViewById(R.id.tca_search_button).performClick();
        assertEquals(View.GONE, frame.getVisibility());
        // Hiding the frame brings back all four rows, so the filter is cleared, not only hidden.
        assertEquals(4, activity.teamAdapter.getCount());
    }

    @Test
    public void emailTeamOpensAChooserAddressedByTheSegment() throws Exception {
        TeamChallengeActivity activity = openRoster();
        View email = activity.findViewById(R.id.tca_email_team);
        assertEquals("Email Team", ((TextView) email).getText().toString());
        email.performClick();
        // Robolectric records the started intent instead of launching it, so the chooser can be
        // inspected.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", send.getType());
        // The first segment puts every member's address in To and sets no BCC.
        assertArrayEquals(TEAM_EMAILS, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertNull(send.getStringArrayExtra(Intent.EXTRA_BCC));

        // With the second segment selected, only the user's own address goes in To and the whole
        // team moves to BCC.
        activity.findViewById(R.id.tca_seg_1).performClick();
        email.performClick();
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"taylor.reed@example.org"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(TEAM_EMAILS, send.getStringArrayExtra(Intent.EXTRA_BCC));
    }

    @Test
    public void emailTeamWithoutAMailAppShowsTheError() throws Exception {
        TeamChallengeActivity activity = openRoster();
        // With activity checking on, startActivity fails when nothing can handle the intent, as
        // with no mail app; the roster must catch that and show da_no_email_error.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.tca_email_team).performClick();
        assertEquals(app.getString(R.string.da_no_email_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void awardButtonOpensTeamLeaderForTheEvent() throws Exception {
        TeamChallengeActivity activity = openRoster();
        assertEquals(View.VISIBLE, activity.awardButton.getVisibility());
        activity.awardButton.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TeamLeaderActivity.class.getName(), intent.getComponent().getClassName());
        // The roster forwards its own event id, 501, to the leader screen.
        assertEquals(501, intent.getIntExtra(app.getString(R.string._EXTRA_EVENT_ID), 0));

        TeamLeaderActivity leader = start(TeamLeaderActivity.class, intent);
        // TeamLeaderActivity loads in the background, so the test polls until the team name is
        // filled in.
        waitFor(() -> text(leader.getWindow().getDecorView(), R.id.tl_team_name).length() > 0);
        View screen = leader.getWindow().getDecorView();
        assertEquals("Cardio Crew", text(screen, R.id.tl_team_name));
        // Amounts kept in cents appear as whole dollars of raised against goal.
        assertEquals("$546 raised of $5000", text(screen, R.id.tl_team_raised));
        // Shows teamSize against recruitingGoal.
        assertEquals("4 members of 8", text(screen, R.id.tl_team_size));
    }

    @Test
    public void infoButtonOpensAllBadgesWithTheUsersBadges() throws Exception {
        TeamChallengeActivity activity = openRoster();
        activity.infoButton.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        String[] scripts = intent.getStringArrayExtra(app.getString(R.string._EXTRA_WV_SCRIPTS));
        // The library file comes first so it is defined before the inline call runs;
        // WebViewActivity keeps this order.
        assertEquals("js/badge-list.js", scripts[0]);
        // The second entry is inline code calling the badge list with the display mode and the
        // user's badges as JSON.
        assertTrue(scripts[1], scripts[1].startsWith("Communicator.BadgeListView.start('DEFAULT',[{")
                && scripts[1].contains("\"title\":\"Team Captain\"") && scripts[1].endsWith("]);"));

        WebViewActivity page = start(WebViewActivity.class, intent);
        assertEquals("All Badges", page.getTitle().toString());
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        // The assets base URL lets the relative "js/badge-list.js" source load.
        assertEquals("file:///android_asset/", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        // Checks that the file's tag precedes the inline one; the inline code appears unchanged
        // because it holds no "</" to escape.
        assertTrue(html, html.indexOf("<script src=\"js/badge-list.js\"></script>")
                < html.indexOf("<script>" + scripts[1] + "</script>"));
    }

    @Test
    public void badgeTapOpensBadgeInfoWithTheMessageForItsLevel() throws Exception {
        TeamChallengeActivity activity = openRoster();
        // The top row's first badge is earned, so it gets the congratulating texts with its title
        // filled in.
        badges(activity, 0).getChildAt(0).performClick();
        Intent earned = shadowOf(activity).getNextStartedActivity();
        assertEquals(BadgeInfoActivity.class.getName(), earned.getComponent().getClassName());
        assertEquals("Top Fundraiser", earned.getStringExtra(app.getString(R.string._EXTRA_BADGE_TITLE)));
        // The default here is true, so an intent lacking the extra would fail this check.
        assertFalse(earned.getBooleanExtra(app.getString(R.string._EXTRA_BADGE_MIA_P), true));
        assertEquals("You earned Top Fundraiser!",
                earned.getStringExtra(app.getString(R.string._EXTRA_BADGE_MSG_EMAIL_SUBJECT)));
        assertEquals("Congrats on Top Fundraiser!", earned.getStringExtra(app.getString(R.string._EXTRA_BADGE_MSG_SMS)));
        assertEquals(501, earned.getIntExtra(app.getString(R.string._EXTRA_BADGE_EVENT_ID), 0));

        // The second badge is not yet earned, so it carries the encouraging texts instead.
        badges(activity, 0).getChildAt(1).performClick();
        Intent notYet = shadowOf(activity).getNextStartedActivity();
        assertTrue(notYet.getBooleanExtra(app.getString(R.string._EXTRA_BADGE_MIA_P), false));
        assertEquals("You are close to the $50 Recruiter badge. Keep going!",
                notYet.getStringExtra(app.getString(R.string._EXTRA_BADGE_MSG_EMAIL_BODY)));
        assertEquals("Keep going for $50 Recruiter!", notYet.getStringExtra(app.getString(R.string._EXTRA_BADGE_MSG_SMS)));

        // Another member's badge offers to email and text them; the user's own offers neither.
        BadgeInfoActivity info = start(BadgeInfoActivity.class, earned);
        assertEquals(app.getString(R.string.badge_earned), text(info.getWindow().getDecorView(), R.id.badge_info_status));
        View emailButton = info.findViewById(R.id.badge_info_email);
        // Button labels carry the member's first name.
        assertEquals("Email Jordan", ((TextView) emailButton).getText().toString());
        assertEquals("Text Jordan", text(info.getWindow().getDecorView(), R.id.badge_info_sms));
        emailButton.performClick();
        Intent mail = shadowOf(info).getNextStartedActivity();
        // The email intent is addressed to the member's own address.
        assertEquals("mailto:jordan.park@example.org", mail.getDataString());
        assertEquals("Congratulations on the Top Fundraiser badge, from your team.",
                mail.getStringExtra(Intent.EXTRA_TEXT));

        // Row 1 is the user's own, so BadgeInfoActivity hides both buttons.
        badges(activity, 1).getChildAt(0).performClick();
        BadgeInfoActivity own = start(BadgeInfoActivity.class, shadowOf(activity).getNextStartedActivity());
        assertEquals(View.GONE, own.findViewById(R.id.badge_info_email).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.badge_info_sms).getVisibility());
    }
}
