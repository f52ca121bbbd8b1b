/*
 * A blocking WebSocket client over org.java-websocket: connect waits for the handshake, receive
 * waits for the next frame (text or binary) and returns null once the socket has closed, with the
 * close code kept in closeCode.
 */
package app.corridor.viewer.core;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.handshake.ServerHandshake;

public final class WebSocketClient {

    /** One received frame: text for a text frame, bytes for a binary one. */
    public static final class Message {
        public final String text;
        public final byte[] bytes;
        Message(String text, byte[] bytes) { this.text = text; this.bytes = bytes; }
    }

    private static final Message CLOSED = new Message(null, null);

    private final BlockingQueue<Message> inbox = new LinkedBlockingQueue<>();
    private final org.java_websocket.client.WebSocketClient socket;
    private volatile long readTimeoutMs;
    private volatile boolean closed;
    /** The close code the peer or the library gave, or 0 while open. */
    public volatile int closeCode;

    private WebSocketClient(URI uri) {
        socket = new org.java_websocket.client.WebSocketClient(uri) {
            @Override public void onOpen(ServerHandshake h) { }
            @Override public void onMessage(String text) { inbox.add(new Message(text, null)); }
            @Override public void onMessage(ByteBuffer data) {
                byte[] b = new byte[data.remaining()];
                data.get(b);
                inbox.add(new Message(null, b));
            }
            @Override public void onClose(int code, String reason, boolean remote) {
                closeCode = code;
                inbox.add(CLOSED);
            }
            @Override public void onError(Exception e) { }
        };
    }

    public static WebSocketClient connect(String url, int timeoutMs) throws IOException {
        WebSocketClient c = new WebSocketClient(URI.create(url));
        boolean open;
        try { open = c.socket.connectBlocking(timeoutMs, TimeUnit.MILLISECONDS); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); open = false; }
        if (!open) {
            c.socket.close();
            throw new IOException("Can't reach " + url);
        }
        return c;
    }

    public void sendText(String text) throws IOException {
        try { socket.send(text); }
        catch (RuntimeException e) { throw new IOException("the connection is closed", e); }
    }

    public void sendBinary(byte[] bytes) throws IOException {
        try { socket.send(bytes); }
        catch (RuntimeException e) { throw new IOException("the connection is closed", e); }
    }

    /** 0 waits without limit; otherwise receive throws SocketTimeoutException after this long. */
    public void setReadTimeout(long ms) { readTimeoutMs = ms; }

    public Message receive() throws IOException {
        if (closed) return null;
        Message m;
        try {
            long t = readTimeoutMs;
            m = t > 0 ? inbox.poll(t, TimeUnit.MILLISECONDS) : inbox.take();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted");
        }
        if (m == null) throw new SocketTimeoutException("no message in time");
        if (m == CLOSED) { closed = true; return null; }
        return m;
    }

    public void close() { socket.close(); }
}
