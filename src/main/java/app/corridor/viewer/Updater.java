/*
 * Keeps a background check and an install pipeline for the app's own APK. check() fetches JSON
 * metadata and stores it in `available` only when its versionCode is higher than the installed
 * one. install() starts a worker that streams the APK into the cache while hashing it, compares
 * the hash with the metadata's sha256, and writes the file into a PackageInstaller session. Worker
 * threads and the status receiver write the volatile state, detail and percent fields, and
 * stateJson() reads them, so the UI polls for progress instead of getting callbacks.
 */
package app.corridor.viewer;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import app.corridor.viewer.core.CorridorCrypto;
import app.corridor.viewer.core.Json;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

/**
 * Self-update: checks the server for a newer Corridor APK, downloads it,
 * compares its SHA-256 with the one the server announced, and installs it
 * in place through PackageInstaller. If the hash doesn't match, nothing
 * installs.
 */
final class Updater {
    /**
     * Broadcast action that the session's PendingIntent fires and listen() filters on.
     */
    private static final String DONE = "app.corridor.viewer.UPDATE_STATUS";
    private final Activity activity;
    private final String server;
    /**
     * Replaced as a whole map, never edited in place, so readers that copy the reference into a
     * local get one consistent snapshot.
     */
    private volatile Map<String, Object> available; // null = up to date
    private volatile String state = "idle"; // idle,downloading,installing,failed
    private volatile String detail = "";
    /**
     * Download progress, held at 99 or below until the hash check passes, so 100 appears only once
     * installing begins.
     */
    private volatile int percent;
    /**
     * The registered status receiver, or null. Read and written only inside the synchronized
     * listen() and release(), so at most one receiver is registered at a time.
     */
    private BroadcastReceiver receiver;

    Updater(Activity activity, String server) {
        this.activity = activity;
        // Strips trailing slashes so appending "/api/update/android" never produces a double
        // slash.
        this.server = server.replaceAll("/+$", "");
    }

