package app.corridor.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;

import app.corridor.viewer.core.Json;
import app.corridor.viewer.stubs.StubAttendee;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProjection.class)
public class MeetingTest {
    @SuppressWarnings("unchecked")
    static Map<String, Object> meeting(Phone p) { return (Map<String, Object>) p.state().get("meeting"); }

    /** Present from the console: the screen grant, then the meeting goes live on the relay. */
    static String present(Phone p) {
        p.click("Present to a meeting");
        p.grant();
        p.waitFor("the meeting", () -> "live".equals(Json.str(meeting(p), "state")));
        return Json.str(meeting(p), "code");
    }

    @Test public void presentAdmitShowChatHandControlRemoveEnd() throws Exception {
        try (Phone p = new Phone()) {
            String code = present(p);
            try (StubAttendee zoe = StubAttendee.knock(p.server.url(), code, "Zoe")) {
                p.waitFor("the knock", () -> p.shown().contains("Waiting: Zoe"));
                assertTrue(Json.str(meeting(p), "link").endsWith("#fp=" + zoe.fingerprint));
                p.click("Admit Zoe");
                assertNotNull(zoe.await("key", 10000));
                assertTrue(zoe.signatureOk);
                ScreenTest.draw(p, new byte[]{0, 0, 0, 1, 0x65, 9}, android.media.MediaCodec.BUFFER_FLAG_KEY_FRAME);
                p.waitFor("video", () -> zoe.videoFrames() > 0);
                assertEquals(4, zoe.video.get(0)[0]);
                zoe.send(Json.obj("t", "chat", "text", "hi all"));
                p.waitFor("chat", () -> p.shown().contains("[meeting] Zoe: hi all"));
                assertEquals("Zoe", Json.str(zoe.await("chat", 5000), "name"));
                p.console.get().text.setText("welcome");
                p.click("Meeting chat");
                assertEquals("welcome", Json.str(zoe.await("chat", 5000), "text"));
                zoe.send(Json.obj("t", "hand", "up", true));
                p.waitFor("hand", () -> p.shown().contains("Zoe (hand up)"));
                p.click("Lower hand of Zoe");
                p.waitFor("hand down", () -> !p.shown().contains("(hand up)"));
                ControlService cs = Robolectric.setupService(ControlService.class);
                cs.onServiceConnected();
                p.click("Give control to Zoe");
                assertEquals("Zoe", Json.str(zoe.await("control", 5000), "name"));
                zoe.send(Json.obj("t", "global", "action", "recents"));
                p.waitFor("recents", () -> shadowOf(cs).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_RECENTS));
                cs.onUnbind(null);
                p.click("Remove Zoe");
                assertNotNull(zoe.await("removed", 5000));
                p.waitFor("nobody", () -> !p.shown().contains("In the meeting: Zoe"));
            }
            try (StubAttendee a = StubAttendee.knock(p.server.url(), code, "Al");
                 StubAttendee b = StubAttendee.knock(p.server.url(), code, "Bo")) {
                p.waitFor("two knocks", () -> p.shown().contains("Waiting: Al") && p.shown().contains("Waiting: Bo"));
                p.click("Admit all");
                assertNotNull(a.await("key", 10000));
                assertNotNull(b.await("key", 10000));
            }
            try (StubAttendee a = StubAttendee.knock(p.server.url(), code, "Cy")) {
                p.waitFor("a knock", () -> p.shown().contains("Waiting: Cy"));
                // The knock notification's "Let them in" comes back as this intent.
                p.app().startService(new Intent(p.app(), ShareService.class).setAction(ShareService.ACTION_MEET_ADMIT_ALL));
                p.deliver();
                assertNotNull(a.await("key", 10000));
                p.click("End meeting");
                assertNotNull(a.await("ended", 10000));
                p.waitFor("ended", () -> "off".equals(Json.str(meeting(p), "state")));
            }
        }
    }

    @Test public void admitEveryoneCapsChatDropsBadFramesAndHearsTalk() throws Exception {
        try (Phone p = new Phone()) {
            String code = present(p);
            p.click("Admit everyone on/off");
            try (StubAttendee zoe = StubAttendee.knock(p.server.url(), code, "Zoe")) {
                assertNotNull(zoe.await("key", 10000));
                ControlService cs = Robolectric.setupService(ControlService.class);
                cs.onServiceConnected();
                zoe.sendRaw("bm90IGEgZnJhbWU");
                // Zoe hasn't been given control.
                zoe.send(Json.obj("t", "global", "action", "home"));
                zoe.send(Json.obj("t", "chat", "text", "x".repeat(2500)));
                assertEquals(2000, Json.str(zoe.await("chat", 5000), "text").length());
                p.idle();
                assertTrue(shadowOf(cs).getGlobalActionsPerformed().isEmpty());
                cs.onUnbind(null);
                assertEquals("live", Json.str(meeting(p), "state"));
                AudioTest.phoneAudio(10000);
                p.click("Talk");
                assertEquals(true, zoe.await("audio", 5000).get("on"));
                p.waitFor("the phone's voice", () -> { synchronized (zoe.audio) { return !zoe.audio.isEmpty(); } });
                // A new password while presenting keeps the meeting's Talk on.
                p.click("New password");
                p.idle();
                assertTrue(AudioTest.audio(p, "mic"));
            }
            p.server.close();
            p.waitFor("the relay lost", () -> Json.str(meeting(p), "ended").contains("dropped")
                    || Json.str(meeting(p), "ended").startsWith("Couldn't"));
        }
    }
}
