/*
 * Encodes the projected screen to H.264: a VirtualDisplay draws into a MediaCodec input surface,
 * and one thread drains the codec, handing each access unit to the current sink with its key flag
 * and size. The last codec config (SPS/PPS) is kept and put in front of every key frame.
 */
package app.corridor.viewer;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Bundle;

import app.corridor.viewer.core.HostLink;

import java.nio.ByteBuffer;

final class ScreenEncoder {
    private static final int FULL_BITRATE = 4_000_000;
    private final MediaProjection projection;
    private final int dpi;
    private int width, height;
    private double quality = 1;
    private volatile HostLink.VideoSink sink;
    private MediaCodec codec;
    private VirtualDisplay display;
    private Thread drain;
    private volatile boolean running;

    ScreenEncoder(MediaProjection projection, int width, int height, int dpi) {
        this.projection = projection;
        this.width = width;
        this.height = height;
        this.dpi = dpi;
    }

    /** Sends frames to this sink from now on, starting the codec if it isn't running. */
    synchronized void start(HostLink.VideoSink s) {
        sink = s;
        if (codec == null) open();
        requestKeyframe();
    }

    /** Stops sending frames; the codec keeps running for a quick restart. */
    synchronized void pause() { sink = null; }

    synchronized void setQuality(double q) {
        quality = Math.max(0.1, Math.min(1, q));
        if (codec == null) return;
        Bundle b = new Bundle();
        b.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, (int) (FULL_BITRATE * quality));
        try { codec.setParameters(b); } catch (RuntimeException ignored) { }
    }

    synchronized void requestKeyframe() {
        if (codec == null) return;
        Bundle b = new Bundle();
        b.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        try { codec.setParameters(b); } catch (RuntimeException ignored) { }
    }

    /** Rebuilds the codec at the new size; the one VirtualDisplay is kept: Android 14 refuses a second. */
    synchronized void resize(int w, int h) {
        width = w; height = h;
        if (codec == null) return;
        closeCodec();
        android.view.Surface surface = openCodec();
        display.resize(w, h, dpi);
        display.setSurface(surface);
    }

    synchronized void release() { sink = null; close(); }

    private void open() {
        display = projection.createVirtualDisplay("Corridor", width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, openCodec(), null, null);
    }

    private android.view.Surface openCodec() {
        MediaFormat f = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        f.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        f.setInteger(MediaFormat.KEY_BIT_RATE, (int) (FULL_BITRATE * quality));
        f.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        f.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (java.io.IOException e) { throw new IllegalStateException("this phone can't encode H.264", e); }
        codec.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        android.view.Surface surface = codec.createInputSurface();
        codec.start();
        running = true;
        MediaCodec c = codec;
        int w = width, h = height;
        drain = new Thread(() -> drain(c, w, h), "corridor-video");
        drain.setDaemon(true);
        drain.start();
        return surface;
    }

    private void close() {
        closeCodec();
        if (display != null) display.release();
        display = null;
    }

    private void closeCodec() {
        running = false;
        if (drain != null) drain.interrupt();
        if (codec != null) {
            try { codec.stop(); } catch (RuntimeException ignored) { }
            codec.release();
        }
        codec = null; drain = null;
    }

    private void drain(MediaCodec c, int w, int h) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        byte[] config = new byte[0];
        try {
            while (running) {
                int i = c.dequeueOutputBuffer(info, 100_000);
                if (i < 0) continue;
                ByteBuffer b = c.getOutputBuffer(i);
                byte[] data = new byte[info.size];
                b.position(info.offset);
                b.get(data);
                c.releaseOutputBuffer(i, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) { config = data; continue; }
                boolean key = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                if (key && config.length > 0) {
                    byte[] merged = new byte[config.length + data.length];
                    System.arraycopy(config, 0, merged, 0, config.length);
                    System.arraycopy(data, 0, merged, config.length, data.length);
                    data = merged;
                }
                HostLink.VideoSink s = sink;
                if (s != null) s.frame(data, key, w, h);
            }
        } catch (RuntimeException ignored) {
            // the codec was released under us: the encoder is closing
        }
    }
}
