/*
 * Stand-in for the push-to-talk server that the bundled SDK (src/main/java/io/wellanor/wellanorSdk)
 * talks to, which can't be had here. It serves the SDK's REST calls that the app reaches (sign-in,
 * push token, sign-out, channels, channel messages and users, missed messages, users) under /v1/ over
 * plain HTTP on localhost, and the ws/media websocket, on which it pushes the JSON text events
 * ({"event": ..., "data": ...}) to the connected clients of a channel's members, e.g. message:create
 * when a message is posted. Every request's JWT is checked: HS256 with the app secret, issued by the
 * app key; a user's requests carry the session token from sign-in as subject.
 * State is in memory, seeded from stubs/server/seed.json: the PTT users are the seed users' PTTUser*
 * fields, the channels are PttChannels, and the app id, key and secret are Configurations.General's
 * WellaNorAppId, WellaNorMobileKey and WellaNorMobileSecret. Voice messages come as the native library's
 * (stand-in: stubs/voicelayer) signed upload, POST apps/<appId>/channels/<id>/messages?<query>&auth_signature=
 * (HMAC-SHA256 of "POST\n<path>\n<query>" with the app secret; body_md5 names the message JSON), body: the
 * message JSON, a newline, the audio (WAV): sent without audio when the recording starts, the message is
 * created uncompleted (message:create), and sent again with the audio when it ends, it is completed
 * (message:update); its audio is served at GET messages/<id>/audio. User names are "First Last|UserId".
 *
 * Start: PttServer.start(port) in the same JVM (0 takes a free port); it names itself to BackendServer
 * as {ptt}, so the seeded WellaNorURL "http://{ptt}" reaches it.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static stubserver.BackendServer.obj;
import static stubserver.BackendServer.str;

public final class PttServer {
    private final MockWebServer server = new MockWebServer();
    final String appId, appKey, appSecret;

    /** The whole state, guarded by `this`. Users by PTT user id; channels by id, each with "members": {userId: {admin, write}}. */
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    final Map<String, JsonObject> channels = new LinkedHashMap<>();
    /** channel id -> its messages, oldest first. */
    final Map<String, List<JsonObject>> messages = new HashMap<>();
    /** message id -> when it was created, for messages/missed. */
    final Map<String, Long> createdAt = new HashMap<>();
    /** voice message id -> its audio. */
    final Map<String, byte[]> audio = new HashMap<>();
    /** session token -> PTT user id. */
    final Map<String, String> sessions = new HashMap<>();
    /** PTT user id -> push tokens registered through notifications. */
    final Map<String, JsonObject> pushTokens = new HashMap<>();
    /** open ws/media sockets -> the session token they were opened with. */
    final Map<WebSocket, String> sockets = new HashMap<>();

    /** The last one started: the backend stand-in adds the PTT accounts and ad-hoc group channels it makes here. */
    static volatile PttServer running;

    public static PttServer start(int port) throws Exception {
        PttServer s = new PttServer();
        s.server.start(InetAddress.getByName("127.0.0.1"), port);
        BackendServer.place("{ptt}", "localhost:" + s.port());
        running = s;
        return s;
    }

    private PttServer() throws Exception {
        JsonObject seed = JsonParser.parseString(
                new String(Files.readAllBytes(new File(BackendServer.DIR, "seed.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        Map<String, String> general = new HashMap<>();
        for (JsonElement e : seed.getAsJsonObject("Configurations").getAsJsonArray("General"))
            general.put(str(e.getAsJsonObject(), "Key"), str(e.getAsJsonObject(), "Value"));
        appId = general.get("WellaNorAppId");
        appKey = general.get("WellaNorMobileKey");
        appSecret = general.get("WellaNorMobileSecret");
        for (JsonElement e : seed.getAsJsonArray("Users")) if (!str(e.getAsJsonObject(), "PTTUserId").isEmpty()) addUser(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("PttChannels")) {
            JsonObject c = e.getAsJsonObject();
            channels.put(str(c, "id"), c);
            messages.put(str(c, "id"), new ArrayList<>());
        }
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return route(request);
                } catch (Exception e) {
                    return reply(500, obj("error", String.valueOf(e)));
                }
            }
        });
    }

    public int port() { return server.getPort(); }

    /** Whether the user has a push token registered (through notifications, until sign-out). */
    public synchronized boolean hasPushToken(String pttUserId) { return pushTokens.containsKey(pttUserId); }

    /** A PTT account from a backend user's PTTUser* fields. */
    synchronized void addUser(JsonObject u) {
        users.put(str(u, "PTTUserId"), obj("id", str(u, "PTTUserId"), "pending", false, "name", str(u, "FirstName") + " " + str(u, "LastName") + "|" + u.get("UserId").getAsLong(),
                "email", str(u, "PTTUserEmail"), "external_id", String.valueOf(u.get("UserId").getAsLong()), "avatar_url", str(u, "PictureUrl"),
                "app_admin", false, "data", new JsonObject(), "username", str(u, "PTTUserName"), "password", str(u, "PTTPassword")));
    }

    /** Creates or updates a group channel with these members (the first is its admin); new members get channel:join. */
    synchronized void putChannel(String id, String name, List<String> members) {
        String now = stamp(System.currentTimeMillis());
        JsonObject c = channels.get(id);
        if (c == null) {
            c = obj("id", id, "type", "group", "direct", false, "public", false, "managed", true, "image_url", "", "created_at", now, "members", new JsonObject());
            channels.put(id, c);
            messages.put(id, new ArrayList<>());
        }
        c.addProperty("name", name);
        c.addProperty("updated_at", now);
        JsonObject old = c.getAsJsonObject("members"), m = new JsonObject();
        for (String uid : members) m.add(uid, obj("admin", uid.equals(members.get(0)), "write", true));
        c.add("members", m);
        for (String uid : members) if (!old.has(uid)) send(uid, "channel:join", view(c, uid));
    }

    synchronized void dropChannel(String id) {
        JsonObject c = channels.remove(id);
        if (c == null) return;
        messages.remove(id);
        for (String uid : c.getAsJsonObject("members").keySet()) send(uid, "channel:leave", obj("id", id));
    }

    private void send(String uid, String event, JsonObject data) {
        String text = obj("event", event, "data", data).toString();
        for (Map.Entry<WebSocket, String> e : sockets.entrySet()) if (uid.equals(sessions.get(e.getValue()))) e.getKey().send(text);
    }

    public void stop() throws Exception { server.shutdown(); }

    // ------------------------------------------------------------------ routing

    private synchronized MockResponse route(RecordedRequest r) {
        HttpUrl url = r.getRequestUrl();
        String path = url.encodedPath();
        int v1 = path.indexOf("/v1/");
        if (v1 < 0) return reply(404, obj("error", "No endpoint " + path));
        String[] p = path.substring(v1 + 4).split("/");
        String m = r.getMethod();

        if (p.length == 3 && p[0].equals("ws") && p[1].equals("media")) return openMedia(p[2]);
        Claims claims = claims(bearer(r.getHeader("Authorization")));
        if (claims == null) return reply(400, obj("error", "invalid token"));
        if (m.equals("POST") && is(p, "users", "login")) return login(form(r.getUtf8Body()));
        String me = claims.getSubject() == null ? null : sessions.get(claims.getSubject());
        if (me == null) return reply(401, obj("error", "no user session"));

        if (m.equals("DELETE") && is(p, "users", "logout")) return logout(claims.getSubject());
        if (m.equals("POST") && is(p, "notifications")) {
            JsonObject b = JsonParser.parseString(r.getUtf8Body()).getAsJsonObject();
            if (str(b, "token").isEmpty()) return reply(422, obj("error", "token is required"));
            pushTokens.put(me, b);
            return new MockResponse().setResponseCode(204);
        }
        if (m.equals("GET") && p.length == 2 && p[0].equals("users")) {
            JsonObject u = users.get(p[1]);
            return u == null ? reply(404, obj("error", "no such user")) : reply(200, shown(u));
        }
        if (m.equals("GET") && is(p, "channels")) {
            List<JsonElement> mine = new ArrayList<>();
            for (JsonObject c : channels.values()) if (member(c, me) != null) mine.add(view(c, me));
            return page(url, mine);
        }
        if (m.equals("GET") && is(p, "messages", "missed")) return missed(url, me);
        if (m.equals("POST") && p.length == 5 && p[0].equals("apps") && p[2].equals("channels") && p[4].equals("messages"))
            return voice(p[1], p[3], me, url, r.getBody().readByteArray());
        if (m.equals("GET") && p.length == 3 && p[0].equals("messages") && p[2].equals("audio")) {
            for (JsonObject c : channels.values())
                for (JsonObject msg : messages.get(str(c, "id")))
                    if (str(msg, "id").equals(p[1]) && audio.containsKey(p[1]))
                        return member(c, me) == null ? reply(403, obj("error", "not a member of this channel"))
                                : new MockResponse().setHeader("Content-Type", "audio/wav").setBody(new okio.Buffer().write(audio.get(p[1])));
            return reply(404, obj("error", "no such voice message"));
        }
        if (p.length >= 2 && p[0].equals("channels")) {
            JsonObject c = channels.get(p[1]);
            if (c == null) return reply(404, obj("error", "no such channel"));
            if (member(c, me) == null) return reply(403, obj("error", "not a member of this channel"));
            if (m.equals("GET") && p.length == 2) return reply(200, view(c, me));
            if (m.equals("GET") && p.length == 3 && p[2].equals("users")) {
                List<JsonElement> out = new ArrayList<>();
                for (String uid : c.getAsJsonObject("members").keySet()) if (users.containsKey(uid)) out.add(channelUser(c, uid));
                return page(url, out);
            }
            if (p.length == 3 && p[2].equals("messages")) {
                if (m.equals("GET")) return history(c, url);
                if (m.equals("POST")) return post(c, me, JsonParser.parseString(r.getUtf8Body()).getAsJsonObject());
            }
        }
        return reply(404, obj("error", "No endpoint " + m + " " + path));
    }

    private static boolean is(String[] p, String... parts) { return java.util.Arrays.equals(p, parts); }

    private static String bearer(String auth) { return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null; }

    /** The token's claims when it is signed with the app secret and issued by the app key, else null. */
    private Claims claims(String jwt) {
        if (jwt == null) return null;
        try {
            Claims c = Jwts.parser().setSigningKey(appSecret.getBytes()).parseClaimsJws(jwt).getBody();
            return appKey.equals(c.getIssuer()) ? c : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> f = new HashMap<>();
        for (String kv : body.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) f.put(java.net.URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), java.net.URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return f;
    }

    private static MockResponse reply(int status, JsonElement body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    /** One page of a list, by the page and page_size parameters, with the Link header the SDK's Pagination reads. */
    private static MockResponse page(HttpUrl url, List<JsonElement> all) {
        int size = url.queryParameter("page_size") == null ? 25 : Math.max(1, Integer.parseInt(url.queryParameter("page_size")));
        int page = url.queryParameter("page") == null ? 1 : Math.max(1, Integer.parseInt(url.queryParameter("page")));
        int last = Math.max(1, (all.size() + size - 1) / size);
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) out.add(all.get(i));
        StringBuilder link = new StringBuilder();
        link.append('<').append(url.newBuilder().setQueryParameter("page", "1")).append(">; rel=\"first\"");
        if (page > 1) link.append(", <").append(url.newBuilder().setQueryParameter("page", String.valueOf(page - 1))).append(">; rel=\"prev\"");
        if (page < last) link.append(", <").append(url.newBuilder().setQueryParameter("page", String.valueOf(page + 1))).append(">; rel=\"next\"");
        link.append(", <").append(url.newBuilder().setQueryParameter("page", String.valueOf(last))).append(">; rel=\"last\"");
        return reply(200, out).setHeader("Link", link.toString());
    }

    // ------------------------------------------------------------------ users and sessions

    private MockResponse login(Map<String, String> f) {
        String name = f.getOrDefault("username", "");
        for (JsonObject u : users.values()) {
            if ((str(u, "email").equalsIgnoreCase(name) || str(u, "username").equalsIgnoreCase(name)) && !name.isEmpty()
                    && str(u, "password").equals(f.get("password"))) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, str(u, "id"));
                JsonObject out = shown(u);
                out.addProperty("token", token);
                return reply(200, out);
            }
        }
        return reply(401, obj("error", "invalid username or password"));
    }

    /** Ends the session and closes the sockets opened with it. */
    private MockResponse logout(String session) {
        String uid = sessions.remove(session);
        pushTokens.remove(uid);
        for (Map.Entry<WebSocket, String> e : new ArrayList<>(sockets.entrySet()))
            if (e.getValue().equals(session)) { e.getKey().close(1000, "signed out"); sockets.remove(e.getKey()); }
        return new MockResponse().setResponseCode(204);
    }

    /** A user as others see it: without the sign-in name and password. */
    private static JsonObject shown(JsonObject u) {
        JsonObject c = u.deepCopy();
        c.remove("username");
        c.remove("password");
        return c;
    }

    // ------------------------------------------------------------------ channels and messages

    private static JsonObject member(JsonObject c, String uid) {
        JsonElement m = c.getAsJsonObject("members").get(uid);
        return m == null ? null : m.getAsJsonObject();
    }

    /** A channel as one member sees it: the member's own rights as admin / read / write. */
    private static JsonObject view(JsonObject c, String uid) {
        JsonObject v = c.deepCopy();
        v.remove("members");
        JsonObject m = member(c, uid);
        v.addProperty("has_name", !str(c, "name").isEmpty());
        v.addProperty("subscribe", true);
        v.addProperty("admin", BackendServer.bool(m, "admin"));
        v.addProperty("read", true);
        v.addProperty("write", BackendServer.bool(m, "write"));
        v.addProperty("invited", false);
        return v;
    }

    private JsonObject channelUser(JsonObject c, String uid) {
        JsonObject u = shown(users.get(uid));
        JsonObject m = member(c, uid);
        u.addProperty("admin", BackendServer.bool(m, "admin"));
        u.addProperty("write", BackendServer.bool(m, "write"));
        u.addProperty("read", true);
        u.addProperty("invited", false);
        u.addProperty("requested", false);
        u.addProperty("subscribe", true);
        return u;
    }

    /** Newest first; `before` (a message id) pages back from that message. */
    private MockResponse history(JsonObject c, HttpUrl url) {
        List<JsonObject> all = messages.get(str(c, "id"));
        String before = url.queryParameter("before");
        int size = url.queryParameter("page_size") == null ? 25 : Integer.parseInt(url.queryParameter("page_size"));
        int end = all.size();
        if (before != null && !before.isEmpty()) {
            end = -1;
            for (int i = 0; i < all.size(); i++) if (str(all.get(i), "id").equals(before)) end = i;
            if (end < 0) return reply(404, obj("error", "no such message"));
        }
        JsonArray out = new JsonArray();
        for (int i = end - 1; i >= Math.max(0, end - size); i--) out.add(all.get(i));
        return reply(200, out);
    }

    private MockResponse post(JsonObject c, String me, JsonObject in) {
        if (!BackendServer.bool(member(c, me), "write")) return reply(403, obj("error", "no write permission in this channel"));
        String type = str(in, "type").isEmpty() ? "text" : str(in, "type");
        JsonObject data = in.has("data") && in.get("data").isJsonObject() ? in.getAsJsonObject("data") : new JsonObject();
        if (type.equals("text") && str(data, "text").isEmpty()) return reply(422, obj("error", "text is required"));
        long now = System.currentTimeMillis();
        String id = str(in, "id").isEmpty() ? UUID.randomUUID().toString() : str(in, "id");
        JsonObject msg = obj("id", id, "channel_id", str(c, "id"), "user", shown(users.get(me)), "type", type, "data", data,
                "duration", in.has("duration") ? in.get("duration").getAsFloat() : 0f, "created_at", stamp(now), "updated_at", stamp(now),
                "completed", !type.equals("voice") || audio.containsKey(id));
        messages.get(str(c, "id")).add(msg);
        createdAt.put(id, now);
        broadcast(c, "message:create", msg);
        return reply(201, msg);
    }

    /** A voice upload: the signed query checked, then the message stored with its audio and pushed as message:create. */
    private MockResponse voice(String app, String channelId, String me, HttpUrl url, byte[] body) {
        String query = url.encodedQuery() == null ? "" : url.encodedQuery();
        int sig = query.indexOf("&auth_signature=");
        if (sig < 0 || !app.equals(appId) || !appKey.equals(url.queryParameter("auth_key"))) return reply(401, obj("error", "unsigned upload"));
        String signed = query.substring(0, sig);
        if (!hex("HmacSHA256", ("POST\n/apps/" + app + "/channels/" + channelId + "/messages\n" + signed).getBytes(StandardCharsets.UTF_8))
                .equals(query.substring(sig + 16))) return reply(401, obj("error", "bad signature"));
        int nl = 0;
        while (nl < body.length && body[nl] != '\n') nl++;
        String json = new String(body, 0, nl, StandardCharsets.UTF_8);
        if (!hex("MD5", json.getBytes(StandardCharsets.UTF_8)).equals(url.queryParameter("body_md5"))) return reply(400, obj("error", "body_md5 mismatch"));
        JsonObject c = channels.get(channelId);
        if (c == null) return reply(404, obj("error", "no such channel"));
        if (member(c, me) == null) return reply(403, obj("error", "not a member of this channel"));
        JsonObject in = JsonParser.parseString(json).getAsJsonObject();
        byte[] wav = java.util.Arrays.copyOfRange(body, Math.min(body.length, nl + 1), body.length);
        String id = str(in, "message_id");
        for (JsonObject msg : messages.get(channelId)) {
            if (!str(msg, "id").equals(id)) continue;
            // The recording's end: its audio completes the message that its start made.
            if (!str(msg.getAsJsonObject("user"), "id").equals(me) || wav.length == 0) return reply(409, obj("error", "message exists"));
            audio.put(id, wav);
            msg.addProperty("duration", Math.max(0, wav.length - 44) / 16000f);
            msg.addProperty("completed", true);
            msg.addProperty("updated_at", stamp(System.currentTimeMillis()));
            broadcast(c, "message:update", msg);
            return reply(200, msg);
        }
        // Without audio it is a recording's start: the message shows to the members as being recorded.
        in.addProperty("id", id);
        in.addProperty("duration", Math.max(0, wav.length - 44) / 16000f);
        if (wav.length > 0) audio.put(id, wav);
        return post(c, me, in);
    }

    /** HMAC-SHA256 with the app secret, or a plain digest, as lower-case hex. */
    private String hex(String algorithm, byte[] data) {
        try {
            byte[] d;
            if (algorithm.startsWith("Hmac")) {
                javax.crypto.Mac mac = javax.crypto.Mac.getInstance(algorithm);
                mac.init(new javax.crypto.spec.SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), algorithm));
                d = mac.doFinal(data);
            } else {
                d = java.security.MessageDigest.getInstance(algorithm).digest(data);
            }
            StringBuilder out = new StringBuilder();
            for (byte x : d) out.append(String.format("%02x", x));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Messages created after `since`, grouped by channel, in the channels the user is a member of. */
    private MockResponse missed(HttpUrl url, String me) {
        long since = parseStamp(url.queryParameter("since"));
        List<JsonElement> out = new ArrayList<>();
        for (JsonObject c : channels.values()) {
            if (member(c, me) == null) continue;
            JsonArray news = new JsonArray();
            for (JsonObject msg : messages.get(str(c, "id"))) if (createdAt.get(str(msg, "id")) > since) news.add(msg);
            if (!news.isEmpty()) out.add(obj("id", str(c, "id"), "messages", news));
        }
        return page(url, out);
    }

    // ------------------------------------------------------------------ ws/media

    /** The socket's JWT names the session as subject; an unknown session is refused before the upgrade. */
    private MockResponse openMedia(String jwt) {
        Claims claims = claims(jwt);
        if (claims == null) return reply(400, obj("error", "invalid token"));
        final String session = claims.getSubject();
        if (session == null || !sessions.containsKey(session)) return reply(401, obj("error", "no user session"));
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response response) { synchronized (PttServer.this) { sockets.put(ws, session); } }
            @Override public void onClosing(WebSocket ws, int code, String reason) { ws.close(code, null); }
            @Override public void onClosed(WebSocket ws, int code, String reason) { synchronized (PttServer.this) { sockets.remove(ws); } }
            @Override public void onFailure(WebSocket ws, Throwable t, Response response) { synchronized (PttServer.this) { sockets.remove(ws); } }
        });
    }

    /** Sends {"event", "data"} to every open socket of the channel's members. */
    private void broadcast(JsonObject c, String event, JsonObject data) {
        String text = obj("event", event, "data", data).toString();
        for (Map.Entry<WebSocket, String> e : sockets.entrySet()) {
            String uid = sessions.get(e.getValue());
            if (uid != null && member(c, uid) != null) e.getKey().send(text);
        }
    }

    // ------------------------------------------------------------------ time

    /** The SDK's timestamps: UTC with six fraction digits. */
    static String stamp(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static long parseStamp(String s) {
        if (s == null) return 0;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ROOT);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(s.length() >= 23 ? s.substring(0, 23) : s).getTime();
        } catch (Exception e) {
            return 0;
        }
    }
}
