/*
 * Turns the viewer's input ops into actions of ControlService, the accessibility service: taps and
 * drags as gestures in the panel's real pixels (ops carry x and y from 0 to 1), wheel turns as
 * scroll swipes, global actions (back, home, recents, notifications), text and keys into the
 * focused field. With no service running the op is dropped.
 */
package app.corridor.viewer;

import android.accessibilityservice.AccessibilityService;

import app.corridor.viewer.core.Json;

import java.util.Map;

final class PhoneInput {
    private int width, height;
    /** Where the pointer went down, or null while it is up. */
    private float[] down;
    private long downAt;

    PhoneInput(int width, int height) { this.width = width; this.height = height; }

    void resize(int w, int h) { width = w; height = h; down = null; }

    private static double d(Map<String, Object> op, String k) {
        Object v = op.get(k);
        return v instanceof Number ? ((Number) v).doubleValue() : 0;
    }

    void handle(Map<String, Object> op) {
        ControlService s = ControlService.current;
        if (s == null) return;
        String t = Json.str(op, "t");
        float x = (float) Math.max(0, Math.min(width - 1, d(op, "x") * width));
        float y = (float) Math.max(0, Math.min(height - 1, d(op, "y") * height));
        switch (t) {
            case "mouse":
                String a = Json.str(op, "a");
                if (a.equals("down")) { down = new float[]{x, y}; downAt = System.currentTimeMillis(); }
                else if (a.equals("up") && down != null) {
                    long ms = Math.max(1, Math.min(10_000, System.currentTimeMillis() - downAt));
                    s.stroke(down[0], down[1], x, y, ms);
                    down = null;
                }
                break;
            case "wheel":
                float dy = (float) Math.max(-height / 2.0, Math.min(height / 2.0, d(op, "dy") * height));
                float endY = Math.max(0, Math.min(height - 1, y - dy));
                s.stroke(x, y, x, endY, 200);
                break;
            case "global":
                s.performGlobalAction(global(Json.str(op, "action")));
                break;
            case "text": s.type(Json.str(op, "text"), false); break;
            case "key":
                String k = Json.str(op, "key");
                if (k.equals("Backspace")) s.type("", true);
                else if (k.equals("Enter")) s.type("\n", false);
                else if (k.equals("Escape")) s.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                break;
            case "release_all": down = null; break;
            default: break;
        }
    }

    private static int global(String name) {
        switch (name) {
            case "home": return AccessibilityService.GLOBAL_ACTION_HOME;
            case "recents": return AccessibilityService.GLOBAL_ACTION_RECENTS;
            case "notifications": return AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS;
            default: return AccessibilityService.GLOBAL_ACTION_BACK;
        }
    }
}
