/*
 * Runs one hosted meeting over a relay WebSocket, from the start handshake through the lobby,
 * admission, the broadcast of sealed media and the handling of attendee messages until it ends. A
 * reader thread started by start() runs the handshake and then hands each relay message to
 * onServer, which may add knocks to the lobby, drop people who left, or open and act on an
 * attendee's channel frame. UI calls such as admit, remove, giveControl and sendChat are queued by
 * later() onto the single outbox thread. The lobby, people and controller state are guarded by the
 * object's own lock, while every socket write is serialized on sendLock. Once run() ends, the
 * outbox is shut down and any later queued work is dropped.
 */
package app.corridor.viewer.core;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * The host side of a meeting: holds the WebSocket to the relay{@code /ws/meet/host}, keeps the people
 * waiting in the lobby, runs a secure channel to each admitted person, broadcasts the encoded video and
 * audio sealed with one group key, and handles chat, raised hands and the input of the one person who
 * has control.
 *
 * <p>Admission, removal, control changes and outgoing chat are queued onto a single {@code out} thread,
 * so they run one after another.
 */
public final class MeetingLink {

    /**
     * Called from the reader thread and from the outbox thread, never from one fixed thread.
     */
    public interface Listener {
        void changed();                              // lobby / people / hand / control / chat
        void chat(String who, String text, boolean presenter);
        void notice(String text);                     // e.g. someone is waiting, for the taskbar
        void ended(String reason);
    }

    // Broadcast frame types.
    static final byte T_JSON = 1, T_H264 = 4, T_AUDIO = 5;
    /**
     * One of these is written as a plain byte in front of each sealed binary frame: FLAG_KEY for
     * key video frames, FLAG_VIDEO for other video, and FLAG_ALWAYS for JSON and audio.
     */
    static final int FLAG_ALWAYS = 0x00, FLAG_VIDEO = 0x01, FLAG_KEY = 0x02;
    /**
     * Chat longer than this many chars is cut to its first 2000, both for our own chat and for
     * chat relayed from attendees.
     */
    static final int CHAT_LIMIT = 2000;

    final HostLink link;
    final String title;
    final Listener listener;

    /**
     * The group key, filled with 32 random bytes per instance; every admitted person is sent this
     * same key, and sealer uses it for all broadcasts.
     */
    private final byte[] key = new byte[32];
    private final CorridorCrypto.BroadcastSealer sealer;
    /**
     * Video sequence counter, incremented under the object lock in video().
     */
    private long seq;

    /**
     * Held around every write, pings included, so that a text and a binary send never interleave,
     * and sealing plus sending stay in one order.
     */
    private final Object sendLock = new Object();
    private volatile WebSocketClient ws;
    /**
     * Insertion order is kept, so describe() lists people in arrival order and admitAll() admits
     * them in that order.
     */
    private final LinkedHashMap<String, Attendee> lobby = new LinkedHashMap<>();
    private final LinkedHashMap<String, Attendee> people = new LinkedHashMap<>();
    /** The aids whose admission is deriving keys, out of the lobby but not yet among people. */
    private final java.util.Set<String> admitting = new java.util.HashSet<>();
    /**
     * The aid of the person with input control, or null when nobody has it; only people members
     * are ever set here.
     */
    private volatile String controller;
    private volatile boolean admitEveryone;
    private volatile String code = "";
    /**
     * Moves from "starting" to "live" after the relay's reply and to "ended" in run()'s finally
     * block; broadcast and pingLoop act only while it is "live".
     */
    private volatile String state = "starting";
    private volatile String endedReason = "";
    /**
     * Set by end() so that run() keeps "You ended the meeting." instead of overwriting it with a
     * drop or error reason.
     */
    private volatile boolean ending;

    /**
     * A daemon single thread, so queued tasks run strictly one after another and never keep the
     * JVM alive.
     */
    private final ExecutorService outbox = Executors.newSingleThreadExecutor(r -> {
        final Thread t = new Thread(r, "corridor-meeting-out");
        t.setDaemon(true);
        return t;
    });

    public MeetingLink(HostLink link, String title, Listener listener) {
        this.link = link;
        this.title = title == null ? "" : title;
        this.listener = listener;
        // A fresh key per meeting means frames from an earlier meeting can't be opened with this
        // one's key.
        new SecureRandom().nextBytes(key);
        this.sealer = new CorridorCrypto.BroadcastSealer(key);
    }

