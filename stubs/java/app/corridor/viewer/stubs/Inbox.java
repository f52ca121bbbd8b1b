/*
 * Part of the stand-in viewer and attendee: the messages they received, waited on by type.
 */
package app.corridor.viewer.stubs;

import app.corridor.viewer.core.Json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

final class Inbox {
    private final BlockingQueue<Map<String, Object>> messages = new LinkedBlockingQueue<>();

    void add(Map<String, Object> m) { messages.add(m); }

    /** Waits for the next message of this type (others are kept), or null when none comes in time. */
    Map<String, Object> await(String type, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        List<Map<String, Object>> other = new ArrayList<>();
        try {
            for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                Map<String, Object> m = messages.poll(left, TimeUnit.MILLISECONDS);
                if (m == null) return null;
                if (Json.str(m, "t").equals(type)) return m;
                other.add(m);
                if (Json.str(m, "t").equals("closed")) return null;
            }
            return null;
        } finally {
            other.addAll(messages);
            messages.clear();
            messages.addAll(other);
        }
    }
}
