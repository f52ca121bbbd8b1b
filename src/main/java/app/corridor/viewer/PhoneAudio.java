/*
 * Captures two audio streams and plays a third. The microphone (stream 0, mono) and the phone's
 * own playback captured through a MediaProjection (stream 1, stereo) are each read by their own
 * Capture thread in 20 ms PCM frames, encoded to Opus and passed to Out. Incoming Opus packets go
 * through a bounded queue to one Player thread, which decodes and plays them. The Player records
 * in farEndUntil when the far end was last loud, and the mic thread reads it to lower its own
 * gain. Start and stop calls are synchronized on this object, and each capture owns its recorder
 * and codec until its thread exits.
 */
package app.corridor.viewer;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Phone-side audio: mic and phone sound encoded to Opus, far-end voice decoded and played. */
final class PhoneAudio {
    private static final String OPUS = MediaFormat.MIMETYPE_AUDIO_OPUS;
    static final int RATE = 48000;
    /**
     * One frame is 960 samples per channel, 1920 bytes for mono and 3840 for stereo.
     */
    private static final int FRAME = 960;  // 20ms at 48kHz
    // Mic gain while the far end is audible, so its sound from the speaker isn't sent back.
    static final float DUCK_GAIN = 0.15f;
    // How long after far-end audio was last heard the mic stays ducked.
    private static final long DUCK_HOLD_MS = 250;
    // Peak level above which decoded far-end audio counts as sounding.
    private static final int FAR_END_LEVEL = 650;

    /** Called from the capture threads. */
    interface Out {
        /**
         * Stream is 0 for the mic and 1 for the phone sound; data is one encoded Opus packet,
         * newly allocated for each call.
         */
        void packet(int stream, byte[] data);
        void failed(int stream, String reason);
    }
    private final Context context;
    private final Out out;
    private Capture mic;
    private Capture sound;
    private Player player;
    /**
     * A value of -1 means nothing is saved, so turning call mode off only restores something after
     * it was turned on.
     */
    private int savedMode = -1;
    private boolean savedSpeaker;
    /**
     * Written by the Player thread and read by the mic thread, which is why it is volatile; it
     * holds an elapsedRealtime value in milliseconds.
     */
    private volatile long farEndUntil;

    PhoneAudio(Context context, Out out) {
        this.context = context;
        this.out = out;
    }

