/*
 * Wraps the Convio constituent and Teamraiser HTTP APIs as an EventProvider, turning JSON replies
 * into Event, ParticipantInfo, Donation and PersonalPage objects. Each public call first makes
 * sure a session exists. It then issues a chain of POST requests whose query strings are built by
 * replacing $PLACEHOLDER tokens. Every request except the photo upload goes through post(), which
 * carries the session cookie from one call to the next. Most requests also pass the sessionId and
 * accountId that login() set. Both loadEvent and getEvents may end by logging in under a service
 * account to add the user to a group, which leaves the client logged out.
 */
package com.solrotia.android.communicator.domain.convio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.SystemClock;

import com.solrotia.android.communicator.R;
import com.solrotia.android.communicator.domain.Donation;
import com.solrotia.android.communicator.domain.Event;
import com.solrotia.android.communicator.domain.EventProvider;
import com.solrotia.android.communicator.domain.ParticipantInfo;
import com.solrotia.android.communicator.domain.PersonalPage;
import com.solrotia.android.communicator.util.AnalyticsHelper;
import com.solrotia.android.communicator.util.Skin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session state lives in sessionId, accountId, lastLoginTime and cookie. A null sessionId or a
 * zero accountId means no user is logged in, and logout() resets all four together.
 */
public final class ConvioClient implements EventProvider {
     // URL of Convio web service.
    private String baseUrl = "";

    // Query parameters.
    private String apiKey = "";
    /**
     * Prefix joined to a photo's relative customUrl in getPersonalPage to form the full photo
     * address.
     */
    private String clientDomain = "";

    // Credentials.
    private String username;
    private String password;
    /**
     * Holds the name=value pairs from the latest Set-Cookie headers, each ending in "; ". When it
     * is empty, post() sends no Cookie header.
     */
    private String cookie = "";

    // Authentication.
    private String sessionId = null;
    /**
     * Constituent id from the last login, where 0 means none. It is substituted into most request
     * URLs, so it must be set before those calls.
     */
    private int accountId = 0;
    /**
     * Measured with SystemClock.elapsedRealtime(), so it counts from boot and is unaffected by
     * wall-clock changes. A value of 0 makes the next login() contact the server.
     */
    private long lastLoginTime = 0;
    /**
     * A cached session is reused for up to 600000 ms after login. Past that, login() requests a
     * new token even if sessionId is still set.
     */
    private int timeoutMillis = 10 * 60 * 1000; // 10 minutes in milliseconds

    // Android Context.
    private Context context;

    private String infoUrlBase;

    /**
     * All server settings are read from string resources once, here. With server "s" and an empty
     * org the base is "s"; with org "o" it becomes "s/o". The credentials are only stored, and the
     * first call that needs them logs in.
     */
    public ConvioClient(Context context, String username, String password) {
        this.context = context;

        Resources r = context.getResources();
        String server = r.getString(R.string._CONVIO_SERVER);
        String org = r.getString(R.string._CONVIO_ORG);
        infoUrlBase = r.getString(R.string._CONVIO_INFO_URL_BASE);
        baseUrl = "".equals(org) ? server : server + "/" + org;
        apiKey = r.getString(R.string._CONVIO_API_KEY);

        this.username = username;
        this.password = password;
        this.clientDomain = r.getString(R.string._CONVIO_CLIENT_DOMAIN);
    }

    /**
     * Loads one event in full through loadPublicEvent. Then, when the skin defines a group and a
     * user is logged in, it adds that user to the group. That step may log the client out, so the
     * next call logs in again.
     */
    @Override public final Event loadEvent(Event event) throws IOException, JSONException {
        event = loadPublicEvent(event);
        if (Skin.getConvioGroupId() != 0 && accountId != 0){
            addUserToGroup(accountId, Skin.getConvioGroupId());
        }
        return event;
    }

    /**
     * Always reports this provider as available; no setting is consulted.
     */
    @Override public final Boolean isEnabled() {
        return true;
    }

    /**
     * Returns the summary list of every event the user is registered for, followed by the same
     * group-membership step as loadEvent.
     */
    @Override public final List<Event> getEvents() throws IOException, JSONException {
        List<Event> events = loadPrivateEvents();
        if (Skin.getConvioGroupId() != 0 && accountId != 0){
            addUserToGroup(accountId, Skin.getConvioGroupId());
        }
        return events;
    }

    @Override public final String getUsername() {
        return username;
    }

    @Override public final String getAnalyticsId() {
        // Reports a hash of the username to analytics rather than the username itself.
        return AnalyticsHelper.hash(username);
    }

    /***************************************************************
     *
     * Internal utility methods.
     *
     ***************************************************************/

    /*
     * Helper function to parse a Donation from Convio JSONObject.
     */
    private static Donation parseDonation(JSONObject o) throws JSONException {
        // Builds a Donation from one gift object. Message and status are always set to empty and
        // 0, because the gift reply is not read for them.
        Donation d = new Donation();
        JSONObject name = o.getJSONObject("name");
        d.donorName = name.getString("first") + " " + name.getString("last");
        d.email = o.getString("email");
        // The gift amount is divided by 100 and cast to int, which truncates: 12599 becomes 125.
        d.amount = (int) (o.getDouble("giftAmount")/100);
        d.message = "";
        d.status = 0;
        // The date is parsed with the US locale so the result does not depend on the device
        // locale; ZZZ matches an offset such as -0500. If the field is missing or does not match,
        // the donation gets the current time instead of failing.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZ", Locale.US);
        try { d.date = sdf.parse(o.getString("date")).getTime(); }
        catch (Exception e) { d.date = new GregorianCalendar().getTimeInMillis(); }
        return d;
    }

