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
    /** What the screen draws into the encoder's surface, as one codec output with these flags. */
    static void draw(Phone p, byte[] picture, int flags) {
        ScreenEncoder e = ReflectionHelpers.getField(ShareService.current, "encoder");
        p.waitFor("the encoder", () -> ReflectionHelpers.getField(e, "codec") != null);
        MediaCodec c = ReflectionHelpers.getField(e, "codec");
        int i;
        while ((i = c.dequeueInputBuffer(100_000)) < 0) p.idle();
        c.getInputBuffer(i).put(picture);
        c.queueInputBuffer(i, 0, picture.length, 0, flags);
    }

    static android.graphics.Point displaySize() {
        android.graphics.Point s = new android.graphics.Point();
        ShadowProjection.display.getDisplay().getRealSize(s);
        return s;
    }

    @Test public void sharedScreenReachesTheViewerAndTurns() throws Exception {
        try (Phone p = new Phone(); StubViewer v = SessionTest.live(p, "Ann")) {
            draw(p, new byte[]{0, 0, 0, 1, 0x67, 1}, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
            draw(p, new byte[]{0, 0, 0, 1, 0x65, 7}, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            draw(p, new byte[]{0, 0, 0, 1, 0x41, 8}, 0);
            draw(p, new byte[]{0, 0, 0, 1, 0x65, 9}, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            p.waitFor("three frames", () -> v.videoFrames() == 3);
            int w = displaySize().x, h = displaySize().y;
            assertTrue(Math.max(w, h) <= 1280 && w % 16 == 0 && h % 16 == 0);
            byte[] f = v.video.get(0);
            assertEquals(1, f[0]);
            assertEquals(w, ((f[1] & 0xff) << 8) | (f[2] & 0xff));
            // Every key frame, not just the first, carries the codec config; other frames don't.
            assertEquals(17, f.length);
            assertEquals(0x67, v.video.get(2)[9]);
            assertEquals(0x41, v.video.get(1)[9]);
            ShadowDisplayManager.changeDisplay(0, "w" + 2 * h + "dp-h" + w + "dp");
            // The one virtual display takes the new size: a second one would be refused.
            p.waitFor("turned", () -> displaySize().x != w);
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
