package app.corridor.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageInstaller;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Test public void newerVersionOnlyVerifiedBehindTheGateAndInstalled() throws Exception {
        try (Phone p = new Phone()) {
            File apk = File.createTempFile("Corridor", ".apk");
            byte[] good = "version two".getBytes(StandardCharsets.UTF_8);
            Files.write(apk.toPath(), good);
            p.server.offerUpdate(apk, 1, "1.0");
            p.console.recreate();
            Thread.sleep(1000);
            p.click("Update");
            assertEquals("There's no update to install.", p.error());

            p.server.offerUpdate(apk, 2, "2.0");
            p.console.recreate();
            p.waitFor("the offer", () -> p.shown().contains("version 2.0 available"));
            p.click("Update");
            assertTrue(p.error().startsWith("Allow Corridor to install updates"));
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(p.app()).getNextStartedActivity().getAction());

            shadowOf(p.app().getPackageManager()).setCanRequestPackageInstalls(true);
            Files.write(apk.toPath(), "changed on the way".getBytes(StandardCharsets.UTF_8));
            p.click("Update");
            p.waitFor("the hash refused", () -> p.shown().contains("failed 99% Couldn't update: the download was damaged"));

            Files.write(apk.toPath(), good);
            p.click("Update");
            p.waitFor("installing", () -> p.shown().contains("installing 100%"));
            p.waitFor("the session committed", () -> !new File(p.app().getCacheDir(), "update.apk").exists());
            ShadowPackageInstaller installer = shadowOf(p.app().getPackageManager().getPackageInstaller());
            int session = p.app().getPackageManager().getPackageInstaller().getAllSessions().get(0).getSessionId();
            installer.setSessionFails(session);
            p.waitFor("the installer's answer", () -> p.shown().contains("failed 100% Couldn't update."));
        }
    }
}
