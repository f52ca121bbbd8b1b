/*
 * One viewer's session with this host. run() joins the server's session relay with the offer's sid
 * and ticket, exchanges signed ephemeral P-256 keys with the viewer, opens one Channel, checks the
 * viewer's proof of a credential from HostLink.verifiers() (an HMAC over the session's challenge,
 * so the credential itself never crosses the wire), asks the user through Platform.approve with the
 * short authentication string, and then serves video, input, chat, clipboard, files, audio and
 * switch offers until either side ends. After the hello every frame is sealed: a type byte
 * (T_JSON, T_VIDEO, T_AUDIO, T_FILE) and its body.
 */
package app.corridor.viewer.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class HostSession {
    static final byte T_JSON = 1, T_VIDEO = 4, T_AUDIO = 5, T_FILE = 6;
    static final int FILE_CHUNK = 32 * 1024;

    final HostLink link;
    final String sid, ticket, viewerName, viewerUser, viewerIp;
    private final Object sendLock = new Object();
    private volatile WebSocketClient ws;
    private volatile CorridorCrypto.Channel chan;
    private volatile boolean live, ended;
    private HostLink.FileSink upload;

    public HostSession(HostLink link, String sid, String ticket, String viewerName, String viewerUser, String viewerIp) {
        this.link = link;
        this.sid = sid;
        this.ticket = ticket;
        this.viewerName = viewerName;
        this.viewerUser = viewerUser;
        this.viewerIp = viewerIp;
    }

    private WebSocketClient open() throws IOException {
        return WebSocketClient.connect(link.wsBase() + "/ws/session?sid=" + URLEncoder.encode(sid, "UTF-8")
                + "&ticket=" + URLEncoder.encode(ticket, "UTF-8"), 15000);
    }

    /** Tells the viewer, in the clear, that this host can't take them now. */
    public void refuseBusy() { refuse("busy"); }

    private void refuse(String reason) {
        try {
            WebSocketClient c = open();
            c.sendText(Json.write(Json.obj("t", "refused", "reason", reason)));
            c.close();
        } catch (IOException ignored) { }
    }

    public void run() {
        if (link.lockedOut(viewerIp)) { refuse("locked_out"); return; }
        HostLink.Platform p = link.platform;
        try {
            WebSocketClient c = open();
            ws = c;
            c.setReadTimeout(60000);
            WebSocketClient.Message hello = c.receive();
            if (hello == null || hello.text == null) return;
            Map<String, Object> vh = Json.object(hello.text);
            byte[] viewerEph = CorridorCrypto.b64d(Json.str(vh, "eph"));
            KeyPair eph = CorridorCrypto.newKeyPair();
            byte[] hostEph = CorridorCrypto.publicRaw((ECPublicKey) eph.getPublic());
            byte[] shared = CorridorCrypto.ecdh(eph.getPrivate(),
                    CorridorCrypto.publicFromRaw(viewerEph, ((ECPublicKey) eph.getPublic()).getParams()));
            byte[][] keys = CorridorCrypto.deriveKeys(shared, hostEph, sid, hostEph, viewerEph);
            byte[] challenge = new byte[32];
            link.random.nextBytes(challenge);
            byte[] sig = CorridorCrypto.signHello(link.identity.getPrivate(), sid, CorridorCrypto.concat(hostEph, viewerEph));
            String sas = CorridorCrypto.shortAuthString(hostEph, viewerEph);
            chan = new CorridorCrypto.Channel(keys[0], keys[1]);
            c.sendText(Json.write(Json.obj("t", "hello", "v", CorridorCrypto.PROTOCOL_VERSION,
                    "eph", CorridorCrypto.b64e(hostEph), "id_pub", CorridorCrypto.b64e(link.identityRaw),
                    "sig", CorridorCrypto.b64e(sig), "challenge", CorridorCrypto.b64e(challenge))));

            Map<String, Object> auth = nextJson(c);
            if (auth == null) return;
            String used = null;
            byte[] proof = CorridorCrypto.b64d(Json.str(auth, "proof"));
            for (Object[] v : link.verifiers()) {
                if (MessageDigest.isEqual(proof(( byte[]) v[1], sid, challenge), proof)) { used = (String) v[0]; break; }
            }
            if (used == null) {
                link.authFailed(sid, viewerIp);
                end("wrong_password");
                return;
            }
            link.used(used);
            if (!p.approve(viewerName, viewerUser, viewerIp, sas)) { end("declined"); return; }
            c.setReadTimeout(0);
            live = true;
            int[] size = p.screenSize();
            sendJson(Json.obj("t", "welcome", "name", p.hostname(), "width", size[0], "height", size[1]));
            refreshPerms();
            p.status("live", viewerName);
            if (p.videoReady()) p.startVideo(this::video);
            for (;;) {
                WebSocketClient.Message m = c.receive();
                if (m == null || m.bytes == null) break;
                byte[] frame = chan.open(m.bytes);
                if (frame.length > 0) onFrame(frame);
            }
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            // a broken or forged frame ends the session like a closed socket
        } finally {
            finish();
        }
    }

    /** HMAC-SHA256 keyed by the credential over the session id and the host's challenge. */
    public static byte[] proof(byte[] key, String sid, byte[] challenge) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(CorridorCrypto.concat(CorridorCrypto.bytes("corridor/v1/proof|" + sid + "|"), challenge));
        } catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
    }

    private Map<String, Object> nextJson(WebSocketClient c) throws IOException, GeneralSecurityException {
        WebSocketClient.Message m = c.receive();
        if (m == null || m.bytes == null) return null;
        byte[] f = chan.open(m.bytes);
        if (f.length == 0 || f[0] != T_JSON) return null;
        return Json.object(new String(f, 1, f.length - 1, StandardCharsets.UTF_8));
    }

    private void onFrame(byte[] f) throws IOException {
        HostLink.Platform p = link.platform;
        if (f[0] == T_AUDIO) {
            if (p.allowed("audio")) p.voice(Arrays.copyOfRange(f, 1, f.length));
            return;
        }
        if (f[0] == T_FILE) {
            HostLink.FileSink u = upload;
            if (u != null) u.write(f, 1, f.length - 1);
            return;
        }
        if (f[0] != T_JSON) return;
        Map<String, Object> m = Json.object(new String(f, 1, f.length - 1, StandardCharsets.UTF_8));
        String t = Json.str(m, "t");
        switch (t) {
            case "keyframe": p.requestKeyframe(); break;
            case "quality":
                Object q = m.get("q");
                if (q instanceof Number) p.videoQuality(((Number) q).doubleValue());
                break;
            case "global": case "mouse": case "wheel": case "key": case "text": case "release_all":
                if (p.controlAvailable() && p.controlAllowed()) p.input(m);
                break;
            case "chat": p.chat(viewerName, Json.str(m, "text")); break;
            case "clipboard": if (p.allowed("clipboard")) p.clipboard(Json.str(m, "text")); break;
            case "files":
                if (p.allowed("files")) sendJson(Json.obj("t", "files", "list", p.sharedFiles()));
                else sendJson(Json.obj("t", "error", "text", "Files are switched off on this phone."));
                break;
            case "get": sendFile(Json.str(m, "id")); break;
            case "put":
                if (!p.allowed("files")) { sendJson(Json.obj("t", "error", "text", "Files are switched off on this phone.")); break; }
                upload = p.receiveFile(Json.str(m, "name"), Json.num(m, "size", 0));
                break;
            case "put_end":
                if (upload != null) {
                    HostLink.FileSink u = upload; upload = null;
                    sendJson(Json.obj("t", "saved", "path", u.finish()));
                }
                break;
            case "put_abort": if (upload != null) { upload.abort(); upload = null; } break;
            case "talking": if (p.allowed("audio")) p.viewerTalking(Boolean.TRUE.equals(m.get("on"))); break;
            case "want_sound": if (p.allowed("audio")) p.viewerWantsSound(Boolean.TRUE.equals(m.get("on"))); break;
            case "switch": p.switchOffer(Json.str(m, "name"), Json.str(m, "device"), Json.str(m, "callback")); break;
            case "end": close(); break;
            default: break;
        }
    }

    private void sendFile(String id) throws IOException {
        HostLink.Platform p = link.platform;
        if (!p.allowed("files")) { sendJson(Json.obj("t", "error", "text", "Files are switched off on this phone.")); return; }
        try (InputStream in = p.openShared(id)) {
            sendJson(Json.obj("t", "file", "id", id));
            byte[] buf = new byte[FILE_CHUNK];
            int n;
            while ((n = in.read(buf)) > 0) send(T_FILE, Arrays.copyOf(buf, n));
            sendJson(Json.obj("t", "file_end", "id", id));
        } catch (IOException e) {
            sendJson(Json.obj("t", "error", "text", e.getMessage()));
        }
    }

    private void video(byte[] data, boolean key, int w, int h) {
        byte[] head = ByteBuffer.allocate(5).put((byte) (key ? 1 : 0)).putShort((short) w).putShort((short) h).array();
        try { send(T_VIDEO, CorridorCrypto.concat(head, data)); } catch (IOException ignored) { }
    }

    private void send(byte type, byte[] body) throws IOException {
        WebSocketClient c = ws;
        CorridorCrypto.Channel ch = chan;
        if (c == null || ch == null || ended) throw new IOException("the session is over");
        try {
            synchronized (sendLock) { c.sendBinary(ch.seal(CorridorCrypto.concat(new byte[]{type}, body))); }
        } catch (GeneralSecurityException e) { throw new IOException(e); }
    }

    private boolean sendJson(Map<String, Object> msg) {
        try { send(T_JSON, Json.write(msg).getBytes(StandardCharsets.UTF_8)); return true; }
        catch (IOException e) { return false; }
    }

    public void end(String reason) {
        sendJson(Json.obj("t", "end", "reason", reason));
        close();
    }

    private void close() {
        WebSocketClient c = ws;
        if (c != null) c.close();
    }

    private void finish() {
        ended = true;
        close();
        if (live) link.platform.stopVideo();
        if (upload != null) { upload.abort(); upload = null; }
    }

    public void refreshPerms() {
        HostLink.Platform p = link.platform;
        boolean audio = p.allowed("audio");
        sendJson(Json.obj("t", "perms", "files", p.allowed("files"), "clipboard", p.allowed("clipboard"),
                "audio", audio && p.audioAvailable(), "control", p.controlAvailable() && p.controlAllowed()));
        if (!audio) p.audioAllowed(false);
    }

    public void sendChat(String text) { sendJson(Json.obj("t", "chat", "text", text)); }

    public void declineSwitch() { sendJson(Json.obj("t", "switch_declined")); }

    public void sendAudio(int stream, byte[] opus) {
        if (!link.platform.allowed("audio")) return;
        try { send(T_AUDIO, CorridorCrypto.concat(new byte[]{(byte) stream}, opus)); } catch (IOException ignored) { }
    }

    public void audioState(boolean mic, boolean sound, String error) {
        sendJson(Json.obj("t", "audio", "mic", mic, "sound", sound, "error", error));
    }

    public boolean sendClipboard(String text) {
        if (!link.platform.allowed("clipboard")) return false;
        return sendJson(Json.obj("t", "clipboard", "text", text));
    }
}
