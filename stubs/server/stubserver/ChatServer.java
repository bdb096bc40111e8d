/*
 * Stand-in for the SOS live-chat server (socket.io), which can't be had here. The app's LogChatProvider
 * reaches it through the General configuration key LiveChatUrl with query token=<the backend access
 * token>. It runs on netty-socketio over HTTPS on localhost with the backend stand-in's certificate
 * (stubs/server/localhost.p12), takes only tokens of the backend stand-in's signed-in users, and keeps
 * each incident's chat log in memory: one socket.io room per incident. Events:
 *   in:  adduser(userId, _, incidentId, orgId, role), switchIncident(incidentId, orgId),
 *        sendchat(text, role), received-message(contentId)
 *   out: updatelog (the room's log so far, to a client that joins), newlog (a join or leave, to the room),
 *        updatechat (a chat line, to the room, sender included).
 * A log line's arguments: userName, text, ISO date, source, contentId, showAll, incidentId, orgId, userId;
 * a chat line's: userName, text, source, showAsChat, ISO date, incidentId, userId, contentId. Sources are
 * the app's ChatSource numbers: 0 system event, 1 responder, 2 dispatcher, 8 reporter.
 *
 * Start: ChatServer.start(port, backend) in the same JVM (0 takes a free port); it names itself to
 * BackendServer as {chat}, so the seeded LiveChatUrl "https://{chat}/livechat" reaches it.
 */
package stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public final class ChatServer {
    private final SocketIOServer server;
    private final BackendServer backend;
    private final int port;

    /** One incident's chat log line. */
    static final class Line {
        final String contentId = UUID.randomUUID().toString();
        final long userId; final String userName, text; final int source; final boolean chat;
        final Date date = new Date();
        final Set<Long> readBy = new HashSet<>();
        Line(long userId, String userName, String text, int source, boolean chat) {
            this.userId = userId; this.userName = userName; this.text = text; this.source = source; this.chat = chat;
        }
    }

    /** room ("orgId:incidentId") -> its log, oldest first. Guarded by `this`. */
    final Map<String, List<Line>> rooms = new HashMap<>();

    public static ChatServer start(int port, BackendServer backend) throws Exception {
        if (port == 0) try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        ChatServer s = new ChatServer(port, backend);
        s.server.start();
        BackendServer.place("{chat}", "localhost:" + port);
        return s;
    }

    private ChatServer(int port, BackendServer backend) throws Exception {
        this.backend = backend;
        this.port = port;
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        try (InputStream in = new FileInputStream(new File(BackendServer.DIR, "localhost.p12"))) {
            config.setKeyStore(new java.io.ByteArrayInputStream(in.readAllBytes()));
        }
        config.setKeyStoreFormat("PKCS12");
        config.setKeyStorePassword(BackendServer.KEYSTORE_PASSWORD);
        config.setAuthorizationListener(data -> userOf(data.getSingleUrlParam("token")) != null);
        server = new SocketIOServer(config);
        server.addMultiTypeEventListener("adduser", (client, args, ack) -> join(client, args.get(2), args.get(3), role(args.get(4))),
                String.class, String.class, String.class, String.class, String.class);
        server.addMultiTypeEventListener("switchIncident", (client, args, ack) -> join(client, String.valueOf((Object) args.get(0)), String.valueOf((Object) args.get(1)), client.get("role")),
                Long.class, Long.class);
        server.addMultiTypeEventListener("sendchat", (client, args, ack) -> send(client, args.get(0), role(args.get(1))), String.class, String.class);
        server.addEventListener("received-message", String.class, (client, contentId, ack) -> markRead(client, contentId));
        server.addDisconnectListener(this::leave);
    }

    public int port() { return port; }

    public void stop() { server.stop(); }

    /** The backend user whose access token this is, or null. */
    private com.google.gson.JsonObject userOf(String token) {
        Long uid = token == null ? null : backend.sessions.get(token);
        if (uid == null) return null;
        synchronized (backend) { return BackendServer.find(backend.users, "UserId", uid); }
    }

    private static Integer role(String role) {
        switch (role == null ? "" : role) {
            case "dispatcher": return 2;
            case "reporter": return 8;
            default: return 1;
        }
    }

    /** Moves the client to the incident's room (leaving any other), sends it the log so far and tells the room. */
    private synchronized void join(SocketIOClient client, String incidentId, String orgId, Integer source) {
        leave(client);
        com.google.gson.JsonObject u = userOf(client.getHandshakeData().getSingleUrlParam("token"));
        if (u == null) { client.disconnect(); return; }
        String room = orgId + ":" + incidentId;
        client.set("room", room);
        client.set("role", source);
        client.set("userId", u.get("UserId").getAsLong());
        client.set("userName", BackendServer.str(u, "FirstName") + " " + BackendServer.str(u, "LastName"));
        client.joinRoom(room);
        List<Line> log = rooms.computeIfAbsent(room, k -> new ArrayList<>());
        for (Line l : log) client.sendEvent("updatelog", logArgs(room, l));
        Line joined = new Line(client.get("userId"), client.get("userName"), client.get("userName") + " joined", 0, false);
        log.add(joined);
        server.getRoomOperations(room).sendEvent("newlog", logArgs(room, joined));
    }

    private synchronized void leave(SocketIOClient client) {
        String room = client.get("room");
        if (room == null) return;
        client.leaveRoom(room);
        client.del("room");
        Line left = new Line(client.get("userId"), client.get("userName"), client.get("userName") + " left", 0, false);
        rooms.get(room).add(left);
        server.getRoomOperations(room).sendEvent("newlog", logArgs(room, left));
    }

    private synchronized void send(SocketIOClient client, String text, Integer source) {
        String room = client.get("room");
        if (room == null || text == null || text.isEmpty()) return;
        Line l = new Line(client.get("userId"), client.get("userName"), text, source, true);
        l.readBy.add(l.userId);
        rooms.get(room).add(l);
        String[] ids = room.split(":");
        server.getRoomOperations(room).sendEvent("updatechat", l.userName, l.text, String.valueOf(l.source), true, iso(l.date), ids[1], String.valueOf(l.userId), l.contentId);
    }

    private synchronized void markRead(SocketIOClient client, String contentId) {
        String room = client.get("room");
        if (room == null) return;
        for (Line l : rooms.get(room)) if (l.contentId.equals(contentId)) l.readBy.add(client.get("userId"));
    }

    private static Object[] logArgs(String room, Line l) {
        String[] ids = room.split(":");
        return new Object[] {l.userName, l.text, iso(l.date), String.valueOf(l.source), l.contentId, l.chat, ids[1], ids[0], String.valueOf(l.userId)};
    }

    static String iso(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }
}