    /**
     * Falls back to 0 if the package lookup fails, so any announced versionCode above 0 then
     * counts as newer.
     */
    long installedCode() {
        try {
            return activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0)
                    .getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** Fire-and-forget availability check; the button can show up late. */
    void check() {
        // A daemon thread, so a slow or unreachable server never blocks the caller or keeps the
        // process alive; its only output is the `available` field.
        Thread t = new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection)
                        new URL(server + "/api/update/android").openConnection();
                conn.setConnectTimeout(10_000);
                conn.setReadTimeout(10_000);
                // A non-200 reply leaves `available` unchanged, so an update found earlier stays
                // offered.
                if (conn.getResponseCode() != 200) {
                    return;
                }
                byte[] body;
                try (InputStream in = conn.getInputStream()) {
                    body = readAll(in);
                }
                Map<String, Object> m = Json.object(new String(body, StandardCharsets.UTF_8));
                // A missing versionCode reads as 0, which is never newer. Example: server 42,
                // installed 41 keeps the map; server 41 sets null.
                available = Json.num(m, "versionCode", 0) > installedCode() ? m : null;
            } catch (IOException | RuntimeException ignored) {
                // offline or no endpoint: the check stays silent
            }
        }, "corridor-update-check");
        t.setDaemon(true);
        t.start();
    }

    String stateJson() {
        // One read of the volatile field, so version and size below come from the same metadata
        // even if check() replaces it meanwhile.
        Map<String, Object> a = available;
        return Json.write(Json.obj(
                "available", a != null,
                "version", a == null ? "" : a.get("versionName"),
                "size", a == null ? 0 : a.get("size"),
                "state", state,
                "detail", detail,
                "percent", percent));
    }

    /**
     * Download, verify, hand to PackageInstaller. Returns "" once the
     * pipeline is running (progress via stateJson), otherwise an error
     * sentence for the UI. Android's "unknown apps" gate needs a human to
     * flip one switch—we send them straight to that switch.
     */
    synchronized String install() {
        // The thread started below gets this snapshot, so a later check() that clears `available`
        // does not affect a download already running.
        Map<String, Object> a = available;
        if (a == null) {
            return "There's no update to install.";
        }
        // synchronized makes this check and the state change below atomic between concurrent
        // install() calls.
        if ("downloading".equals(state) || "installing".equals(state)) {
            return ""; // one install at a time; the progress bar is up
        }
        // Opens this app's "install unknown apps" settings page and starts no download; the user
        // must call install() again after granting it.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            activity.startActivity(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName())));
            return "Allow Corridor to install updates (switch it on), then come back and tap Update again.";
        }
        // Set before the thread starts, so a stateJson() poll right after this returns already
        // shows downloading with cleared progress.
        state = "downloading";
        detail = "";
        percent = 0;
        Thread t = new Thread(() -> run(a), "corridor-update");
        t.setDaemon(true);
        t.start();
        return "";
    }

    private void run(Map<String, Object> a) {
        // Fixed cache path, so each run overwrites the previous file.
        File apk = new File(activity.getCacheDir(), "update.apk");
        try {
            // Feeding the digest the same chunks that go to the file makes the hash cover exactly
            // the bytes that will be installed, without a second read.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            HttpURLConnection conn = (HttpURLConnection)
                    new URL(server + "/download/Corridor.apk").openConnection();
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(30_000);
            // Used only for progress; 0 or missing turns percent updates off.
            long size = Json.num(a, "size", 0);
            try (InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(apk)) {
                byte[] buf = new byte[65536];
                long read = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    digest.update(buf, 0, n);
                    read += n;
                    if (size > 0) {
                        // Example: 30 MB read of 40 MB gives 100*30/40 = 75; a body longer than
                        // announced stays at 99.
                        percent = (int) Math.min(99, 100 * read / size);
                    }
                }
            }
            // A missing sha256 becomes the string "null", which never equals a hex digest, so
            // metadata without a hash always fails the check.
            String want = String.valueOf(a.get("sha256"));
            // The comparison ignores case, so upper-case hex from the server still matches hex()'s
            // lower-case output.
            if (!CorridorCrypto.hex(digest.digest()).equalsIgnoreCase(want)) {
                throw new IOException("the download was damaged or changed on the way; nothing was installed");
            }
            state = "installing";
            percent = 100;
            installFile(apk);
        } catch (Exception e) {
            state = "failed";
            // Uses toString when the exception has no message, so detail never reads "null".
            detail = "Couldn't update: " + (e.getMessage() == null ? e.toString() : e.getMessage());
            apk.delete();
        }
    }

    /**
     * PackageInstaller session model: commit streams the verified file
     * through the platform installer, which asks the user to confirm. The
     * result comes back on our own receiver; anything but success is
     * surfaced.
     */
    private void installFile(File apk) throws IOException {
        try {
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(activity.getPackageName());
            // The session id is also the PendingIntent request code below, giving each session its
            // own PendingIntent.
            int id = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(id)) {
                try (InputStream in = new FileInputStream(apk);
                        OutputStream out = session.openWrite("corridor.apk", 0, apk.length())) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                    // fsync forces the written bytes to storage before the session is committed.
                    session.fsync(out);
                }
                // Registered before commit, so a status broadcast can never arrive with no
                // receiver in place.
                listen();
                // On API 31 and later the PendingIntent must be mutable so the installer can add
                // its status extras to it.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                ? PendingIntent.FLAG_MUTABLE : 0);
                PendingIntent sender = PendingIntent.getBroadcast(activity, id,
                        new Intent(DONE).setPackage(activity.getPackageName()), flags);
                session.commit(sender.getIntentSender());
            } catch (IOException | RuntimeException e) {
                // A failed write or commit leaves no staged session behind.
                installer.abandonSession(id);
                throw e;
            }
        } finally {
            // the session owns the bytes by now (or never will); the apk
            // file has no business sitting in the cache afterwards
            apk.delete();
        }
    }

    private synchronized void listen() {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing status extra counts as a failure, so an unexpected intent is reported
                // rather than ignored.
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                        PackageInstaller.STATUS_FAILURE);
                // Starting the system confirmation screen lets the session continue; the installer
                // then broadcasts again with the final status.
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (confirm != null) {
                        activity.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                } else if (status != PackageInstaller.STATUS_SUCCESS) {
                    state = "failed";
                    String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                    detail = status == PackageInstaller.STATUS_FAILURE_ABORTED
                            ? "The update was cancelled."
                            : "Couldn't update" + (msg == null ? "." : ": " + msg);
                }
            }
        };
        IntentFilter filter = new IntentFilter(DONE);
        // On API 33 and later the receiver is registered as not exported, so only broadcasts from
        // inside this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
    }

    /** Unregisters the status receiver when the activity is destroyed, so it doesn't leak. */
    synchronized void release() {
        if (receiver != null) activity.unregisterReceiver(receiver);
        receiver = null;
    }

    /**
     * Buffers the whole body in memory and stops when read returns 0 or -1.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
