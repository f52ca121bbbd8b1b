package app.corridor.viewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app under Robolectric against the stand-in server already running on server_url:
 * the console, Be reachable, then what the console shows each time it changes, for
 * -Dseconds (default 30). Not a test: run it alone with -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProjection.class)
public class Launcher {
    @Test public void run() throws Exception {
        try (Phone p = new Phone(false)) {
            p.click("Be reachable");
            long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 30);
            String last = "";
            while (System.currentTimeMillis() < end) {
                p.idle();
                String now = p.shown();
                if (!now.equals(last)) System.out.println("---- console ----\n" + (last = now));
                Thread.sleep(500);
            }
        }
    }
}
