/*
 * The quick settings tile: it shows whether the phone is off, reachable or sharing, and a tap
 * turns being reachable on or everything off, as the console's Be reachable and Turn off do.
 */
package app.corridor.viewer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

public class ShareTile extends TileService {

    /** Asks the system to call onStartListening, so the tile shows the new state. */
    static void refresh(Context ctx) {
        try { TileService.requestListeningState(ctx, new ComponentName(ctx, ShareTile.class)); }
        catch (RuntimeException ignored) { }
    }

    /** "off", "reachable" (the link without capture) or "sharing". */
    static String mode() {
        ShareService s = ShareService.current;
        if (s == null || "off".equals(ShareService.state)) return "off";
        return s.videoReady() ? "sharing" : "reachable";
    }

    @Override public void onStartListening() {
        Tile t = getQsTile();
        if (t == null) return;
        String m = mode();
        t.setState(m.equals("off") ? Tile.STATE_INACTIVE : Tile.STATE_ACTIVE);
        t.setSubtitle(m.equals("off") ? "Off" : m.equals("sharing") ? "Sharing" : "Reachable");
        t.updateTile();
    }

    @Override public void onClick() {
        if (mode().equals("off")) {
            ShareService.setReachable(this, true);
            startForegroundService(new Intent(this, ShareService.class).setAction(ShareService.ACTION_STANDBY));
        } else {
            startService(new Intent(this, ShareService.class).setAction(ShareService.ACTION_TURN_OFF));
        }
        onStartListening();
    }
}
