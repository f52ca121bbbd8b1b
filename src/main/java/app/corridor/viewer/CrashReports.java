/*
 * Keeps error reports on the device (the "crashes" preferences, last 20) and sends them to the
 * server's /api/crash once it is reachable; the kept reports are cleared only when the server
 * accepts them.
 */
package app.corridor.viewer;

import android.content.Context;
import android.content.SharedPreferences;

import app.corridor.viewer.core.Json;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class CrashReports {
    private static final int KEEP = 20;

    private CrashReports() { }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("crashes", Context.MODE_PRIVATE);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> kept(Context ctx) {
        String s = prefs(ctx).getString("reports", null);
        try { return s == null ? new ArrayList<>() : (List<Object>) Json.object(s).get("reports"); }
        catch (RuntimeException e) { return new ArrayList<>(); }
    }

    static synchronized void record(Context ctx, Throwable t, String where, String level) {
        StringWriter stack = new StringWriter();
        t.printStackTrace(new PrintWriter(stack));
        List<Object> list = kept(ctx);
        list.add(Json.obj("at", System.currentTimeMillis(), "where", where, "level", level,
                "error", t.toString(), "stack", stack.toString()));
        while (list.size() > KEEP) list.remove(0);
        prefs(ctx).edit().putString("reports", Json.write(Json.obj("reports", list))).apply();
    }

    /** Sends the kept reports on a background thread; those sent are dropped once accepted. */
    static void upload(Context ctx) {
        Context app = ctx.getApplicationContext() == null ? ctx : ctx.getApplicationContext();
        List<Object> list;
        synchronized (CrashReports.class) { list = kept(app); }
        if (list.isEmpty()) return;
        String server = app.getString(R.string.server_url).replaceAll("/+$", "");
        Thread t = new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(server + "/api/crash").openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                Map<String, Object> body = Json.obj("app", app.getPackageName(), "reports", list);
                try (OutputStream os = conn.getOutputStream()) { os.write(Json.write(body).getBytes(StandardCharsets.UTF_8)); }
                if (conn.getResponseCode() != 200) return;
                synchronized (CrashReports.class) {
                    List<Object> now = kept(app);
                    now.subList(0, Math.min(list.size(), now.size())).clear();
                    prefs(app).edit().putString("reports", Json.write(Json.obj("reports", now))).apply();
                }
            } catch (java.io.IOException | RuntimeException ignored) {
                // kept for the next "ready"
            }
        }, "corridor-crash-upload");
        t.setDaemon(true);
        t.start();
    }
}