    /** Open the meeting: reach the relay, start the meeting, and wait for people. */
    public void start() {
        final Thread t = new Thread(this::run, "corridor-meeting");
        t.setDaemon(true);
        t.start();
    }

    private void run() {
        String endReason = "The meeting ended.";
        try {
            final String relay = link.server.replaceFirst("^http", "ws") + "/ws/meet/host";
            final WebSocketClient client = WebSocketClient.connect(relay, 15000);
            ws = client;

            final Map<String, Object> start = Json.obj("t", "start",
                    "device_id", link.deviceId(),
                    "secret", link.platform.load("device_secret"),
                    "id_pub", CorridorCrypto.b64e(link.identityRaw),
                    "title", title);
            client.sendText(Json.write(start));
            // Only the start reply is waited on with the 15000 ms limit; the live loop below reads
            // with timeout 0.
            client.setReadTimeout(15000);
            final WebSocketClient.Message reply = client.receive();
            // The first reply must be a text frame whose "t" is "started"; anything else, or a
            // closed socket, fails the start with an IOException.
            if (reply == null || reply.text == null || !"started".equals(Json.str(Json.object(reply.text), "t")))
                throw new IOException("the server didn't start the meeting");
            code = Json.str(Json.object(reply.text), "code");
            client.setReadTimeout(0);
            state = "live";
            listener.changed();

            // The ping loop is started only after the state becomes "live", since it exits at once
            // otherwise.
            final Thread ping = new Thread(() -> pingLoop(client), "corridor-meeting-ping");
            ping.setDaemon(true);
            ping.start();

            for (;;) {
                final WebSocketClient.Message m = client.receive();
                // A null message ends the read loop; unless end() was called, the reason becomes a
                // dropped connection.
                if (m == null) break;
                if (m.text != null) onServer(Json.object(m.text));
            }
            if (!ending) endedReason = "The meeting connection dropped.";
        } catch (IOException | RuntimeException e) {
            if (!ending) endedReason = "Couldn't keep the meeting going: " + e.getMessage();
        } finally {
            state = "ended";
            final WebSocketClient c = ws;
            if (c != null) c.close();
            // After shutdown, later() catches the RejectedExecutionException, so UI calls made
            // after the end do nothing.
            outbox.shutdown();
            // endReason is the fallback, used only when no reason was recorded.
            listener.ended(endedReason.isEmpty() ? endReason : endedReason);
            listener.changed();
        }
    }

    private void pingLoop(WebSocketClient client) {
        // Sends a ping every 25000 ms while live, and stops on interrupt or on the first failed
        // send.
        while ("live".equals(state)) {
            try {
                Thread.sleep(25000L);
                synchronized (sendLock) { client.sendText("{\"t\":\"ping\"}"); }
            } catch (InterruptedException e) {
                return;
            } catch (IOException e) {
                return;
            }
        }
    }

    /** End the meeting from our side: tell the relay, then close. */
    public void end() {
        ending = true;
        endedReason = "You ended the meeting.";
        // Queued rather than sent directly, so the "end" message follows any admissions or chat
        // already waiting in the outbox.
        later(() -> {
            sendText(Json.obj("t", "end"));
            final WebSocketClient c = ws;
            if (c != null) c.close();
        });
    }

    // ----- the out thread -----

    private void later(Runnable r) {
        try {
            outbox.execute(() -> {
                // Catching here keeps one failing task from disturbing the tasks queued behind it.
                try { r.run(); } catch (RuntimeException ignored) { }
            });
        } catch (RejectedExecutionException ignored) {
            // after the meeting has ended; nothing more to send
        }
    }

    private void sendText(Map<String, Object> msg) {
        final WebSocketClient c = ws;
        if (c == null) return;
        try {
            synchronized (sendLock) { c.sendText(Json.write(msg)); }
        } catch (IOException ignored) {
        }
    }

    /** Seal one frame for the group and send it to the relay, which fans it out. */
    void broadcast(byte[] body, int flag) {
        final WebSocketClient c = ws;
        // Frames are dropped before the relay has started the meeting and after it has ended.
        if (c == null || !"live".equals(state)) return;
        try {
            synchronized (sendLock) {
                final byte[] sealed = sealer.seal(body);
                // Only the body is sealed; the flag byte goes in front in the clear.
                c.sendBinary(CorridorCrypto.concat(new byte[]{(byte) flag}, sealed));
            }
        } catch (IOException | GeneralSecurityException ignored) {
        }
    }

