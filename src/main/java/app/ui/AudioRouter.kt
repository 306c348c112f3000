/*
 * Chooses where call audio plays and logs each change. startCall switches the manager to
 * communication mode, routes once and queues a follow-up task on a main-looper handler. routeAudio
 * does nothing until active is set. On Android 12 and later it picks one device from the available
 * communication devices; earlier versions can only toggle the speakerphone. The preference is read
 * from preferenceSupplier on every pass, so a change takes effect the next time routeAudio runs.
 */
package app.ui

import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.echo.client.PttService

class AudioRouter(service: PttService, val preferenceSupplier: ConnectTaskFactory, @JvmField val fallbackSupplier: ConnectTaskFactory, @JvmField val logger: (String) -> Unit) {
    @JvmField val audioManager: AudioManager = service.getSystemService("audio") as AudioManager
    @JvmField val handler: Handler = Handler(Looper.getMainLooper())
    val deviceCallback: AudioDeviceWatcher = AudioDeviceWatcher(this)
    /**
     * Posted by startCall with a one-second delay; the handler uses the main looper, so this task
     * runs on the main thread.
     */
    @JvmField val retryRouteRunnable: AudioReleaseTask = AudioReleaseTask(this)
    // wired headset, wired headphones and USB headset
    val routableDeviceTypes: Set<Int> = setOf(3, 4, 22)
    // Bluetooth SCO, plus BLE headsets on Android 12 and later
    val deviceTypeSet: Set<Int> = buildSet {
        add(7)
        if (Build.VERSION.SDK_INT >= 31) {
            add(26)
        }
    }
    /**
     * Volatile so that a write on one thread is seen by tasks the handler later runs on the main
     * thread.
     */
    @Volatile @JvmField
    var startTime: Long = 0L
    @Volatile @JvmField
    var active: Boolean = false

    /**
     * Runs once per active period: a second call while active returns before touching the mode,
     * the timer or the handler queue.
     */
    fun startCall() {
        if		(active) {
            return
        }
        active = true
        startTime = System.currentTimeMillis()
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION)
        logger("Audio: call mode on")
        routeAudio()
        handler.postDelayed(retryRouteRunnable, 1_000L)
    }

    fun routeAudio() {
        if		(!active) {
            return
        }
        val preference = preferenceSupplier.invoke() as AudioDevice
        val phonePreference = AudioDevice.PHONE
        val wantsPhone = (preference == phonePreference)
        if (Build.VERSION.SDK_INT >= 31) {
            val devices = audioManager.getAvailableCommunicationDevices()
            var picked: AudioDeviceInfo? = null
            // order of preference: wired, then Bluetooth, then the phone speaker
            if (!wantsPhone) {
                for (candidate in devices) {
                    val type = candidate.getType()
                    if		((routableDeviceTypes.contains(type))) {
                        picked = candidate
                        break
                    }
                }
            }
            // Bluetooth is tried only when the preference is ANY; any other non-PHONE preference
            // with no wired device falls straight to type 2. Example: preference ANY with devices
            // of type 2 and 7 picks type 7, while preference PHONE with a wired headset present
            // picks type 2.
            if (picked == null) {
                val typeSet = deviceTypeSet

                for (candidate in devices) {
                    if (preference == AudioDevice.ANY && typeSet.contains(candidate.getType())) {
                        picked = candidate
                        break
                    }
                }

                if (picked == null) {
                    for (candidate in devices) {
                        if (candidate.getType() == 2) {
                            picked = candidate
                            break
                        }
                    }

                    // With no matching device, nothing is changed or logged.
                    if (picked == null)
                        return
                }
            }
            // Compared by id, so a repeat pass that picks the device already in use makes no call
            // and writes no log line.
            val current = audioManager.getCommunicationDevice()
            if ((current == null || current.getId() != picked.getId())) {
                audioManager.setCommunicationDevice(picked)
                val label = if		(picked.getType() == 2) {
                    "phone speaker"
                } else if		(!routableDeviceTypes.contains(picked.getType())) {
                    "Bluetooth \u2014 " + picked.getProductName()
                } else {
                    "wired headset"
                }
                logger("Audio: " + label)
            }
            return
        }
        // Before Android 12, the speakerphone stays off only when the preference is not PHONE and
        // some output has a type in routableDeviceTypes.
        var wiredConnected = false
        if (wantsPhone) {
            wiredConnected = false
        } else {
            val outputs = audioManager.getDevices(2)
            for (output in outputs) {
                if ((routableDeviceTypes.contains(output.getType()))) {
                    wiredConnected = true
                    break
                }
            }
        }
        audioManager.setSpeakerphoneOn(!wiredConnected)
        val routeLabel = if		(!wiredConnected) {
            "phone speaker"
        } else {
            "wired headset"
        }
        logger("Audio: " + routeLabel)
    }

    /**
     * Refreshes startTime on every call but queues a restart task only while no call is active;
     * while active, the timestamp is the only effect.
     */
    fun requestCallStart() {
        startTime = System.currentTimeMillis()
        if (!active) {
            val runnable = AudioRestartTask(this, 1)
            handler.post(runnable)
        }
    }

    companion object {
        @JvmField val speechAttributes: AudioAttributes = AudioAttributes.Builder().setUsage(2).setContentType(1).build()
        @JvmField val sonificationAttributes: AudioAttributes = AudioAttributes.Builder().setUsage(2).setContentType(4).build()
    }
}
