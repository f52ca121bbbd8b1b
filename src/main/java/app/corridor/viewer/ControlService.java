/*
 * The accessibility service that lets a viewer tap and type: while the user has it switched on,
 * current points at the running instance and PhoneInput drives it.
 */
package app.corridor.viewer;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Intent;
import android.graphics.Path;
import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

public class ControlService extends AccessibilityService {
    static volatile ControlService current;

    @Override protected void onServiceConnected() { current = this; }
    @Override public boolean onUnbind(Intent intent) { current = null; return super.onUnbind(intent); }
    @Override public void onDestroy() { if (current == this) current = null; super.onDestroy(); }
    @Override public void onAccessibilityEvent(AccessibilityEvent event) { }
    @Override public void onInterrupt() { }

    /** A tap (same start and end) or a swipe, lasting ms milliseconds. */
    boolean stroke(float x1, float y1, float x2, float y2, long ms) {
        Path p = new Path();
        p.moveTo(x1, y1);
        if (x1 != x2 || y1 != y2) p.lineTo(x2, y2);
        GestureDescription g = new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(p, 0, ms)).build();
        return dispatchGesture(g, null, null);
    }

    /** Appends text to the focused field, or deletes its last character. */
    boolean type(String text, boolean backspace) {
        AccessibilityNodeInfo n = findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
        if (n == null) return false;
        CharSequence now = n.getText();
        String s = now == null ? "" : now.toString();
        s = backspace ? (s.isEmpty() ? s : s.substring(0, s.length() - 1)) : s + text;
        Bundle b = new Bundle();
        b.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, s);
        return n.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, b);
    }
}