    /*
     * Helper function to parse a ParticipantInfo from Convio JSONObject.
     */
    private static ParticipantInfo parseParticipant(JSONObject member, Event event) throws JSONException {
        // Maps one team member object to a ParticipantInfo linked back to the given event. A
        // missing name or consId key throws JSONException to the caller.
        ParticipantInfo participant = new ParticipantInfo();
        participant.event = event;
        participant.isCaptain = member.getBoolean("aTeamCaptain");
        participant.firstName = member.getJSONObject("name").getString("first");
        participant.lastName = member.getJSONObject("name").getString("last");
        participant.supporterId = member.getString("consId");
        return participant;
    }

    /*
     * Send a post call to Convio.
     */
    private String post(String url) throws IOException {
        // Each call builds a fresh HTTP/1.1 client and shuts its connection manager down in the
        // finally block, so no connection is reused. The only state carried between requests is
        // the cookie field.
        HttpParams params = new BasicHttpParams();
        params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        HttpClient client = new DefaultHttpClient(params);
        HttpPost request = new HttpPost(url);
        if (cookie.length() > 0) {
            request.addHeader("Cookie", cookie);
        }
        // The status is not checked before the body is read. A non-200 reply that has a body is
        // still returned, and the caller's checkErrors() is what turns an errorResponse into an
        // exception.
        HttpResponse response = client.execute(request);

        int statusCode = response.getStatusLine().getStatusCode();

        // Make sure the entity exists
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            if (statusCode != HttpStatus.SC_OK)
                throw new IOException("non 200 response (" + Integer.toString(statusCode) + ") from call to " + url);
            else
                throw new IOException("remote fail: " + url + " returned empty entity");
        }

