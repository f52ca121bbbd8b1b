/*
 * The console: the app's launcher. Once a second it reads ShareService.stateJson and
 * Updater.stateJson and shows them, and everything the app does is a button here: sharing, being
 * reachable, answering a request, chat, clipboard, audio, grants, files, switching sides,
 * presenting to a meeting and updating. Each call's error text is shown under the buttons.
 */
package app.corridor.viewer;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.corridor.viewer.core.Json;
import app.corridor.viewer.core.MeetingLink;

import java.util.List;
import java.util.Map;

public class MainActivity extends Activity {
    static final String ACTION_ALLOW_AND_SHARE = "app.corridor.viewer.ALLOW_AND_SHARE";
    static final int REQUEST_SHARE = 1, REQUEST_FILE = 2, REQUEST_SETUP = 3;

    private final Handler main = new Handler(Looper.getMainLooper());
    private Updater updater;
    TextView status, error;
    EditText text;
    private LinearLayout actions;
    private String shown = "";
    private final Runnable poll = new Runnable() {
        @Override public void run() { refresh(); main.postDelayed(this, 1000); }
    };

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        error = new TextView(this);
        error.setTextColor(0xFFB00020);
        text = new EditText(this);
        text.setHint("Chat message");
        actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.VERTICAL);
        root.addView(status);
        root.addView(error);
        root.addView(text);
        button(root, "Share screen", this::askShare);
        button(root, "Be reachable", () -> {
            ShareService.setReachable(this, true);
            startForegroundService(new Intent(this, ShareService.class).setAction(ShareService.ACTION_STANDBY));
        });
        button(root, "Stop sharing", () -> startService(new Intent(this, ShareService.class).setAction(ShareService.ACTION_STOP)));
        button(root, "Turn off", () -> startService(new Intent(this, ShareService.class).setAction(ShareService.ACTION_TURN_OFF)));
        button(root, "New password", () -> { ShareService s = ShareService.current; if (s != null) s.newPassword(); });
        button(root, "Send chat", () -> {
            ShareService s = ShareService.current;
            String t = text.getText().toString();
            show(t.trim().isEmpty() ? "There is nothing to send." : s != null && s.sendChat(t) ? "" : "Nobody is connected.");
        });
        button(root, "Send clipboard", () -> {
            ShareService s = ShareService.current;
            ClipData c = getSystemService(ClipboardManager.class).getPrimaryClip();
            String clip = c == null || c.getItemCount() == 0 || c.getItemAt(0).getText() == null
                    ? "" : c.getItemAt(0).getText().toString();
            show(s == null ? "Nobody is connected." : s.sendClipboard(clip));
        });
        button(root, "Talk", () -> { ShareService s = ShareService.current; show(s == null ? "Nobody is connected." : s.setMic(!flag("audio", "mic"))); });
        button(root, "Share sound", () -> { ShareService s = ShareService.current; show(s == null ? "Nobody is connected." : s.setSound(!flag("audio", "sound"))); });
        for (String p : new String[]{"files", "clipboard", "audio"})
            button(root, "Allow " + p + " on/off", () -> ShareService.setPermAllowed(this, p, !ShareService.permAllowed(this, p)));
        button(root, "Allow control on/off", () -> ShareService.setControlAllowed(this, !ShareService.controlAllowed(this)));
        button(root, "Share a file", () -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQUEST_FILE));
        button(root, "Switch link", () -> {
            String link = ShareService.switchLink();
            if (link == null) { show("Be reachable first."); return; }
            getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("Corridor", link));
            show("Copied: " + link);
        });
        button(root, "Present to a meeting", this::present);
        button(root, "Update", () -> show(updater.install()));
        root.addView(actions);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        updater = new Updater(this, getString(R.string.server_url));
        updater.check();
        // Turning the phone recreates the console: the launching intent was handled already.
        if (saved == null) handle(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); handle(intent); }
    @Override protected void onResume() { super.onResume(); main.post(poll); }
    @Override protected void onPause() { main.removeCallbacks(poll); super.onPause(); }
    @Override protected void onDestroy() { updater.release(); super.onDestroy(); }

    /** A request's Allow from standby: allow it once the screen grant comes back. */
    private void handle(Intent intent) {
        if (intent != null && ACTION_ALLOW_AND_SHARE.equals(intent.getAction())) {
            ShareService.allowWhenShared = true;
            askShare();
        }
    }

    private void askShare() {
        MediaProjectionManager pm = getSystemService(MediaProjectionManager.class);
        startActivityForResult(pm.createScreenCaptureIntent(), REQUEST_SHARE);
    }

    private void present() {
        ShareService s = ShareService.current;
        if (s == null) { ShareService.presentWhenShared = true; askShare(); return; }
        String r = s.present();
        if (r.equals("share")) askShare(); else show(r);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == REQUEST_FILE) {
            if (result == RESULT_OK && data != null && data.getData() != null) SharedFiles.add(this, data.getData());
        } else if (request == REQUEST_SHARE) {
            if (result == RESULT_OK && data != null) {
                startForegroundService(new Intent(this, ShareService.class).putExtra("code", result).putExtra("data", data));
            } else {
                ShareService.allowWhenShared = false;
                ShareService.presentWhenShared = false;
                show("Android didn't allow sharing the screen.");
            }
        }
        refresh();
    }

    private void button(LinearLayout parent, String label, Runnable action) {
        Button b = new Button(this);
        b.setText(label);
        b.setOnClickListener(v -> { action.run(); refresh(); });
        parent.addView(b);
    }

    private void show(String message) {
        error.setText(message == null ? "" : message);
        if (message != null && !message.isEmpty()) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private Map<String, Object> state;

    private boolean flag(String group, String key) {
        Object g = state == null ? null : state.get(group);
        return g instanceof Map && Boolean.TRUE.equals(((Map<?, ?>) g).get(key));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v instanceof List ? (List<Map<String, Object>>) v : java.util.Collections.emptyList();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v instanceof Map ? (Map<String, Object>) v : null;
    }

    /** Reads both states and shows them; the per-person buttons are rebuilt when they change. */
    void refresh() {
        String json = ShareService.stateJson(this), up = updater.stateJson();
        state = Json.object(json);
        Map<String, Object> u = Json.object(up);
        StringBuilder b = new StringBuilder();
        b.append("State: ").append(Json.str(state, "state"));
        if (!Json.str(state, "detail").isEmpty()) b.append(" — ").append(Json.str(state, "detail"));
        b.append("\nID: ").append(Json.str(state, "id")).append("\nPassword: ").append(Json.str(state, "password"))
                .append("\nFingerprint: ").append(Json.str(state, "fingerprint"));
        if (!Json.str(state, "viewer").isEmpty()) b.append("\nViewer: ").append(Json.str(state, "viewer"));
        Map<String, Object> ask = map(state, "asking");
        if (ask != null) b.append("\nRequest: ").append(Json.str(ask, "name")).append(" (").append(Json.str(ask, "account"))
                .append(", ").append(Json.str(ask, "ip")).append(") code ").append(Json.str(ask, "sas"));
        Map<String, Object> sw = map(state, "switching");
        if (sw != null) b.append("\nSwitch sides offered by ").append(Json.str(sw, "name"));
        b.append("\nGrants: ").append(Json.write(state.get("perms"))).append(" control ").append(Json.write(state.get("control")))
                .append("\nAudio: ").append(Json.write(state.get("audio")))
                .append("\nSetup: ").append(Json.write(state.get("setup")));
        for (Map<String, Object> f : list(state, "shared")) b.append("\nShared file: ").append(Json.str(f, "name"));
        for (Map<String, Object> c : list(state, "chat")) b.append("\n").append(Json.str(c, "from")).append(": ").append(Json.str(c, "text"));
        Map<String, Object> m = map(state, "meeting");
        b.append("\nMeeting: ").append(Json.str(m, "state"));
        if (!Json.str(m, "code").isEmpty()) b.append(" code ").append(Json.str(m, "code")).append(" ").append(Json.str(m, "link"));
        if (!Json.str(m, "ended").isEmpty()) b.append(" — ").append(Json.str(m, "ended"));
        for (Map<String, Object> p : list(m, "lobby")) b.append("\nWaiting: ").append(Json.str(p, "name"));
        for (Map<String, Object> p : list(m, "people")) b.append("\nIn the meeting: ").append(Json.str(p, "name"))
                .append(Boolean.TRUE.equals(p.get("hand")) ? " (hand up)" : "").append(Boolean.TRUE.equals(p.get("control")) ? " (has control)" : "");
        for (Map<String, Object> c : list(m, "chat")) b.append("\n[meeting] ").append(Json.str(c, "from")).append(": ").append(Json.str(c, "text"));
        b.append("\nUpdate: ").append(Boolean.TRUE.equals(u.get("available")) ? "version " + Json.str(u, "version") + " available" : "up to date")
                .append(", ").append(Json.str(u, "state")).append(" ").append(Json.str(u, "percent")).append("% ").append(Json.str(u, "detail"));
        status.setText(b.toString());
        String key = json.replaceAll("\"(at|percent)\":\\d+", "") + u.get("available");
        if (!key.equals(shown)) { shown = key; rebuild(ask, sw, m, Boolean.TRUE.equals(state.get("standby"))); }
    }

    /** The buttons that act on one request, offer, file or person. */
    private void rebuild(Map<String, Object> ask, Map<String, Object> sw, Map<String, Object> m, boolean standby) {
        actions.removeAllViews();
        // The setup card: one button for each grant that is missing.
        Map<String, Object> setup = map(state, "setup");
        if (Boolean.FALSE.equals(setup.get("notifications"))) button(actions, "Allow notifications",
                () -> requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, REQUEST_SETUP));
        if (Boolean.FALSE.equals(setup.get("microphone"))) button(actions, "Allow the microphone",
                () -> requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, REQUEST_SETUP));
        if (Boolean.FALSE.equals(setup.get("control"))) button(actions, "Turn on remote control",
                () -> startActivity(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS)));
        if (Boolean.FALSE.equals(setup.get("background"))) button(actions, "Keep running in the background",
                () -> startActivity(new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + getPackageName()))));
        ShareService s = ShareService.current;
        if (ask != null && s != null) {
            // From standby there is no screen yet: the grant comes first, then the request is allowed.
            button(actions, "Allow " + Json.str(ask, "name"), () -> {
                if (standby) { ShareService.allowWhenShared = true; askShare(); } else s.answer(true);
            });
            button(actions, "Decline " + Json.str(ask, "name"), () -> s.answer(false));
        }
        if (sw != null && s != null) {
            button(actions, "Accept switch", () -> {
                Map<String, Object> offer = s.acceptSwitch();
                if (offer == null) return;
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Json.str(offer, "swap")))); }
                catch (RuntimeException e) { show("No app opens " + Json.str(offer, "swap")); }
            });
            button(actions, "Decline switch", s::declineSwitch);
        }
        for (Map<String, Object> f : list(state, "shared"))
            button(actions, "Stop sharing " + Json.str(f, "name"), () -> SharedFiles.remove(this, Json.str(f, "id")));
        MeetingLink ml = s == null ? null : s.meeting();
        if (ml == null) return;
        for (Map<String, Object> p : list(m, "lobby")) {
            button(actions, "Admit " + Json.str(p, "name"), () -> ml.admit(Json.str(p, "aid")));
            button(actions, "Remove " + Json.str(p, "name"), () -> ml.remove(Json.str(p, "aid")));
        }
        for (Map<String, Object> p : list(m, "people")) {
            button(actions, "Give control to " + Json.str(p, "name"), () -> ml.giveControl(Json.str(p, "aid")));
            button(actions, "Lower hand of " + Json.str(p, "name"), () -> ml.lowerHand(Json.str(p, "aid")));
            button(actions, "Remove " + Json.str(p, "name"), () -> ml.remove(Json.str(p, "aid")));
        }
        button(actions, "Admit all", ml::admitAll);
        button(actions, "Admit everyone on/off", () -> ml.setAdmitEveryone(!Boolean.TRUE.equals(m.get("admitEveryone"))));
        button(actions, "Meeting chat", () -> ml.sendChat(text.getText().toString()));
        button(actions, "End meeting", ml::end);
    }
}