    void broadcastJson(Map<String, Object> ctrl) { broadcast(json(ctrl), FLAG_ALWAYS); }

    /**
     * A control frame is the T_JSON byte followed by the UTF-8 JSON text; fromAttendee expects the
     * same layout in the other direction.
     */
    private static byte[] json(Map<String, Object> ctrl) {
        return CorridorCrypto.concat(new byte[]{T_JSON}, Json.write(ctrl).getBytes(StandardCharsets.UTF_8));
    }

    // ----- outbound media -----

    /** One encoded video frame from the capture layer. */
    public void video(final byte[] au, final boolean key, final int w, final int h) {
        // Nothing is sealed or sent while people is empty.
        if (!watched()) return;
        final long s;
        // The increment runs under the object lock, so two capture callers never get the same
        // number; only the low 32 bits are written.
        synchronized (this) { s = ++seq; }
        // The two crop fields are left at -1.
        final byte[] header = ByteBuffer.allocate(14).put(T_H264).putInt((int) s)
                .putShort((short) w).putShort((short) h)
                .putShort((short) -1).putShort((short) -1).put((byte) (key ? 1 : 0)).array();
        // The 14-byte header above holds the type (1), seq (4), width and height (2 each), the two
        // crop fields (2 each) and the key flag (1).
        broadcast(CorridorCrypto.concat(header, au), key ? FLAG_KEY : FLAG_VIDEO);
    }

    private final long[] audioSeq = new long[2];

    /** One audio packet for the given track. */
    public void audio(final int track, final byte[] pcm) {
        if (!watched()) return;
        // track & 1 picks one of two counters; track 3 uses counter 1, for example, while the byte
        // written into the packet is still 3.
        final long s = ++audioSeq[track & 1];
        // The packet is the type byte, the track byte and a 4-byte sequence, followed by the raw
        // pcm bytes from offset 6.
        final byte[] packet = new byte[6 + pcm.length];
        ByteBuffer.wrap(packet).put(T_AUDIO).put((byte) track).putInt((int) s);
        System.arraycopy(pcm, 0, packet, 6, pcm.length);
        broadcast(packet, FLAG_ALWAYS);
    }

    /** True while anyone is in the meeting; video and audio are dropped otherwise. */
    public synchronized boolean watched() { return !people.isEmpty(); }

    // ----- admission -----

    public void admit(final String aid) { later(() -> doAdmit(aid)); }

    public void admitAll() {
        later(() -> {
            final List<String> waiting;
            // The aids are copied under the lock because doAdmit removes entries from lobby while
            // the loop runs.
            synchronized (this) { waiting = new ArrayList<>(lobby.keySet()); }
            for (final String aid : waiting) doAdmit(aid);
        });
    }

    public void setAdmitEveryone(boolean on) {
        // The flag is set before draining the lobby, so knocks that arrive later are admitted in
        // onServer without waiting.
        admitEveryone = on;
        if (on) admitAll();
        listener.changed();
    }

    private void doAdmit(final String aid) {
        final Attendee a;
        // Removing before any work makes a repeat admit of the same aid a no-op, and one that is
        // already admitted can't be keyed twice.
        synchronized (this) { a = lobby.remove(aid); if (a != null) admitting.add(aid); }
        if (a == null) return;
        try {
            // Our ephemeral; derive a channel with this attendee.
            final KeyPair eph = CorridorCrypto.newKeyPair();
            // A new ephemeral pair is made for each attendee, so every channel has its own secret.
            final byte[] hostEph = CorridorCrypto.publicRaw((ECPublicKey) eph.getPublic());
            final byte[] guestEph = CorridorCrypto.b64d(a.eph);
            final byte[] shared = CorridorCrypto.ecdh(eph.getPrivate(),
                    CorridorCrypto.publicFromRaw(guestEph, ((ECPublicKey) eph.getPublic()).getParams()));
            // The channel keys are bound to the meeting code, the aid and both raw public keys;
            // keys[0] and keys[1] are passed to Channel in that order.
            final byte[][] keys = CorridorCrypto.deriveMeetingKeys(shared, code, aid, hostEph, guestEph);
            a.chan = new CorridorCrypto.Channel(keys[0], keys[1]);
            // Signs our ephemeral followed by theirs with the host identity key, tying this
            // exchange to that identity.
            final byte[] sig = CorridorCrypto.signHello(link.identity.getPrivate(),
                    CorridorCrypto.meetingSigId(code, aid), CorridorCrypto.concat(hostEph, guestEph));
            // The group key goes in this first frame, sealed to this attendee's channel; every admitted
            // person gets the same key.
            final byte[] keyFrame = a.chan.seal(json(Json.obj("t", "key",
                    "k", CorridorCrypto.b64e(key), "title", title, "presenter", link.platform.hostname(),
                    "control", controller, "audio", speaking)));
            // The person is added only after every crypto step has succeeded, and only if they
            // haven't left meanwhile; if a step fails, the attendee is in neither map and the
            // relay is told to remove them.
            synchronized (this) { if (!admitting.remove(aid)) return; people.put(aid, a); }
            sendText(Json.obj("t", "admit", "aid", aid,
                    "eph", CorridorCrypto.b64e(hostEph), "sig", CorridorCrypto.b64e(sig),
                    "c", CorridorCrypto.b64e(keyFrame)));
            // A keyframe is asked for so the newcomer gets a frame to start decoding from.
            link.platform.requestKeyframe();
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            synchronized (this) { admitting.remove(aid); }
            sendText(Json.obj("t", "remove", "aid", aid));
        }
        listener.changed();
    }