        try {
            InputStream stream = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            StringBuffer sb = new StringBuffer();
            String line = null;
            // Lines are appended without their line breaks, so newlines inside the body are
            // dropped before JSON parsing.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }


            // Parse Headers.
            Header[] cookies = response.getHeaders("Set-Cookie");
            // The cookie is replaced only when the reply sets at least one. Each header keeps just
            // its first name=value segment, so "a=1; Path=/" and "b=2" give "a=1; b=2; ".
            if (cookies.length > 0) {
                cookie = "";
                for (Header c : cookies) {
                    cookie += c.getValue().split(";")[0]+"; ";
                }
            }


            return sb.toString();
        } catch (Exception e) {
            // A failure while reading is reported as a status error when the status was not 200,
            // and otherwise with the underlying message. The original exception is not attached as
            // a cause.
            if (statusCode != HttpStatus.SC_OK)
                throw new IOException("non 200 response (" + Integer.toString(statusCode) + ") from call to " + url);
            else
                throw new IOException("error retrieving response for '" + url + "': " + e.getMessage());
        } finally {
            // Runs whether reading succeeded or failed; by then the whole body is already in the
            // buffer.
            client.getConnectionManager().shutdown();
        }

    }

    /*
     * Detect error in response from Convio.
     */
    private static void checkErrors(JSONObject response) throws IOException, JSONException {
        // Failures can arrive inside a normal reply as an errorResponse object. Its message and
        // code become the IOException text, so message "bad" with code "5" gives "Convio Error:
        // bad (5)".
        JSONObject errorResponse = response.optJSONObject("errorResponse");
        if (errorResponse != null) {
            String code = errorResponse.getString("code");
            String message = "Convio Error: " + errorResponse.getString("message") + " (" + code + ")";
            throw new IOException(message);
        }
    }

    /*
     * Retrieves the team raisers the user is registered for.
     * Returns a list of Event objects that exist in the 'eventFrId' provided.  If 'eventFrId' is 0,
     * then all registered events are returned.
     */
    private List<Event> getRegisteredEvents(int eventFrId) throws IOException, JSONException {
        // Needs accountId from a prior login, since registered teamraisers are looked up by
        // cons_id alone, without the session token.
        String url = "https://$CONVIO_SITE/site/CRTeamraiserAPI?method=getRegisteredTeamraisers&v=1.0&api_key=$API_KEY&cons_id=$ACCOUNT_ID&response_format=json"
                .replaceAll("\\$CONVIO_SITE", baseUrl)
                .replaceAll("\\$API_KEY", apiKey)
                .replaceAll("\\$ACCOUNT_ID", Integer.toString(accountId));
        String jsonString = post(url);
        if(jsonString == null) throw new IOException("Convio getRegisteredTeamraisers: empty JSON");
        JSONObject response = new JSONObject(jsonString);
        checkErrors(response);

        JSONObject getRegisteredTeamraisersResponse = response.getJSONObject("getRegisteredTeamraisersResponse");

        // The teamraiser key can hold an array, a single object, or be absent. All three cases are
        // normalized to an array, so the loop below treats 0, 1 or many events the same way.
        JSONArray teamraisers = getRegisteredTeamraisersResponse.optJSONArray("teamraiser"); // optional.
        if (teamraisers == null) {
            // If there is only one teamraiser, then create an array.
            // Weird that sometimes they don't return an array...
            // and when there is none, the key is absent.
            teamraisers = new JSONArray();
            JSONObject teamraiser = getRegisteredTeamraisersResponse.optJSONObject("teamraiser");
            if (teamraiser != null) teamraisers.put(teamraiser);
        }

        // Save events and return.
        List<Event> eventList = new ArrayList<Event>();
        int n = teamraisers.length();
        for (int i = 0; i < n; i++) {
            JSONObject o = teamraisers.getJSONObject(i);
            // With eventFrId 0 every event is kept. Otherwise only the entry whose id equals it is
            // kept, so filtering for 42 over ids 7 and 42 returns one event.
            if(eventFrId != 0 && eventFrId != o.getInt("id")) continue;
            // accept the event
            TeamraiserEvent event = new TeamraiserEvent();

            // Each result is a new TeamraiserEvent carrying the current user's id and credentials.
            // id and frId get the same value, and supporterId and platformId are both the account
            // id.
            event.frId = event.id = o.getInt("id");
            event.supporterId = accountId;
            event.platformId = accountId;
            event.username = username;
            event.password = password;
            // Tracking parameters are appended to the greeting URL with a leading &.
            event.greetingUrl = o.getString("greeting_url") + "&s_src=CHORUS&s_subsrc=CHANDOSE";
            event.recruiting = o.getInt("status") > 3; // active and also team recruiting
            event.teamName = o.getString("teamName");
            eventList.add(event);
        }
        return eventList;
    }

    /******************************************************************************
     *
     * Convio interactions.
     *
     *****************************************************************************/

    /*
     * Login to Convio server.
     */
    private void login(String username, String password) throws IOException, JSONException {
        // Logs in only when there is no token or the last login is older than timeoutMillis.
        // Otherwise it returns at once and keeps the current session, even if different
        // credentials are passed.
        if (sessionId == null || SystemClock.elapsedRealtime() - lastLoginTime > timeoutMillis) {
            // Username and password are URL-encoded before substitution, so characters such as &,
            // = or $ cannot split the query string or disturb the replaceAll replacement.
            String url = "https://$CONVIO_SITE/site/CRConsAPI?method=login&v=1.0&api_key=$API_KEY&response_format=json&user_name=$USERNAME&password=$PASSWORD"
                    .replaceAll("\\$CONVIO_SITE", baseUrl)
                    .replaceAll("\\$API_KEY", apiKey)
                    .replaceAll("\\$USERNAME", URLEncoder.encode(username, "UTF-8"))
                    .replaceAll("\\$PASSWORD", URLEncoder.encode(password, "UTF-8"));
            String jsonString = post(url);
            if(jsonString == null) throw new IOException("Convio._Login: empty JSON");
            JSONObject response = new JSONObject(jsonString);
            checkErrors(response);

            // If the reply lacks loginResponse, token or cons_id, all session fields are cleared
            // before rethrowing, so a half-set session is never left behind.
            try {
                JSONObject o = response.getJSONObject("loginResponse");
                sessionId = o.getString("token");
                accountId = o.getInt("cons_id");
                lastLoginTime = SystemClock.elapsedRealtime();
            } catch (JSONException e) {
                sessionId = null;
                accountId = 0;
                lastLoginTime = 0;
                throw e;
            }
        }

    }

    /*
     * Ensures we are logged into Convio.
     */
    private void loginIfNeeded() throws IOException, JSONException {
        // Logs in with the credentials given to the constructor, under the same reuse rule as
        // login().
        login(username, password);
    }

    /*
     * Logs out of convio.
     */

    private void logout() throws IOException {
        // The logout request is sent first. If it throws, the local session fields and cookie keep
        // their values; otherwise all are reset, so the next loginIfNeeded() logs in fresh.
        String url = "https://$CONVIO_SITE/site/CRConsAPI?method=logout&v=1.0&api_key=$API_KEY&response_format=json"
                .replaceAll("\\$CONVIO_SITE", baseUrl)
                .replaceAll("\\$API_KEY", apiKey);
        post(url);
        sessionId = null;
        accountId = 0;
        lastLoginTime = 0;
        cookie = "";
    }

    /*
     * Retrieves the user's personal page.
     */
    private PersonalPage getPersonalPage(int eventFrId) throws IOException, JSONException {
        // Needs sessionId and accountId from a login. The token is substituted as is, and a null
        // token makes replaceAll throw NullPointerException.
        String url = "https://$CONVIO_SITE/site/CRTeamraiserAPI?method=getPersonalPageInfo&v=1.0&api_key=$API_KEY&fr_id=$EVENT_ID&cons_id=$ACCOUNT_ID&sso_auth_token=$SESSION_ID&response_format=json"
                .replaceAll("\\$CONVIO_SITE", baseUrl)
                .replaceAll("\\$API_KEY", apiKey)
                .replaceAll("\\$SESSION_ID", sessionId)
                .replaceAll("\\$EVENT_ID", Integer.toString(eventFrId))
                .replaceAll("\\$ACCOUNT_ID", Integer.toString(accountId));
        String infoString = post(url);
        if (infoString == null) throw new IOException("Convio getPersonalPageInfo: empty JSON");

        // personal page photos are not part of the JSON query :-(
        String urlPhotos = "https://$CONVIO_SITE/site/CRTeamraiserAPI?method=getPersonalPhotos&v=1.0&api_key=$API_KEY&fr_id=$EVENT_ID&cons_id=$ACCOUNT_ID&sso_auth_token=$SESSION_ID&response_format=json"
                .replaceAll("\\$CONVIO_SITE", baseUrl)
                .replaceAll("\\$API_KEY", apiKey)
                .replaceAll("\\$SESSION_ID", sessionId)
                .replaceAll("\\$EVENT_ID", Integer.toString(eventFrId))
                .replaceAll("\\$ACCOUNT_ID", Integer.toString(accountId));
        String jsonPhotosString = post(urlPhotos);
        if (jsonPhotosString == null) throw new IOException("Convio getPersonalPageInfo: empty JSON");

        // A new TeamraiserEvent is created only to obtain its PersonalPage instance, which is
        // filled in and returned. This relies on a new TeamraiserEvent already holding a non-null
        // personalPage.
        TeamraiserEvent tempEvent = new TeamraiserEvent();

        // Parse the JSON into the personal page items
        // Parse title & body from JSON info page
        JSONObject infoJsonObj = new JSONObject(infoString);
        JSONObject infoObj = infoJsonObj.getJSONObject("getPersonalPageResponse")
                .getJSONObject("personalPage");
        tempEvent.personalPage.title = infoObj.getString("pageTitle");
        tempEvent.personalPage.body = infoObj.getString("richText");
        // Parse photo URL from JSON photo page
        JSONObject photosJsonObj = new JSONObject(jsonPhotosString);
        // Only the first photo is used. If the reply has no photoItem array, because it is absent
        // or holds a single object, photoUrl becomes "" instead of the call failing.
        try{
            JSONArray photosArray = photosJsonObj.getJSONObject("getPersonalPhotosResponse")
                    .getJSONArray("photoItem");
            tempEvent.personalPage.photoUrl = clientDomain
                    + photosArray.getJSONObject(0).getString("customUrl");
        }catch(JSONException ex){
            tempEvent.personalPage.photoUrl = "";
        }

        // Caption and video are not read from the service and are always returned empty.
        tempEvent.personalPage.photoCaption = "";
        tempEvent.personalPage.videoUrl = "";
        return tempEvent.personalPage;
    }



    /*
     * Get's list of team members.
    */
    private Event loadTeamMembers(Event event) throws IOException, JSONException {
        // Expects event.frId, teamId and teamName to be set already. The member list is rebuilt
        // from scratch in three passes: membership, then amounts, then emails when the user is
        // captain.
        String urlTeamMembers = "https://$CONVIO_SITE/site/CRTeamraiserAPI?method=getTeamMembers&v=1.0&api_key=$API_KEY&fr_id=$EVENT_ID&team_id=$TEAM_ID&sso_auth_token=$SESSION_ID&response_format=json"
                .replaceAll("\\$CONVIO_SITE", baseUrl)
                .replaceAll("\\$API_KEY", apiKey)
                .replaceAll("\\$SESSION_ID", sessionId)
                .replaceAll("\\$EVENT_ID", Integer.toString(event.frId))
                .replaceAll("\\$TEAM_ID", Integer.toString(event.teamId));
        String jsonTeamMembersString = post(urlTeamMembers);
        if (jsonTeamMembersString == null) throw new IOException("Empty JSON");
        JSONObject getTeamMembersResponse = (new JSONObject(jsonTeamMembersString)).getJSONObject("getTeamMembersResponse");

        // Parse the JSON into the participant objects


        event.teamMembers = new ArrayList<ParticipantInfo>(1);
        // The member key is read as an object first, with an array as the fallback, to cover both
        // reply shapes. If member is absent, the fallback's getJSONArray throws JSONException out
        // of this method.
        try {
            // if there is only one team member, member can potentially be of type JSONObject. -_-||
            JSONObject member = getTeamMembersResponse.getJSONObject("member");
            event.teamMembers.add(parseParticipant(member, event));
        } catch (Exception e) {
            JSONArray members = getTeamMembersResponse.getJSONArray("member");
            for (int j=0; j<members.length(); j++) {
                JSONObject m = members.getJSONObject(j);
                event.teamMembers.add(parseParticipant(m, event));
            }
        }
        // Set tentative team size based on getTeamMembers results
        event.teamSize = event.teamMembers.size();

        // Starts at -1 because the loop increments before building the URL, so the first request
        // uses offset 0.
        int page = -1;
        int dataCount;
        do {
            page++;


            // GET_PARTICIPANTS CALL
            // Fetch team member info, amount raised and goal
            String urlParticipants  = "https://$CONVIO_SITE/site/CRTeamraiserAPI?method=getParticipants&v=1.0&api_key=$API_KEY&fr_id=$EVENT_ID&team_name=$TEAM_NAME&list_page_size=$LIST_PAGE_SIZE&list_page_offset=$LIST_PAGE_OFFSET&response_format=json"
                    .replaceAll("\\$CONVIO_SITE", baseUrl)
                    .replaceAll("\\$API_KEY", apiKey)
                    .replaceAll("\\$SESSION_ID", sessionId)
                    .replaceAll("\\$EVENT_ID", Integer.toString(event.frId))
                    // Whitespace in the team name is replaced with % before encoding.
                    .replaceAll("\\$TEAM_NAME", URLEncoder.encode(event.teamName.replaceAll("\\s","%"),"UTF-8"))
                    .replaceAll("\\$LIST_PAGE_SIZE", Integer.toString(500))
                    .replaceAll("\\$LIST_PAGE_OFFSET", Integer.toString(page));

            // With the whitespace replacement, "Blue Team" becomes "Blue%Team" and is then encoded
            // to "Blue%25Team". Pages hold 500 results, and the page index is sent as the offset.
            String jsonParticipantsString = post(urlParticipants);
            if (jsonParticipantsString == null) throw new IOException("Convio getParticipants Empty JSON");
            JSONObject jsonParticipants = new JSONObject(jsonParticipantsString);
            checkErrors(jsonParticipants);


            // The response may contain one participant object or an array of them.
            JSONObject getParticipantsResponse = jsonParticipants.getJSONObject("getParticipantsResponse");
            // totalNumberResults drives the loop condition below. With 1200 results, pages 0, 1
            // and 2 are fetched, since 1200 > 500 and 1200 > 1000 but not 1200 > 1500.
            dataCount = getParticipantsResponse.getInt("totalNumberResults");

            // participant may be an array or a single object. With no array, getJSONObject is
            // used, which throws JSONException when the key is absent.
            JSONArray participants = getParticipantsResponse.optJSONArray("participant");
            if (participants == null) {
                // only one participant is returned, or none.
                JSONObject participant = getParticipantsResponse.getJSONObject("participant");
                // Amounts are matched to the members found above by consId and written back as
                // text.
                ParticipantInfo p = event.getTeamMember(participant.getInt("consId"));
                // Raised and goal are divided by 100.0 before Double.toString, so 12550 becomes
                // "125.5".
                double amountRaised = participant.getInt("amountRaised") / 100.0;
                p.amountRaised = Double.toString(amountRaised);
                double goal = participant.getInt("goal") / 100.0;
                p.goal = Double.toString(goal);
            } else {
                // Applies the same update as the single-object branch to every participant on this
                // page.
                for (int j = 0; j<participants.length(); j++) {
                    JSONObject participant = participants.getJSONObject(j);
                    ParticipantInfo p = event.getTeamMember(participant.getInt("consId"));
                    double amountRaised = participant.getInt("amountRaised") / 100.0;
                    p.amountRaised = Double.toString(amountRaised);
                    double goal = participant.getInt("goal") / 100.0;
                    p.goal = Double.toString(goal);
                }
            }


        } while (dataCount > (500 * (page + 1)));


        // GET EMAILS if Captain
        if (event.getSelf().isCaptain) {
            // Fetch the emails associated with the team members
           page = 0;
            // Runs only when getSelf() reports the current user as captain. page is
            // post-incremented in the URL, so offsets 0, 1 and so on are requested. The loop stops
            // once 500 times the number of requests reaches the member count: 30 members need one
            // request and 501 need two.
            do {
                String urlTeamRoster = "https://$CONVIO_SITE/site/CRTeamraiserAPI?method=getTeamRoster&v=1.0&api_key=$API_KEY&fr_id=$EVENT_ID&team_id=$TEAM_ID&list_page_size=$LIST_PAGE_SIZE&list_page_offset=$LIST_PAGE_OFFSET&sso_auth_token=$SESSION_ID&response_format=json"
                        .replaceAll("\\$CONVIO_SITE", baseUrl)
                        .replaceAll("\\$API_KEY", apiKey)
                        .replaceAll("\\$SESSION_ID", sessionId)
                        .replaceAll("\\$EVENT_ID", Integer.toString(event.frId))
                        .replaceAll("\\$TEAM_ID", Integer.toString(event.teamId))
                        .replaceAll("\\$LIST_PAGE_SIZE", Integer.toString(500))
                        .replaceAll("\\$LIST_PAGE_OFFSET", Integer.toString(page++));

                String jsonTeamRosterString = post(urlTeamRoster);
                if (jsonTeamRosterString == null) throw new IOException("Empty JSON");
                JSONObject o = (new JSONObject(jsonTeamRosterString)).getJSONObject("getTeamRosterResponse");

                // As with getTeamMembers, a single teamMember object is tried first and an array
                // is the fallback.
                try {
                    JSONObject member = o.getJSONObject("teamMember");
                    ParticipantInfo participant = event.getTeamMember(member.getInt("consId"));
                    participant.email = member.getString("email");
                } catch (Exception e) {
                    JSONArray members = o.getJSONArray("teamMember");
                    for (int j = 0; j < members.length(); j++) {
                        ParticipantInfo participant = event.getTeamMember(members.getJSONObject(j).getInt("consId"));
                        participant.email = members.getJSONObject(j).getString("email");
                    }
                }

            } while (event.teamMembers.size() > (500*page));
        }

        return event;
    }

    /*
     * Get's the user's list of donations.
     */
    private List<Donation> getGifts(int eventFrId) throws IOException, JSONException {
        // Lists the logged-in user's gifts for one event, sending both cons_id and the session
        // token.
        String url = "https://$CONVIO_SITE/site/CRTeamraiserAPI?method=getGifts&v=1.0&api_key=$API_KEY&fr_id=$EVENT_ID&cons_id=$ACCOUNT_ID&sso_auth_token=$SESSION_ID&response_format=json"
                .replaceAll("\\$CONVIO_SITE", baseUrl)
                .replaceAll("\\$API_KEY", apiKey)
                .replaceAll("\\$SESSION_ID", sessionId)
                .replaceAll("\\$EVENT_ID", Integer.toString(eventFrId))
                .replaceAll("\\$ACCOUNT_ID", Integer.toString(accountId));
        String jsonString = post(url);
        if(jsonString == null) throw new IOException("Convio getGifts: empty JSON");
        JSONObject jsonObject = (new JSONObject(jsonString)).getJSONObject("getGiftsResponse");

        // If there is only one, it might not be inside a JSONArray, and vice versa.
        int size = jsonObject.getInt("totalNumberResults");
        // At most 25 gifts are parsed, so 40 results give 25 donations. One result is read as a
        // single object, and 0 gives an empty list.
        if (size > 25) {
            size = 25;
        }
        List<Donation> donations = new ArrayList<Donation>(size);
        if (size == 1) {
            JSONObject gift = jsonObject.getJSONObject("gift");
            donations.add(parseDonation(gift));
        } else if (size > 1) {
            JSONArray gifts = jsonObject.getJSONArray("gift");
            for (int i = 0; i < size; i++) {
                donations.add(parseDonation(gifts.getJSONObject(i)));
            }
        }
        return donations;
    }

    /*
     * Adds the current user to group by groupId.
     * Caches this information so that it doesn't get done too frequently against Convio
     * server.
     */
    private void addUserToGroup(int accountId, int groupId) throws IOException, JSONException {
        // The per-group cache lives in private shared preferences, so it survives app restarts.
        SharedPreferences preferences = context.getSharedPreferences(
                "ConvioGroupIdCache", Context.MODE_PRIVATE);

        // The key pairs group and account: group 12 and account 345 give "12-345", so each user
        // and group has its own expiry.
        String cacheKey = groupId + "-" + accountId;

        int expiration = preferences.getInt(cacheKey, 0);
        // Times are whole seconds since the epoch, stored as int. A stored value still in the
        // future means the update was done recently, and nothing is sent.
        int currentTime = (int) ((new Date().getTime()) / 1000.0);
        if (expiration > currentTime) {
            // Added within the last month: nothing to do until the cached time passes.
        } else {
            // The accountId parameter, captured before logging out, is what goes into the update
            // URL. The field itself is cleared by logout and then holds the service account's id.
            if(this.accountId != 0) {
                logout();
            }
            // The membership update runs under a fixed service account. The user's session was
            // closed first so that login() does not simply reuse it.
            String adminUsername = "service_account";
            String adminPassword = "ADMIN_PASSWORD_PLACEHOLDER";
            login(adminUsername, adminPassword); // admins
            String url = "https://$CONVIO_SITE/site/CRConsAPI?method=update&v=1.0&api_key=$API_KEY&response_format=json&sso_auth_token=$SESSION_ID&cons_id=$ACCOUNT_ID&add_group_ids=$GROUP_ID"
                    .replaceAll("\\$CONVIO_SITE", baseUrl)
                    .replaceAll("\\$API_KEY", apiKey)
                    .replaceAll("\\$SESSION_ID", sessionId)
                    .replaceAll("\\$GROUP_ID", Integer.toString(groupId))
                    .replaceAll("\\$ACCOUNT_ID", Integer.toString(accountId));
            // The update reply is not parsed. The cache entry below is written as long as post()
            // and logout() return normally.
            post(url);
            // Logging out again leaves no session at all, so the next public call logs back in
            // with the user's own credentials.
            logout();

            // Add a SharedPreference that contains a timestamp.  Don't do another update
            // until after this timestamp.
            SharedPreferences.Editor editor = preferences.edit();
            // 60*60*24*30 is 2592000 seconds, so the next update is skipped for 30 days.
            editor.putInt(cacheKey, currentTime + 60 * 60 * 24 * 30); // 1 month cache expiration
            // commit() writes synchronously. If any call above throws, no entry is written, and
            // the update is tried again on the next call.
            editor.commit();
        }
    }

    /******************************************************************************
     *
     * Data Model
     *
     *****************************************************************************/

    // Load the user name and total raised.
    private Event loadPublicEvent(Event event) throws IOException, JSONException {
        // Order matters here. Login sets the accountId and sessionId used by every later request,
        // and the registered event must be resolved first because its frId and teamName feed the
        // later calls.
        loginIfNeeded();

        // Get the event object.  This is used to extract the event name and amount raised.
        List<Event> eventList = getRegisteredEvents(event.frId);
        // When exactly one registered event matches the requested frId, the caller's Event is
        // replaced by the fresh TeamraiserEvent. Otherwise, including when nothing matches, the
        // caller's own object is filled in.
        if(eventList.size() == 1)
        event = eventList.get(0);


        // Get the person's first and last name.
        String jsonString = post("https://$CONVIO_SITE/site/CRConsAPI?method=getUser&v=1.0&api_key=$API_KEY&sso_auth_token=$SESSION_ID&response_format=json"
                .replaceAll("\\$CONVIO_SITE", baseUrl)
                .replaceAll("\\$API_KEY", apiKey)
                .replaceAll("\\$SESSION_ID", sessionId));
        if(jsonString == null) throw new IOException("Convio._ParticipantName: empty JSON");
        JSONObject result = new JSONObject(jsonString);
        checkErrors(result);
        JSONObject name = result.getJSONObject("getConsResponse").getJSONObject("name");
        HashMap<String, String> person = new HashMap<String, String>();
        person.put("first", name.getString("first"));
        // optString gives "" for a missing middle name, and the literal text "null" is treated as
        // absent too. First "A", middle "B", last "C" gives "A B C"; with an empty middle it gives
        // "A C".
        person.put("middle", name.optString("middle"));
        person.put("last", name.getString("last"));

        // Convert the first, middle, and last name into a single string for participant name field.
        StringBuilder participantName = new StringBuilder(person.get("first")).append(" ");
        String middle = person.get("middle");
        if (middle != null && middle.length() != 0 && !middle.equals("null")) participantName.append(middle).append(" ");
        participantName.append(person.get("last"));
        event.participantName  = participantName.toString();

        // Gifts, participant page URLs and progress are loaded before the personal page and team
        // data. addParticipantInfo needs the first and last name gathered above to find this user.
        event.donations = getGifts(event.frId);

        event = addParticipantInfo(event, person.get("first"), person.get("last"));
        event = loadPersonalProgress(event);

        // Load personal page.
        event.personalPage = getPersonalPage(event.frId);

        // Check if team raiser.
        String regURL = "https://$CONVIO_SITE/site/CRTeamraiserAPI?method=getRegistration&v=1.0&api_key=$API_KEY&fr_id=$EVENT_ID&sso_auth_token=$SESSION_ID&response_format=json"
                .replaceAll("\\$CONVIO_SITE", baseUrl)
                .replaceAll("\\$API_KEY", apiKey)
                .replaceAll("\\$SESSION_ID", sessionId)
                .replaceAll("\\$EVENT_ID", Integer.toString(event.frId));
        String regJSONString = post(regURL);
        if (regJSONString == null) throw new IOException("Convio getRegistration: empty JSON");

        JSONObject regCheckObj = new JSONObject(regJSONString);
        JSONObject registrationObj = regCheckObj.getJSONObject("getRegistrationResponse")
                .getJSONObject("registration");

        // A teamId above 0 means the user is on a team. Only then is the recruiting goal read,
        // defaulting to 1 when missing, and the team members loaded.
        event.teamId = registrationObj.getInt("teamId");
        event.onTeam = event.teamId > 0;

        // Get Team Goal and Size
        if (event.onTeam) {
            event.recruitingGoal = registrationObj.getJSONObject("teamInformation")
                    .optInt("recruitingGoal", 1);
        }


        // Add team member info
        if (event.onTeam) event = loadTeamMembers(event);
        // Done.
        return event;
    }

    // Load the set of events.
    private List<Event> loadPrivateEvents() throws IOException, JSONException {
        // Returns every registered event with only the summary fields filled; per-event detail
        // comes from loadEvent.
        loginIfNeeded();
        return getRegisteredEvents(0);
    }

    /**
     * The upload does not use post(). It builds its own multipart request, sends no Cookie header,
     * records no Set-Cookie, and relies on the session token in the URL.
     */
    @Override public final void uploadPersonalPhoto(Event event, byte[] imageData) throws IOException, JSONException {
        loginIfNeeded();
        int frId = event.frId;

        // Upload the photo.
        String url = "https://$CONVIO_SITE/site/CRTeamraiserAPI?method=uploadPersonalPhoto&v=1.0&api_key=$API_KEY&fr_id=$EVENT_ID&sso_auth_token=$SESSION_ID&graphic_upload_upload=yes&response_format=json"
                .replaceAll("\\$CONVIO_SITE", baseUrl)
                .replaceAll("\\$API_KEY", apiKey)
                .replaceAll("\\$SESSION_ID", sessionId)
                .replaceAll("\\$EVENT_ID", Integer.toString(frId));

        // The bytes are sent as a JPEG part named graphic_upload_file with the filename image.jpg,
        // whatever their real format.
        ContentBody byteEntity = new ByteArrayBody(imageData, ContentType.create("image/jpeg"), "image.jpg");


        HttpParams params = new BasicHttpParams();
        params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        HttpClient client = new DefaultHttpClient(params);
        HttpPost request = new HttpPost(url);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("graphic_upload_file", byteEntity);
        request.setEntity(builder.build());

        HttpResponse photoResponse = client.execute(request);
        // Unlike post(), any non-200 status fails at once, without reading the body.
        if (photoResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new IOException("non 200 response from call to " + url);
        }
        HttpEntity entity = photoResponse.getEntity();
        if (entity == null) {
            throw new IOException("remote fail: " + url + " returned empty entity");
        }
        JSONObject json = new JSONObject(EntityUtils.toString(entity));
        // A 200 reply can still carry an errorResponse, which becomes an IOException here.
        checkErrors(json);
    }


    /**
     * The Event must be a TeamraiserEvent, or the cast throws ClassCastException. Title and body
     * are URL-encoded into the query string rather than sent as a request body.
     */
    @Override public final void updatePersonalPage(Event event0) throws IOException, JSONException {
        loginIfNeeded();
        TeamraiserEvent event = (TeamraiserEvent)event0;
        int frId = event.frId;
        PersonalPage pp = event.personalPage;
        String url = "https://$CONVIO_SITE/site/CRTeamraiserAPI?method=updatePersonalPageInfo&v=1.0&api_key=$API_KEY&fr_id=$EVENT_ID&sso_auth_token=$SESSION_ID&page_title=$PAGE_TITLE&rich_text=$RICH_TEXT&response_format=json"
                .replaceAll("\\$CONVIO_SITE", baseUrl)
                .replaceAll("\\$API_KEY", apiKey)
                .replaceAll("\\$SESSION_ID", sessionId)
                .replaceAll("\\$EVENT_ID", Integer.toString(frId))
                .replaceAll("\\$PAGE_TITLE", URLEncoder.encode(pp.title, "UTF-8"))
                .replaceAll("\\$RICH_TEXT", URLEncoder.encode(pp.body, "UTF-8"));
        // Any errorResponse in the reply is raised as IOException; the local Event is not changed
        // by this call.
        JSONObject o = new JSONObject(post(url));
        checkErrors(o);
    }


    /**
     * Reads the user's personal and team totals for one event by cons_id. Each pair is filled
     * independently, so a reply without teamProgress still sets the personal figures and zeros the
     * team ones. Unlike donation and member amounts, these integers are stored without dividing by
     * 100.
     */
    private Event loadPersonalProgress(Event event) throws IOException, JSONException {
        String participantProgressURL = "https://$CONVIO_SITE/site/CRTeamraiserAPI?method=getParticipantProgress&v=1.0&api_key=$API_KEY&cons_id=$ACCOUNT_ID&fr_id=$EVENT_ID&response_format=json"
                .replaceAll("\\$CONVIO_SITE", baseUrl)
                .replaceAll("\\$API_KEY", apiKey)
                .replaceAll("\\$ACCOUNT_ID", Integer.toString(accountId))
                .replaceAll("\\$EVENT_ID", Integer.toString(event.frId));
        String progressString = post(participantProgressURL);
        if (progressString == null) throw new IOException("Convio._AddPersonalProgressInfoToEvent: empty JSON");
        JSONObject progress = new JSONObject(progressString);
        checkErrors(progress);

        try {

            // Personal progress
            JSONObject personalProgress = progress.getJSONObject("getParticipantProgressResponse").getJSONObject("personalProgress");
            event.personalGoal = personalProgress.getInt("goal");
            event.personalRaised = personalProgress.getInt("raised");
        } catch (Exception e) {
            event.personalGoal = 0;
            event.personalRaised = 0;
        }
        try {
            // Team progress
            JSONObject teamProgress = progress.getJSONObject("getParticipantProgressResponse").getJSONObject("teamProgress");
            event.teamRaised = teamProgress.getInt("raised");
            event.teamGoal = teamProgress.getInt("goal");
        } catch (Exception e) {
            event.teamRaised = 0;
            event.teamGoal = 0;
        }
        return event;
    }

    /**
     * Searches the event's participants by the user's first and last name, then picks the entry
     * whose consId equals accountId, since other people may share that name.
     */
    private Event addParticipantInfo(Event event, String first, String last) throws IOException, JSONException {

        String participantInfoURL = "https://$CONVIO_SITE/site/CRTeamraiserAPI?method=getParticipants&v=1.0&api_key=$API_KEY&fr_id=$EVENT_ID&first_name=$FIRST_NAME&last_name=$LAST_NAME&response_format=json"
                .replaceAll("\\$CONVIO_SITE", baseUrl)
                .replaceAll("\\$API_KEY", apiKey)
                .replaceAll("\\$EVENT_ID", Integer.toString(event.frId))
                .replaceAll("\\$FIRST_NAME", URLEncoder.encode(first, "UTF-8"))
                .replaceAll("\\$LAST_NAME", URLEncoder.encode(last, "UTF-8"));
        String infoString = post(participantInfoURL);
        if (infoString == null) throw new IOException("Convio._AddParticipantInfoToEvent: empty JSON");
        JSONObject result = new JSONObject(infoString);
        checkErrors(result);
        // totalNumberResults is compared as text. "0" returns the event unchanged, and "1" means
        // participant holds a single object rather than an array.
        if (result.getJSONObject("getParticipantsResponse").getString("totalNumberResults").equals("0")) return event;




        JSONArray participants;
        if(result.getJSONObject("getParticipantsResponse").getString("totalNumberResults").equals("1")) {
            // create an array with 1 element
            participants = new JSONArray();
            participants.put(result.getJSONObject("getParticipantsResponse")
                    .getJSONObject("participant"));
        }else{
            participants = result.getJSONObject("getParticipantsResponse")
                    .getJSONArray("participant");
        }

        for (int i = 0; i < participants.length(); i++) {

            JSONObject o = participants.getJSONObject(i);
            if (o.getInt("consId") == accountId) {
                String teamPageUrl = o.getString("teamPageUrl");
                // The literal text "null" is stored as a Java null. If no entry matches accountId,
                // both page URLs keep their previous values.
                event.teamPageUrl = teamPageUrl.equals("null") ? null : teamPageUrl;
                String personalPageUrl = o.getString("personalPageUrl");
                event.personalPageUrl = personalPageUrl.equals("null") ? null : personalPageUrl;
                break;
            }
        }
        return event;

    }
}
