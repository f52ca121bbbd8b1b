/*
 * Part of the stand-in viewer and attendee: the messages they received, waited on by type.
 */
package app.corridor.viewer.stubs;

import app.corridor.viewer.core.Json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Inbox {
    private final List<Map<String, Object>> messages = new ArrayList<>();

    synchronized void add(Map<String, Object> m) { messages.add(m); notifyAll(); }

    /** Takes the first message of this type (others are kept), or null when none comes in time or the socket closed. */
    synchronized Map<String, Object> await(String type, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        for (int i = 0;; ) {
            for (; i < messages.size(); i++) {
                Map<String, Object> m = messages.get(i);
                if (Json.str(m, "t").equals(type)) return messages.remove(i);
                if (Json.str(m, "t").equals("closed")) return null;
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            wait(left);
        }
    }
}