    public void remove(final String aid) {
        later(() -> {
            final boolean hadControl;
            synchronized (this) {
                lobby.remove(aid);
                // Control is counted as lost only if the aid was an admitted person and also the
                // controller.
                hadControl = people.remove(aid) != null && aid.equals(controller);
            }
            // Clearing control broadcasts a null controller and makes the platform let go of any
            // held input.
            if (hadControl) doGiveControl(null);
            sendText(Json.obj("t", "remove", "aid", aid));
            listener.changed();
        });
    }

    public void giveControl(final String aid) { later(() -> doGiveControl(aid)); }

    private void doGiveControl(final String aid) {
        final String name;
        synchronized (this) {
            if (aid != null) {
                final Attendee a = people.get(aid);
                // An aid that isn't among people leaves control unchanged and sends nothing.
                if (a == null) return;
                name = a.name;
            } else name = null;
        }
        // A release is sent whenever control moves to a different aid or to null; giving control
        // to the current holder again sends none.
        if (controller != null && !controller.equals(aid))
            link.platform.input(Json.obj("t", "release_all"));   // the previous controller's held input is let go
        controller = aid;
        broadcastJson(Json.obj("t", "control", "aid", aid, "name", name));
        listener.changed();
    }

    public void lowerHand(final String aid) {
        later(() -> {
            final Attendee a;
            synchronized (this) { a = people.get(aid); }
            // Nothing is broadcast if the hand is already down or the person has gone.
            if (a != null && a.hand) {
                a.hand = false;
                broadcastJson(Json.obj("t", "hand", "aid", aid, "name", a.name, "up", false));
                listener.changed();
            }
        });
    }

    // ----- our own chat and audio toggle, sent to the relay -----

    public void sendChat(String text) {
        final String t = text == null ? "" : text.trim();
        if (t.isEmpty()) return;
        final String capped = t.length() > CHAT_LIMIT ? t.substring(0, CHAT_LIMIT) : t;
        later(() -> broadcastJson(Json.obj("t", "chat", "name", link.platform.hostname(),
                "text", capped, "presenter", true)));
        // The local chat is shown at once, while the broadcast waits in the outbox queue.
        listener.chat("You", capped, true);
    }

    private volatile boolean speaking;

    public void audioOn(boolean on) {
        // doAdmit also reads this value, so newcomers learn the current audio state in their key
        // frame.
        speaking = on;
        later(() -> broadcastJson(Json.obj("t", "audio", "on", on)));
    }

    // ----- reading the relay -----

    void onServer(Map<String, Object> m) {
        final String t = Json.str(m, "t");
        // The knock's aid, name and eph are kept until admission; a second knock with the same aid
        // replaces the first.
        if (t.equals("knock")) {
            final Attendee a = new Attendee(Json.str(m, "aid"), Json.str(m, "name"), Json.str(m, "eph"));
            synchronized (this) { lobby.put(a.aid, a); }
            // With admit-everyone on, the admission runs right here on the reader thread instead
            // of the outbox.
            if (admitEveryone) doAdmit(a.aid);
            else {
                listener.notice(a.name + " is waiting to join your meeting.");
                listener.changed();
            }
        } else if (t.equals("left")) {
            // Handled like remove() except that the relay is not told, since it reported the
            // departure.
            final String aid = Json.str(m, "aid");
            final boolean hadControl;
            synchronized (this) {
                lobby.remove(aid);
                admitting.remove(aid);
                hadControl = people.remove(aid) != null && aid.equals(controller);
            }
            if (hadControl) doGiveControl(null);
            listener.changed();
        } else if (t.equals("need_key")) {
            link.platform.requestKeyframe();
        } else if (t.equals("from")) {
            fromAttendee(Json.str(m, "aid"), Json.str(m, "c"));
        }
    }

