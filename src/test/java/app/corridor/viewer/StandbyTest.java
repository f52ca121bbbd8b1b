package app.corridor.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.corridor.viewer.core.Json;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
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
            p.waitFor("a new ID", () -> "ready".equals(ShareService.state) && !id.equals(Json.str(p.state(), "id")));
            p.server.removeDevice(Json.str(p.state(), "id"));
            p.waitFor("removed", () -> ShareService.current == null);
            assertEquals("off", ShareService.state);
        }
    }
}
