package app.corridor.viewer;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {
    @Test public void startsAndShowsState() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String shown = a.status.getText().toString();
        assertTrue(shown, shown.startsWith("State: off"));
    }
}