    private void fromAttendee(final String aid, final String cipher) {
        final Attendee a;
        synchronized (this) { a = people.get(aid); }
        // Frames are only taken from admitted people whose channel is set; lobby members and
        // unknown aids are ignored.
        if (a == null || a.chan == null) return;
        final Map<String, Object> ctrl;
        try {
            final byte[] frame = a.chan.open(CorridorCrypto.b64d(cipher));
            // Only T_JSON frames are accepted from attendees; an empty frame or any other type is
            // dropped.
            if (frame.length == 0 || frame[0] != T_JSON) return;
            ctrl = Json.object(new String(frame, 1, frame.length - 1, StandardCharsets.UTF_8));
        } catch (GeneralSecurityException | RuntimeException e) {
            return;                                  // a bad packet, not a dead meeting
        }
        final String t = Json.str(ctrl, "t");
        switch (t) {
            case "chat":
                final String text = Json.str(ctrl, "text").trim();
                if (text.isEmpty()) break;
                final String shown = text.length() > CHAT_LIMIT ? text.substring(0, CHAT_LIMIT) : text;
                // Relayed attendee chat carries no presenter field, while our own carries
                // presenter true.
                broadcastJson(Json.obj("t", "chat", "name", a.name, "text", shown));
                listener.chat(a.name, shown, false);
                break;
            case "hand":
                // Anything other than a Boolean true for "up" counts as lowering the hand.
                a.hand = Boolean.TRUE.equals(ctrl.get("up"));
                broadcastJson(Json.obj("t", "hand", "aid", aid, "name", a.name, "up", a.hand));
                if (a.hand) listener.notice(a.name + " raised their hand.");
                listener.changed();
                break;
            case "keyframe":
                link.platform.requestKeyframe();
                break;
            case "global": case "mouse": case "wheel": case "key": case "text": case "release_all":
                // Only the person with control moves anything, and only while the platform offers and
                // allows input control.
                if (aid.equals(controller) && link.platform.controlAvailable() && link.platform.controlAllowed())
                    link.platform.input(ctrl);
                break;
            default:
                break;
        }
    }

    // ----- reading back, for the taskbar -----

    public synchronized Map<String, Object> describe() {
        final List<Object> lob = new ArrayList<>();
        final List<Object> ppl = new ArrayList<>();
        for (final Attendee a : lobby.values()) lob.add(Json.obj("aid", a.aid, "name", a.name));
        for (final Attendee a : people.values())
            ppl.add(Json.obj("aid", a.aid, "name", a.name, "hand", a.hand, "control", a.aid.equals(controller)));
        // Built under the lock, so the lobby, people and control flags all come from one
        // consistent moment.
        return Json.obj("state", state, "code", code, "link", joinLink(), "ended", endedReason,
                "lobby", lob, "people", ppl, "admitEveryone", admitEveryone, "control", controller);
    }

    public String state() { return state; }
    public String code() { return code; }
    public String endedReason() { return endedReason; }

    /** The link to send people; the fragment carries our fingerprint. */
    public String joinLink() {
        // Empty until the relay has given us a code.
        return code.isEmpty() ? "" : link.server + "/m/" + code + "#fp=" + link.fingerprint();
    }

    String controller() { return controller; }          // test hook
    Map<String, Attendee> lobbyForTest() { return lobby; }

    static final class Attendee {
        final String aid;
        final String name;
        /**
         * The attendee's ephemeral public key, base64 as received in the knock, which doAdmit
         * decodes.
         */
        final String eph;
        boolean hand;
        /**
         * Null until doAdmit succeeds; fromAttendee ignores frames while it is null.
         */
        CorridorCrypto.Channel chan;

        Attendee(String aid, String name, String eph) {
            this.aid = aid;
            this.name = name;
            this.eph = eph;
        }
    }
}
