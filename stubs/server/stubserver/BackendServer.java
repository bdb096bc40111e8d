/*
 * Stand-in for the organisation's backend server, which can't be had here. It serves the requests the
 * app makes (../../../shared/backend-api.md lists them) over HTTPS on localhost, with the self-signed
 * certificate in stubs/server/localhost.p12, from an in-memory state seeded from stubs/server/seed.json,
 * and changes that state as the requests ask. It also answers the two outside hosts the code names itself
 * (the geocoding API and the video archive API) when a hosts file points them at this machine.
 *
 * Start: BackendServer.start(port) in the same JVM, or `java stubserver.BackendServer [port]`.
 * The port comes from the system property stubserver.port (default 443: the app reaches the host that sign-in
 * names on the https default port). The PTT and live-chat
 * stand-ins (PttServer, ChatServer) start beside it (main starts them on free ports) and fill in the
 * seed's {ptt} and {chat}.
 * Pushes (wake-up calls and the test push, new messages, incidents dispatched or closed, an SOS cancelled, a unit
 * joined or left) go to the
 * token a device registered through the Firebase stand-in in the same JVM (FirebaseInstanceId.deliver).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.firebase.iid.FirebaseInstanceId;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {
    public static final String DIR = System.getProperty("stubserver.dir", "stubs/server");
    public static final String KEYSTORE_PASSWORD = "changeit";

    private final HttpsServer server;
    private final Random random = new Random();

    /** The whole state: the seed file's objects, changed by the requests. Guarded by `this`. */
    final JsonObject org;
    final JsonArray users, incidents, messages, assets, assetTypes, units, sounds, escorts;
    final JsonObject configurations;
    final JsonArray locationSettings, statusTypes, places;
    /** access token -> user id; a revoked token is removed and answers 403. */
    final Map<String, Long> sessions = new ConcurrentHashMap<>();
    /** user name (lower case) -> one-time code of a reset or a second sign-in factor. */
    final Map<String, String> oneTimeCodes = new ConcurrentHashMap<>();
    /** recovery token -> user id, good only for User/ResetPassword. */
    final Map<String, Long> recoveryTokens = new ConcurrentHashMap<>();
    final List<JsonObject> locations = new ArrayList<>();
    final List<JsonObject> logs = new ArrayList<>();
    final Map<String, JsonObject> wakeupCalls = new HashMap<>();
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final Map<String, JsonObject> videoSessions = new HashMap<>();
    private long nextId = 1000;

    /** The other stand-in servers, whose ports are known only once they start: "{ptt}" -> "localhost:port". */
    private static final Map<String, String> otherServers = new ConcurrentHashMap<>();

    /** Seeded text naming another stand-in server by its placeholder gets its host and port. */
    public static void place(String placeholder, String hostAndPort) { otherServers.put(placeholder, hostAndPort); }

    public static void main(String[] args) throws Exception {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stubserver.port", 443));
        System.out.println("backend stand-in listening on https://localhost:" + backend.port());
        System.out.println("PTT stand-in on http://localhost:" + PttServer.start(0).port() + ", live chat on https://localhost:" + ChatServer.start(0, backend).port());
    }

    public static BackendServer start(int port) throws Exception {
        BackendServer s = new BackendServer(port);
        s.server.start();
        return s;
    }

    private BackendServer(int port) throws Exception {
        JsonObject seed = JsonParser.parseString(
                new String(Files.readAllBytes(new File(DIR, "seed.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        org = seed.getAsJsonObject("Organization");
        users = seed.getAsJsonArray("Users");
        incidents = seed.getAsJsonArray("Incidents");
        messages = seed.getAsJsonArray("Messages");
        assets = seed.getAsJsonArray("Assets");
        assetTypes = seed.getAsJsonArray("AssetTypes");
        units = seed.getAsJsonArray("Units");
        sounds = seed.getAsJsonArray("Sounds");
        escorts = seed.getAsJsonArray("Escorts");
        configurations = seed.getAsJsonObject("Configurations");
        locationSettings = seed.getAsJsonArray("LocationSettingEntities");
        statusTypes = seed.getAsJsonArray("StatusTypes");
        places = seed.getAsJsonArray("Places");
        for (JsonElement e : sounds) {
            byte[] wav = tone(440 + 110 * files.size());
            files.put("/files/sounds/" + str(e.getAsJsonObject(), "SoundId") + ".wav", wav);
            files.put("/files/sounds/" + str(e.getAsJsonObject(), "SoundId") + ".mp3", wav);
        }
        files.put("/files/cms.png", png());

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DIR, "localhost.p12"))) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    public int port() { return server.getAddress().getPort(); }

    /** The app takes LoginUrl as a host name only (Uri.Builder.authority encodes a ':'), so only port 443 round-trips. */
    private String loginUrl() { return port() == 443 ? "localhost" : "localhost:" + port(); }

    public void stop() { server.stop(0); pushTimer.shutdownNow(); }

    /** A user as the server now holds it, by user name (null when there is none). */
    public synchronized JsonObject userNamed(String name) { JsonObject u = userByName(name); return u == null ? null : u.deepCopy(); }

    /** What the user's sign-in on another device does here: a session there, the user's other sessions ended. Its token. */
    public synchronized String signInElsewhere(String userName) {
        long uid = id(userByName(userName));
        sessions.values().removeIf(v -> v == uid);
        String token = UUID.randomUUID().toString();
        sessions.put(token, uid);
        return token;
    }

    /** Whether the user has a session, on any device. */
    public boolean signedIn(String userName) { return sessions.containsValue(id(userByName(userName))); }

    /** The one-time code the server last made for a user: what the SMS or e-mail would carry. */
    public String oneTimeCode(String userName) { return oneTimeCodes.get(userName.toLowerCase(Locale.ROOT)); }

    /** A copy of an incident as the server holds it (open or closed, its archives), or null. */
    public synchronized JsonObject incident(long incidentId) {
        JsonObject inc = find(incidents, "IncidentId", incidentId);
        return inc == null ? null : inc.deepCopy();
    }

    /**
     * The control centre closes an incident: an SOS closed this way takes its opener out of SOS, and each user in it
     * gets a closing push.
     */
    public synchronized void closeIncident(long incidentId) {
        JsonObject inc = find(incidents, "IncidentId", incidentId);
        if (inc == null) return;
        inc.addProperty("IsOpen", false);
        JsonObject opener = inc.has("OpenedBy") ? user(inc.get("OpenedBy").getAsLong()) : null;
        if (bool(inc, "IsSos") && opener != null) opener.addProperty("IsUserInSOS", false);
        for (Map.Entry<String, JsonElement> e : inc.getAsJsonObject("Users").entrySet()) {
            JsonObject u = user(Long.parseLong(e.getKey()));
            if (u == null) continue;
            u.getAsJsonArray("UserDispatchedIncidents").asList().removeIf(d -> d.getAsJsonObject().get("IncidentId").getAsLong() == incidentId);
            push(u, 0, "o", "mmis_110", "mid", String.valueOf(incidentId), "prev_status", String.valueOf(e.getValue().getAsJsonObject().get("StatusId").getAsInt()), "reason", "1");
        }
    }

    /** What the server holds now, as copies: a user's record, the locations reported so far. */
    public synchronized JsonObject userRecord(String userName) {
        for (JsonElement u : users) if (str(u.getAsJsonObject(), "UserName").equalsIgnoreCase(userName)) return u.getAsJsonObject().deepCopy();
        return null;
    }
    public synchronized List<JsonObject> reportedLocations() { return new ArrayList<>(locations); }
    public synchronized List<JsonObject> wakeupCallsAsked() { return new ArrayList<>(wakeupCalls.values()); }
    /** While set, every request is dropped unanswered, as when the server can't be reached. */
    public volatile boolean unreachable;

    // ------------------------------------------------------------------ plumbing

    static final class Reply {
        final int status; final String body; final String type;
        Reply(int status, JsonElement body) { this(status, body.toString(), "application/json"); }
        Reply(int status, String body, String type) { this.status = status; this.body = body; this.type = type; }
    }

    static final class Request {
        String method, path, host;
        Map<String, String> query = new HashMap<>();
        String body, auth;
        byte[] raw;
        JsonObject json() {
            try { return JsonParser.parseString(body).getAsJsonObject(); } catch (Exception e) { return new JsonObject(); }
        }
        String q(String key) {
            for (Map.Entry<String, String> e : query.entrySet()) if (e.getKey().equalsIgnoreCase(key)) return e.getValue();
            return null;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        if (unreachable) { ex.close(); return; }
        Request r = new Request();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getRawPath();
        r.host = ex.getRequestHeaders().getFirst("Host");
        r.auth = ex.getRequestHeaders().getFirst("Authorization");
        String rawQuery = ex.getRequestURI().getRawQuery();
        if (rawQuery != null) for (String kv : rawQuery.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) r.query.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
        }
        try (InputStream in = ex.getRequestBody()) { r.raw = in.readAllBytes(); r.body = new String(r.raw, StandardCharsets.UTF_8); }
        Reply reply;
        try {
            reply = route(r);
        } catch (Exception e) {
            JsonObject err = new JsonObject();
            err.addProperty("ExceptionMessage", String.valueOf(e));
            reply = new Reply(500, err);
        }
        // Seeded URLs name this server as {server}; its port is known only now.
        String body = reply.body.replace("{server}", "localhost:" + port());
        for (Map.Entry<String, String> p : otherServers.entrySet()) body = body.replace(p.getKey(), p.getValue());
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (reply.type.startsWith("bytes:")) bytes = files.getOrDefault(reply.type.substring(6), new byte[0]);
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        ex.getResponseHeaders().set("Content-Type", reply.type.startsWith("bytes:") ? "application/octet-stream" : reply.type);
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) { gz.write(bytes); }
            bytes = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    /** The path after /api/<culture>/, lower case, without the /json/{org}/{org} tail: "user/login". */
    static String endpoint(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        int api = p.indexOf("/api/");
        if (api < 0) return p.replaceAll("^/+", "");
        p = p.substring(api + 5);
        p = p.substring(p.indexOf('/') + 1);
        int json = p.indexOf("/json/");
        return json >= 0 ? p.substring(0, json) : p;
    }

    private synchronized Reply route(Request r) {
        if (r.path.startsWith("/maps/api/geocode/")) return geocode(r);
        if (r.path.startsWith("/v2/partner/")) return videoArchive(r);
        if (r.path.startsWith("/files/")) return new Reply(files.containsKey(r.path) ? 200 : 404, "", "bytes:" + r.path);
        if (r.path.startsWith("/cms/")) return sosInstructions(r);
        String e = endpoint(r.path);
        switch (e) {
            case "oauth/accesstoken": return accessToken(r);
            case "account/generateresetkey": return generateResetKey(r);
            case "user/resetpassword": return resetPassword(r);
            case "sos/soscontacts.aspx": return sosContacts(r);
            default: break;
        }
        JsonObject me = caller(r);
        if (me == null) return new Reply(403, new JsonObject());
        JsonObject b = r.json();
        switch (e) {
            case "user/login": { // one device at a time: signing in here ends the user's other sessions
                String mine = token(r);
                sessions.entrySet().removeIf(x -> x.getValue() == id(me) && !x.getKey().equals(mine));
                return ok(obj("MobileUser", shown(me)));
            }
            case "user/queryusers": { JsonArray a = new JsonArray(); JsonObject u = user(b.has("UserId") ? b.get("UserId").getAsLong() : id(me)); if (u != null) a.add(shown(u)); return ok(a); }
            case "user/configurations2": return ok(configurations);
            case "locations/getorglocationsettings": return ok(obj("LocationSettingEntities", locationSettings));
            case "user/getstatusestypes": return ok(obj("Items", statusTypes));
            case "user/upsertuser": return upsertUser(me, b);
            case "user/changepassword": return changePassword(me, b);
            case "user/verifypassword": return b.has("Password") && b.get("Password").getAsString().equals(str(me, "Password"))
                    ? ok(new JsonObject()) : ok(obj("Error", obj("LoginErrorType", 1)));
            case "user/logout": sessions.remove(token(r)); return ok(new JsonObject());
            case "logs/insertinternallog": logs.add(b); return ok(new JsonObject());
            case "mobileapp/upsertwakeupcall": return upsertWakeupCall(b);
            case "mobileapp/deletewakeupcall": return deleteWakeupCall(me, b);
            case "keepalive/check": return ok(new JsonObject());
            case "mobileapp/keepalive2": me.addProperty("LastCommunication", iso(new Date())); return ok(new JsonObject());
            case "controlcenter/emergencyphone": return ok(obj("DisplayName", str(org, "DisplayName"), "DispatchPhone", str(org, "DispatchPhone")));
            case "incident/upsert": return upsertIncident(me, r, b);
            case "incident/cancelsos": return cancelSos(me, b);
            case "incident/incidentstateformobile": return incidentStates(me, b);
            case "incident/setincidentstatus": return setIncidentStatus(me, b);
            case "incident/query3": case "incident/dynamicquery3": return queryIncident(r);
            case "escort/delete": escorts.asList().removeIf(x -> x.getAsJsonObject().get("UserId").getAsLong() == id(me)); escortTimers(me, null); return ok(new JsonObject());
            case "escort/upsert": { JsonObject e2 = b.getAsJsonObject("EscortData"); escorts.asList().removeIf(x -> x.getAsJsonObject().get("UserId").getAsLong() == id(me));
                e2.addProperty("UserId", id(me)); e2.addProperty("ReminderSent", false); e2.addProperty("SosActivated", false); escorts.add(e2); escortTimers(me, e2); return ok(obj("EscortData", e2)); }
            case "escort/query": { JsonArray mine = new JsonArray(); for (JsonElement x : escorts) if (x.getAsJsonObject().get("UserId").getAsLong() == id(me)) mine.add(x); return ok(obj("Escorts", mine)); }
            case "escort/emergencycontacts": return ok(obj("SosAssets", me.has("EmergencyContacts") ? me.get("EmergencyContacts") : new JsonArray()));
            case "opentok/initsession": return initVideoSession(me);
            case "opentok/setarchivetoincident": return archiveToIncident(b);
            case "locations/update": return updateLocation(me, b);
            case "locations/updatebulk": for (JsonElement l : b.getAsJsonArray("LocationSetRequests")) updateLocation(me, l.getAsJsonObject()); return ok(new JsonObject());
            case "units/dynamicquery": return ok(obj("Units", units));
            case "units/assignuser": return assignUnit(me, b, true);
            case "units/unassignuser": return assignUnit(me, b, false);
            case "user/setmobileuserdynamicstatus": me.add("DynamicStatus", b); return ok(new JsonObject());
            case "sounds/query": return ok(obj("Items", sounds));
            case "user/queryusersounds2": return ok(obj("TimerPeriod", org.get("TimerPeriod"), "UserSounds", me.has("UserSounds") ? me.get("UserSounds") : new JsonArray()));
            case "user/upsertusersounds2": return upsertUserSounds(me, b);
            case "redis/autocomplete_redis": return autocomplete(r);
            case "ptt/register": return pttRegister(me);
            case "ptt/querygroups": return pttGroups(me, r);
            case "ptt/upsertgroup": return pttUpsertGroup(me, b.getAsJsonObject("PttGroup"));
            case "ptt/deletegroup": return pttDeleteGroup(me, str(b, "PttGroupId"));
            case "ptt/getbyobject": return pttIncidentGroup(Long.parseLong(r.q("ObjectId")));
            case "messages/send": return sendMessage(me, b);
            case "messages/query": return queryMessages(me, r);
            case "messages/upsertuserstatus": return upsertMessageStatus(me, b);
            case "messages/responsessummaryfile": return responsesSummary(r);
            case "files/uploadfile": return uploadFile(r, b);
            case "files/upload": return uploadMultipart(r);
            case "assets/search": return searchAssets(r);
            case "assets/querytypes": return ok(assetTypes);
            case "assets/query": { JsonArray a = new JsonArray(); JsonObject x = find(assets, "AssetId", Long.parseLong(r.q("AssetId"))); if (x != null) a.add(x); return ok(obj("Assets", a)); }
            case "incidentcontactpersons/setaction": return assetAction(me, b);
            case "assets/upsert": return upsertAsset(b);
            case "mobileapp/querydashboard": return dashboard(me);
            case "mobileapp/querydashboardmap": return dashboardMap(r);
            default: return new Reply(404, obj("ExceptionMessage", "No endpoint " + e));
        }
    }

    // ------------------------------------------------------------------ sign-in

    private Reply accessToken(Request r) {
        Map<String, String> form = new HashMap<>();
        for (String kv : r.body.split("&")) { int i = kv.indexOf('='); if (i > 0) form.put(kv.substring(0, i), dec(kv.substring(i + 1))); }
        String[] cred = new String[] {"", ""};
        if (r.auth != null && r.auth.startsWith("Basic ")) {
            String plain = new String(Base64.getMimeDecoder().decode(r.auth.substring(6).trim()), StandardCharsets.UTF_8);
            int i = plain.indexOf(';');
            if (i >= 0) cred = new String[] {plain.substring(0, i), plain.substring(i + 1)};
        }
        String grant = form.getOrDefault("grant_type", "");
        JsonObject u;
        switch (grant) {
            case "password2": case "password_exp": {
                u = userByName(cred[0]);
                if (u == null || !cred[1].equals(str(u, "Password"))) return loginError(1, null);
                if (bool(u, "IsLockedOut")) return loginError(4, null);
                if (!bool(u, "IsApproved")) return loginError(6, null);
                boolean expired = u.has("PasswordExpiresAt") && u.get("PasswordExpiresAt").getAsLong() < System.currentTimeMillis();
                if (grant.equals("password2") && expired) return loginError(5, null);
                if (grant.equals("password_exp")) return grantToken(u, true);
                if (bool(u, "TwoFactor")) {
                    if (str(u, "Phone").isEmpty() && str(u, "Email").isEmpty()) return loginError(10, null);
                    oneTimeCodes.put(cred[0].toLowerCase(Locale.ROOT), newCode());
                    return loginError(9, u);
                }
                return grantToken(u, false);
            }
            case "two_factor": case "reset_key": {
                String name = form.getOrDefault("username", cred[0]);
                u = userByName(name);
                String code = oneTimeCodes.get(name.toLowerCase(Locale.ROOT));
                if (u == null || code == null) return loginError(8, null);
                if (!code.equals(form.get("reset_key"))) return loginError(7, null);
                oneTimeCodes.remove(name.toLowerCase(Locale.ROOT));
                return grantToken(u, grant.equals("reset_key"));
            }
            case "sec_token": {
                // A session's token, or the user's security token that an older app kept.
                String token = form.getOrDefault("token", "");
                Long uid = sessions.get(token);
                u = uid == null ? null : user(uid);
                for (JsonElement e : users) if (u == null && !token.isEmpty() && token.equals(str(e.getAsJsonObject(), "SecurityToken"))) u = e.getAsJsonObject();
                if (u == null || !String.valueOf(u.get("OrganizationId").getAsLong()).equals(form.get("org_id"))) return loginError(3, null);
                return grantToken(u, false);
            }
            default:
                return new Reply(400, obj("ExceptionMessage", "unsupported grant_type " + grant));
        }
    }

    private Reply loginError(int type, JsonObject u) {
        JsonObject err = obj("LoginErrorType", type, "LoginErrorTypeMessage", JsonNull.INSTANCE);
        if (u != null) { err.addProperty("UserPhone", str(u, "Phone")); err.addProperty("UserEmail", str(u, "Email")); }
        return ok(obj("Error", err, "PasswordExpirationDays", 0));
    }

    /** A recovery grant gives a token that only User/ResetPassword takes. */
    private Reply grantToken(JsonObject u, boolean recovery) {
        String token = UUID.randomUUID().toString();
        boolean elsewhere = sessions.containsValue(id(u));
        if (recovery) recoveryTokens.put(token, id(u)); else sessions.put(token, id(u));
        long days = u.has("PasswordExpiresAt") ? Math.max(0, (u.get("PasswordExpiresAt").getAsLong() - System.currentTimeMillis()) / 86_400_000L) : 365;
        return ok(obj("access_token", token, "LoginUrl", loginUrl(), "ServerName", str(org, "ServerName"),
                "PasswordExpirationDays", days, "IsLoggedin", elsewhere));
    }

    private Reply generateResetKey(Request r) {
        JsonObject u = userByName(str(r.json(), "UserName"));
        if (u == null) return ok(obj("Result", false, "Error", 1));
        if (str(u, "Phone").isEmpty() && str(u, "Email").isEmpty()) return ok(obj("Result", false, "Error", 2));
        oneTimeCodes.put(str(u, "UserName").toLowerCase(Locale.ROOT), newCode());
        return ok(obj("Result", true, "LoginUrl", loginUrl()));
    }

    private Reply resetPassword(Request r) {
        Long uid = recoveryTokens.get(token(r));
        if (uid == null) return new Reply(403, new JsonObject());
        JsonObject b = r.json();
        Reply check = checkNewPassword(user(uid), str(b, "Password"), str(b, "ConfirmPassword"));
        if (check == null) recoveryTokens.remove(token(r));
        return check != null ? check : ok(obj("ChangedSuccessfully", true));
    }

    private Reply changePassword(JsonObject me, JsonObject b) {
        if (!str(b, "OldPassword").equals(str(me, "Password")))
            return ok(obj("ChangedSuccessfully", false, "ResetPasswordError", obj("ErrorMessage", "Wrong password", "ResetPassErrorCode", 1)));
        Reply check = checkNewPassword(me, str(b, "NewPassword"), str(b, "NewPassword"));
        return check != null ? check : ok(obj("ChangedSuccessfully", true));
    }

    /** Codes as the app reads them: 2 too short, 3 don't match, 4 in use. Null when changed. */
    private Reply checkNewPassword(JsonObject u, String password, String confirm) {
        int code = password.length() < org.get("MinPasswordLength").getAsInt() ? 2 : !password.equals(confirm) ? 3 : password.equals(str(u, "Password")) ? 4 : 0;
        if (code != 0) return ok(obj("ChangedSuccessfully", false, "ResetPasswordError", obj("ErrorMessage", "Password refused", "ResetPassErrorCode", code)));
        u.addProperty("Password", password);
        u.addProperty("PasswordExpiresAt", System.currentTimeMillis() + 90L * 86_400_000L);
        return null;
    }

    private String newCode() { return String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000)); }

    private static String token(Request r) { return r.auth != null && r.auth.startsWith("Bearer ") ? r.auth.substring(7).trim() : ""; }

    private JsonObject caller(Request r) {
        Long uid = sessions.get(token(r));
        return uid == null ? null : user(uid);
    }

    // ------------------------------------------------------------------ user, location, units

    private Reply upsertUser(JsonObject me, JsonObject b) {
        JsonObject u = b.has("User") ? b.getAsJsonObject("User") : new JsonObject();
        JsonObject target = u.has("UserId") ? user(u.get("UserId").getAsLong()) : me;
        if (target == null) return new Reply(400, obj("ExceptionMessage", "No such user"));
        for (Map.Entry<String, JsonElement> e : u.entrySet()) target.add(e.getKey(), e.getValue());
        if (u.has("StatusId")) target.add("AvailabilityId", u.get("StatusId")); // the availability the user details give back
        if (u.has("MobilityId")) {
            for (JsonElement m : org.getAsJsonArray("Mobilities"))
                if (m.getAsJsonObject().get("MobilityId").getAsInt() == u.get("MobilityId").getAsInt()) target.addProperty("Mobility", str(m.getAsJsonObject(), "Name"));
        }
        return ok(obj("MobileUser", shown(target)));
    }

    private Reply updateLocation(JsonObject me, JsonObject b) {
        b.addProperty("ReceivedAt", iso(new Date()));
        locations.add(b);
        if (b.has("BeaconsLocations")) return ok(new JsonObject());
        double lat = b.get("Latitude").getAsDouble(), lng = b.get("Longtitude").getAsDouble();
        me.addProperty("LocationLatitude", lat);
        me.addProperty("LocationLongtitude", lng);
        me.addProperty("LastLocationDateTime", iso(new Date()));
        JsonObject address = nearestPlace(lat, lng);
        boolean restricted = address != null && bool(address, "Restricted");
        return ok(obj("AlertState", restricted ? 1 : 0, "EntryMessage", address == null ? "" : str(address, "EntryMessage"),
                "RestrictedMessage", restricted ? str(address, "EntryMessage") : "", "Location", address == null ? new JsonObject() : address));
    }

    /** The seeded place within 500 m of the point, if any. */
    private JsonObject nearestPlace(double lat, double lng) {
        JsonObject best = null; double bestD = 500;
        for (JsonElement e : places) {
            JsonObject p = e.getAsJsonObject();
            double d = metres(lat, lng, p.get("Latitude").getAsDouble(), p.get("Longitude").getAsDouble());
            if (d < bestD) { bestD = d; best = p; }
        }
        return best;
    }

    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6_371_000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private Reply assignUnit(JsonObject me, JsonObject b, boolean assign) {
        if (!assign) {
            JsonObject left = find(units, "UnitID", me.has("UnitID") ? me.get("UnitID").getAsLong() : -1);
            me.addProperty("UnitID", -1); me.addProperty("UnitName", ""); me.addProperty("IsUnit", false);
            if (left != null) push(me, 0, "o", "mmis_200", "push_type_id", "7", "unit_id", left.get("UnitID").getAsString(), "unit_name", str(left, "UnitName"));
            return ok(obj("MobileUser", shown(me)));
        }
        JsonObject unit = find(units, "UnitID", b.get("UnitId").getAsLong());
        if (unit == null || bool(unit, "IsFull")) return new Reply(400, obj("ExceptionMessage", "Unit not available"));
        me.addProperty("UnitID", unit.get("UnitID").getAsLong());
        me.addProperty("UnitUserID", unit.get("UnitUserID").getAsLong());
        me.addProperty("UnitName", str(unit, "UnitName"));
        push(me, 0, "o", "mmis_200", "push_type_id", "8", "unit_id", unit.get("UnitID").getAsString(),
                "unit_user_id", unit.get("UnitUserID").getAsString(), "unit_name", str(unit, "UnitName"));
        return ok(obj("MobileUser", shown(me)));
    }

    /** Each sound replaces the user's sound of its type; the answer is the user's sounds as User/QueryUserSounds2 gives them. */
    private Reply upsertUserSounds(JsonObject me, JsonObject b) {
        JsonArray mine = me.has("UserSounds") && me.get("UserSounds").isJsonArray() ? me.getAsJsonArray("UserSounds") : new JsonArray();
        for (JsonElement e : b.getAsJsonArray("UserSounds")) {
            JsonObject sound = e.getAsJsonObject().deepCopy();
            int type = sound.get("SoundNotificationType").getAsInt();
            mine.asList().removeIf(x -> x.getAsJsonObject().get("SoundNotificationType").getAsInt() == type);
            String url = str(sound, "SoundUrl");
            sound.addProperty("SoundPath", url.substring(url.lastIndexOf('/') + 1));
            mine.add(sound);
        }
        me.add("UserSounds", mine);
        return ok(obj("TimerPeriod", org.get("TimerPeriod"), "UserSounds", mine));
    }

    // ------------------------------------------------------------------ SOS and incidents

    private Reply upsertIncident(JsonObject me, Request r, JsonObject b) {
        if (b.has("IncidentID") && b.get("IncidentID").getAsLong() > 0) {
            JsonObject inc = find(incidents, "IncidentId", b.get("IncidentID").getAsLong());
            if (inc == null) return new Reply(400, obj("ExceptionMessage", "No such incident"));
            merge(inc.getAsJsonObject("IncidentDetailsSection").getAsJsonObject("IncidentDetailsData"),
                    b.getAsJsonObject("IncidentDetailsSection").getAsJsonObject("IncidentDetailsData"));
            return ok(obj("IncidentID", inc.get("IncidentId").getAsLong()));
        }
        JsonObject open = openSos(me);
        if (open != null) return ok(obj("IncidentID", open.get("IncidentId").getAsLong()));
        return ok(obj("IncidentID", newSos(me, b.has("IncidentDetailsSection") ? b.getAsJsonObject("IncidentDetailsSection").getAsJsonObject("IncidentDetailsData") : new JsonObject())));
    }

    /** Opens an SOS incident for [me] at the location [data] gives (else the user's last one); its id. */
    private long newSos(JsonObject me, JsonObject data) {
        long incidentId = ++nextId;
        JsonObject inc = obj("IncidentId", incidentId, "IsSos", true, "OpenedBy", id(me), "IsOpen", true,
                "IncidentDetailsSection", obj("IncidentDetailsData", obj("StatusId", 1, "IncidentKindName", "SOS", "MissionTime", iso(new Date()),
                        "LocationDisplayName", "", "PriorityLevel", 1, "Description", "SOS from " + str(me, "FirstName") + " " + str(me, "LastName"),
                        "Location", obj("Coordinates", obj("Latitude", data.has("Latitude") ? data.get("Latitude") : me.get("LocationLatitude"),
                                "Longitude", data.has("Longtitude") ? data.get("Longtitude") : me.get("LocationLongtitude"))))),
                "Users", obj(String.valueOf(id(me)), obj("StatusId", 151, "StatusTime", iso(new Date()))));
        incidents.add(inc);
        me.addProperty("IsUserInSOS", true);
        // The opener is in the SOS incident with the SOS status, which is what puts the app in SOS.
        me.getAsJsonArray("UserDispatchedIncidents").add(obj("IncidentId", incidentId, "IsOneByOneIncident", false,
                "UserIncidentLastStatus", 151, "IsActiveInIncidentStatus", true, "StatusIcon", ""));
        return incidentId;
    }

    private JsonObject openSos(JsonObject me) {
        for (JsonElement e : incidents) {
            JsonObject i = e.getAsJsonObject();
            if (bool(i, "IsSos") && bool(i, "IsOpen") && i.get("OpenedBy").getAsLong() == id(me)) return i;
        }
        return null;
    }

    private Reply cancelSos(JsonObject me, JsonObject b) {
        JsonObject u = userByName(str(b, "UserName"));
        if (u == null || id(u) != id(me) || !str(b, "Password").equals(str(u, "Password")))
            return new Reply(400, obj("ExceptionMessage", "Invalid UserName Or Password"));
        JsonObject open = openSos(me);
        if (open != null) open.addProperty("IsOpen", false);
        me.addProperty("IsUserInSOS", false);
        if (open != null) me.getAsJsonArray("UserDispatchedIncidents").asList().removeIf(d -> d.getAsJsonObject().get("IncidentId").getAsLong() == open.get("IncidentId").getAsLong());
        return ok(obj("Assets", new JsonArray()));
    }

    private Reply incidentStates(JsonObject me, JsonObject b) {
        JsonArray out = new JsonArray();
        for (JsonElement idE : b.getAsJsonArray("IncidentIDs")) {
            JsonObject inc = find(incidents, "IncidentId", idE.getAsLong());
            if (inc == null) continue;
            JsonObject st = inc.getAsJsonObject("Users").getAsJsonObject(String.valueOf(id(me)));
            JsonObject sla = inc.getAsJsonObject("IncidentDetailsSection").getAsJsonObject("IncidentDetailsData").getAsJsonObject("IncidentSLA");
            long remaining = -1;
            if (sla != null && sla.has("CompletionTime")) remaining = Math.max(0, (parseIso(str(sla, "CompletionTime")) - System.currentTimeMillis()) / 1000);
            out.add(obj("IncidentId", idE.getAsLong(), "RemainingTimeInSec", remaining,
                    "LastStatusId", st == null ? 0 : st.get("StatusId").getAsInt(), "LastStatusTime", st == null ? JsonNull.INSTANCE : st.get("StatusTime")));
        }
        return ok(obj("IncidentStates", out));
    }

    private Reply setIncidentStatus(JsonObject me, JsonObject b) {
        JsonObject inc = find(incidents, "IncidentId", b.get("IncidentId").getAsLong());
        // A closed incident takes only the acknowledgement of its closure (252, 253 when aborted from the incident).
        int status = b.get("StatusId").getAsInt();
        if (inc == null || !bool(inc, "IsOpen") && status != 252 && status != 253) return ok(obj("StatusUpdateErrorCode", 1));
        JsonObject st = obj("StatusId", status, "StatusTime", iso(new Date()));
        if (b.has("Latitude")) { st.add("Latitude", b.get("Latitude")); st.add("Longtitude", b.get("Longtitude")); }
        inc.getAsJsonObject("Users").add(String.valueOf(b.has("UserId") ? b.get("UserId").getAsLong() : id(me)), st);
        // An incident's SLA (SlaMinutes) counts from the arrival on scene (120, 121): that sets its completion time.
        JsonObject data = inc.getAsJsonObject("IncidentDetailsSection").getAsJsonObject("IncidentDetailsData");
        if ((status == 120 || status == 121) && data.has("SlaMinutes") && !data.has("IncidentSLA"))
            data.add("IncidentSLA", obj("CompletionTime", iso(new Date(System.currentTimeMillis() + data.get("SlaMinutes").getAsLong() * 60_000))));
        for (JsonElement d : me.getAsJsonArray("UserDispatchedIncidents")) {
            JsonObject di = d.getAsJsonObject();
            if (di.get("IncidentId").getAsLong() == inc.get("IncidentId").getAsLong()) di.addProperty("UserIncidentLastStatus", status);
        }
        return ok(new JsonObject());
    }

    private Reply queryIncident(Request r) {
        if (r.q("IncidentId") == null) return queryIncidents(r);
        JsonObject inc = find(incidents, "IncidentId", Long.parseLong(r.q("IncidentId")));
        JsonArray out = new JsonArray();
        if (inc != null) {
            JsonObject q = inc.deepCopy();
            JsonArray active = new JsonArray();
            for (Map.Entry<String, JsonElement> e : inc.getAsJsonObject("Users").entrySet()) {
                JsonObject u = user(Long.parseLong(e.getKey()));
                if (u == null) continue;
                int status = e.getValue().getAsJsonObject().get("StatusId").getAsInt();
                active.add(obj("UserId", id(u), "UserName", str(u, "FirstName") + " " + str(u, "LastName"), "UserIconUrl", str(u, "PictureUrl"),
                        "userStatus", status, "StatusIcon", "", "UserStatusShortDesc", String.valueOf(status), "IsActiveInMission", status != 0));
            }
            q.add("UsersActiveInIncident", active);
            out.add(q);
        }
        return ok(obj("IncidentQueryResponses", out));
    }

    /** A page (startRow, maxRows) of the open incidents, only those dispatched to DispatchedUserId when it is given, with their Total. */
    private Reply queryIncidents(Request r) {
        List<JsonObject> open = new ArrayList<>();
        for (JsonElement e : incidents) {
            JsonObject i = e.getAsJsonObject();
            String to = r.q("DispatchedUserId");
            if (bool(i, "IsOpen") && (to == null || (i.has("Users") && i.getAsJsonObject("Users").has(to)))) open.add(i);
        }
        int start = r.q("startRow") == null ? 0 : Integer.parseInt(r.q("startRow"));
        int max = r.q("maxRows") == null ? open.size() : Integer.parseInt(r.q("maxRows"));
        JsonArray out = new JsonArray();
        for (int k = start; k < Math.min(open.size(), start + max); k++) {
            Request one = new Request();
            one.query.put("IncidentId", String.valueOf(open.get(k).get("IncidentId").getAsLong()));
            out.addAll(JsonParser.parseString(queryIncident(one).body).getAsJsonObject().getAsJsonArray("IncidentQueryResponses"));
        }
        return ok(obj("Total", open.size(), "IncidentQueryResponses", out));
    }

    private Reply initVideoSession(JsonObject me) {
        String sessionId = UUID.randomUUID().toString();
        JsonObject s = obj("SessionId", sessionId, "TokenId", UUID.randomUUID().toString());
        videoSessions.put(sessionId, obj("UserId", id(me)));
        return ok(obj("apiKey", org.get("VideoApiKey").getAsLong(), "apiSecret", str(org, "VideoApiSecret"), "session", s));
    }

    private Reply archiveToIncident(JsonObject b) {
        JsonObject inc = find(incidents, "IncidentId", b.get("IncidentId").getAsLong());
        if (inc == null) return new Reply(400, obj("ExceptionMessage", "No such incident"));
        JsonArray archives = inc.has("Archives") ? inc.getAsJsonArray("Archives") : new JsonArray();
        archives.add(str(b, "ArchiveId"));
        inc.add("Archives", archives);
        return ok(new JsonObject());
    }

    /** The video service's archive API: start (POST .../archive) and stop (POST .../archive/{id}/stop). */
    private Reply videoArchive(Request r) {
        // The api key in the path and the request's authentication header are not checked here;
        // the OpenTok archive REST API refuses a request without a valid X-OPENTOK-AUTH token.
        // Archives here carry a boolean "stopped" field, where the real API reports a "status"
        // string such as "started" or "stopped".
        String[] p = r.path.split("/");
        if (p.length >= 6 && p[p.length - 1].equals("stop")) {
            JsonObject a = videoSessions.get("archive:" + p[p.length - 2]);
            if (a == null) return new Reply(404, new JsonObject());
            if (bool(a, "stopped")) return new Reply(409, new JsonObject());
            a.addProperty("stopped", true);
            return ok(a);
        }
        JsonObject b = r.json();
        if (!videoSessions.containsKey(str(b, "sessionId"))) return new Reply(404, new JsonObject());
        for (JsonObject a : videoSessions.values()) if (str(a, "sessionId").equals(str(b, "sessionId")) && !bool(a, "stopped")) return new Reply(409, new JsonObject());
        String id = UUID.randomUUID().toString();
        JsonObject a = obj("id", id, "sessionId", str(b, "sessionId"), "name", str(b, "name"), "stopped", false);
        videoSessions.put("archive:" + id, a);
        return ok(a);
    }

    // ------------------------------------------------------------------ messages

    private Reply autocomplete(Request r) {
        String text = r.q("searchText") == null ? "" : r.q("searchText").toLowerCase(Locale.ROOT);
        JsonArray out = new JsonArray();
        for (JsonElement e : users) {
            JsonObject u = e.getAsJsonObject();
            String name = str(u, "FirstName") + " " + str(u, "LastName");
            if (name.toLowerCase(Locale.ROOT).contains(text))
                out.add(obj("Value", name, "PictureUrl", str(u, "PictureUrl"), "Type", 2, "UserName", str(u, "UserName"), "id", id(u), "UnitId", u.get("UnitID")));
        }
        for (JsonElement e : org.getAsJsonArray("Groups")) {
            JsonObject g = e.getAsJsonObject();
            if (str(g, "Name").toLowerCase(Locale.ROOT).contains(text))
                out.add(obj("Value", str(g, "Name"), "PictureUrl", "", "Type", 32, "UnitName", str(g, "Name"), "id", g.get("GroupId").getAsLong(), "UnitId", -1));
        }
        return ok(out);
    }

    // ------------------------------------------------------------------ PTT: accounts and ad-hoc groups

    /** Ad-hoc PTT groups (not seeded): PttGroupId, PttGroupName, PttChannelId, PttChannelName, CreatorId, PttGroupMembers, ... */
    final JsonArray pttGroups = new JsonArray();

    /** Gives a user without a PTT account one (name, password, e-mail), known to the PTT stand-in. */
    private Reply pttRegister(JsonObject me) {
        if (str(me, "PTTUserId").isEmpty()) {
            me.addProperty("PTTUserId", "ptt-" + id(me));
            me.addProperty("PTTUserName", str(me, "UserName"));
            me.addProperty("PTTPassword", "ptt-" + Long.toHexString(random.nextLong()));
            me.addProperty("PTTUserEmail", str(me, "UserName") + "@ptt.example.org");
            if (PttServer.running != null) PttServer.running.addUser(me);
        }
        return ok(obj("MobileUser", shown(me)));
    }

    /** The groups of the given type (1 ad-hoc, 2 incident) the caller is a member of, last talked in first. */
    private Reply pttGroups(JsonObject me, Request r) {
        JsonArray out = new JsonArray();
        for (int i = pttGroups.size() - 1; i >= 0; i--) {
            JsonObject g = pttGroups.get(i).getAsJsonObject();
            if (String.valueOf(g.get("PttGroupType")).equals(r.q("PttGroupType")) && pttMember(g, id(me))) out.add(g);
        }
        return ok(obj("PttGroups", out));
    }

    private static boolean pttMember(JsonObject g, long uid) {
        for (JsonElement m : g.getAsJsonArray("PttGroupMembers")) if (m.getAsJsonObject().get("UserId").getAsLong() == uid) return true;
        return false;
    }

    /** Creates a group (no PttGroupId) with its PTT channel, or renames it and sets its members; only its creator may edit it. */
    private Reply pttUpsertGroup(JsonObject me, JsonObject in) {
        JsonObject g = null;
        for (JsonElement e : pttGroups) if (str(e.getAsJsonObject(), "PttGroupId").equals(str(in, "PttGroupId"))) g = e.getAsJsonObject();
        if (g == null && !str(in, "PttGroupId").isEmpty()) return new Reply(404, obj("ExceptionMessage", "No such group"));
        if (g != null && g.get("CreatorId").getAsLong() != id(me)) return new Reply(403, obj("ExceptionMessage", "Only the creator edits a group"));
        if (g == null) {
            long gid = ++nextId;
            g = obj("PttGroupId", String.valueOf(gid), "PttChannelId", "ch-group-" + gid, "CreatorId", id(me), "CreationDateTime", iso(new Date()),
                    "LastConversationDate", iso(new Date()), "IconUrl", "", "PttGroupType", 1);
            pttGroups.add(g);
        }
        g.addProperty("PttGroupName", str(in, "PttGroupName"));
        g.addProperty("PttChannelName", "_CustomPtt_" + str(in, "PttGroupName"));
        JsonArray members = new JsonArray();
        List<String> pttIds = new ArrayList<>();
        pttIds.add(str(me, "PTTUserId"));
        for (JsonElement m : in.getAsJsonArray("PttGroupMembers")) {
            JsonObject u = user(m.getAsJsonObject().get("UserId").getAsLong());
            if (u == null) continue;
            members.add(obj("UserId", id(u), "UserName", str(u, "UserName"), "UserDisplayName", str(u, "FirstName") + " " + str(u, "LastName"), "PictureUrl", str(u, "PictureUrl")));
            if (!str(u, "PTTUserId").isEmpty() && !pttIds.contains(str(u, "PTTUserId"))) pttIds.add(str(u, "PTTUserId"));
        }
        g.add("PttGroupMembers", members);
        if (PttServer.running != null) PttServer.running.putChannel(str(g, "PttChannelId"), str(g, "PttChannelName"), pttIds);
        return ok(obj("PttGroup", g));
    }

    /**
     * An incident's PTT group (type 2), made on first request with its channel for the users active in the incident
     * (by their UserDispatchedIncidents) and its SOS sender (OpenedBy); ErrorId 1 for an unknown or closed incident, 2 when nobody is active in it.
     */
    private Reply pttIncidentGroup(long incidentId) {
        JsonObject incident = find(incidents, "IncidentId", incidentId);
        if (incident == null || (incident.has("IsOpen") && !bool(incident, "IsOpen"))) return ok(obj("ErrorId", 1));
        for (JsonElement e : pttGroups) {
            JsonObject g = e.getAsJsonObject();
            if (g.get("PttGroupType").getAsInt() == 2 && g.get("ObjectId").getAsLong() == incidentId) return ok(obj("ErrorId", 0, "PttGroup", g));
        }
        JsonArray members = new JsonArray();
        List<String> pttIds = new ArrayList<>();
        for (JsonElement e : users) {
            JsonObject u = e.getAsJsonObject();
            if (str(u, "PTTUserId").isEmpty()) continue;
            boolean active = incident.has("OpenedBy") && incident.get("OpenedBy").getAsLong() == id(u);
            if (u.has("UserDispatchedIncidents")) for (JsonElement d : u.getAsJsonArray("UserDispatchedIncidents"))
                active |= d.getAsJsonObject().get("IncidentId").getAsLong() == incidentId && bool(d.getAsJsonObject(), "IsActiveInIncidentStatus");
            if (!active) continue;
            members.add(obj("UserId", id(u), "UserName", str(u, "UserName"), "UserDisplayName", str(u, "FirstName") + " " + str(u, "LastName"), "PictureUrl", str(u, "PictureUrl")));
            pttIds.add(str(u, "PTTUserId"));
        }
        if (pttIds.isEmpty()) return ok(obj("ErrorId", 2));
        long gid = ++nextId;
        JsonObject g = obj("PttGroupId", String.valueOf(gid), "PttChannelId", "ch-incident-" + incidentId, "PttGroupName", "Incident " + incidentId,
                "PttChannelName", "CustomPttIncident_Incident " + incidentId, "PttGroupType", 2, "ObjectId", incidentId, "IsArchived", false,
                "CreatorId", -1, "CreationDateTime", iso(new Date()), "LastConversationDate", iso(new Date()), "IconUrl", "", "PttGroupMembers", members);
        pttGroups.add(g);
        if (PttServer.running != null) PttServer.running.putChannel(str(g, "PttChannelId"), str(g, "PttChannelName"), pttIds);
        return ok(obj("ErrorId", 0, "PttGroup", g));
    }

    private Reply pttDeleteGroup(JsonObject me, String groupId) {
        for (JsonElement e : pttGroups) {
            JsonObject g = e.getAsJsonObject();
            if (!str(g, "PttGroupId").equals(groupId)) continue;
            if (g.get("CreatorId").getAsLong() != id(me)) return new Reply(403, obj("ExceptionMessage", "Only the creator deletes a group"));
            pttGroups.remove(e);
            if (PttServer.running != null) PttServer.running.dropChannel(str(g, "PttChannelId"));
            return ok(new JsonObject());
        }
        return new Reply(404, obj("ExceptionMessage", "No such group"));
    }

    private Reply sendMessage(JsonObject me, JsonObject b) {
        JsonObject m = b.getAsJsonObject("UserMessage").deepCopy();
        long mid = ++nextId;
        m.addProperty("Id", mid);
        m.addProperty("MessageTime", iso(new Date()));
        m.addProperty("CreatorDisplayName", str(me, "FirstName") + " " + str(me, "LastName"));
        m.addProperty("CreatorPictureUrl", str(me, "PictureUrl"));
        m.addProperty("CreatorMobileUserId", id(me));
        JsonArray responses = new JsonArray();
        for (JsonElement re : m.getAsJsonArray("MessageRecipients")) {
            JsonObject rec = re.getAsJsonObject();
            List<Long> ids = new ArrayList<>();
            if (rec.get("RecipientType").getAsInt() == 2) {
                JsonObject g = find(org.getAsJsonArray("Groups"), "GroupId", rec.get("RecipientId").getAsLong());
                if (g != null) for (JsonElement x : g.getAsJsonArray("Members")) ids.add(x.getAsLong());
            } else ids.add(rec.get("RecipientId").getAsLong());
            for (long uid : ids)
                responses.add(obj("Id", ++nextId, "UserMessageStatus", 1, "StatusTime", iso(new Date()), "AnswerText", "", "AnswerId", -1,
                        "RecipientId", uid, "MobileUserId", uid, "IsPinned", false, "IsDeleted", false, "UserPhotoUrl", ""));
        }
        if (m.has("MultipleChoices")) { int a = 0; for (JsonElement c : m.getAsJsonArray("MultipleChoices")) { c.getAsJsonObject().addProperty("AnswerId", ++a); c.getAsJsonObject().addProperty("TestId", mid); } }
        m.add("UserMessageResponses", responses);
        m.addProperty("RecipientsCount", responses.size());
        messages.add(m);
        for (JsonElement x : responses) {
            JsonObject u = user(x.getAsJsonObject().get("MobileUserId").getAsLong());
            if (u != null) push(u, 0, "o", "mmis_120", "testid", String.valueOf(mid), "testHeader", str(m, "Header"), "testMessage", str(m, "Message"),
                    "priority", m.has("Priority") ? m.get("Priority").getAsString() : "0");
        }
        return ok(obj("Id", mid));
    }

    private Reply queryMessages(JsonObject me, Request r) {
        String search = r.q("MsgTextSearch");
        String byId = r.q("MessageId");
        boolean outbox = r.q("CreatorMobileUserId") != null;
        JsonArray out = new JsonArray();
        for (JsonElement e : messages) {
            JsonObject m = e.getAsJsonObject();
            if (byId != null && m.get("Id").getAsLong() != Long.parseLong(byId)) continue;
            if (search != null && !(str(m, "Header") + " " + str(m, "Message")).toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))) continue;
            if (outbox) { if (m.get("CreatorMobileUserId").getAsLong() == Long.parseLong(r.q("CreatorMobileUserId"))) out.add(m); continue; }
            JsonObject mine = myResponse(m, Long.parseLong(r.q("MobileUserId")));
            if (mine == null || ("false".equalsIgnoreCase(r.q("IsDeleted")) && bool(mine, "IsDeleted"))) continue;
            JsonObject copy = m.deepCopy();
            JsonArray only = new JsonArray();
            only.add(mine);
            copy.add("UserMessageResponses", only);
            out.add(copy);
        }
        return ok(obj("Messages", out));
    }

    private static JsonObject myResponse(JsonObject m, long uid) {
        for (JsonElement x : m.getAsJsonArray("UserMessageResponses"))
            if (x.getAsJsonObject().get("MobileUserId").getAsLong() == uid) return x.getAsJsonObject();
        return null;
    }

    private Reply upsertMessageStatus(JsonObject me, JsonObject b) {
        JsonObject m = find(messages, "Id", b.get("MessageId").getAsLong());
        JsonObject mine = m == null ? null : myResponse(m, b.has("UserID") ? b.get("UserID").getAsLong() : id(me));
        if (mine == null) return new Reply(400, obj("ExceptionMessage", "No such message for this user"));
        if (b.has("UserMessageStatus")) mine.add("UserMessageStatus", b.get("UserMessageStatus"));
        if (b.has("UserMessageAnswer")) mine.add("AnswerId", b.get("UserMessageAnswer"));
        for (String k : new String[] {"AnswerText", "UserPhotoUrl", "IsPinned", "IsDeleted", "Lat", "Long"}) if (b.has(k)) mine.add(k, b.get(k));
        mine.addProperty("StatusTime", iso(new Date()));
        return ok(new JsonObject());
    }

    /** A CSV of the recipients' responses, stored as a file the app then downloads. */
    private Reply responsesSummary(Request r) {
        JsonObject m = find(messages, "Id", Long.parseLong(r.q("MessageId")));
        if (m == null) return new Reply(400, obj("ExceptionMessage", "No such message"));
        StringBuilder csv = new StringBuilder("Recipient,Status,Answer,Time\n");
        for (JsonElement x : m.getAsJsonArray("UserMessageResponses")) {
            JsonObject re = x.getAsJsonObject();
            JsonObject u = user(re.get("MobileUserId").getAsLong());
            csv.append(u == null ? "" : str(u, "FirstName") + " " + str(u, "LastName")).append(',').append(re.get("UserMessageStatus").getAsInt())
                    .append(',').append(str(re, "AnswerText")).append(',').append(str(re, "StatusTime")).append('\n');
        }
        String path = "/files/summary_" + m.get("Id").getAsLong() + ".csv";
        files.put(path, csv.toString().getBytes(StandardCharsets.UTF_8));
        return ok(obj("URL", "https://localhost:" + port() + path, "ContentType", "text/csv"));
    }

    private Reply uploadFile(Request r, JsonObject b) {
        String path = "/files/" + str(b, "FileName") + "." + str(b, "FileExtension");
        files.put(path, Base64.getMimeDecoder().decode(str(b, "ByteArray")));
        return ok(obj("URL", "https://localhost:" + port() + path));
    }

    // ------------------------------------------------------------------ assets, geocoding, dashboard

    private Reply searchAssets(Request r) {
        String text = r.q("text") == null ? "" : r.q("text").toLowerCase(Locale.ROOT);
        int start = r.q("start") == null ? 0 : Integer.parseInt(r.q("start"));
        int limit = r.q("Limit") == null ? 20 : Integer.parseInt(r.q("Limit"));
        List<JsonObject> hits = new ArrayList<>();
        for (JsonElement e : assets) {
            JsonObject a = e.getAsJsonObject();
            if ((str(a, "DisplayName") + " " + str(a, "Street")).toLowerCase(Locale.ROOT).contains(text)) hits.add(a);
        }
        JsonArray out = new JsonArray();
        for (int i = start; i < Math.min(hits.size(), start + limit); i++) {
            JsonObject a = hits.get(i);
            JsonObject s = obj("AssetId", a.get("AssetId"), "DisplayName", str(a, "DisplayName"), "DisplayEmail",
                    a.getAsJsonArray("AssetEmails").isEmpty() ? "" : str(a.getAsJsonArray("AssetEmails").get(0).getAsJsonObject(), "EMail"),
                    "IconUrl", str(a, "PictureUrl"), "LastActiveTime", a.has("LastActiveTime") ? a.get("LastActiveTime") : JsonNull.INSTANCE,
                    "HasLocation", bool(a, "HasLocation"), "Distance", -1);
            if (r.q("lat") != null && bool(a, "HasLocation"))
                s.addProperty("Distance", metres(Double.parseDouble(r.q("lat")), Double.parseDouble(r.q("long")), a.get("Latitude").getAsDouble(), a.get("Longtitude").getAsDouble()));
            out.add(s);
        }
        return ok(obj("Assets", out, "Total", hits.size()));
    }

    private Reply assetAction(JsonObject me, JsonObject b) {
        JsonObject a = find(assets, "AssetId", b.get("AssetId").getAsLong());
        if (a == null) return new Reply(400, obj("ExceptionMessage", "No such asset"));
        a.getAsJsonArray("AssetActions").add(obj("ActionGenericId", b.get("ActionTypeGenericId"), "ActionIconUrl", "", "ActionDescription", "Report",
                "ActionTime", iso(new Date()), "IncidentKindIconUrl", "", "IncidentKindDesc", "", "IncidentId", -1,
                "Comments", str(b, "Comments"), "Street", str(b, "Street")));
        return ok(new JsonObject());
    }

    private Reply upsertAsset(JsonObject b) {
        JsonObject in = b.getAsJsonObject("Asset");
        if (!in.has("AssetId")) return ok(obj("AssetId", addAsset(in)));
        JsonObject a = find(assets, "AssetId", in.get("AssetId").getAsLong());
        if (a == null) return new Reply(400, obj("ExceptionMessage", "No such asset"));
        JsonArray entities = a.has("AssetEntities") ? a.getAsJsonArray("AssetEntities") : new JsonArray();
        entities.addAll(in.getAsJsonArray("AssetEntities"));
        a.add("AssetEntities", entities);
        return ok(obj("AssetId", a.get("AssetId")));
    }

    /** A new asset from the add-asset form's fields; its type named by AssetTypeName, its name made of the person's names if none is given. */
    private long addAsset(JsonObject in) {
        JsonObject a = obj("AssetId", ++nextId, "DisplayName", "", "FirstName", "", "LastName", "", "HasLocation", false, "TemplateId", 0,
                "IsDispatchable", false, "AssetTypeId", 0, "AssetEmails", new JsonArray(), "Entrance", "", "AssetGroupName", "", "VodUrl", "",
                "AssetPhones", new JsonArray(), "LiveUrl", "", "S3Url", "", "AssetActions", new JsonArray(), "AssetAlias", "", "PictureUrl", "",
                "Street", "", "AssetCategory", 0, "Comment", "");
        merge(a, in);
        for (JsonElement e : assetTypes) if (str(e.getAsJsonObject(), "AssetTypeName").equals(str(in, "AssetTypeName"))) {
            a.add("AssetTypeId", e.getAsJsonObject().get("AssetTypeID"));
            a.add("TemplateId", e.getAsJsonObject().get("TemplateId"));
        }
        if (str(a, "DisplayName").isEmpty()) a.addProperty("DisplayName", (str(a, "FirstName") + " " + str(a, "LastName")).trim());
        for (JsonElement e : a.getAsJsonArray("AssetEmails")) e.getAsJsonObject().add("AssetId", a.get("AssetId"));
        assets.add(a);
        return a.get("AssetId").getAsLong();
    }

    /** A multipart upload (the web screens' FileTransfer): keeps the file part and answers where it now is. */
    private Reply uploadMultipart(Request r) {
        String text = new String(r.raw, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("filename=\"");
        if (!text.startsWith("--") || part < 0) return new Reply(400, obj("ExceptionMessage", "No file"));
        String boundary = text.substring(0, text.indexOf("\r\n"));
        String name = text.substring(part + 10, text.indexOf('"', part + 10));
        int start = text.indexOf("\r\n\r\n", part) + 4, end = text.indexOf("\r\n" + boundary, start);
        String path = "/files/uploads/" + (++nextId) + "-" + name.replaceAll("[^\\w.-]", "_");
        files.put(path, java.util.Arrays.copyOfRange(r.raw, start, end));
        return ok(obj("URL", "https://localhost:" + port() + path));
    }

    /** The SOS contacts page (ContactsFragment) of the user whose access token is `at`: lists the contacts; a form POST adds one. */
    private Reply sosContacts(Request r) {
        Long uid = r.q("at") == null ? null : sessions.get(r.q("at"));
        if (uid == null) return new Reply(403, "", "text/html");
        JsonObject me = user(uid);
        if (!me.has("EmergencyContacts")) me.add("EmergencyContacts", new JsonArray());
        if (r.method.equals("POST")) {
            JsonObject c = new JsonObject();
            for (String kv : r.body.split("&")) {
                String[] p = kv.split("=", 2);
                if (p.length == 2 && p[0].matches("FirstName|LastName|Email|PhoneNumber1")) c.addProperty(p[0], dec(p[1]));
            }
            if (!str(c, "FirstName").isEmpty()) me.getAsJsonArray("EmergencyContacts").add(c);
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>SOS contacts</title></head><body><h3>")
                .append(esc(r.q("firstname"))).append("</h3><ul>");
        for (JsonElement e : me.getAsJsonArray("EmergencyContacts")) {
            JsonObject c = e.getAsJsonObject();
            html.append("<li>").append(esc(str(c, "FirstName") + " " + str(c, "LastName"))).append(" ").append(esc(str(c, "PhoneNumber1")))
                    .append(" ").append(esc(str(c, "Email"))).append("</li>");
        }
        html.append("</ul><form method=\"post\">");
        for (String f : new String[] {"FirstName", "LastName", "PhoneNumber1", "Email"}) html.append("<input name=\"").append(f).append("\" placeholder=\"").append(f).append("\">");
        return new Reply(200, html.append("<button>+</button></form></body></html>").toString(), "text/html; charset=utf-8");
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The org's SOS instructions page (org config 219), for a signed-in user's access token. */
    private Reply sosInstructions(Request r) {
        if (!sessions.containsKey(String.valueOf(r.q("accessToken")))) return new Reply(403, "", "text/html");
        return new Reply(200, "<html><body><h1>" + str(org, "DisplayName") + "</h1><p>In an SOS, slide the SOS bar: the centre calls you back on "
                + str(org, "DispatchPhone") + ".</p></body></html>", "text/html");
    }

    /** The seeded places whose street or city the address names, one result each with its own components and position, as the geocoding web service gives them. */
    private Reply geocode(Request r) {
        // No API key is needed here, unlike the geocoding web service, which answers
        // REQUEST_DENIED without one. Matching is a substring test on a seeded place's street and
        // city, not real geocoding.
        String q = r.q("address") == null ? "" : r.q("address").toLowerCase(Locale.ROOT);
        JsonArray comps = new JsonArray();
        for (JsonElement e : places) {
            JsonObject p = e.getAsJsonObject();
            if (!q.isEmpty() && (str(p, "Street") + " " + str(p, "City")).toLowerCase(Locale.ROOT).contains(q)) {
                JsonArray parts = new JsonArray();
                // The component "types" arrays stay empty here; the geocoding web service fills
                // them with kinds such as "route" or "locality".
                parts.add(obj("long_name", str(p, "HouseNumber") + " " + str(p, "Street"), "short_name", str(p, "HouseNumber") + " " + str(p, "Street"), "types", new JsonArray()));
                parts.add(obj("long_name", str(p, "City"), "short_name", str(p, "City"), "types", new JsonArray()));
                comps.add(obj("address_components", parts, "formatted_address", str(p, "Address"), "geometry", obj("location", obj("lat", p.get("Latitude"), "lng", p.get("Longitude")))));
            }
        }
        // A missing or empty address gives ZERO_RESULTS here, where the geocoding web service
        // answers INVALID_REQUEST.
        return ok(obj("status", comps.isEmpty() ? "ZERO_RESULTS" : "OK", "results", comps));
    }

    private Reply dashboard(JsonObject me) {
        JsonArray items = new JsonArray();
        // Tasks of type 1: the open incidents the user is dispatched to; type 2: the unanswered messages.
        for (JsonElement d : me.getAsJsonArray("UserDispatchedIncidents")) {
            JsonObject i = find(incidents, "IncidentId", d.getAsJsonObject().get("IncidentId").getAsLong());
            if (i == null || !bool(i, "IsOpen")) continue;
            JsonObject data = i.getAsJsonObject("IncidentDetailsSection").getAsJsonObject("IncidentDetailsData");
            JsonObject c = data.getAsJsonObject("Location").getAsJsonObject("Coordinates");
            JsonObject task = obj("DashboardQueryResponseItemType", 1, "IncidentId", i.get("IncidentId"), "IncidentKindName", str(data, "IncidentKindName"), "IconURL", str(data, "IncidentKindIconUrl"),
                    "LocationDisplayName", str(data, "LocationDisplayName"), "CreatedDateTime", str(data, "MissionTime"), "Latitude", c.get("Latitude"), "Longitude", c.get("Longitude"));
            // The distance from the user's last reported location, when there is one.
            if (!str(me, "LocationLatitude").isEmpty())
                task.addProperty("Distance", metres(me.get("LocationLatitude").getAsDouble(), me.get("LocationLongtitude").getAsDouble(), c.get("Latitude").getAsDouble(), c.get("Longitude").getAsDouble()));
            items.add(task);
        }
        for (JsonElement e : messages) {
            JsonObject m = e.getAsJsonObject();
            JsonObject mine = myResponse(m, id(me));
            if (mine != null && mine.get("UserMessageStatus").getAsInt() < 3 && !bool(mine, "IsDeleted"))
                items.add(obj("DashboardQueryResponseItemType", 2, "MessageId", m.get("Id"), "MessageKindId", m.get("KindId"), "MessageHeader", str(m, "Header"), "MessageBody", str(m, "Message"), "CallerDisplayName", str(m, "CreatorDisplayName"), "CreatedDateTime", str(m, "MessageTime")));
        }
        return ok(obj("DashboardQueryResponseItems", items));
    }

    private Reply dashboardMap(Request r) {
        double n = Double.parseDouble(r.q("NorthEastCornerLat")), e = Double.parseDouble(r.q("NorthEastCornerLong"));
        double s = Double.parseDouble(r.q("SouthWestCornerLat")), w = Double.parseDouble(r.q("SouthWestCornerLong"));
        JsonArray inc = new JsonArray(), pois = new JsonArray(), us = new JsonArray();
        for (JsonElement x : incidents) {
            JsonObject i = x.getAsJsonObject();
            JsonObject data = i.getAsJsonObject("IncidentDetailsSection").getAsJsonObject("IncidentDetailsData");
            JsonObject c = data.getAsJsonObject("Location").getAsJsonObject("Coordinates");
            if (bool(i, "IsOpen") && inBox(c.get("Latitude"), c.get("Longitude"), n, e, s, w))
                inc.add(obj("IncidentID", i.get("IncidentId"), "IncidentKindName", str(data, "IncidentKindName"), "IncidentKindIconUrl", str(data, "IncidentKindIconUrl"),
                        "Street", str(data, "LocationDisplayName"), "Latitude", c.get("Latitude"), "Longitude", c.get("Longitude")));
        }
        for (JsonElement x : places) {
            JsonObject p = x.getAsJsonObject();
            if (inBox(p.get("Latitude"), p.get("Longitude"), n, e, s, w))
                pois.add(obj("POIName", str(p, "Street") + " " + str(p, "HouseNumber"), "IconURL", "", "Notes", str(p, "EntryMessage"), "POIComments", "", "Tags", "",
                        "Latitude", p.get("Latitude"), "Longitude", p.get("Longitude")));
        }
        for (JsonElement x : users) {
            JsonObject u = x.getAsJsonObject();
            if (inBox(u.get("LocationLatitude"), u.get("LocationLongtitude"), n, e, s, w))
                us.add(obj("UserName", str(u, "FirstName") + " " + str(u, "LastName"), "IconURL", str(u, "PictureUrl"), "Latitude", u.get("LocationLatitude"), "Longitude", u.get("LocationLongtitude")));
        }
        return ok(obj("Pois", pois, "DashboardIncidents", inc, "NumOfIncidentsInArea", inc.size(), "DashboardMobileUsers", us));
    }

    private static boolean inBox(JsonElement lat, JsonElement lng, double n, double e, double s, double w) {
        if (lat == null || lng == null || lat.isJsonNull() || lng.isJsonNull()) return false;
        double a = lat.getAsDouble(), o = lng.getAsDouble();
        return a <= n && a >= s && o <= e && o >= w;
    }

    /** Half a second of a sine tone, 8 kHz 8-bit mono WAV: the seeded sounds' content. */
    /** A plain 48 x 48 image (a solid teal square) for the seeded icon URLs. */
    static byte[] png() {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(48, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) for (int x = 0; x < 48; x++) img.setRGB(x, y, 0x00897B);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { javax.imageio.ImageIO.write(img, "png", out); } catch (IOException e) { throw new IllegalStateException(e); }
        return out.toByteArray();
    }

    static byte[] tone(int hz) {
        int n = 4000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        java.nio.ByteBuffer h = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        out.writeBytes(h.array());
        for (int i = 0; i < n; i++) out.write((int) (128 + 100 * Math.sin(2 * Math.PI * hz * i / 8000.0)));
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ pushes

    /** Pushes waiting for their delay; deleting a wake-up call cancels its push. */
    private final ScheduledExecutorService pushTimer = Executors.newSingleThreadScheduledExecutor();
    private final Map<String, ScheduledFuture<?>> pendingWakeups = new HashMap<>();

    /** A wake-up call (or the test push after sign-in) comes back as a remote-control push, action 5, after its delay. */
    private Reply upsertWakeupCall(JsonObject b) {
        String handle = str(b, "MobileUsersPushRequestExternalId");
        wakeupCalls.put(handle, b);
        JsonObject u = user(b.get("MobileUserId").getAsLong());
        if (u == null) return new Reply(400, obj("ExceptionMessage", "No such user"));
        ScheduledFuture<?> old = pendingWakeups.put(handle, push(u, b.has("DelayInSeconds") ? b.get("DelayInSeconds").getAsLong() : 0,
                "o", "mmis_700", "action_type", "5", "wakeup_text", str(b, "WakeupText")));
        if (old != null) old.cancel(false);
        return ok(new JsonObject());
    }

    private Reply deleteWakeupCall(JsonObject me, JsonObject b) {
        List<String> gone = new ArrayList<>();
        if (b.has("MobileUsersPushRequestExternalId")) gone.add(str(b, "MobileUsersPushRequestExternalId"));
        else for (Map.Entry<String, JsonObject> w : wakeupCalls.entrySet()) if (w.getValue().get("MobileUserId").getAsLong() == id(me)) gone.add(w.getKey());
        for (String handle : gone) {
            wakeupCalls.remove(handle);
            ScheduledFuture<?> f = pendingWakeups.remove(handle);
            if (f != null) f.cancel(false);
        }
        return ok(new JsonObject());
    }

    /** The dispatcher sends a user to an incident: the user joins it with status 100 (dispatched) and gets a new-incident push. */
    public synchronized void dispatch(long incidentId, String userName) {
        JsonObject inc = find(incidents, "IncidentId", incidentId), u = userByName(userName);
        inc.getAsJsonObject("Users").add(String.valueOf(id(u)), obj("StatusId", 100, "StatusTime", iso(new Date())));
        if (find(u.getAsJsonArray("UserDispatchedIncidents"), "IncidentId", incidentId) == null)
            u.getAsJsonArray("UserDispatchedIncidents").add(obj("IncidentId", incidentId, "IsOneByOneIncident", false, "UserIncidentLastStatus", 100,
                    "IsActiveInIncidentStatus", true, "StatusIcon", ""));
        JsonObject data = inc.getAsJsonObject("IncidentDetailsSection").getAsJsonObject("IncidentDetailsData");
        JsonObject sla = data.getAsJsonObject("IncidentSLA");
        long left = sla != null && sla.has("CompletionTime") ? Math.max(0, (parseIso(str(sla, "CompletionTime")) - System.currentTimeMillis()) / 1000) : -1;
        push(u, 0, "o", "mmis_102", "mid", String.valueOf(incidentId), "priority", str(data, "PriorityLevel"), "time_left", String.valueOf(left));
    }

    /** A field of a user as the server keeps it ("" when absent). */
    public synchronized String userField(String userName, String key) { return str(userByName(userName), key); }

    /** The status a user last reported in an incident, as the dispatcher sees it; 0 when none. */
    public synchronized int incidentStatus(long incidentId, String userName) {
        JsonElement st = find(incidents, "IncidentId", incidentId).getAsJsonObject("Users").get(String.valueOf(id(userByName(userName))));
        return st == null ? 0 : st.getAsJsonObject().get("StatusId").getAsInt();
    }

    /**
     * Sends a push to the device the user registered (the FcmToken of its device upsert) through the Firebase stand-in,
     * after delaySeconds, with the organisation, user and a new push id added: keyValues are the data map's pairs.
     */
    public synchronized ScheduledFuture<?> push(String userName, long delaySeconds, String... keyValues) {
        return push(userByName(userName), delaySeconds, keyValues);
    }

    private ScheduledFuture<?> push(JsonObject u, long delaySeconds, String... keyValues) {
        Map<String, String> data = new HashMap<>();
        data.put("oid", str(org, "OrganizationId"));
        data.put("userid", String.valueOf(id(u)));
        data.put("pid", String.valueOf(++nextId));
        for (int i = 0; i + 1 < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        String token = str(u, "FcmToken");
        return pushTimer.schedule(() -> {
            if (token.isEmpty() || !FirebaseInstanceId.deliver(token, data)) System.err.println("backend stand-in: no device for push " + data);
        }, delaySeconds, TimeUnit.SECONDS);
    }

    /** Each user's escort pushes still to come: the warning a minute before the deadline (half-way for a shorter escort), the SOS at it. */
    private final Map<Long, List<ScheduledFuture<?>>> escortPushes = new HashMap<>();

    /** Cancels [me]'s escort pushes and, for a new [escort], schedules its warning (160) and, at its deadline, the SOS it starts (170). */
    private void escortTimers(JsonObject me, JsonObject escort) {
        List<ScheduledFuture<?>> old = escortPushes.remove(id(me));
        if (old != null) for (ScheduledFuture<?> f : old) f.cancel(false);
        if (escort == null) return;
        long left = escort.has("ActivationDurationInSeconds") ? escort.get("ActivationDurationInSeconds").getAsLong() : 0;
        escortPushes.put(id(me), List.of(
            pushTimer.schedule(() -> {
                synchronized (this) { escort.addProperty("ReminderSent", true); }
                push(me, 0, "o", "mmis_160", "sos_activate_type", "EscortOver");
            }, left - Math.min(60, left / 2), TimeUnit.SECONDS),
            pushTimer.schedule(() -> {
                long sos;
                synchronized (this) {
                    JsonObject open = openSos(me);
                    sos = open != null ? open.get("IncidentId").getAsLong() : newSos(me, new JsonObject());
                    escort.addProperty("SosActivated", true);
                    escort.addProperty("SosIncidentId", sos);
                }
                push(me, 0, "o", "mmis_170", "sos_activate_type", "EscortOver", "escort_sos_incident_id", String.valueOf(sos));
            }, left, TimeUnit.SECONDS)));
    }

    // ------------------------------------------------------------------ JSON helpers

    private JsonObject user(long uid) { return find(users, "UserId", uid); }

    /** A user as the server shows it: without what only the server keeps (password, sign-in flags). */
    private static JsonObject shown(JsonObject u) {
        JsonObject c = u.deepCopy();
        for (String k : new String[] {"Password", "TwoFactor", "IsLockedOut", "IsApproved", "PasswordExpiresAt", "Email", "UserSounds", "EmergencyContacts"}) c.remove(k);
        return c;
    }

    private JsonObject userByName(String name) {
        for (JsonElement e : users) if (str(e.getAsJsonObject(), "UserName").equalsIgnoreCase(name)) return e.getAsJsonObject();
        return null;
    }

    static JsonObject find(JsonArray a, String key, long value) {
        for (JsonElement e : a) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && o.get(key).getAsLong() == value) return o;
        }
        return null;
    }

    static void merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            if (e.getValue().isJsonObject() && into.has(e.getKey()) && into.get(e.getKey()).isJsonObject()) merge(into.getAsJsonObject(e.getKey()), e.getValue().getAsJsonObject());
            else into.add(e.getKey(), e.getValue());
        }
    }

    private static long id(JsonObject u) { return u.get("UserId").getAsLong(); }

    static String str(JsonObject o, String key) { return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : ""; }

    static boolean bool(JsonObject o, String key) { return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean(); }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : v == null ? JsonNull.INSTANCE
                    : v instanceof Number ? new JsonPrimitive((Number) v) : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    private static Reply ok(JsonElement body) { return new Reply(200, body); }

    static String iso(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    static long parseIso(String s) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(s).getTime();
        } catch (Exception e) { return 0; }
    }
}
