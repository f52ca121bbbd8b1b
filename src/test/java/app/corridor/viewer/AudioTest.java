package app.corridor.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.os.SystemClock;

import app.corridor.viewer.core.Json;
import app.corridor.viewer.stubs.StubViewer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowProjection.class, ShadowAudioPolicy.class})
public class AudioTest {
    /** 16-bit PCM holding one level throughout. */
    static byte[] pcm(int bytes, int level) {
        byte[] b = new byte[bytes];
        for (int i = 0; i + 1 < bytes; i += 2) { b[i] = (byte) level; b[i + 1] = (byte) (level >> 8); }
        return b;
    }

    /** Opus codecs that pass PCM through, and a microphone that hears one level in real time, or fails with it when negative. */
    static void phoneAudio(int level) {
        ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(1 << 15, 1 << 15, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_OPUS, copy);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_OPUS, copy);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                try { Thread.sleep(20); } catch (InterruptedException e) { return -1; }
                if (level < 0) return level;
                System.arraycopy(pcm(len, level), 0, b, off, len);
                return len;
            }
        });
    }

    /** One flag of the audio state the console shows. */
    static boolean audio(Phone p, String flag) { return Boolean.TRUE.equals(((Map<?, ?>) p.state().get("audio")).get(flag)); }

    static List<Integer> peaks(List<byte[]> packets, int stream) {
        List<Integer> out = new ArrayList<>();
        synchronized (packets) {
            for (byte[] a : packets) if (a[0] == stream) out.add(PhoneAudio.peak(Arrays.copyOfRange(a, 1, a.length), a.length - 1));
        }
        return out;
    }

    @Test public void talkHearTheirVoiceAndDuckTheMic() throws Exception {
        phoneAudio(10000);
        List<Integer> played = new ArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> { synchronized (played) { played.add(PhoneAudio.peak(data, data.length)); } });
        try (Phone p = new Phone(); StubViewer v = SessionTest.live(p, "Ann")) {
            p.click("Talk");
            assertEquals("", p.error());
            assertEquals(true, v.await("audio", 5000).get("mic"));
            SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 1000);
            p.waitFor("the mic at full level", () -> peaks(v.audio, 0).contains(10000));
            v.send(Json.obj("t", "talking", "on", true));
            p.waitFor("Ann talking", () -> audio(p, "theyTalk"));
            for (int i = 0; i < 10; i++) v.voice(pcm(1920, 20000));
            p.waitFor("her voice played", () -> { synchronized (played) { return played.contains(20000); } });
            p.waitFor("the mic ducked under her voice", () -> peaks(v.audio, 0).contains(1500));
            p.click("Talk");
            assertEquals(false, v.await("audio", 5000).get("mic"));
            p.click("Allow audio on/off");
            p.click("Talk");
            assertEquals("Talk and sound are switched off for this phone.", p.error());
        }
    }

    @Test public void shareSoundWhenAsked() throws Exception {
        phoneAudio(3000);
        try (Phone p = new Phone(); StubViewer v = SessionTest.live(p, "Ann")) {
            v.send(Json.obj("t", "want_sound", "on", true));
            p.waitFor("the ask", () -> audio(p, "soundAsked"));
            p.click("Share sound");
            assertEquals("", p.error());
            assertEquals(true, v.await("audio", 5000).get("sound"));
            p.waitFor("the phone's sound", () -> peaks(v.audio, 1).contains(3000));
        }
    }

    @Test public void aMicThatStopsIsReportedToTheViewer() throws Exception {
        phoneAudio(-3);
        try (Phone p = new Phone(); StubViewer v = SessionTest.live(p, "Ann")) {
            p.click("Talk");
            assertEquals("", p.error());
            Map<String, Object> lost;
            while (Json.str(lost = v.await("audio", 5000), "error").isEmpty()) assertTrue(lost != null);
            assertEquals("recording stopped (-3)", Json.str(lost, "error"));
            assertEquals(false, lost.get("mic"));
            p.waitFor("the mic off", () -> !audio(p, "mic"));
            assertEquals("The microphone stopped: recording stopped (-3)", ShadowToast.getTextOfLatestToast());
        }
    }
}
