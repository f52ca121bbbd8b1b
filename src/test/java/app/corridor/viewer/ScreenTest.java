package app.corridor.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.media.MediaCodec;
import android.os.Looper;

import app.corridor.viewer.core.Json;
import app.corridor.viewer.stubs.StubViewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProjection.class)
public class ScreenTest {
    /** What the screen draws into the encoder's surface, as one frame. */
    static void draw(Phone p, byte[] picture) {
        ScreenEncoder e = ReflectionHelpers.getField(ShareService.current, "encoder");
        p.waitFor("the encoder", () -> ReflectionHelpers.getField(e, "codec") != null);
        MediaCodec c = ReflectionHelpers.getField(e, "codec");
        int i;
        while ((i = c.dequeueInputBuffer(100_000)) < 0) p.idle();
        c.getInputBuffer(i).put(picture);
        c.queueInputBuffer(i, 0, picture.length, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME);
    }

    @Test public void sharedScreenReachesTheViewerAndTurns() throws Exception {
        try (Phone p = new Phone(); StubViewer v = SessionTest.live(p, "Ann")) {
            draw(p, new byte[]{0, 0, 0, 1, 0x65, 7});
            p.waitFor("a frame", () -> v.videoFrames() > 0);
            int w = ShadowProjection.width, h = ShadowProjection.height;
            assertTrue(Math.max(w, h) <= 1280 && w % 16 == 0 && h % 16 == 0);
            byte[] f = v.video.get(0);
            assertEquals(1, f[0]);
            assertEquals(w, ((f[1] & 0xff) << 8) | (f[2] & 0xff));
            ShadowDisplayManager.changeDisplay(0, "w" + 2 * h + "dp-h" + w + "dp");
            p.waitFor("turned", () -> ShadowProjection.width != w);
            p.click("Stop sharing");
            assertEquals("closed_by_host", Json.str(v.await("end", 5000), "reason"));
            // Not reachable: stopping the share ends the link too.
            p.waitFor("off", () -> ShareService.current == null && "off".equals(ShareService.state));
        }
    }

    @Test public void viewerTapsAndGoesHomeOnlyWhileControlIsAllowed() throws Exception {
        try (Phone p = new Phone(); StubViewer v = SessionTest.live(p, "Ann")) {
            ControlService cs = Robolectric.setupService(ControlService.class);
            cs.onServiceConnected();
            v.send(Json.obj("t", "mouse", "a", "down", "x", 0.5, "y", 0.5));
            v.send(Json.obj("t", "mouse", "a", "up", "x", 0.5, "y", 0.5));
            v.send(Json.obj("t", "global", "action", "home"));
            p.waitFor("home", () -> shadowOf(cs).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_HOME));
            assertEquals(1, shadowOf(cs).getGesturesDispatched().size());
            p.click("Allow control on/off");
            assertEquals(Boolean.FALSE, ((java.util.Map<?, ?>) v.await("perms", 5000)).get("control"));
            v.send(Json.obj("t", "global", "action", "back"));
            v.send(Json.obj("t", "chat", "text", "done"));
            p.waitFor("chat", () -> p.shown().contains("Ann: done"));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(!shadowOf(cs).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_BACK));
            cs.onUnbind(null);
            assertEquals(null, ControlService.current);
        }
    }
}
