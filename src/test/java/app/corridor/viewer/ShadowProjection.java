package app.corridor.viewer;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The system's screen capture, which Robolectric doesn't model: it records what the app asks of it. */
@Implements(MediaProjection.class)
public class ShadowProjection {
    /** The one virtual display made; its size follows the encoder's resizes. */
    static volatile VirtualDisplay display;
    private boolean made;
    private final List<MediaProjection.Callback> callbacks = new ArrayList<>();

    @Implementation protected void __constructor__(Context c, IMediaProjection impl, DisplayManager dm) { }

    @Implementation protected void registerCallback(MediaProjection.Callback cb, Handler h) { callbacks.add(cb); }

    @Implementation protected VirtualDisplay createVirtualDisplay(String name, int w, int h, int dpi, int flags,
            Surface surface, VirtualDisplay.Callback cb, Handler handler) {
        // Android 14 and later refuse a second virtual display on one projection.
        if (made) throw new SecurityException("a second virtual display on one projection");
        made = true;
        return display = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class)
                .createVirtualDisplay(name, w, h, dpi, surface, flags);
    }

    /** The system's side, which lets this projection capture the phone's sound. */
    @Implementation protected IMediaProjection getProjection() {
        return (IMediaProjection) java.lang.reflect.Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (o, m, a) -> m.getReturnType() == boolean.class ? Boolean.TRUE : null);
    }

    @Implementation protected void stop() { for (MediaProjection.Callback cb : callbacks) cb.onStop(); }
}
