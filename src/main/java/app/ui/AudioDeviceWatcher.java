package app.ui;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

/**
 * Device-change listener: re-runs the audio routing as soon as an audio device appears or
 * disappears.
 */
public final class AudioDeviceWatcher extends AudioDeviceCallback {
    public final AudioRouter service;

    public AudioDeviceWatcher(AudioRouter service) {
        this.service = service;
    }

    /**
     * Added and removed devices both re-run the routing; the device arrays are ignored, so routing
     * must look up the current devices itself.
     */
    @Override
    public void onAudioDevicesAdded(AudioDeviceInfo[] added) {
        service.routeAudio();
    }

    @Override
    public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
        service.routeAudio();
    }
}
