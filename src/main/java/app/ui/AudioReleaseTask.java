/*
 * Polling task that gives up the audio mode held by an AudioRouter; each run either releases it or
 * reschedules itself on the router's handler.
 */
package app.ui;

import android.media.AudioManager;
import android.os.Build;

public final class AudioReleaseTask implements Runnable {
    public final AudioRouter service;

    public AudioReleaseTask(AudioRouter service) {
        this.service = service;
    }

    // Releases the audio once it may be released and 5 s have passed; otherwise checks again every second.
    @Override
    public final void run() {
        // An inactive router ends the polling without rescheduling, so a stopped session leaves no
        // callback behind.
        if (!service.active) {
            return;
        }
        // fallbackSupplier decides whether release is allowed; its result is unboxed from Boolean,
        // so it must return a non-null Boolean.
        if ((Boolean) service.fallbackSupplier.invoke()) {
            if (System.currentTimeMillis() - service.startTime >= 5000L) {
                AudioRouter router = service;
                if (router.active) {
                    router.active = false;
                    // Removing retryRouteRunnable keeps a pending routing retry from running after
                    // the release.
                    router.handler.removeCallbacks(router.retryRouteRunnable);

                    // API 31 and later clear the communication device; older versions only switch
                    // the speakerphone off.
                    if (Build.VERSION.SDK_INT >= 31) {
                        router.audioManager.clearCommunicationDevice();
                    } else {
                        router.audioManager.setSpeakerphoneOn(false);
                    }

                    router.audioManager.setMode(AudioManager.MODE_NORMAL);
                    router.logger.invoke("Audio: released (idle)");
                    return;
                }
                return;
            }
        }
        AudioRouter router = service;
        router.handler.postDelayed(this, 1000L);
    }
}
