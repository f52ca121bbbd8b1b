/*
 * STAND-IN for the Corridor server, which can't be had here: one process on one port serving the
 * HTTP API (device registration, the update feed and APK download, crash reports) and the
 * WebSocket relays (the host's control socket, viewer sessions, meetings), on a plain ServerSocket
 * with a minimal HTTP/1.1 and RFC 6455 implementation. State lives in memory.
 * Run: java app.corridor.viewer.stubs.StubServer [port] [apk versionCode versionName]
 */
package app.corridor.viewer.stubs;

import app.corridor.viewer.core.Json;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class StubServer implements AutoCloseable {
    private final ServerSocket listener;
    private final SecureRandom random = new SecureRandom();
    /** device id → its record: secret, id_pub, hostname, os, version. */
    final Map<String, Map<String, Object>> devices = new ConcurrentHashMap<>();
    final Set<String> removed = ConcurrentHashMap.newKeySet();
    final Map<String, Conn> hosts = new ConcurrentHashMap<>();
    /** sid → the viewer's side of a session, waiting for or paired with the host's. */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Meeting> meetings = new ConcurrentHashMap<>();
    final List<String> authFailures = new ArrayList<>();
    final List<Map<String, Object>> crashReports = new ArrayList<>();
    private volatile File apk;
    private volatile long versionCode;
    private volatile String versionName = "";

    public StubServer(int port) throws IOException {
        listener = new ServerSocket(port, 50, java.net.InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::accept, "stub-server");
        t.setDaemon(true);
        t.start();
    }

    public int port() { return listener.getLocalPort(); }
    public String url() { return "http://localhost:" + port(); }

    /** The APK that /download/Corridor.apk serves and /api/update/android announces. */
    public void offerUpdate(File apk, long versionCode, String versionName) {
        this.apk = apk; this.versionCode = versionCode; this.versionName = versionName;
    }

    /** An admin removes the device: its control socket closes with 4003 and it can't log in. */
    public void removeDevice(String id) {
        removed.add(id);
        Conn c = hosts.remove(id);
        if (c != null) c.close(4003);
    }

    /** The server forgets the device: its next login is refused with 4004. */
    public void forgetDevice(String id) {
        devices.remove(id);
        Conn c = hosts.remove(id);
        if (c != null) c.close(4004);
    }

    public synchronized List<Map<String, Object>> crashReports() { return new ArrayList<>(crashReports); }
    public synchronized List<String> authFailures() { return new ArrayList<>(authFailures); }

    private final Set<Socket> open = ConcurrentHashMap.newKeySet();

    /** Stops listening and drops every connection, as a lost server would. */
    @Override public void close() throws IOException {
        listener.close();
        for (Socket s : open) s.close();
    }

    private void accept() {
        while (!listener.isClosed()) {
            try {
                Socket s = listener.accept();
                Thread t = new Thread(() -> serve(s), "stub-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) { return; }
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') if (c != '\r') b.write(c);
        if (c < 0 && b.size() == 0) throw new IOException("closed");
        return b.toString(StandardCharsets.UTF_8);
    }

    private void serve(Socket s) {
        open.add(s);
        try (s) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String[] request = line(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h; !(h = line(in)).isEmpty(); ) {
                int i = h.indexOf(':');
                if (i > 0) headers.put(h.substring(0, i).trim().toLowerCase(), h.substring(i + 1).trim());
            }
            String path = request[1], query = "";
            int q = path.indexOf('?');
            if (q >= 0) { query = path.substring(q + 1); path = path.substring(0, q); }
            Map<String, String> params = new HashMap<>();
            for (String kv : query.split("&")) {
                int e = kv.indexOf('=');
                if (e > 0) params.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
            }
            if ("websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(
                        (headers.get("sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.US_ASCII)));
                out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                        + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Conn c = new Conn(s, in, out);
                String ip = s.getInetAddress().getHostAddress();
                switch (path) {
                    case "/ws/host": host(c); break;
                    case "/ws/view": view(c, params, ip); break;
                    case "/ws/session": session(c, params); break;
                    case "/ws/meet/host": meetHost(c); break;
                    case "/ws/meet/join": meetJoin(c, params); break;
                    default: c.close(4404);
                }
                return;
            }
            int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
            byte[] body = new byte[length];
            new DataInputStream(in).readFully(body);
            http(request[0], path, new String(body, StandardCharsets.UTF_8), out);
        } catch (Exception ignored) {
            // a broken client: drop the connection
        } finally { open.remove(s); }
    }

    // ---- HTTP ----

    private void http(String method, String path, String body, OutputStream out) throws IOException {
        if (method.equals("POST") && path.equals("/api/devices/register")) {
            Map<String, Object> m;
            try { m = Json.object(body); } catch (RuntimeException e) { m = null; }
            if (m == null || Json.str(m, "id_pub").isEmpty()) {
                reply(out, 400, Json.write(Json.obj("error", "id_pub is missing")));
                return;
            }
            String id;
            do id = String.format("%09d", 100_000_000 + random.nextInt(900_000_000)); while (devices.containsKey(id));
            byte[] secret = new byte[24];
            random.nextBytes(secret);
            m.put("secret", Base64.getUrlEncoder().withoutPadding().encodeToString(secret));
            devices.put(id, m);
            reply(out, 200, Json.write(Json.obj("device_id", id, "device_secret", m.get("secret"))));
        } else if (method.equals("GET") && path.equals("/api/update/android") && apk != null) {
            byte[] b = Files.readAllBytes(apk.toPath());
            String sha;
            try { sha = hex(MessageDigest.getInstance("SHA-256").digest(b)); }
            catch (java.security.NoSuchAlgorithmException e) { throw new IOException(e); }
            reply(out, 200, Json.write(Json.obj("versionCode", versionCode, "versionName", versionName,
                    "size", (long) b.length, "sha256", sha)));
        } else if (method.equals("GET") && path.equals("/download/Corridor.apk") && apk != null) {
            send(out, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
        } else if (method.equals("POST") && path.equals("/api/crash")) {
            try {
                Object reports = Json.object(body).get("reports");
                if (!(reports instanceof List)) throw new IllegalArgumentException();
                synchronized (this) { for (Object r : (List<?>) reports) crashReports.add(castMap(r)); }
                reply(out, 200, "{\"ok\":true}");
            } catch (RuntimeException e) { reply(out, 400, Json.write(Json.obj("error", "reports is missing"))); }
        } else {
            reply(out, 404, Json.write(Json.obj("error", "not found")));
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object o) { return (Map<String, Object>) o; }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    private static void reply(OutputStream out, int code, String json) throws IOException {
        send(out, code, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(OutputStream out, int code, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    // ---- WebSocket endpoints ----

    /** The host's control socket: a login, then pings and auth_failed reports. */
    private void host(Conn c) throws IOException {
        Conn.Frame f = c.read();
        if (f == null || f.text == null) { c.close(1002); return; }
        Map<String, Object> login = Json.object(f.text);
        String id = Json.str(login, "device_id");
        if (removed.contains(id)) { c.close(4003); return; }
        Map<String, Object> d = devices.get(id);
        if (d == null || !Json.str(d, "secret").equals(Json.str(login, "secret"))) { c.close(4004); return; }
        Conn old = hosts.put(id, c);
        if (old != null) old.close(1000);
        c.sendText(Json.write(Json.obj("t", "welcome")));
        try {
            while ((f = c.read()) != null) {
                if (f.text == null) continue;
                Map<String, Object> m = Json.object(f.text);
                if (Json.str(m, "t").equals("auth_failed")) synchronized (this) { authFailures.add(Json.str(m, "sid")); }
            }
        } finally { hosts.remove(id, c); }
    }

    private static final class Session {
        final Conn viewer;
        final String ticket;
        final List<Conn.Frame> early = new ArrayList<>();
        Conn host;
        Session(Conn viewer, String ticket) { this.viewer = viewer; this.ticket = ticket; }
    }

    /** A viewer asks for a device: the host is told "incoming" and the two are relayed. */
    private void view(Conn c, Map<String, String> p, String ip) throws IOException {
        Conn control = hosts.get(p.getOrDefault("device", ""));
        if (control == null) { c.sendText(Json.write(Json.obj("t", "refused", "reason", "offline"))); c.close(1000); return; }
        String sid = token(), ticket = token();
        Session s = new Session(c, ticket);
        sessions.put(sid, s);
        c.sendText(Json.write(Json.obj("t", "session", "sid", sid)));
        control.sendText(Json.write(Json.obj("t", "incoming", "sid", sid, "ticket", ticket,
                "viewer_name", p.getOrDefault("name", ""), "viewer_user", p.getOrDefault("user", ""), "viewer_ip", ip)));
        try {
            for (Conn.Frame f; (f = c.read()) != null; ) {
                Conn h;
                synchronized (s) { h = s.host; if (h == null) { s.early.add(f); continue; } }
                h.forward(f);
            }
        } finally {
            sessions.remove(sid);
            Conn h;
            synchronized (s) { h = s.host; }
            if (h != null) h.close(1000);
        }
    }

    /** The host's side of a session, joined by sid and ticket. */
    private void session(Conn c, Map<String, String> p) throws IOException {
        Session s = sessions.get(p.getOrDefault("sid", ""));
        if (s == null || !s.ticket.equals(p.get("ticket"))) { c.close(4404); return; }
        synchronized (s) {
            if (s.host != null) { c.close(4409); return; }
            for (Conn.Frame f : s.early) c.forward(f);
            s.early.clear();
            s.host = c;
        }
        try { for (Conn.Frame f; (f = c.read()) != null; ) s.viewer.forward(f); }
        finally { s.viewer.close(1000); }
    }

    private static final class Meeting {
        final Conn host;
        final String code, idPub, title;
        final Map<String, Conn> attendees = new LinkedHashMap<>();
        final Set<String> admitted = new HashSet<>();
        Meeting(Conn host, String code, String idPub, String title) { this.host = host; this.code = code; this.idPub = idPub; this.title = title; }
    }

    private void meetHost(Conn c) throws IOException {
        Conn.Frame f = c.read();
        if (f == null || f.text == null) return;
        Map<String, Object> start = Json.object(f.text);
        Map<String, Object> d = devices.get(Json.str(start, "device_id"));
        if (!"start".equals(Json.str(start, "t")) || d == null || !Json.str(d, "secret").equals(Json.str(start, "secret"))) {
            c.close(4004);
            return;
        }
        String code;
        do code = String.format("%06d", random.nextInt(1_000_000)); while (meetings.containsKey(code));
        Meeting m = new Meeting(c, code, Json.str(start, "id_pub"), Json.str(start, "title"));
        meetings.put(code, m);
        c.sendText(Json.write(Json.obj("t", "started", "code", code)));
        try {
            while ((f = c.read()) != null) {
                if (f.bytes != null) {
                    List<Conn> to = new ArrayList<>();
                    synchronized (m) { for (String aid : m.admitted) to.add(m.attendees.get(aid)); }
                    for (Conn a : to) a.forward(f);
                    continue;
                }
                Map<String, Object> msg = Json.object(f.text);
                String t = Json.str(msg, "t"), aid = Json.str(msg, "aid");
                Conn a;
                synchronized (m) { a = m.attendees.get(aid); }
                if (t.equals("end")) break;
                if (a == null) continue;
                if (t.equals("admit")) {
                    synchronized (m) { m.admitted.add(aid); }
                    msg.put("t", "admitted");
                    a.sendText(Json.write(msg));
                } else if (t.equals("remove")) {
                    a.sendText(Json.write(Json.obj("t", "removed")));
                    a.close(1000);
                }
            }
        } finally {
            meetings.remove(code);
            List<Conn> all;
            synchronized (m) { all = new ArrayList<>(m.attendees.values()); }
            for (Conn a : all) { a.sendText(Json.write(Json.obj("t", "ended"))); a.close(1000); }
            c.close(1000);
        }
    }

    /** An attendee joins by code, knocks, and once admitted sends channel frames to the host. */
    private void meetJoin(Conn c, Map<String, String> p) throws IOException {
        Meeting m = meetings.get(p.getOrDefault("code", ""));
        if (m == null) { c.sendText(Json.write(Json.obj("t", "ended"))); c.close(4404); return; }
        String aid = token();
        synchronized (m) { m.attendees.put(aid, c); }
        c.sendText(Json.write(Json.obj("t", "meeting", "aid", aid, "title", m.title, "id_pub", m.idPub)));
        try {
            for (Conn.Frame f; (f = c.read()) != null; ) {
                if (f.text == null) continue;
                Map<String, Object> msg = Json.object(f.text);
                String t = Json.str(msg, "t");
                if (t.equals("knock")) m.host.sendText(Json.write(Json.obj("t", "knock", "aid", aid,
                        "name", Json.str(msg, "name"), "eph", Json.str(msg, "eph"))));
                else if (t.equals("send")) m.host.sendText(Json.write(Json.obj("t", "from", "aid", aid, "c", Json.str(msg, "c"))));
                else if (t.equals("need_key")) m.host.sendText(Json.write(Json.obj("t", "need_key", "aid", aid)));
            }
        } finally {
            boolean was;
            synchronized (m) { was = m.attendees.remove(aid) != null; m.admitted.remove(aid); }
            if (was) m.host.sendText(Json.write(Json.obj("t", "left", "aid", aid)));
        }
    }

    private String token() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** One server-side WebSocket: frames read unmasked, written unmasked, a close code on close. */
    static final class Conn {
        static final class Frame {
            final String text;
            final byte[] bytes;
            Frame(String text, byte[] bytes) { this.text = text; this.bytes = bytes; }
        }

        private final Socket socket;
        private final DataInputStream in;
        private final OutputStream out;
        private volatile boolean closed;

        Conn(Socket socket, InputStream in, OutputStream out) {
            this.socket = socket;
            this.in = new DataInputStream(in);
            this.out = out;
        }

        /** The next text or binary message, or null once the peer closed. */
        Frame read() throws IOException {
            ByteArrayOutputStream msg = new ByteArrayOutputStream();
            int type = -1;
            try {
                for (;;) {
                    int b0 = in.readUnsignedByte(), b1 = in.readUnsignedByte();
                    long len = b1 & 0x7f;
                    if (len == 126) len = in.readUnsignedShort();
                    else if (len == 127) len = in.readLong();
                    byte[] mask = new byte[4];
                    if ((b1 & 0x80) != 0) in.readFully(mask);
                    byte[] data = new byte[(int) len];
                    in.readFully(data);
                    for (int i = 0; i < data.length; i++) data[i] ^= mask[i & 3];
                    int op = b0 & 0x0f;
                    if (op == 8) { close(1000); return null; }
                    if (op == 9) { write(10, data); continue; }
                    if (op == 10) continue;
                    if (op != 0) type = op;
                    msg.write(data);
                    if ((b0 & 0x80) != 0) break;
                }
            } catch (IOException e) {
                closed = true;
                return null;
            }
            return type == 1 ? new Frame(msg.toString(StandardCharsets.UTF_8), null) : new Frame(null, msg.toByteArray());
        }

        void forward(Frame f) throws IOException {
            if (f.text != null) sendText(f.text); else sendBinary(f.bytes);
        }

        void sendText(String s) throws IOException { write(1, s.getBytes(StandardCharsets.UTF_8)); }
        void sendBinary(byte[] b) throws IOException { write(2, b); }

        private synchronized void write(int op, byte[] data) throws IOException {
            if (closed && op != 8) throw new IOException("closed");
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            f.write(0x80 | op);
            if (data.length < 126) f.write(data.length);
            else if (data.length < 65536) { f.write(126); f.write(data.length >> 8); f.write(data.length); }
            else { f.write(127); for (int i = 7; i >= 0; i--) f.write((int) ((long) data.length >> (8 * i))); }
            f.write(data);
            out.write(f.toByteArray());
            out.flush();
        }

        /** Sends a close frame with the code, then drops the TCP connection. */
        void close(int code) {
            synchronized (this) {
                if (closed) return;
                try { write(8, new byte[]{(byte) (code >> 8), (byte) code}); } catch (IOException ignored) { }
                closed = true;
            }
            try { socket.shutdownOutput(); } catch (IOException ignored) { }
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        if (args.length > 3) s.offerUpdate(new File(args[1]), Long.parseLong(args[2]), args[3]);
        System.out.println("Corridor stand-in server on " + s.url());
        Thread.currentThread().join();
    }
}
