/*
 * STAND-IN for a Corridor viewer (the desktop side), which can't be had here. It asks the server
 * for a device by ID, checks the host's signed hello against the identity key and its fingerprint,
 * shows the same short code as the phone, proves the password or a swap link without sending it,
 * and then reads the sealed channel (JSON, video, audio and file frames) and sends input, chat,
 * clipboard, files and voice.
 */
package app.corridor.viewer.stubs;

import app.corridor.viewer.core.CorridorCrypto;
import app.corridor.viewer.core.Json;
import app.corridor.viewer.core.WebSocketClient;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class StubViewer implements AutoCloseable {
    static final byte T_JSON = 1, T_VIDEO = 4, T_AUDIO = 5, T_FILE = 6;

    private final WebSocketClient ws;
    private final String deviceId;
    private final KeyPair eph;
    private final Inbox messages = new Inbox();
    private volatile CorridorCrypto.Channel chan;
    private volatile byte[] challenge;
    public volatile String sid = "", sas = "", fingerprint = "";
    /** False when the host's signature didn't verify against its identity key. */
    public volatile boolean signatureOk;
    public final List<byte[]> video = new ArrayList<>(), audio = new ArrayList<>();
    private final ByteArrayOutputStream file = new ByteArrayOutputStream();

    private StubViewer(WebSocketClient ws, String deviceId) throws GeneralSecurityException {
        this.ws = ws;
        this.deviceId = deviceId;
        this.eph = CorridorCrypto.newKeyPair();
    }

    /** Asks the server for the device and sends this viewer's hello. */
    public static StubViewer connect(String server, String deviceId, String name, String user) throws Exception {
        String base = server.replaceFirst("^http", "ws");
        WebSocketClient ws = WebSocketClient.connect(base + "/ws/view?device=" + URLEncoder.encode(deviceId, "UTF-8")
                + "&name=" + URLEncoder.encode(name, "UTF-8") + "&user=" + URLEncoder.encode(user, "UTF-8"), 15000);
        StubViewer v = new StubViewer(ws, deviceId);
        ws.sendText(Json.write(Json.obj("t", "hello", "eph", CorridorCrypto.b64e(v.ephRaw()))));
        Thread t = new Thread(v::read, "stub-viewer");
        t.setDaemon(true);
        t.start();
        return v;
    }

    private byte[] ephRaw() { return CorridorCrypto.publicRaw((ECPublicKey) eph.getPublic()); }

    private void read() {
        try {
            for (WebSocketClient.Message m; (m = ws.receive()) != null; ) {
                if (m.text != null) {
                    Map<String, Object> msg = Json.object(m.text);
                    if (Json.str(msg, "t").equals("session")) sid = Json.str(msg, "sid");
                    if (Json.str(msg, "t").equals("hello")) hello(msg);
                    messages.add(msg);
                    continue;
                }
                byte[] f = chan.open(m.bytes);
                byte[] body = Arrays.copyOfRange(f, 1, f.length);
                if (f[0] == T_JSON) {
                    Map<String, Object> msg = Json.object(new String(body, StandardCharsets.UTF_8));
                    if (Json.str(msg, "t").equals("file")) synchronized (file) { file.reset(); }
                    messages.add(msg);
                } else if (f[0] == T_VIDEO) synchronized (video) { video.add(body); }
                else if (f[0] == T_AUDIO) synchronized (audio) { audio.add(body); }
                else if (f[0] == T_FILE) synchronized (file) { file.write(body); }
            }
        } catch (Exception e) {
            messages.add(Json.obj("t", "broken", "text", String.valueOf(e)));
        }
        messages.add(Json.obj("t", "closed", "code", ws.closeCode));
    }

    /** The host's hello: check its signature, derive the channel and the code both sides show. */
    private void hello(Map<String, Object> h) throws GeneralSecurityException {
        byte[] hostEph = CorridorCrypto.b64d(Json.str(h, "eph")), idPub = CorridorCrypto.b64d(Json.str(h, "id_pub"));
        byte[] mine = ephRaw();
        ECPublicKey params = (ECPublicKey) eph.getPublic();
        signatureOk = helloSigned(idPub, params.getParams(), sid, hostEph, mine, Json.str(h, "sig"));
        fingerprint = CorridorCrypto.fingerprint(idPub);
        byte[] shared = CorridorCrypto.ecdh(eph.getPrivate(), CorridorCrypto.publicFromRaw(hostEph, params.getParams()));
        byte[][] keys = CorridorCrypto.deriveKeys(shared, hostEph, sid, hostEph, mine);
        chan = new CorridorCrypto.Channel(keys[1], keys[0]);
        sas = CorridorCrypto.shortAuthString(hostEph, mine);
        challenge = CorridorCrypto.b64d(Json.str(h, "challenge"));
    }

    /** Whether the host's identity key signed this hello: both ephemeral keys under the signature id. */
    static boolean helloSigned(byte[] idPub, ECParameterSpec curve, String sigId, byte[] hostEph, byte[] mine, String sig) throws GeneralSecurityException {
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initVerify(CorridorCrypto.publicFromRaw(idPub, curve));
        s.update(CorridorCrypto.concat(CorridorCrypto.bytes("remotedesk/v1/hello|" + sigId + "|"), hostEph, mine));
        return s.verify(der(CorridorCrypto.b64d(sig)));
    }

    /** Raw r‖s to the DER form the JDK verifies. */
    private static byte[] der(byte[] raw) {
        byte[] r = new BigInteger(1, Arrays.copyOfRange(raw, 0, 32)).toByteArray();
        byte[] s = new BigInteger(1, Arrays.copyOfRange(raw, 32, 64)).toByteArray();
        return CorridorCrypto.concat(new byte[]{0x30, (byte) (4 + r.length + s.length), 0x02, (byte) r.length}, r,
                new byte[]{0x02, (byte) s.length}, s);
    }

    /** Waits for the next message of this type (others are kept), or null when none comes in time. */
    public Map<String, Object> await(String type, long ms) throws InterruptedException { return messages.await(type, ms); }

    private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    /** Proves the password: its verifier, salted by the device ID, keys an HMAC over the challenge. */
    public void login(String password) throws Exception {
        prove("password", CorridorCrypto.passwordVerifier(password, deviceId));
    }

    /** Proves a swap link (the token of this phone's switchLink) for the current 30-second step. */
    public void loginWithLink(String token) throws Exception {
        long step = System.currentTimeMillis() / 1000 / 30;
        prove("swap", hmac(CorridorCrypto.b64d(token), CorridorCrypto.bytes("remotedesk/v1/swap|" + step)));
    }

    private void prove(String kind, byte[] key) throws Exception {
        if (await("hello", 15000) == null) return; // refused: the reason waits in the messages
        byte[] proof = hmac(key, CorridorCrypto.concat(CorridorCrypto.bytes("corridor/v1/proof|" + sid + "|"), challenge));
        send(Json.obj("t", "auth", "kind", kind, "proof", CorridorCrypto.b64e(proof)));
    }

    public void send(Map<String, Object> msg) throws Exception {
        frame(T_JSON, Json.write(msg).getBytes(StandardCharsets.UTF_8));
    }

    private void frame(byte type, byte[] body) throws Exception {
        ws.sendBinary(chan.seal(CorridorCrypto.concat(new byte[]{type}, body)));
    }

    /** One Opus packet of the viewer's voice. */
    public void voice(byte[] opus) throws Exception { frame(T_AUDIO, opus); }

    /** Sends a file to the phone in chunks. */
    public void put(String name, byte[] data) throws Exception {
        send(Json.obj("t", "put", "name", name, "size", (long) data.length));
        for (int i = 0; i < data.length; i += 32 * 1024)
            frame(T_FILE, Arrays.copyOfRange(data, i, Math.min(data.length, i + 32 * 1024)));
        send(Json.obj("t", "put_end"));
    }

    /** Downloads a shared file by id; null when the phone refuses. */
    public byte[] get(String id, long ms) throws Exception {
        send(Json.obj("t", "get", "id", id));
        if (await("file_end", ms) == null) return null;
        synchronized (file) { return file.toByteArray(); }
    }

    public int videoFrames() { synchronized (video) { return video.size(); } }

    @Override public void close() { ws.close(); }
}
