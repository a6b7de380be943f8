/*
 * Robolectric shadow of android.media.AudioRecordingMonitorImpl: on SDK 35 its
 * getActiveRecordingConfiguration throws inside Robolectric. The stand-in microphone is never
 * silenced, so it answers null. Registered for every run in robolectric.properties.
 */
package app.tortedex.dictation.stubs;

import android.media.AudioRecordingConfiguration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.media.AudioRecordingMonitorImpl", isInAndroidSdk = false)
public class ShadowAudioRecordingMonitor {
  @Implementation
  protected AudioRecordingConfiguration getActiveRecordingConfiguration() {
    // Always null here, unlike the real monitor, which returns the active recording's
    // configuration while one runs.
    return null;
  }
}
