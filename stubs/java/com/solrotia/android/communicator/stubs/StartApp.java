package com.solrotia.android.communicator.stubs;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solrotia.android.communicator.R;
import com.solrotia.android.communicator.activity.TeamChallengeActivity;
import com.solrotia.android.communicator.domain.Badge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app in Robolectric, its host here: the stand-in, a signed-in user, and the roster as
 * the launcher opens it. Prints what the screen shows and saves it as target/roster.png. Run by
 * the README's start command (-Duser, -Dpassword, -Devent), never by the tests.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        ConvioStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("username", System.getProperty("user", "taylor"))
                .putString("password", System.getProperty("password", "walk2026")).commit();
        Intent intent = new Intent(app, TeamChallengeActivity.class)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra(app.getString(R.string._EXTRA_EVENT_ID),
                        Integer.parseInt(System.getProperty("event", "501")));
        TeamChallengeActivity activity =
                Robolectric.buildActivity(TeamChallengeActivity.class, intent).setup().get();
        ListView list = activity.getListView();
        AppTestRunner.waitFor(() -> ShadowToast.getLatestToast() != null
                || AppTestRunner.rosterShown(list));
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println(((TextView) activity.findViewById(R.id.tca_header_teamname)).getText());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            StringBuilder line = new StringBuilder();
            for (int id : new int[] {R.id.tca_teammember_row_rank, R.id.tca_teammember_row_name,
                    R.id.tca_teammember_row_fundraise_total}) {
                line.append(((TextView) row.findViewById(id)).getText()).append("  ");
            }
            ViewGroup badges = row.findViewById(R.id.tca_teammember_row_badge_container);
            for (int j = 0; j < badges.getChildCount(); j++) {
                line.append(j == 0 ? "badges: " : ", ")
                        .append(((Badge) badges.getChildAt(j).getTag(R.id.tca_tag_badge_id)).title);
            }
            System.out.println(line);
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/roster.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as target/roster.png");
    }
}
