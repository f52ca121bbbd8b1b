package app.corridor.viewer;

import android.media.AudioManager;
import android.media.audiopolicy.AudioPolicy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/** The system's audio policy service, which Robolectric doesn't model for playback capture: it registers each policy. */
@Implements(AudioManager.class)
public class ShadowAudioPolicy extends ShadowAudioManager {
    @Implementation protected static int registerAudioPolicyStatic(AudioPolicy policy) {
        policy.setRegistration("capture");
        return AudioManager.SUCCESS;
    }
}
