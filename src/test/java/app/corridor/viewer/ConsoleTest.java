package app.corridor.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {
    @Test public void startsAndShowsState() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String shown = a.status.getText().toString();
        assertTrue(shown, shown.startsWith("State: off"));
    }

    @Test public void aConsoleOpenedByAllowAsksForTheScreenOnceThoughTurned() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(MainActivity.ACTION_ALLOW_AND_SHARE)).setup();
        Intent ask = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        c.recreate();
        assertNull(shadowOf(c.get()).getNextStartedActivityForResult());
        // The user then refuses the screen grant: the request is no longer to be allowed.
        shadowOf(c.get()).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertFalse(ShareService.allowWhenShared);
    }

    @Test public void theSetupCardAsksForTheMicrophoneUntilGranted() throws Exception {
        try (Phone p = new Phone(false)) {
            p.click("Allow the microphone");
            assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                    shadowOf(p.console.get()).getLastRequestedPermission().requestedPermissions);
            shadowOf(p.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            assertTrue(p.shown().contains("\"microphone\":true"));
            assertNull(p.button("Allow the microphone"));
        }
    }
}
