/*
 * STAND-IN for a meeting attendee (the browser side of a Corridor meeting), which can't be had
 * here. It joins by code, knocks with an ephemeral key, checks the presenter's signature on the
 * admission against the identity key the relay names, opens the group key from the first channel
 * frame, then reads the sealed broadcasts (JSON, H.264 and audio) and sends chat, a raised hand and
 * input over its own channel.
 */
package app.corridor.viewer.stubs;

import app.corridor.viewer.core.CorridorCrypto;
import app.corridor.viewer.core.Json;
import app.corridor.viewer.core.WebSocketClient;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class StubAttendee implements AutoCloseable {
    static final byte T_JSON = 1, T_H264 = 4, T_AUDIO = 5;

    private final WebSocketClient ws;
    private final String code;
    private final KeyPair eph;
    private final Inbox messages = new Inbox();
    private volatile CorridorCrypto.Channel chan;
    private volatile byte[] groupKey;
    public volatile String aid = "", fingerprint = "";
    public volatile boolean signatureOk;
    public final List<byte[]> video = new ArrayList<>(), audio = new ArrayList<>();

    private StubAttendee(WebSocketClient ws, String code) throws GeneralSecurityException {
        this.ws = ws;
        this.code = code;
        this.eph = CorridorCrypto.newKeyPair();
    }

    /** Joins the meeting with this code and knocks under the name. */
    public static StubAttendee knock(String server, String code, String name) throws Exception {
        WebSocketClient ws = WebSocketClient.connect(server.replaceFirst("^http", "ws") + "/ws/meet/join?code="
                + URLEncoder.encode(code, "UTF-8"), 15000);
        StubAttendee a = new StubAttendee(ws, code);
        ws.sendText(Json.write(Json.obj("t", "knock", "name", name, "eph", CorridorCrypto.b64e(a.ephRaw()))));
        Thread t = new Thread(a::read, "stub-attendee");
        t.setDaemon(true);
        t.start();
        return a;
    }

    private byte[] ephRaw() { return CorridorCrypto.publicRaw((ECPublicKey) eph.getPublic()); }

    private volatile byte[] idPub;

    private void read() {
        try {
            for (WebSocketClient.Message m; (m = ws.receive()) != null; ) {
                if (m.text != null) {
                    Map<String, Object> msg = Json.object(m.text);
                    String t = Json.str(msg, "t");
                    if (t.equals("meeting")) {
                        aid = Json.str(msg, "aid");
                        idPub = CorridorCrypto.b64d(Json.str(msg, "id_pub"));
                        fingerprint = CorridorCrypto.fingerprint(idPub);
                    } else if (t.equals("admitted")) admitted(msg);
                    messages.add(msg);
                } else if (groupKey != null) broadcast(m.bytes);
            }
        } catch (Exception e) {
            messages.add(Json.obj("t", "broken", "text", String.valueOf(e)));
        }
        messages.add(Json.obj("t", "closed"));
    }

    /** The presenter's answer: check its signature, derive this attendee's channel, take the group key. */
    private void admitted(Map<String, Object> msg) throws GeneralSecurityException {
        byte[] hostEph = CorridorCrypto.b64d(Json.str(msg, "eph")), mine = ephRaw();
        ECPublicKey own = (ECPublicKey) eph.getPublic();
        signatureOk = StubViewer.helloSigned(idPub, own.getParams(), CorridorCrypto.meetingSigId(code, aid), hostEph, mine, Json.str(msg, "sig"));
        byte[] z = CorridorCrypto.ecdh(eph.getPrivate(), CorridorCrypto.publicFromRaw(hostEph, own.getParams()));
        byte[][] keys = CorridorCrypto.deriveMeetingKeys(z, code, aid, hostEph, mine);
        chan = new CorridorCrypto.Channel(keys[1], keys[0]);
        byte[] first = chan.open(CorridorCrypto.b64d(Json.str(msg, "c")));
        Map<String, Object> key = Json.object(new String(first, 1, first.length - 1, StandardCharsets.UTF_8));
        groupKey = CorridorCrypto.b64d(Json.str(key, "k"));
        messages.add(key);
    }

    /** One sealed broadcast: a flag byte in the clear, then nonce ‖ AES-GCM of the body. */
    private void broadcast(byte[] b) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(groupKey, "AES"), new GCMParameterSpec(128, b, 1, 12));
        byte[] body = c.doFinal(b, 13, b.length - 13);
        if (body[0] == T_JSON) messages.add(Json.object(new String(body, 1, body.length - 1, StandardCharsets.UTF_8)));
        else if (body[0] == T_H264) synchronized (video) { video.add(body); }
        else if (body[0] == T_AUDIO) synchronized (audio) { audio.add(body); }
    }

    /** Waits for the next message of this type (others are kept), or null when none comes in time. */
    public Map<String, Object> await(String type, long ms) throws InterruptedException { return messages.await(type, ms); }

    /** A message over this attendee's channel: chat, hand, keyframe or an input op. */
    public void send(Map<String, Object> msg) throws Exception {
        byte[] body = CorridorCrypto.concat(new byte[]{T_JSON}, Json.write(msg).getBytes(StandardCharsets.UTF_8));
        sendRaw(CorridorCrypto.b64e(chan.seal(body)));
    }

    /** Any text as the channel frame, sealed or not. */
    public void sendRaw(String c) throws Exception { ws.sendText(Json.write(Json.obj("t", "send", "c", c))); }

    public int videoFrames() { synchronized (video) { return video.size(); } }

    @Override public void close() { ws.close(); }
}
