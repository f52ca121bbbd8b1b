/*
 * Runs the host side of a remote-desktop link. On a background thread it loads or creates an
 * elliptic-curve identity key pair and registers the device over HTTP when no device id is stored.
 * It then holds a control WebSocket to the server, reconnecting with growing delays. Each incoming
 * session offer gets its own thread, but runSession admits only one HostSession at a time and
 * refuses while a meeting is live. It issues the credentials a viewer may prove (an
 * eight-character one-time password and expiring link tokens whose keys roll every 30 seconds) and
 * counts failed attempts per viewer address. Calls from the app reach the live session through a
 * single-thread outbox, so they run in order off the caller's thread.
 */
package app.corridor.viewer.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.interfaces.ECPublicKey;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class HostLink {

    public interface Platform {
        boolean approve(String viewerName, String viewerUser, String viewerIp, String sas);
        int[] screenSize();
        boolean allowed(String permission);
        void videoQuality(double target);
        boolean controlAvailable();
        boolean audioAvailable();
        boolean controlAllowed();
        boolean videoReady();
        void startVideo(VideoSink sink);
        void stopVideo();
        void requestKeyframe();
        void input(Map<String, Object> event);
        void clipboard(String text);
        void audioAllowed(boolean allowed);
        void viewerTalking(boolean talking);
        void viewerWantsSound(boolean wants);
        void voice(byte[] opus);
        void chat(String from, String text);
        void switchOffer(String name, String device, String callback);
        List<Map<String, Object>> sharedFiles();
        InputStream openShared(String id) throws IOException;
        FileSink receiveFile(String name, long size) throws IOException;
        String hostname();
        String os();
        String version();
        String load(String key);
        void save(String key, String value);
        void message(String text);
        String recoveryKey();
        void status(String state, String detail);
    }

    public interface FileSink {
        void write(byte[] bytes, int offset, int length) throws IOException;
        String finish() throws IOException;
        void abort();
    }

    public interface VideoSink { void frame(byte[] jpeg, boolean key, int width, int height); }

    /**
     * Base URL with trailing slashes stripped by the constructor, so appended paths like
     * /api/devices/register never get a double slash.
     */
    final String server;
    final Platform platform;
    KeyPair identity;
    /**
     * Raw public key from CorridorCrypto.publicRaw, sent as id_pub on register and on every
     * control login, and the input to fingerprint(); null until run() loads the identity.
     */
    byte[] identityRaw;

    final java.security.SecureRandom random = new java.security.SecureRandom();
    /**
     * Password shown to the user; empty until newPassword succeeds, and reset to empty if deriving
     * its verifier fails.
     */
    private volatile String otp = "";
    /**
     * Null when there is no device id yet or derivation failed; run() makes a new password
     * whenever it finds this null.
     */
    private volatile byte[] otpVerifier;
    /**
     * Link token mapped to its creation time in milliseconds, guarded by this object's lock.
     */
    private final Map<String, Long> links = new HashMap<>();
    private static final long LINK_LIFETIME_MS = 12 * 60 * 60 * 1000L;
    static final int LOCKOUT_FAILURES = 5;
    static final long LOCKOUT_WINDOW_MS = 5 * 60 * 1000L;
    /**
     * Viewer address, or "?" when unknown, mapped to the times of failed attempts; pruned to the
     * lockout window on each lockedOut call.
     */
    private final Map<String, List<Long>> failures = new HashMap<>();
    /**
     * Keys roll every SWAP_STEP seconds and the last SWAP_STEPS_VALID steps are accepted, so a key
     * for step w works from the start of w to the end of w+2, 90 seconds in all.
     */
    private static final int SWAP_STEP = 30;
    private static final int SWAP_STEPS_VALID = 3;
    /**
     * Spent swap ids; each id includes its step number, so spending one never blocks the same link
     * in another step.
     */
    private final Set<String> swapsUsed = new HashSet<>();

    private volatile WebSocketClient control;
    private volatile HostSession active;
    private volatile MeetingLink meeting;
    private volatile boolean running;
    private Thread thread;

    /**
     * One daemon thread runs queued work in submission order, so app calls into the live session
     * never overlap one another.
     */
    private final java.util.concurrent.ExecutorService outbox =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "corridor-outbox");
                t.setDaemon(true);
                return t;
            });

    /**
     * Swallows any RuntimeException from the task so the outbox keeps serving later work, and
     * drops the task silently once stop() has shut the outbox down.
     */
    private void later(Runnable r) {
        try { outbox.execute(() -> { try { r.run(); } catch (RuntimeException ignored) { } }); }
        catch (java.util.concurrent.RejectedExecutionException ignored) { }
    }

    public HostLink(String server, Platform platform) {
        this.server = server.replaceAll("/+$", "");
        this.platform = platform;
    }

    /**
     * Empty when no device is registered; register() stores the id and a 4004 close clears it.
     */
    public String deviceId() { String d = platform.load("device_id"); return d == null ? "" : d; }
    public String oneTimePassword() { return otp; }

    /**
     * Empty both before the identity is loaded and when the fingerprint computation fails.
     */
    public String fingerprint() {
        try { return identityRaw == null ? "" : CorridorCrypto.fingerprint(identityRaw); }
        catch (GeneralSecurityException e) { return ""; }
    }

    /**
     * Does nothing while already running; the daemon thread does all network work so the caller
     * never blocks.
     */
    public synchronized void start() {
        if (running) return;
        running = true;
        thread = new Thread(this::run, "corridor-host");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Captures the session and socket before queueing their shutdown, so the task acts on them
     * even if the fields change. The task is queued before outbox.shutdown(), which still runs
     * already-queued work; the interrupt ends run() if it is in its backoff sleep.
     */
    public void stop() {
        running = false;
        MeetingLink m = meeting();
        if (m != null) m.end();
        HostSession a = active;
        WebSocketClient c = control;
        later(() -> {
            if (a != null) a.end("closed_by_host");
            if (c != null) c.close();
        });
        outbox.shutdown();
        if (thread != null) thread.interrupt();
    }

    /**
     * Reuses the stored pair when both halves are saved as base64, otherwise generates one and
     * saves both, so the fingerprint stays the same across restarts.
     */
    private void loadIdentity() throws GeneralSecurityException {
        String prv = platform.load("identity_private");
        String pub = platform.load("identity_public");
        if (prv != null && pub != null) {
            identity = CorridorCrypto.loadKeyPair(CorridorCrypto.b64d(prv), CorridorCrypto.b64d(pub));
        } else {
            identity = CorridorCrypto.newKeyPair();
            platform.save("identity_private", CorridorCrypto.b64e(identity.getPrivate().getEncoded()));
            platform.save("identity_public", CorridorCrypto.b64e(identity.getPublic().getEncoded()));
        }
        identityRaw = CorridorCrypto.publicRaw((ECPublicKey) identity.getPublic());
    }

    /**
     * This and the forwarding methods below hand work to the live session on the outbox; with no
     * session they do nothing.
     */
    public void permissionsChanged() {
        HostSession a = active;
        if (a != null) later(a::refreshPerms);
    }

    public boolean live() { return active != null; }
    public void sendChat(String text) { HostSession a = active; if (a != null) later(() -> a.sendChat(text)); }
    public void endSession(String reason) { HostSession a = active; if (a != null) later(() -> a.end(reason)); }
    public void declineSwitch() { HostSession a = active; if (a != null) later(a::declineSwitch); }

    /**
     * Called directly rather than through the outbox, so audio goes out on the caller's thread
     * without waiting behind queued work.
     */
    public void sendAudio(int stream, byte[] opus) { HostSession a = active; if (a != null) a.sendAudio(stream, opus); }

    public void audioState(boolean mic, boolean sound, String error) {
        HostSession a = active;
        if (a != null) later(() -> a.audioState(mic, sound, error));
    }

    /**
     * Waits up to 10 seconds for the outbox to run the send; returns false with no session, on
     * timeout or interruption, or if the send throws.
     */
    public boolean sendClipboard(String text) {
        HostSession a = active;
        if (a == null) return false;
        try {
            return outbox.submit(() -> a.sendClipboard(text)).get(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception e) { return false; }
    }

    /**
     * Eight characters from a 31-symbol alphabet that leaves out 0, 1, i, l and o, giving 31^8,
     * about 2^39.6, combinations.
     */
    public synchronized void newPassword() {
        StringBuilder s = new StringBuilder();
        String alphabet = "abcdefghjkmnpqrstuvwxyz23456789";
        for (int i = 0; i < 8; i++) s.append(alphabet.charAt(random.nextInt(alphabet.length())));
        try {
            // Without a device id no verifier is made, though the password is still set; because
            // the verifier stays null, run() makes a fresh password once registration supplies an
            // id.
            otpVerifier = deviceId().isEmpty() ? null : CorridorCrypto.passwordVerifier(s.toString(), deviceId());
            otp = s.toString();
        } catch (GeneralSecurityException e) { otpVerifier = null; otp = ""; }
    }

    byte[] oneTimeVerifier() { return otpVerifier; }

    /**
     * Returns a fresh 32-byte random token in base64; the token is the secret from which swapKey
     * derives the rolling keys.
     */
    public synchronized String newLink() {
        byte[] raw = new byte[32];
        random.nextBytes(raw);
        String token = CorridorCrypto.b64e(raw);
        links.put(token, System.currentTimeMillis());
        // Keep at most 20 links, dropping the oldest first.
        while (links.size() > 20) {
            // Linear scan for the smallest creation time; since each call adds one link, the loop
            // removes at most one.
            String oldest = null; long t = Long.MAX_VALUE;
            for (Map.Entry<String, Long> e : links.entrySet()) {
                if (e.getValue() < t) { t = e.getValue(); oldest = e.getKey(); }
            }
            links.remove(oldest);
        }
        return token;
    }

    /**
     * Lists every credential a viewer may prove right now, as pairs of id and key bytes: the
     * password verifier first, then the swap keys. Links are dropped here once they are 12 hours
     * old.
     */
    synchronized List<Object[]> verifiers() {
        List<Object[]> out = new java.util.ArrayList<>();
        if (otpVerifier != null) out.add(new Object[]{"password", otpVerifier});
        long now = System.currentTimeMillis();
        // Example: at 1,000 seconds since the epoch, window is 1000 / 30 = 33, so each link offers
        // steps 31, 32 and 33.
        long window = (now / 1000L) / SWAP_STEP;
        links.values().removeIf(t -> t < now - LINK_LIFETIME_MS);
        // Each link yields a key for the current step and the steps just before it.
        for (String token : links.keySet()) {
            for (long w = window - SWAP_STEPS_VALID + 1; w <= window; w++) {
                String id = "swap:" + token + ":" + w;
                // Skips steps already spent, so each link key works at most once per step.
                if (swapsUsed.contains(id)) continue;
                out.add(new Object[]{id, swapKey(CorridorCrypto.b64d(token), w)});
            }
        }
        return out;
    }

    /**
     * Marks a credential as spent. A swap id is remembered; any other ticket rotates the one-time
     * password, so that password can't be used twice.
     */
    synchronized void used(String ticket) {
        if (ticket.startsWith("swap:")) swapsUsed.add(ticket);
        else newPassword();
    }

    /**
     * HMAC-SHA256 keyed by the raw token over a fixed label plus the step number, so the same
     * token and step always give the same key bytes.
     */
    static byte[] swapKey(byte[] token, long window) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(token, "HmacSHA256"));
            return mac.doFinal(("remotedesk/v1/swap|" + window).getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
    }


    /**
     * Posts identity and host details. On anything but 200 it throws with the server's error
     * field, or with the status code when that field is missing or unreadable. On success it
     * replaces the stored device id and secret.
     */
    private void register() throws IOException {
        platform.status("registering", "");
        Map<String, Object> body = Json.obj(
                "id_pub", CorridorCrypto.b64e(identityRaw),
                "hostname", platform.hostname(),
                "os", platform.os(),
                "version", platform.version());
        // Added only when the app supplies a recovery key.
        String proof = recoveryProof();
        if (proof != null) body.put("recovery", proof);
        HttpURLConnection conn = (HttpURLConnection) new URL(server + "/api/devices/register").openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        try (OutputStream os = conn.getOutputStream()) { os.write(Json.write(body).getBytes(StandardCharsets.UTF_8)); }
        int code = conn.getResponseCode();
        // Error bodies come from getErrorStream, which may be null; read() then returns an empty
        // string.
        String text = read(code < 400 ? conn.getInputStream() : conn.getErrorStream());
        if (code != 200) {
            String err = "";
            try { err = Json.str(Json.object(text), "error"); } catch (RuntimeException ignored) { }
            throw new IOException(err.isEmpty() ? "the server answered " + code : err);
        }
        Map<String, Object> data = Json.object(text);
        platform.save("device_id", Json.str(data, "device_id"));
        platform.save("device_secret", Json.str(data, "device_secret"));
    }

    private String recoveryProof() {
        String key = platform.recoveryKey();
        if (key == null || key.isEmpty()) return null;
        // Sends a hex SHA-256 over a fixed label, the server URL and the key rather than the key
        // itself, which binds the proof to this server.
        return CorridorCrypto.hex(sha256("corridor/v1/android-recovery|" + server + "|" + key));
    }

    private static byte[] sha256(String s) {
        try { return java.security.MessageDigest.getInstance("SHA-256")
                .digest(s.getBytes(StandardCharsets.UTF_8)); }
        catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    /**
     * Reads to the end of the stream, closes it and decodes UTF-8; a null stream yields an empty
     * string.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096]; int n;
        while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
        in.close();
        return b.toString("UTF-8");
    }


    String wsBase() {
        return server.startsWith("https")
                ? "wss" + server.substring(5) : "ws" + server.substring(4);
    }

    /**
     * Loops until stop(): registers if needed, makes sure a password exists, opens the control
     * socket, logs in with device id and secret, then handles messages until the socket closes.
     */
    private void run() {
        try { loadIdentity(); } catch (GeneralSecurityException e) {
            platform.status("offline", "This device can't make its security key: " + e.getMessage());
            return;
        }
        // Reconnect delay doubles after each failed round (1, 2, 4, 8 and 16 seconds), then stays
        // at 30; any received message resets it to 1 second.
        long backoff = 1000;
        while (running) {
            try {
                if (deviceId().isEmpty()) register();
                if (otpVerifier == null) newPassword();
                platform.status("connecting", "");
                WebSocketClient ws = WebSocketClient.connect(wsBase() + "/ws/host", 15000);
                control = ws;
                ws.sendText(Json.write(Json.obj(
                        "device_id", deviceId(), "secret", platform.load("device_secret"),
                        "id_pub", CorridorCrypto.b64e(identityRaw),
                        "hostname", platform.hostname(), "os", platform.os(),
                        "version", platform.version(),
                        "recovery", recoveryProof())));
                // Keepalive every 25 seconds on its own thread; interrupted when the receive loop
                // ends, and it also stops on its own once a send fails.
                Thread pinger = new Thread(() -> ping(ws), "corridor-ping");
                pinger.setDaemon(true); pinger.start();
                WebSocketClient.Message m;
                while ((m = ws.receive()) != null) {
                    if (m.text != null) onControl(Json.object(m.text));
                    backoff = 1000;
                }
                pinger.interrupt();
                control = null;
                // 4004 clears the device id and verifier, so the next round re-registers and makes
                // a password tied to the new id, with no backoff wait.
                if (ws.closeCode == 4004) {
                    platform.save("device_id", null); otpVerifier = null; continue;
                }
                // 4003 stops the host without retrying.
                if (ws.closeCode == 4003) {
                    platform.status("removed", "An admin removed this device. Ask them for an enrollment token.");
                    running = false; return;
                }
                if (running) platform.status("offline", "Connection lost. Reconnecting…");
            } catch (IOException | RuntimeException e) {
                // A failed round closes its socket, and so ends its ping thread at the next send.
                WebSocketClient c = control; if (c != null) c.close();
                control = null;
                if (running) platform.status("offline", e.getMessage() == null ? "Can't reach the server." : e.getMessage());
            }
            if (!running) break;
            // An interrupt during the wait, as from stop(), ends the thread.
            try { Thread.sleep(backoff); } catch (InterruptedException ie) { return; }
            backoff = Math.min(backoff * 2, 30000);
        }
    }

    private void ping(WebSocketClient ws) {
        try {
            while (running) {
                Thread.sleep(25000);
                ws.sendText("{\"t\":\"ping\"}");
            }
        } catch (InterruptedException | IOException ignored) { }
    }

    /**
     * Message types other than these three are ignored.
     */
    private void onControl(Map<String, Object> msg) {
        String t = Json.str(msg, "t");
        if (t.equals("welcome")) {
            platform.status("ready", "");
        } else if (t.equals("incoming")) {
            // Each offer gets its own thread; whether it may proceed is decided in runSession, not
            // here.
            HostSession s = new HostSession(this,
                    Json.str(msg, "sid"), Json.str(msg, "ticket"),
                    Json.str(msg, "viewer_name"), Json.str(msg, "viewer_user"),
                    Json.str(msg, "viewer_ip"));
            Thread th = new Thread(() -> runSession(s), "corridor-session");
            th.setDaemon(true); th.start();
        } else if (t.equals("notice")) {
            platform.message(Json.str(msg, "text"));
        }
    }


    /**
     * Returns a meeting that has not ended instead of starting a second one; a new meeting
     * replaces only an ended one.
     */
    public synchronized MeetingLink present(String link, MeetingLink.Listener listener) {
        if (meeting != null && !meeting.state().equals("ended")) return meeting;
        meeting = new MeetingLink(this, link, listener);
        meeting.start();
        return meeting;
    }

    public MeetingLink meeting() {
        MeetingLink m = meeting;
        return (m == null || m.state().equals("ended")) ? null : m;
    }

    /**
     * The check and the claim happen under one lock, so two offers arriving together can't both
     * become active. The host refuses while a session or an unfinished meeting exists.
     */
    private void runSession(HostSession s) {
        synchronized (this) {
            if (active != null || meeting() != null) { s.refuseBusy(); return; }
            active = s;
        }
        try { s.run(); }
        finally {
            // Clears the slot only if it still holds this session, then reports ready unless the
            // host is stopping.
            synchronized (this) { if (active == s) active = null; }
            if (running) platform.status("ready", "");
        }
    }

    /**
     * Best effort: the message is dropped when no control socket is open or the send fails.
     */
    void tellServer(Map<String, Object> msg) {
        WebSocketClient ws = control;
        if (ws == null) return;
        try { ws.sendText(Json.write(msg)); } catch (IOException ignored) { }
    }


    /**
     * True once the address has 5 failures within the last 5 minutes. Every call first drops older
     * stamps for all addresses and removes emptied entries. Example: failures at minutes 0 to 4
     * lock the address at 4.5; just after minute 5 the first stamp expires, leaving 4, and it
     * unlocks.
     */
    synchronized boolean lockedOut(String viewerIp) {
        long cutoff = System.currentTimeMillis() - LOCKOUT_WINDOW_MS;
        for (java.util.Iterator<Map.Entry<String, List<Long>>> i = failures.entrySet().iterator(); i.hasNext(); ) {
            List<Long> stamps = i.next().getValue();
            stamps.removeIf(t -> t < cutoff);
            if (stamps.isEmpty()) i.remove();
        }
        List<Long> stamps = failures.get(viewerIp == null ? "?" : viewerIp);
        return stamps != null && stamps.size() >= LOCKOUT_FAILURES;
    }

    /**
     * Records the failure against the address (null counts as "?", one bucket shared by all
     * unknown addresses), alerts the user and reports the session id to the server.
     */
    synchronized void authFailed(String sessionId, String viewerIp) {
        failures.computeIfAbsent(viewerIp == null ? "?" : viewerIp, k -> new java.util.ArrayList<>())
                .add(System.currentTimeMillis());
        platform.message("Someone tried to connect with a wrong password.");
        tellServer(Json.obj("t", "auth_failed", "sid", sessionId));
    }
}
