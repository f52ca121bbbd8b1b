package app.corridor.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import app.corridor.viewer.core.Json;
import app.corridor.viewer.stubs.StubViewer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProjection.class)
public class ExchangeTest {
    @Test public void clipboardBothWaysOnlyWhileAllowed() throws Exception {
        try (Phone p = new Phone(); StubViewer v = SessionTest.live(p, "Ann")) {
            ClipboardManager cm = p.app().getSystemService(ClipboardManager.class);
            v.send(Json.obj("t", "clipboard", "text", "from Ann"));
            p.waitFor("the viewer's clipboard", () -> cm.getPrimaryClip() != null
                    && "from Ann".contentEquals(cm.getPrimaryClip().getItemAt(0).getText()));
            cm.setPrimaryClip(ClipData.newPlainText("t", "from the phone"));
            p.click("Send clipboard");
            assertEquals("from the phone", Json.str(v.await("clipboard", 5000), "text"));
            p.click("Allow clipboard on/off");
            p.click("Send clipboard");
            assertEquals("Clipboard sharing is switched off.", p.error());
            v.send(Json.obj("t", "clipboard", "text", "ignored"));
            v.send(Json.obj("t", "chat", "text", "after"));
            p.waitFor("the chat after it", () -> p.shown().contains("Ann: after"));
            assertEquals("from the phone", cm.getPrimaryClip().getItemAt(0).getText().toString());
        }
    }

    @Test public void filesBothWaysOnceAllowed() throws Exception {
        try (Phone p = new Phone(); StubViewer v = SessionTest.live(p, "Ann")) {
            v.send(Json.obj("t", "files"));
            assertEquals("Files are switched off on this phone.", Json.str(v.await("error", 5000), "text"));
            p.click("Allow files on/off");
            assertEquals(false, v.await("perms", 5000).get("files"));
            assertEquals(true, v.await("perms", 5000).get("files"));
            byte[] report = "quarterly numbers".getBytes(StandardCharsets.UTF_8);
            Uri doc = Uri.parse("content://docs/document/report.txt");
            ShadowContentResolver files = shadowOf(p.app().getContentResolver());
            files.registerInputStreamSupplier(doc, () -> new ByteArrayInputStream(report));
            p.click("Share a file");
            p.answer(new Intent().setData(doc));
            assertTrue(p.shown().contains("Shared file: report.txt"));
            v.send(Json.obj("t", "files"));
            List<?> list = (List<?>) v.await("files", 5000).get("list");
            String id = String.valueOf(((Map<?, ?>) list.get(0)).get("id"));
            assertArrayEquals(report, v.get(id, 5000));

            ByteArrayOutputStream[] saved = new ByteArrayOutputStream[9];
            for (int i = 1; i < saved.length; i++) {
                ByteArrayOutputStream o = saved[i] = new ByteArrayOutputStream();
                files.registerOutputStreamSupplier(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/" + i), () -> o);
            }
            v.put("../../notes\u0001.txt", "sent by Ann".getBytes(StandardCharsets.UTF_8));
            assertEquals("Download/Corridor/notes_.txt", Json.str(v.await("saved", 5000), "path"));
            ContentValues row = files.getInsertStatements().get(0).getContentValues();
            assertEquals("Download/Corridor/", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertEquals("notes_.txt", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            StringBuilder written = new StringBuilder();
            for (ByteArrayOutputStream o : saved) if (o != null) written.append(o.toString("UTF-8"));
            assertEquals("sent by Ann", written.toString());

            p.click("Stop sharing report.txt");
            assertTrue(ShareService.current.sharedFiles().isEmpty());
            v.send(Json.obj("t", "get", "id", id));
            assertEquals("That file isn't shared any more.", Json.str(v.await("error", 5000), "text"));
        }
    }

    @Test public void switchSidesDeclinedAcceptedAndByLink() throws Exception {
        try (Phone p = new Phone(); StubViewer v = SessionTest.live(p, "Ann")) {
            Map<String, Object> offer = Json.obj("t", "switch", "name", "Ann", "device", "123456789", "callback", "corridor://swap/abc");
            v.send(offer);
            p.waitFor("the offer", () -> p.shown().contains("Switch sides offered by Ann"));
            p.click("Decline switch");
            assertNotNull(v.await("switch_declined", 5000));
            v.send(offer);
            p.waitFor("the offer again", () -> p.shown().contains("Switch sides offered by Ann"));
            p.click("Accept switch");
            Intent open = shadowOf(p.app()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals("corridor://swap/abc", open.getDataString());
            assertEquals("switched", Json.str(v.await("end", 5000), "reason"));
            p.waitFor("ready", () -> "ready".equals(ShareService.state));
            assertNull(p.state().get("switching"));

            p.click("Switch link");
            ClipData clip = p.app().getSystemService(ClipboardManager.class).getPrimaryClip();
            Map<String, Object> link = Json.object(clip.getItemAt(0).getText().toString());
            try (StubViewer b = StubViewer.connect(p.server.url(), Json.str(link, "id"), "Bob", "bob@example")) {
                b.loginWithLink(Json.str(link, "link"));
                p.waitFor("Bob's request", () -> p.state().get("asking") != null);
                p.click("Allow Bob");
                assertNotNull(b.await("welcome", 5000));
            }
        }
    }
}
