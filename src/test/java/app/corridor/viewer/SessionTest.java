package app.corridor.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import app.corridor.viewer.core.Json;
import app.corridor.viewer.stubs.StubViewer;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProjection.class)
public class SessionTest {
    static StubViewer ask(Phone p, String name, String password) throws Exception {
        StubViewer v = StubViewer.connect(p.server.url(), Json.str(p.state(), "id"), name, name.toLowerCase() + "@example");
        v.login(password);
        return v;
    }

    /** A viewer let in while the screen is shared, so Allow answers at once. */
    static StubViewer live(Phone p, String name) throws Exception {
        p.click("Share screen");
        p.grant();
        p.waitFor("ready", () -> "ready".equals(ShareService.state) && !Json.str(p.state(), "password").isEmpty());
        StubViewer v = ask(p, name, Json.str(p.state(), "password"));
        p.waitFor("the request", () -> p.state().get("asking") != null);
        p.click("Allow " + name);
        p.waitFor("live", () -> "live".equals(ShareService.state));
        assertNotNull(v.await("welcome", 5000));
        return v;
    }

    @Test public void reachableViewerAllowedChats() throws Exception {
        try (Phone p = new Phone()) {
            p.reachable();
            Map<String, Object> s = p.state();
            assertTrue(p.shown().contains("ID: " + Json.str(s, "id")));
            try (StubViewer v = ask(p, "Ann", Json.str(s, "password"))) {
                p.waitFor("the request", () -> p.state().get("asking") != null);
                Map<?, ?> asking = (Map<?, ?>) p.state().get("asking");
                assertEquals(v.sas, asking.get("sas"));
                assertTrue(v.signatureOk);
                assertEquals(Json.str(s, "fingerprint"), v.fingerprint);
                // The request's notification: Allow opens the console for the screen grant.
                // It is posted just after the request shows, so wait for it too.
                Notification[] n = new Notification[1];
                p.waitFor("the request's notification", () -> (n[0] = shadowOf(p.app().getSystemService(NotificationManager.class))
                        .getAllNotifications().stream().filter(x -> x.actions != null && x.actions.length == 2)
                        .findFirst().orElse(null)) != null);
                Intent allow = shadowOf(n[0].actions[0].actionIntent).getSavedIntent();
                assertEquals(MainActivity.ACTION_ALLOW_AND_SHARE, allow.getAction());
                p.console.newIntent(allow);
                p.grant();
                p.waitFor("live", () -> "live".equals(ShareService.state));
                assertNotNull(v.await("welcome", 5000));
                v.send(Json.obj("t", "chat", "text", "hello phone"));
                p.waitFor("chat in", () -> p.shown().contains("Ann: hello phone"));
                p.click("Send chat");
                assertEquals("There is nothing to send.", p.error());
                p.console.get().text.setText("hi Ann");
                p.click("Send chat");
                assertEquals("hi Ann", Json.str(v.await("chat", 5000), "text"));
                // The transcript keeps the last 100 lines.
                for (int i = 0; i < 100; i++) v.send(Json.obj("t", "chat", "text", "line " + i));
                p.waitFor("the last line", () -> p.shown().contains("Ann: line 99"));
                List<?> chat = (List<?>) p.state().get("chat");
                assertEquals(100, chat.size());
                assertEquals("line 0", ((Map<?, ?>) chat.get(0)).get("text"));
                // A new password while Ann is live leaves her transcript alone.
                p.click("New password");
                assertEquals(100, ((List<?>) p.state().get("chat")).size());
            }
            p.waitFor("ready again", () -> "ready".equals(ShareService.state));
            // The screen was granted for Ann alone: back to standby once she left.
            p.waitFor("standby", () -> Boolean.TRUE.equals(p.state().get("standby")));
        }
    }

    @Test public void wrongPasswordsLockTheAddressOut() throws Exception {
        try (Phone p = new Phone()) {
            p.reachable();
            for (int i = 0; i < 5; i++) {
                try (StubViewer v = ask(p, "Eve", "wrong")) {
                    assertEquals("wrong_password", Json.str(v.await("end", 10000), "reason"));
                }
            }
            p.waitFor("five reports", () -> p.server.authFailures().size() == 5);
            try (StubViewer v = ask(p, "Eve", Json.str(p.state(), "password"))) {
                assertEquals("locked_out", Json.str(v.await("refused", 10000), "reason"));
            }
        }
    }

    @Test public void declinedAndBusyViewersAreTold() throws Exception {
        try (Phone p = new Phone()) {
            p.reachable();
            try (StubViewer v = ask(p, "Bob", Json.str(p.state(), "password"))) {
                p.waitFor("the request", () -> p.state().get("asking") != null);
                p.click("Decline Bob");
                assertEquals("declined", Json.str(v.await("end", 10000), "reason"));
            }
            p.waitFor("ready", () -> "ready".equals(ShareService.state));
            try (StubViewer a = live(p, "Ann");
                 StubViewer b = ask(p, "Bob", Json.str(p.state(), "password"))) {
                assertEquals("busy", Json.str(b.await("refused", 10000), "reason"));
                assertEquals("live", ShareService.state);
            }
        }
    }
}