    /** Peak amplitude of 16-bit little-endian PCM. */
    static int peak(byte[] pcm, int len) {
        int max = 0;
        // Samples are read two bytes at a time, low byte first, and a trailing odd byte is
        // ignored; for bytes 0x00 0x80 the sample is -32768 and counts as 32768.
        for (int i = 0; i + 1 < len; i += 2) {
            int s = Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)));
            if (s > max) max = s;
        }
        return max;
    }

    /** Mic gain: ducked while the far end was heard within the hold time. */
    static float micGain(long nowMs, long farEndUntilMs) {
        // The Player sets farEndUntil to 120 ms past a loud frame, so with the 250 ms hold a frame
        // heard at t=1000 keeps the mic at 0.15 until t=1370.
        return nowMs < farEndUntilMs + DUCK_HOLD_MS ? DUCK_GAIN : 1f;
    }

    /** Scales 16-bit PCM in place; a gain of 1 or more leaves it untouched. */
    static void scale(byte[] pcm, int len, float gain) {
        if (gain >= 1f) return;
        for (int i = 0; i + 1 < len; i += 2) {
            int s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            // With a gain below 1 the rounded value always fits in 16 bits again; for example,
            // 10000 at 0.15 becomes 1500.
            int v = Math.round(s * gain);
            pcm[i] = (byte) v;
            pcm[i + 1] = (byte) (v >> 8);
        }
    }

    /** Switches to communication mode and, without headphones, to the speaker; turning it off
     *  restores the saved mode and speaker state. */
    private void callMode(boolean on) {
        // Without an AudioManager nothing is changed and nothing is saved, and failures are
        // recorded rather than thrown, so starting the mic still goes ahead.
        AudioManager am = context.getSystemService(AudioManager.class);
        if (am == null) return;
        try {
            if (on) {
                // The current mode and speaker state are read before anything is changed, so they
                // can be put back when the mic stops.
                savedMode = am.getMode();
                savedSpeaker = am.isSpeakerphoneOn();
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                if (!headphones(am)) speaker(am, true);
            } else if (savedMode >= 0) {
                speaker(am, savedSpeaker);
                am.setMode(savedMode);
                savedMode = -1;
            }
        } catch (RuntimeException e) {
            CrashReports.record(context, e, "talk: call mode", "error");
        }
    }

    /** Whether a headset or headphones output is attached. */
    private static boolean headphones(AudioManager am) {
        // Bluetooth SCO and A2DP outputs count as headphones here, along with wired and USB
        // headsets.
        for (android.media.AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int t = d.getType();
            if (t == android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || t == android.media.AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || t == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    || t == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                    || t == android.media.AudioDeviceInfo.TYPE_USB_HEADSET) {
                return true;
            }
        }
        return false;
    }

    private static void speaker(AudioManager am, boolean on) {
        // from API 31 the route is chosen through the communication device
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31, turning off clears the communication device; turning on picks the
            // built-in speaker and does nothing if that speaker isn't listed.
            if (!on) { am.clearCommunicationDevice(); return; }
            for (android.media.AudioDeviceInfo d
                    : am.getAvailableCommunicationDevices()) {
                if (d.getType() == android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    am.setCommunicationDevice(d);
                    return;
                }
            }
        } else am.setSpeakerphoneOn(on);
    }

    synchronized boolean micOn() { return mic != null; }
    synchronized boolean soundOn() { return sound != null; }

    /**
     * Call mode is switched on before the recorder is built, so the VOICE_COMMUNICATION source
     * opens in communication mode; any failure switches it back and rethrows.
     */
    synchronized void startMic() throws Exception {
        if (mic != null) return;
        callMode(true);
        try {
            AudioRecord r = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer(1));
            // The field is set only once the capture has started, so a failed start leaves no dead one.
            Capture c = new Capture(0, r, 1, 32000);
            c.start();
            mic = c;
        } catch (Exception e) {
            callMode(false);  // undo the call routing
            throw e;
        }
    }

    /**
     * Only media, game and unknown usages are captured, so the far-end voice played as voice
     * communication is left out of this stream.
     */
    synchronized void startSound(MediaProjection projection) throws Exception {
        if (sound != null) return;
        AudioPlaybackCaptureConfiguration cfg = new AudioPlaybackCaptureConfiguration.Builder(projection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .build();
        AudioFormat fmt = new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_IN_STEREO).build();
        AudioRecord r = new AudioRecord.Builder().setAudioFormat(fmt)
                .setBufferSizeInBytes(buffer(2)).setAudioPlaybackCaptureConfig(cfg).build();
        // The phone sound is stereo and gets 96 kbit/s; the mono mic gets 32 kbit/s.
        Capture c = new Capture(1, r, 2, 96000);
        c.start();
        sound = c;
    }

    synchronized void stopMic() {
        // Call mode is restored only when a mic was running, so calling this twice leaves the
        // audio mode alone.
        if (mic != null) { mic.stop(); callMode(false); }
        mic = null;
    }

    synchronized void stopSound() { if (sound != null) sound.stop(); sound = null; }

    void play(byte[] packet) {
        Player p;
        synchronized (this) {
            // A Player whose thread has ended, for example after a decode error, is replaced on
            // the next packet.
            if (player == null || !player.thread.isAlive()) { player = new Player(); player.start(); }
            p = player;
        }
        // offer is called outside the lock and never blocks; when the queue already holds 25
        // packets, the new packet is dropped.
        p.queue.offer(packet);
    }

    synchronized void stopPlayback() { if (player != null) player.stop(); player = null; }
    synchronized void stopAll() { stopMic(); stopSound(); stopPlayback(); }

    /**
     * The identity checks clear only the field that still refers to the failed capture, so a
     * capture that has already been replaced is left alone.
     */
    private synchronized void lost(Capture which, String reason) {
        if (which == mic) { mic = null; callMode(false); }
        if (which == sound) sound = null;
        out.failed(which.stream, reason);
    }

    private static int buffer(int channels) {
        int min = AudioRecord.getMinBufferSize(RATE,
                channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is at least eight frames: 15360 bytes for mono and 30720 for stereo, or the
        // platform minimum if that is larger.
        return Math.max(min, FRAME * channels * 2 * 8);
    }

    private static MediaFormat format(int channels, int bitRate) {
        MediaFormat f = MediaFormat.createAudioFormat(OPUS, RATE, channels);
        f.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        // The encoder input is sized for four frames, enough room for the one frame queued each
        // time.
        f.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, FRAME * channels * 2 * 4);
        return f;
    }

    /** Records PCM on its own thread, encodes it to Opus and hands each packet to {@link Out}. */
    private final class Capture implements Runnable {
        final int stream;
        private final AudioRecord rec;
        private final MediaCodec codec;
        private final int channels;
        private volatile boolean running = true;
        private final Thread thread;
        private AcousticEchoCanceler echo;
        private NoiseSuppressor noise;

        Capture(int stream, AudioRecord rec, int channels, int bitRate) throws Exception {
            this.stream = stream;
            this.rec = rec;
            this.channels = channels;
            // A recorder that didn't initialize is released here, because once the constructor
            // throws no Capture exists to release it.
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
                rec.release();
                throw new IllegalStateException(stream == 0
                        ? "the microphone is in use or not allowed"
                        : "Android didn't allow recording the phone's sound");
            }
            MediaCodec c = null;
            try {
                c = MediaCodec.createEncoderByType(OPUS);
                c.configure(format(channels, bitRate), null, null,
                        MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (Exception e) {
                if (c != null) c.release();
                rec.release();
                throw new IllegalStateException("this phone can't encode Opus audio");
            }
            codec = c;
            // The effects are tied to the recorder's audio session, and each one is released when
            // the thread ends.
            if (stream == 0) {
                // echo cancellation and noise suppression for the mic only, where available
                if (AcousticEchoCanceler.isAvailable())
                    echo = AcousticEchoCanceler.create(rec.getAudioSessionId());
                if (NoiseSuppressor.isAvailable())
                    noise = NoiseSuppressor.create(rec.getAudioSessionId());
                if (echo != null) echo.setEnabled(true);
                if (noise != null) noise.setEnabled(true);
            }
            thread = new Thread(this, stream == 0 ? "corridor-mic" : "corridor-sound");
        }

        /**
         * The encoder is started before recording and the thread last, so the first read already
         * has a running codec to go to. A failed start still runs the thread, already stopped, so
         * that it releases the recorder and codec as it exits.
         */
        void start() {
            try { codec.start(); rec.startRecording(); }
            catch (RuntimeException e) { running = false; thread.start(); throw e; }
            thread.start();
        }
        /**
         * stop only signals the thread; the recorder and codec are released by the thread itself
         * as it exits.
         */
        void stop() { running = false; thread.interrupt(); }

        @Override public void run() {
            // Both the PCM buffer and the BufferInfo are reused for every frame.
            int bytes = FRAME * channels * 2;
            byte[] pcm = new byte[bytes];
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long pts = 0;
            String failure = null;
            try {
                while (running) {
                    int filled = 0;
                    // Reads repeat until one whole frame is filled, so each encoder input holds
                    // exactly 20 ms.
                    while (running && filled < bytes) {
                        int n = rec.read(pcm, filled, bytes - filled);
                        // A negative return from read is an error code and ends the capture with
                        // it.
                        if (n < 0) throw new IllegalStateException("recording stopped (" + n + ")");
                        filled += n;
                    }
                    // A stop during a partial read drops that partial frame instead of encoding
                    // it.
                    if (!running) break;
                    if (stream == 0)  // only the mic is ducked
                        scale(pcm, filled, micGain(SystemClock.elapsedRealtime(), farEndUntil));
                    // If no input buffer frees up within 10 ms, the frame is dropped and pts is
                    // not advanced.
                    int in = codec.dequeueInputBuffer(10_000);
                    if (in >= 0) {
                        ByteBuffer b = codec.getInputBuffer(in);
                        b.clear();
                        b.put(pcm, 0, Math.min(filled, b.remaining()));
                        codec.queueInputBuffer(in, 0, b.position(),
                                pts * 1_000_000L / RATE, 0);
                        // pts counts samples, so after one frame the next timestamp is 960 *
                        // 1000000 / 48000 = 20000 µs.
                        pts += FRAME;
                    }
                    for (;;) {
                        int out = codec.dequeueOutputBuffer(info, 0);
                        if (out < 0) break;
                        // Codec config buffers are skipped, so only audio packets reach Out.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
                                && info.size > 0) {
                            ByteBuffer b = codec.getOutputBuffer(out);
                            byte[] data = new byte[info.size];
                            b.position(info.offset);
                            b.get(data);
                            PhoneAudio.this.out.packet(stream, data);
                        }
                        codec.releaseOutputBuffer(out, false);
                    }
                }
            } catch (Exception e) {
                // After stop() sets running to false, exceptions are expected and are not reported
                // as failures.
                if (running) failure = e.getMessage() == null ? e.toString() : e.getMessage();
            } finally {
                try { rec.stop(); } catch (Exception ignored) {}
                rec.release();
                try { codec.stop(); } catch (Exception ignored) {}
                codec.release();
                if (echo != null) echo.release();
                if (noise != null) noise.release();
            }
            // lost runs after every resource is released and takes the PhoneAudio lock, so it is
            // never called while that lock is held here.
            if (failure != null) lost(this, failure);
        }
    }

    /**
     * Decodes mono Opus packets from the queue and writes the PCM to a voice-communication
     * AudioTrack on its own thread.
     */
    private final class Player implements Runnable {
        /**
         * 25 packets of 20 ms each.
         */
        final BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(25);  // half a second of room
        final Thread thread = new Thread(this, "corridor-voice");
        private volatile boolean running = true;

        void start() { thread.start(); }
        void stop() { running = false; thread.interrupt(); }

        @Override public void run() {
            MediaCodec codec = null;
            AudioTrack track = null;
            try {
                MediaFormat fmt = MediaFormat.createAudioFormat(OPUS, RATE, 1);
                // Opus identification header
                ByteBuffer head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
                // The 19-byte header is the "OpusHead" magic, then version 1, one channel, a
                // 16-bit pre-skip, the input rate, a zero output gain and mapping family 0, all
                // little-endian.
                head.put("OpusHead".getBytes(StandardCharsets.US_ASCII))
                        .put((byte) 1).put((byte) 1).putShort((short) 312)
                        .putInt(RATE).putShort((short) 0).put((byte) 0);
                head.flip();
                fmt.setByteBuffer("csd-0", head);
                // Both values are given as 8-byte nanosecond counts in native byte order, as made
                // by codecDelay.
                fmt.setByteBuffer("csd-1", codecDelay(6_500_000));
                fmt.setByteBuffer("csd-2", codecDelay(80_000_000));
                codec = MediaCodec.createDecoderByType(OPUS);
                codec.configure(fmt, null, null, 0);
                codec.start();

                int min = AudioTrack.getMinBufferSize(RATE,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                track = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(RATE)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                        .setBufferSizeInBytes(Math.max(min * 2, FRAME * 2 * 6))
                        .setTransferMode(AudioTrack.MODE_STREAM).build();
                track.play();
                // Two frames of silence (3840 bytes, 40 ms) are written before any decoded audio.
                track.write(new byte[FRAME * 2 * 2], 0, FRAME * 2 * 2);  // prime with silence
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                byte[] pcm = new byte[FRAME * 2 * 6];
                // presentation time, counted in samples
                long pts = 0;
                while (running) {
                    // The 500 ms timeout lets the loop check running regularly while the far end
                    // is silent.
                    byte[] packet = queue.poll(500, TimeUnit.MILLISECONDS);
                    if (packet == null) continue;
                    int in = codec.dequeueInputBuffer(20_000);
                    // A packet that finds no free input buffer within 20 ms is dropped.
                    if (in < 0) continue;
                    ByteBuffer b = codec.getInputBuffer(in);
                    b.clear();
                    b.put(packet, 0, Math.min(packet.length, b.remaining()));
                    codec.queueInputBuffer(in, 0, b.position(), pts * 1_000_000L / RATE, 0);
                    pts += FRAME;
                    for (;;) {
                        // The wait of up to 5 ms per try lets this packet's output arrive before
                        // the loop goes back to the queue; a format change is skipped and the
                        // drain continues.
                        int out = codec.dequeueOutputBuffer(info, 5_000);
                        if (out < 0) {
                            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) continue;
                            break;
                        }
                        if (info.size > 0) {
                            if (pcm.length < info.size) pcm = new byte[info.size];  // grown only when too small
                            ByteBuffer ob = codec.getOutputBuffer(out);
                            ob.position(info.offset);
                            ob.get(pcm, 0, info.size);
                            // Only frames whose peak exceeds 650 set farEndUntil, so quiet
                            // background sound from the far end does not duck the mic.
                            if (PhoneAudio.peak(pcm, info.size) > FAR_END_LEVEL)
                                farEndUntil = SystemClock.elapsedRealtime() + 120;
                            track.write(pcm, 0, info.size);
                        }
                        codec.releaseOutputBuffer(out, false);
                    }
                }
            } catch (InterruptedException ignored) {
            } catch (Exception e) {
                Log.w("Corridor", "voice playback stopped", e);
            } finally {
                if (track != null) { try { track.stop(); } catch (Exception ignored) {} track.release(); }
                if (codec != null) { try { codec.stop(); } catch (Exception ignored) {} codec.release(); }
            }
        }

        private ByteBuffer codecDelay(long nanos) {
            // The absolute putLong leaves the position at 0, so the whole 8 bytes are readable
            // without a flip.
            return ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong(0, nanos);
        }
    }
}
