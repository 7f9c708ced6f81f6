/*
 * Answers the app's API and team-challenge calls from one HTTPS server per JVM, which every test
 * shares. Unlike the real services, sessions, page text, photos and group updates live only in
 * this object and its parsed JSON: they outlast a single test but vanish when the JVM ends.
 */
package com.solrotia.android.communicator.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the Convio web service and the team-challenge service, which can't be had here:
 * one small HTTPS server on localhost that answers the calls the app makes, computed from
 * stubs/convio-data.json, keeping what is changed in memory. Its key is the build's self-signed
 * localhost certificate, the one the JVM trusts through javax.net.ssl.trustStore. The app's
 * settings (_CONVIO_SERVER, _TC_SERVER) point at PORT.
 */
public final class ConvioStandIn {
    public static final int PORT = 8443;
    private static ConvioStandIn running;

    private final JSONObject data;
    private final Map<String, Integer> sessions = new HashMap<String, Integer>();
    private final Map<String, byte[]> photos = new HashMap<String, byte[]>();
    /** Every group membership added by CRConsAPI update, as "consId:groupId". */
    public final List<String> groupUpdates = new ArrayList<String>();

    private ConvioStandIn() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/convio-data.json")),
                StandardCharsets.UTF_8));
    }

    /** Starts the stand-in once for this JVM and returns it. */
    public static synchronized ConvioStandIn start() throws Exception {
        if (running == null) {
            ConvioStandIn standIn = new ConvioStandIn();
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            KeyStore keys = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(
                    KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", PORT), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", standIn::handle);
            server.start();
            running = standIn;
        }
        return running;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            String site = "https://" + exchange.getRequestHeaders().getFirst("Host");
            if (path.endsWith("/site/CRConsAPI") || path.endsWith("/site/CRTeamraiserAPI")) {
                String prefix = site + path.substring(0, path.indexOf("/site/"));
                reply(exchange, 200, "application/json", convio(exchange, q, prefix).toString()
                        .getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/teamchallenge")) {
                reply(exchange, 200, "application/json", teamChallenge(q, site).toString()
                        .getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/photos/") && photos.containsKey(path)) {
                reply(exchange, 200, "image/jpeg", photos.get(path));
            } else if (path.matches("/icon/\\d+\\.png") && event(Integer.parseInt(
                    path.replaceAll("\\D", ""))) != null) {
                reply(exchange, 200, "image/png", Files.readAllBytes(Paths.get("stubs/img/event-icon.png")));
            } else if (path.matches("/badges/badge-[\\d-]+\\.png")
                    && Files.exists(Paths.get("stubs/img", path.substring(8)))) {
                reply(exchange, 200, "image/png", Files.readAllBytes(Paths.get("stubs/img", path.substring(8))));
            } else {
                reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static JSONObject error(String code, String message) throws JSONException {
        return new JSONObject().put("errorResponse",
                new JSONObject().put("code", code).put("message", message));
    }

    /** Puts one item as an object and several as an array, as Convio does. */
    private static JSONObject oneOrMany(JSONObject target, String key, JSONArray items)
            throws JSONException {
        if (items.length() == 1) {
            target.put(key, items.get(0));
        } else if (items.length() > 1) {
            target.put(key, items);
        }
        return target.put("totalNumberResults", items.length());
    }

    /** The list_page_offset'th page of list_page_size items. */
    private static JSONArray page(JSONArray items, Map<String, String> q) throws JSONException {
        int size = Integer.parseInt(q.getOrDefault("list_page_size", "25"));
        int offset = Integer.parseInt(q.getOrDefault("list_page_offset", "0"));
        JSONArray page = new JSONArray();
        for (int i = offset * size; i < items.length() && i < (offset + 1) * size; i++) {
            page.put(items.get(i));
        }
        return page;
    }

    private JSONObject convio(HttpExchange exchange, Map<String, String> q, String prefix)
            throws Exception {
        if (!data.getString("apiKey").equals(q.get("api_key"))) {
            return error("2", "Incorrect API key");
        }
        String method = q.getOrDefault("method", "");
        if (method.equals("login")) {
            for (JSONObject cons : list(data.getJSONArray("constituents"))) {
                if (cons.getString("userName").equals(q.get("user_name"))
                        && cons.getString("password").equals(q.get("password"))) {
                    // Tokens here never expire, and only logout removes one, unlike real sessions,
                    // which time out.
                    String token = UUID.randomUUID().toString();
                    sessions.put(token, cons.getInt("consId"));
                    exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + token + "; Path=/");
                    return new JSONObject().put("loginResponse",
                            new JSONObject().put("token", token).put("cons_id", cons.getInt("consId")));
                }
            }
            return error("202", "Invalid user name or password");
        }
        if (method.equals("logout")) {
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            Matcher session = Pattern.compile("JSESSIONID=([^;]+)").matcher(cookie == null ? "" : cookie);
            if (!session.find() || sessions.remove(session.group(1)) == null) {
                return error("204", "Not logged in");
            }
            return new JSONObject().put("logoutResponse", new JSONObject().put("message", "Logged out"));
        }
        Integer user = sessions.get(q.get("sso_auth_token"));
        if (user == null && (q.containsKey("sso_auth_token") || method.equals("update"))) {
            return error("204", "Session expired or unknown token");
        }
        JSONObject event = q.containsKey("fr_id") ? event(Integer.parseInt(q.get("fr_id"))) : null;
        Integer consId = q.containsKey("cons_id") ? Integer.valueOf(q.get("cons_id")) : user;
        switch (method) {
            case "getUser": {
                JSONObject cons = constituent(user);
                return new JSONObject().put("getConsResponse", new JSONObject().put("cons_id", user)
                        .put("name", new JSONObject().put("first", cons.getString("first"))
                                .put("middle", cons.optString("middle")).put("last", cons.getString("last"))));
            }
            // Unlike the real update method, which changes the constituent's record, this only
            // records consId and add_group_ids in groupUpdates; no later lookup shows the new
            // group.
            case "update":
                groupUpdates.add(consId + ":" + q.get("add_group_ids"));
                return new JSONObject().put("updateConsResponse", new JSONObject().put("cons_id", consId));
            case "getRegisteredTeamraisers": {
                JSONArray teamraisers = new JSONArray();
                for (JSONObject e : list(data.getJSONArray("events"))) {
                    JSONObject registration = registration(e, consId);
                    if (registration != null) {
                        JSONObject team = team(e, registration.getInt("teamId"));
                        teamraisers.put(new JSONObject().put("id", e.getInt("id")).put("name", e.getString("name"))
                                .put("status", e.getInt("status"))
                                .put("greeting_url", prefix + "/site/TR?fr_id=" + e.getInt("id"))
                                .put("teamName", team == null ? "" : team.getString("name")));
                    }
                }
                JSONObject response = new JSONObject();
                oneOrMany(response, "teamraiser", teamraisers).remove("totalNumberResults");
                return new JSONObject().put("getRegisteredTeamraisersResponse", response);
            }
        }
        if (event == null) {
            return error("1", "Unknown or missing fr_id");
        }
        switch (method) {
            case "getRegistration": {
                JSONObject registration = registration(event, user);
                JSONObject team = team(event, registration.getInt("teamId"));
                JSONObject info = new JSONObject();
                if (team != null) {
                    info.put("recruitingGoal", team.getInt("recruitingGoal"));
                }
                return new JSONObject().put("getRegistrationResponse", new JSONObject().put("registration",
                        new JSONObject().put("teamId", registration.getInt("teamId")).put("teamInformation", info)));
            }
            case "getParticipantProgress": {
                JSONObject registration = registration(event, consId);
                JSONObject progress = new JSONObject().put("personalProgress", new JSONObject()
                        .put("raised", raised(event, consId)).put("goal", registration.getInt("goal")));
                JSONObject team = team(event, registration.getInt("teamId"));
                if (team != null) {
                    int teamRaised = 0;
                    for (JSONObject member : members(event, team.getInt("id"))) {
                        teamRaised += raised(event, member.getInt("consId"));
                    }
                    progress.put("teamProgress", new JSONObject().put("raised", teamRaised)
                            .put("goal", team.getInt("goal")));
                }
                return new JSONObject().put("getParticipantProgressResponse", progress);
            }
            case "getParticipants": {
                Pattern teamName = q.containsKey("team_name") ? Pattern.compile(
                        ("\\Q" + q.get("team_name") + "\\E").replace("%", "\\E.*\\Q"),
                        Pattern.CASE_INSENSITIVE) : null;
                JSONArray found = new JSONArray();
                for (JSONObject registration : list(event.getJSONArray("registrations"))) {
                    JSONObject cons = constituent(registration.getInt("consId"));
                    JSONObject team = team(event, registration.getInt("teamId"));
                    if (teamName == null ? cons.getString("first").equalsIgnoreCase(q.get("first_name"))
                            && cons.getString("last").equalsIgnoreCase(q.get("last_name"))
                            : team != null && teamName.matcher(team.getString("name")).matches()) {
                        int id = cons.getInt("consId");
                        found.put(new JSONObject().put("consId", id)
                                .put("name", new JSONObject().put("first", cons.getString("first"))
                                        .put("last", cons.getString("last")))
                                .put("amountRaised", raised(event, id)).put("goal", registration.getInt("goal"))
                                .put("personalPageUrl", prefix + "/site/TR?px=" + id + "&fr_id=" + event.getInt("id"))
                                .put("teamPageUrl", team == null ? "null" : prefix + "/site/TR?team_id="
                                        + team.getInt("id") + "&fr_id=" + event.getInt("id")));
                    }
                }
                JSONObject response = oneOrMany(new JSONObject(), "participant", page(found, q));
                return new JSONObject().put("getParticipantsResponse", response.put("totalNumberResults", found.length()));
            }
            case "getTeamMembers": {
                int teamId = Integer.parseInt(q.get("team_id"));
                JSONObject team = team(event, teamId);
                JSONArray found = new JSONArray();
                for (JSONObject member : members(event, teamId)) {
                    JSONObject cons = constituent(member.getInt("consId"));
                    found.put(new JSONObject().put("consId", cons.getInt("consId"))
                            .put("name", new JSONObject().put("first", cons.getString("first"))
                                    .put("last", cons.getString("last")))
                            .put("aTeamCaptain", team.getInt("captain") == cons.getInt("consId")));
                }
                return new JSONObject().put("getTeamMembersResponse", oneOrMany(new JSONObject(), "member", found));
            }
            case "getTeamRoster": {
                int teamId = Integer.parseInt(q.get("team_id"));
                JSONObject team = team(event, teamId);
                if (team == null || team.getInt("captain") != user) {
                    return error("1708", "Only the team captain may see the team roster");
                }
                JSONArray found = new JSONArray();
                for (JSONObject member : members(event, teamId)) {
                    JSONObject cons = constituent(member.getInt("consId"));
                    found.put(new JSONObject().put("consId", cons.getInt("consId"))
                            .put("email", cons.getString("email")));
                }
                return new JSONObject().put("getTeamRosterResponse",
                        oneOrMany(new JSONObject(), "teamMember", page(found, q)));
            }
            case "getGifts": {
                JSONArray found = new JSONArray();
                for (JSONObject gift : gifts(event, consId)) {
                    found.put(new JSONObject().put("name", new JSONObject().put("first", gift.getString("first"))
                                    .put("last", gift.getString("last")))
                            .put("email", gift.getString("email")).put("giftAmount", gift.getInt("amount"))
                            .put("date", gift.getString("date")));
                }
                return new JSONObject().put("getGiftsResponse", oneOrMany(new JSONObject(), "gift", found));
            }
            case "getPersonalPageInfo": {
                JSONObject registration = registration(event, consId);
                return new JSONObject().put("getPersonalPageResponse", new JSONObject().put("personalPage",
                        new JSONObject().put("pageTitle", registration.getString("pageTitle"))
                                .put("richText", registration.getString("richText"))));
            }
            case "updatePersonalPageInfo": {
                registration(event, user).put("pageTitle", q.get("page_title")).put("richText", q.get("rich_text"));
                return new JSONObject().put("updatePersonalPageResponse", new JSONObject().put("success", "true"));
            }
            case "getPersonalPhotos": {
                JSONObject photos = new JSONObject();
                String photo = registration(event, consId).optString("photo", null);
                if (photo != null) {
                    photos.put("photoItem", new JSONArray().put(new JSONObject().put("customUrl", photo)));
                }
                return new JSONObject().put("getPersonalPhotosResponse", photos);
            }
            case "uploadPersonalPhoto": {
                String[] upload = part(exchange, "graphic_upload_file");
                if (upload == null) {
                    return error("1602", "No file named graphic_upload_file was uploaded");
                }
                String url = "/photos/" + event.getInt("id") + "/" + user + "/" + upload[0];
                photos.put(url, upload[1].getBytes(StandardCharsets.ISO_8859_1));
                registration(event, user).put("photo", url);
                return new JSONObject().put("uploadPersonalPhotoResponse", new JSONObject().put("success", "true"));
            }
            default:
                return error("3", "Unknown method " + method);
        }
    }

    /** The file name and bytes (as ISO-8859-1 text) of the multipart part with that name. */
    private static String[] part(HttpExchange exchange, String name) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!boundary.find()) {
            return null;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        for (String part : body.toString(StandardCharsets.ISO_8859_1.name()).split("--" + Pattern.quote(boundary.group(1)))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher file = Pattern.compile("name=\"" + Pattern.quote(name) + "\"; filename=\"([^\"]*)\"")
                    .matcher(headerEnd < 0 ? "" : part.substring(0, headerEnd));
            if (file.find()) {
                return new String[] {file.group(1), part.substring(headerEnd + 4, part.length() - 2)};
            }
        }
        return null;
    }

    /** The team-challenge service: the event's messages and the team's members with their badges. */
    private JSONObject teamChallenge(Map<String, String> q, String site) throws JSONException {
        JSONObject event = event(Integer.parseInt(q.get("fr_id")));
        JSONArray members = new JSONArray();
        JSONObject teamChallenge = event.getJSONObject("teamChallenge");
        for (JSONObject member : members(event, Integer.parseInt(q.get("team_id")))) {
            JSONObject cons = constituent(member.getInt("consId"));
            JSONArray badges = new JSONArray();
            for (JSONObject badge : all(teamChallenge.getJSONArray("badges"), "consId", cons.getInt("consId"))) {
                badges.put(new JSONObject().put("type", badge.getString("type"))
                        .put("level", badge.getInt("level")).put("title", badge.getString("title"))
                        .put("description", badge.getString("description"))
                        .put("imageUrl", site + "/badges/badge-" + badge.getString("type")
                                + (badge.getInt("level") == 0 ? "-0" : "") + ".png"));
            }
            members.put(new JSONObject().put("consId", cons.getInt("consId"))
                    .put("phone", cons.optString("phone", null)).put("badges", badges));
        }
        return new JSONObject().put("messages", teamChallenge.getJSONArray("messages")).put("members", members);
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    /** The items of array whose key is value. */
    private static List<JSONObject> all(JSONArray array, String key, int value) throws JSONException {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject item : list(array)) {
            if (item.getInt(key) == value) {
                found.add(item);
            }
        }
        return found;
    }

    /** The first item of array whose key is value, or null. */
    private static JSONObject find(JSONArray array, String key, int value) throws JSONException {
        List<JSONObject> found = all(array, key, value);
        return found.isEmpty() ? null : found.get(0);
    }

    private JSONObject event(int id) throws JSONException {
        return find(data.getJSONArray("events"), "id", id);
    }

    private JSONObject constituent(int consId) throws JSONException {
        return find(data.getJSONArray("constituents"), "consId", consId);
    }

    private static JSONObject registration(JSONObject event, int consId) throws JSONException {
        return find(event.getJSONArray("registrations"), "consId", consId);
    }

    private static JSONObject team(JSONObject event, int teamId) throws JSONException {
        return find(event.getJSONArray("teams"), "id", teamId);
    }

    /** The registrations on the team; none for team 0, no team. */
    private static List<JSONObject> members(JSONObject event, int teamId) throws JSONException {
        return teamId == 0 ? new ArrayList<JSONObject>() : all(event.getJSONArray("registrations"), "teamId", teamId);
    }

    private static List<JSONObject> gifts(JSONObject event, int consId) throws JSONException {
        return all(event.getJSONArray("gifts"), "consId", consId);
    }

    /** What consId raised in the event, in cents: the sum of its gifts. */
    private static int raised(JSONObject event, int consId) throws JSONException {
        int raised = 0;
        for (JSONObject gift : gifts(event, consId)) {
            raised += gift.getInt("amount");
        }
        return raised;
    }
}
