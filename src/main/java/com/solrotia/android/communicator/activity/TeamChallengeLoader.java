/*
 * Runs the roster's load off the main thread. onPreExecute shows progress. doInBackground fetches
 * the event from ConvioClient with the stored credentials and, when the event has team members,
 * merges the team-challenge service's JSON into it. onPostExecute then either toasts the error or
 * stores the event on the activity and calls showTeam. Failures are kept in error instead of
 * thrown, because doInBackground can only return an Event. loadEvent is static so
 * TeamLeaderActivity can reuse it without a roster.
 */
package com.solrotia.android.communicator.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.solrotia.android.communicator.R;
import com.solrotia.android.communicator.domain.Badge;
import com.solrotia.android.communicator.domain.Event;
import com.solrotia.android.communicator.domain.Message;
import com.solrotia.android.communicator.domain.ParticipantInfo;
import com.solrotia.android.communicator.domain.convio.ConvioClient;
import com.solrotia.android.communicator.domain.convio.TeamraiserEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Loads the roster's event from Convio as the signed-in user, then the team's badges and messages
 * from the team-challenge service, and hands the event to TeamChallengeActivity.showTeam.
 */
final class TeamChallengeLoader extends AsyncTask<Void, Void, Event> {
    private final TeamChallengeActivity activity;
    /**
     * Set by doInBackground when any step throws; onPostExecute checks it before using the result,
     * which is then null.
     */
    private Exception error;

    TeamChallengeLoader(TeamChallengeActivity activity) {
        this.activity = activity;
    }

    /**
     * Loads event eventId (0: the user's single registered event) with the credentials kept in the
     * default SharedPreferences.
     */
    static Event loadEvent(Context context, int eventId) throws IOException, JSONException {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String username = preferences.getString("username", null);
        String password = preferences.getString("password", null);
        // A missing username or password both mean not signed in; the exception message is the
        // user-facing text that callers show in a toast.
        if (username == null || password == null) {
            throw new IOException(context.getString(R.string.tca_not_signed_in));
        }
        // The otherwise empty TeamraiserEvent carries only the requested frId into
        // ConvioClient.loadEvent, which returns the loaded event.
        Event event = new TeamraiserEvent();
        event.frId = eventId;
        return new ConvioClient(context, username, password).loadEvent(event);
    }

    @Override
    protected void onPreExecute() {
        TeamChallengeActivity.showProgress(activity, activity.getString(R.string.tca_loading));
    }

    @Override
    protected Event doInBackground(Void... none) {
        try {
            Event event = loadEvent(activity, activity.eventId);
            // With no team list there are no members to attach badges to, so the service is not
            // called and the event keeps its empty messages list.
            if (event.teamMembers != null) {
                // The query uses the loaded event's frId and teamId, not activity.eventId, so a
                // request for event 0 still asks about the event Convio resolved.
                addTeamChallenge(event, new JSONObject(get("https://"
                        + activity.getString(R.string._TC_SERVER) + "/teamchallenge?fr_id="
                        + event.frId + "&team_id=" + event.teamId)));
            }
            return event;
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Event event) {
        if (error != null) {
            // On failure the progress is dismissed here and the exception's message, such as
            // tca_not_signed_in, is toasted; showTeam is not called.
            activity.dismissProgress();
            Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        // The event is stored on the activity before showTeam is called with it.
        activity.event = event;
        TeamChallengeActivity.showTeam(activity);
    }

    private static String get(String url) throws IOException {
        // Reads the whole response as UTF-8; try-with-resources closes the stream even when
        // reading throws.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Gives the event its messages, and each listed member its phone and badges. */
    private static void addTeamChallenge(Event event, JSONObject teamChallenge) throws JSONException {
        JSONArray messages = teamChallenge.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject o = messages.getJSONObject(i);
            Message message = new Message();
            // valueOf throws for a name that is not a constant, so one bad message fails the whole
            // load through doInBackground's catch.
            message.channel = Message.Channel.valueOf(o.getString("channel"));
            message.purpose = Message.Purpose.valueOf(o.getString("purpose"));
            message.trigger = Message.Trigger.valueOf(o.getString("trigger"));
            // The subject is optional, and optString gives "" when it is missing; the body is
            // required.
            message.subject = o.optString("subject");
            message.body = o.getString("body");
            event.messages.add(message);
        }
        JSONArray members = teamChallenge.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            JSONObject o = members.getJSONObject(i);
            // Members the service lists but the Convio team lacks are skipped; getTeamMember
            // matches the int consId against the string supporterId.
            ParticipantInfo member = event.getTeamMember(o.getInt("consId"));
            if (member == null) {
                continue;
            }
            // The null fallback keeps phone null when the service omits it, rather than setting it
            // to "".
            member.phone = o.optString("phone", null);
            // The raw array is kept beside the parsed Badge objects; every badge field below is
            // required, and a missing one throws JSONException.
            member.badgeData = o.getJSONArray("badges");
            for (int j = 0; j < member.badgeData.length(); j++) {
                JSONObject b = member.badgeData.getJSONObject(j);
                Badge badge = new Badge();
                badge.type = b.getString("type");
                badge.level = b.getInt("level");
                badge.title = b.getString("title");
                badge.description = b.getString("description");
                badge.imageUrl = b.getString("imageUrl");
                member.badges.add(badge);
            }
        }
    }
}
