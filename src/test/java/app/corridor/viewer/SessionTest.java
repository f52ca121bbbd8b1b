package app.corridor.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.corridor.viewer.core.Json;
import app.corridor.viewer.stubs.StubViewer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProjection.class)
public class SessionTest {
    @Test public void reachableViewerAllowedChats() throws Exception {
        try (Phone p = new Phone()) {
            p.reachable();
            Map<String, Object> s = p.state();
            assertTrue(p.shown().contains("ID: " + Json.str(s, "id")));
            try (StubViewer v = StubViewer.connect(p.server.url(), Json.str(s, "id"), "Ann", "ann@example")) {
                v.login(Json.str(s, "password"));
                p.waitFor("the request", () -> p.state().get("asking") != null);
                Map<?, ?> ask = (Map<?, ?>) p.state().get("asking");
                assertEquals(v.sas, ask.get("sas"));
                assertTrue(v.signatureOk);
                assertEquals(Json.str(s, "fingerprint"), v.fingerprint);
                p.click("Allow Ann");
                p.grant();
                p.waitFor("live", () -> "live".equals(ShareService.state));
                assertTrue(v.await("welcome", 5000) != null);
                v.send(Json.obj("t", "chat", "text", "hello phone"));
                p.waitFor("chat in", () -> p.shown().contains("Ann: hello phone"));
                p.console.get().text.setText("hi Ann");
                p.click("Send chat");
                Map<String, Object> chat = v.await("chat", 5000);
                assertEquals("hi Ann", Json.str(chat, "text"));
            }
            p.waitFor("ready again", () -> "ready".equals(ShareService.state));
        }
    }
}
