package app.corridor.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.service.quicksettings.Tile;

import app.corridor.viewer.core.Json;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProjection.class)
public class StandbyTest {
    @Test public void reachableThenNewPasswordThenTurnOff() throws Exception {
        try (Phone p = new Phone()) {
            p.reachable();
            String id = Json.str(p.state(), "id"), password = Json.str(p.state(), "password");
            assertEquals(9, id.length());
            assertTrue(p.shown().contains("Password: " + password));
            p.click("New password");
            assertNotEquals(password, Json.str(p.state(), "password"));
            p.click("Turn off");
            assertEquals("off", ShareService.state);
            assertNull(ShareService.current);
            assertTrue(!ShareService.reachable(p.app()));
        }
    }

    @Test public void forgottenDeviceRegistersAgainAndRemovedOneStops() throws Exception {
        try (Phone p = new Phone()) {
            p.reachable();
            String id = Json.str(p.state(), "id");
            p.server.forgetDevice(id);
            p.waitFor("a new ID", () -> "ready".equals(ShareService.state) && !Json.str(p.state(), "id").matches(id + "|"));
            p.server.removeDevice(Json.str(p.state(), "id"));
            p.waitFor("removed", () -> ShareService.current == null);
            assertEquals("off", ShareService.state);
        }
    }

    @Test public void theTileFollowsTheStateAndTurnsItOnAndOff() throws Exception {
        try (Phone p = new Phone()) {
            ShareTile tile = Robolectric.setupService(ShareTile.class);
            tile.onStartListening();
            assertEquals("Off", tile.getQsTile().getSubtitle());
            assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
            tile.onClick();
            p.waitFor("ready", () -> "ready".equals(ShareService.state));
            tile.onStartListening();
            assertEquals("Reachable", tile.getQsTile().getSubtitle());
            assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
            p.click("Share screen");
            p.grant();
            p.waitFor("sharing", () -> "sharing".equals(ShareTile.mode()));
            tile.onStartListening();
            assertEquals("Sharing", tile.getQsTile().getSubtitle());
            tile.onClick();
            p.waitFor("off", () -> ShareService.current == null);
            tile.onStartListening();
            assertEquals("Off", tile.getQsTile().getSubtitle());
        }
    }

    @Test public void aKeptCrashReportReachesTheServerOnReady() throws Exception {
        try (Phone p = new Phone()) {
            CrashReports.record(p.app(), new IllegalStateException("boom"), "screen rotation", "error");
            p.reachable();
            p.waitFor("the report", () -> p.server.crashReports().size() == 1);
            Map<String, Object> r = p.server.crashReports().get(0);
            assertEquals("screen rotation", Json.str(r, "where"));
            assertTrue(Json.str(r, "stack").startsWith("java.lang.IllegalStateException: boom"));
            p.waitFor("no longer kept", () -> p.app().getSharedPreferences("crashes", 0).getString("reports", "").equals("{\"reports\":[]}"));
        }
    }
}
