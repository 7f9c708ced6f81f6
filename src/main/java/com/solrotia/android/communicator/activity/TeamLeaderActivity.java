/*
 * Loads the event named by the intent's event-id extra in a background AsyncTask through
 * TeamChallengeLoader.loadEvent, then shows the team's name, amount raised against its goal, and
 * size. The task's result type is Object so it can return either the Event or the caught
 * Exception. onPostExecute tells the two apart by type and toasts the exception's message.
 */
package com.solrotia.android.communicator.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.solrotia.android.communicator.R;
import com.solrotia.android.communicator.domain.Event;

/** The captain's view of the team: its name, amount raised of the goal, and size. */
public class TeamLeaderActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.team_leader);
        // 0 when the extra is absent, which loadEvent treats as the user's single registered
        // event.
        final int eventId = getIntent().getIntExtra(getString(R.string._EXTRA_EVENT_ID), 0);
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... none) {
                try {
                    return TeamChallengeLoader.loadEvent(TeamLeaderActivity.this, eventId);
                } catch (Exception e) {
                    // Returned instead of thrown so the main thread can show its message.
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof Exception) {
                    Toast.makeText(TeamLeaderActivity.this, ((Exception) result).getMessage(),
                            Toast.LENGTH_LONG).show();
                } else {
                    showTeam((Event) result);
                }
            }
        }.execute();
    }

    /**
     * Raised and goal are cents divided by 100 in integer arithmetic, which truncates: 54650 cents
     * raised of 500000 shows as 546 of 5000.
     */
    private void showTeam(Event event) {
        ((TextView) findViewById(R.id.tl_team_name)).setText(event.teamName);
        ((TextView) findViewById(R.id.tl_team_raised)).setText(getString(R.string.tl_team_raised,
                event.teamRaised / 100, event.teamGoal / 100));
        ((TextView) findViewById(R.id.tl_team_size)).setText(getString(R.string.tl_team_size,
                event.teamSize, event.recruitingGoal));
    }
}
