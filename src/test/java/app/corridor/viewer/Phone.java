package app.corridor.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.corridor.viewer.core.Json;
import app.corridor.viewer.stubs.StubServer;

import java.util.Map;
import java.util.function.BooleanSupplier;

import android.media.MediaFormat;
import android.os.Binder;
import android.os.Bundle;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The app as a person starts it: the stand-in server, the console, and ShareService fed the intents the app sends. */
final class Phone implements AutoCloseable {
    final StubServer server;
    final ActivityController<MainActivity> console;
    ServiceController<ShareService> service;
    private int startId;

    Phone() throws Exception { this(true); }

    /** Without its own server the app uses the one already on server_url. */
    Phone(boolean ownServer) throws Exception {
        server = ownServer ? new StubServer(8787) : null;
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
        console = Robolectric.buildActivity(MainActivity.class).setup();
    }

    Application app() { return RuntimeEnvironment.getApplication(); }

    /** The console's button with this label, or null. */
    android.view.View button(String label) {
        console.get().refresh();
        return find(console.get().getWindow().getDecorView(), label);
    }

    /** Clicks the console's button with this label. */
    void click(String label) {
        android.view.View b = button(label);
        if (b == null) throw new AssertionError("no button " + label + " in\n" + shown());
        b.performClick();
        deliver();
    }

    private static android.view.View find(android.view.View v, String label) {
        if (v instanceof android.widget.Button && ((android.widget.Button) v).getText().toString().equals(label)) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) { android.view.View f = find(g.getChildAt(i), label); if (f != null) return f; }
        }
        return null;
    }

    /** The user agrees to Android's screen capture dialog the console opened. */
    void grant() {
        Bundle b = new Bundle();
        b.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
        answer(new Intent().putExtras(b));
    }

    /** The activity the console started for a result returns this. */
    void answer(Intent result) {
        Intent ask = shadowOf(console.get()).getNextStartedActivityForResult().intent;
        shadowOf(console.get()).receiveResult(ask, android.app.Activity.RESULT_OK, result);
        deliver();
    }

    /** Hands every intent the app started to ShareService, as Android would. */
    void deliver() {
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(ShareService.class, i).create();
            service.withIntent(i).startCommand(0, ++startId);
        }
    }

    String shown() { console.get().refresh(); return console.get().status.getText().toString(); }
    String error() { return console.get().error.getText().toString(); }
    Map<String, Object> state() { return Json.object(ShareService.stateJson(app())); }

    void waitFor(String what, BooleanSupplier ok) { waitFor(what, ok, 20000); }

    /** Runs what the main looper holds, and hands on started services. */
    void idle() { shadowOf(Looper.getMainLooper()).idle(); deliver(); }

    /** Runs the main looper until the condition holds. */
    void waitFor(String what, BooleanSupplier ok, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            idle();
            if (ok.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + "\n" + shown());
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Be reachable from the console, until the server says welcome. */
    void reachable() {
        click("Be reachable");
        waitFor("ready", () -> "ready".equals(ShareService.state) && !Json.str(state(), "password").isEmpty());
    }

    @Override public void close() throws Exception {
        ShareService s = ShareService.current;
        if (s != null) s.stopSharing();
        shadowOf(Looper.getMainLooper()).idle();
        if (server != null) server.close();
    }
}
