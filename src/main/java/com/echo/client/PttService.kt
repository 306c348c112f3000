/*
 * Runs a foreground Android service that holds up to two channel connections in fixed slots, plus
 * one VoicePlayer per slot. mainIndex picks which slot you talk on; the other slot is the
 * listening slot. Intents handled in onStartCommand start, stop, switch, leave, set the monitor
 * and rename, and each path rewrites the slot arrays and prefs before calling publishState and
 * updateNotification. Links report back through onLinkStatus, onLinkChanged and handleEvent, which
 * rebuild the ChannelSnapshot pushed to stateListener and play tones or vibrations through
 * announce. onCreate takes Wi-Fi locks, ACTION_START adds the notification, wake lock, audio
 * router and Opus encoder, and onDestroy releases them.
 */
package com.echo.client

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import util.AppHelpers
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import app.ui.AddressUtil
import app.ui.AppPreferences
import app.ui.AudioRestartTask
import app.ui.AudioRouter
import app.ui.ClientConfigFactory
import app.ui.ChannelConnection
import app.ui.ChannelKey
import app.ui.ChannelSnapshot
import app.ui.ConnectTaskFactory
import app.ui.ConnectionState
import app.ui.DataHandler
import app.ui.ServerList
import app.ui.IncomingVoiceHandler
import app.ui.KeyVault
import app.ui.MonitorCondition
import app.ui.MonitorSnapshot
import app.ui.NetworkMonitor
import app.ui.PreferenceChangeListener
import app.ui.ServiceBinder
import app.ui.TalkState
import app.ui.ToneGenerator
import app.ui.TxState
import app.ui.VoicePlayer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import okhttp3.OkHttpClient

/**
 * Runs up to two channel connections — the main one you talk on and a second
 * one you listen to — and keeps the service in the foreground with a wake lock,
 * Wi-Fi locks and audio routing. The Activity binds and renders what `state` says.
 */
class PttService : LifecycleService() {

    /**
     * Assigned first thing in onCreate and read by almost every method here, so nothing may touch
     * it before onCreate runs; a lateinit read before that throws.
     */
    lateinit var prefs: AppPreferences
    /**
     * Set in onCreate only after its Wi-Fi locks are acquired, and cleared in onDestroy after they
     * are released, so a non-null value means the locks were taken.
     */
    @JvmField var networkMonitor: NetworkMonitor? = null

    /** UI hooks, set by a bound Activity. */
    var stateListener: ((ChannelSnapshot) -> Unit)? = null
    /**
     * Receives each formatted log line from log(), called while logLock is held, so lines reach
     * the UI in the order they were stored.
     */
    var logListener: ((String) -> Unit)? = null
    /**
     * Cleared in onUnbind together with the two listeners above, so it is only non-null while an
     * Activity is bound.
     */
    @JvmField var audioSink: DataHandler? = null

    /** Latest UI-facing state. */
    @JvmField @Volatile var state: ChannelSnapshot = ChannelSnapshot()

    /**
     * A single binder for the service's whole life, handed out by every onBind.
     */
    private val binder = ServiceBinder(this)

    /**
     * The two channel slots. Slots never move — [mainIndex] just says which one
     * is the TALK / main slot.
     */
    @JvmField val links = arrayOfNulls<ChannelConnection>(2)
    /**
     * Indexed like links: streams[i] plays voice arriving on links[i]; startLink fills both, and
     * the leave and stop-monitor paths stop and null both.
     */
    @JvmField val streams = arrayOfNulls<VoicePlayer>(2)

    /**
     * Always 0 or 1, and the listening slot is 1 - mainIndex. Swapping roles only changes this
     * index, so both links stay connected; e.g. with mainIndex 0 the main link is links[0], and
     * swapLinks with a listener in slot 1 sets it to 1.
     */
    @JvmField @Volatile var mainIndex = 0
    fun currentLink(): ChannelConnection? = links[mainIndex]
    /**
     * Relies on mainIndex being 0 or 1, so 1 - mainIndex is always a valid slot.
     */
    private fun listeningLink(): ChannelConnection? = links[1 - mainIndex]

    /**
     * Set by startTalking; while true, switching, leaving and swapping are refused.
     */
    @JvmField @Volatile var transmitting = false
    @JvmField @Volatile var recordThread: Thread? = null
    @JvmField @Volatile var txState = TxState.IDLE
    /**
     * stopTalking uses getAndSet on this flag so only the first of several stop calls logs and
     * publishes; onDestroy clears it before joining the record thread.
     */
    @JvmField val txActive = AtomicBoolean(false)

    /**
     * Each entry pairs a link with a string; nothing in this file reads or writes the queue.
     */
    @JvmField val pendingQueue = ConcurrentLinkedQueue<Pair<ChannelConnection, String>>()
    @JvmField @Volatile var busy = false
    /**
     * 320 samples is one 20 ms frame at the encoder's 16 kHz mono rate.
     */
    @JvmField val pcmBuffer = ShortArray(320)
    /**
     * 1275 bytes is the largest single Opus frame the Opus format allows.
     */
    @JvmField val packetBuffer = ByteArray(1275)

    /**
     * Main-thread handler, passed to every ChannelConnection built in startLink.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())
    /**
     * Acquired in ACTION_START with a 12-hour timeout and released in onDestroy only if still
     * held.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    // ── Audio plumbing ─────────────────────────────────────────────────────
    val executor: OkHttpClient by lazy { ClientConfigFactory(0).invoke() as OkHttpClient }
    /**
     * Stays null when OpusEncoder construction throws in ACTION_START; onDestroy nulls it again.
     */
    @JvmField var encoder: OpusEncoder? = null
    /**
     * Set in ACTION_START; onDestroy unregisters its device callback, resets routing and nulls it.
     */
    @JvmField var audioRouter: AudioRouter? = null

    // Log scrollback, capped at 200 lines.
    @JvmField val logLines = ArrayDeque<String>()
    /**
     * Guards logLines and the logListener call together, since log() can run on any thread.
     */
    @JvmField val logLock = Any()

    // Per-slot time of the last join/leave announcement.
    private val lastEventTimes = LongArray(2)
    /**
     * Join and leave share one timestamp per slot, so a leave within 2000 ms of a join on the same
     * slot is silent too.
     */
    private val eventCooldownMs = 2000L

    // ── DIAGNOSTIC — throttle the oscilloscope log line ───────────────────
    private val lastDiagTimes = ConcurrentHashMap<String, Long>()

    /**
     * cancelPendingTx only sends tx_cancel while this is true; onLinkChanged clears it when the
     * main link drops.
     */
    @JvmField @Volatile var txPending = false
    /**
     * Registered in onCreate and unregistered in onDestroy, so preference changes only reach it
     * while the service exists.
     */
    private val prefsListener = PreferenceChangeListener(this)

    override fun onCreate() {
        super.onCreate()
        prefs = AppPreferences(this)
        prefs.prefs.registerOnSharedPreferenceChangeListener(prefsListener)
        // log is passed as a function reference so the monitor's messages land in the same capped
        // scrollback.
        val monitor = NetworkMonitor(this, ::log)
        // The high-performance lock is always taken; the low-latency mode is only added on API 29
        // and above, where it exists.
        val lockModes = buildList {
            add(WifiManager.WIFI_MODE_FULL_HIGH_PERF)
            if (Build.VERSION.SDK_INT >= 29) add(WifiManager.WIFI_MODE_FULL_LOW_LATENCY)
        }
        monitor.wifiLocks = lockModes.map { mode ->
            monitor.wifiManager.createWifiLock(mode, "echo:connection").apply {
                // Not reference-counted, so a single release in onDestroy frees each lock no
                // matter how often it was acquired.
                setReferenceCounted(false)
                acquire()
            }
        }
        // The network callback is optional; the Wi-Fi locks stay either way.
        try {
            monitor.connectivityManager.registerDefaultNetworkCallback(monitor.networkCallback)
        } catch (e: Throwable) {
        }
        // Published only after the locks are held and the callback registration was attempted.
        networkMonitor = monitor
    }

    override fun onDestroy() {
        // Unregistered first so preference changes during teardown do not reach a half-destroyed
        // service.
        prefs.prefs.unregisterOnSharedPreferenceChangeListener(prefsListener)
        networkMonitor?.let { monitor ->
            try {
                monitor.connectivityManager.unregisterNetworkCallback(monitor.networkCallback)
            } catch (e: Throwable) {
            }
            for (lock in monitor.wifiLocks) {
                if (lock.isHeld) lock.release()
            }
            monitor.wifiLocks = emptyList()
        }
        networkMonitor = null
        // Clearing the static flag lets a later ACTION_START run again and stops
        // updateNotification from posting.
        started = false
        // txActive is cleared before the join so the record loop can see it and finish within the
        // 500 ms wait.
        txActive.set(false)
        recordThread?.join(500); recordThread = null
        links.forEach { it?.close() }
        streams.forEach { it?.stop() }
        // Players are stopped before their slots are nulled, so no stopped player stays reachable
        // through streams.
        java.util.Arrays.fill(streams, null)
        encoder = null
        wakeLock?.let { if (it.isHeld) it.release() }
        audioRouter?.let { router ->
            router.audioManager.unregisterAudioDeviceCallback(router.deviceCallback)
            router.handler.removeCallbacks(router.retryRouteRunnable)
            router.active = false
            // API 31 and above route audio through the communication-device API; older versions
            // use the speakerphone flag instead.
            if (Build.VERSION.SDK_INT >= 31) {
                router.audioManager.clearCommunicationDevice()
            } else {
                router.audioManager.isSpeakerphoneOn = false
            }
            // Returns the audio mode to normal after the router has been deactivated.
            router.audioManager.mode = AudioManager.MODE_NORMAL
        }
        audioRouter = null
        (executor.dispatcher.executorService as ThreadPoolExecutor).shutdown()
        super.onDestroy()
    }

    /**
     * The status is logged with the link's label and stored on the link, where publishState copies
     * it into the snapshot as statusDetail.
     */
    fun onLinkStatus(l: ChannelConnection, status: String) {
        log("${linkLabel(l)}: $status")
        l.statusDetail = status
        publishState()
    }

    override fun onBind(intent: Intent): IBinder {
        // LifecycleService needs its own onBind called so it can dispatch its lifecycle events.
        super.onBind(intent)
        return binder
    }

    override fun onUnbind(intent: Intent): Boolean {
        // The Activity is gone: its callbacks must not be called any more. Returning true gets
        // onUnbind called again after the next bind.
        stateListener = null
        logListener = null
        audioSink = null
        return true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // A sticky service restarted by the system receives a null intent; there is nothing to do
        // then.
        if (intent == null) return START_STICKY
        when (intent.action) {
            // An empty snapshot is pushed first so the UI clears before the service stops.
            ACTION_STOP -> { state = ChannelSnapshot(); stateListener?.invoke(state); stopSelf() }
            ACTION_START -> {
                // Repeated START intents are no-ops while the service runs.
                if (started) return START_STICKY
                // A channel in the intent wins; otherwise the saved channel from prefs is used.
                val chan = channelFromIntent(intent) ?: prefs.channel
                started = true

                ServerList.measurePings(prefs, ConnectTaskFactory(0, this))

                val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                val channel = NotificationChannel("echo_service", "Echo PTT", NotificationManager.IMPORTANCE_LOW)
                channel.setShowBadge(false)
                manager.createNotificationChannel(channel)
                // Must follow createNotificationChannel, because the notification is built for the
                // "echo_service" channel.
                startForeground(1, buildNotification("Initializing…"))
                wakeLock = (getSystemService(POWER_SERVICE) as PowerManager)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "echo:ptt")?.apply {
                        // 12 * 60 * 60 * 1000 = 43,200,000 ms, so the lock releases itself after
                        // 12 hours even if onDestroy never runs.
                        acquire(12 * 60 * 60 * 1000L)
                    }

                val router = AudioRouter(this, ConnectTaskFactory(1, this), ConnectTaskFactory(2, this), ::log)
                router.audioManager.registerAudioDeviceCallback(router.deviceCallback, router.handler)
                router.handler.post(AudioRestartTask(router, 0))
                audioRouter = router
                encoder = try {
                    // 16 kHz mono VoIP mode at 24 kbps; a failure only disables sending, the
                    // connections still start.
                    OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP).apply {
                        setBitrate(24000)
                    }
                } catch (e: Exception) {
                    log("Opus init failed — voice can't be sent: ${e.message}"); null
                }

                // ── CHANNEL CONNECTIONS (two max) ─────────────────────────
                mainIndex = 0
                connectMain(chan)
                val monitorChan = prefs.monitorChannel
                // Null when the monitor pref is empty or equals the start channel; e.g. start
                // "alpha" with monitor "alpha" gives null. No monitor link is opened here.
                secondaryChannel = monitorChan.takeIf { it.isNotEmpty() && it != chan }
            }
            ACTION_LEAVE_MAIN -> {
                // Leaving is refused while talking or while busy is set.
                if (transmitting || busy) return START_STICKY
                val leaving = currentLink() ?: return START_STICKY
                val remaining = listeningLink()
                log("Left ${linkLabel(leaving)}")
                cancelPendingTx()
                // With no listening link to fall back on, the saved channel is cleared and the
                // whole service stops.
                if (remaining == null) {
                    prefs.setChannel(""); stopSelf()
                } else {
                    leaving.close(); links[mainIndex] = null
                    streams[mainIndex]?.stop(); streams[mainIndex] = null
                    // The former listening link becomes main without reconnecting; the monitor
                    // pref is cleared because no listening link is left.
                    mainIndex = remaining.slot
                    prefs.setChannel(remaining.address)
                    prefs.setMonitorChannel("")
                    applyVolumes()
                    publishState()
                    updateNotification(statusText())
                }
            }
            ACTION_SWITCH_CHANNEL -> {
                val chan = channelFromIntent(intent) ?: return START_STICKY
                val old = currentLink()
                // With no main link there is nothing to replace, so a fresh main connection is
                // made.
                if (old == null) { connectMain(chan); return START_STICKY }
                if (transmitting) {
                    log("${linkLabel(old)}: can't switch to #$chan while talking"); return START_STICKY
                }
                // Null both for unencrypted channels and for encrypted ones with no stored key.
                val newKey = loadKey(chan)
                val newLink = listeningLink()
                // Switching to the channel we're listening to just swaps the two slots.
                if (chan == newLink?.address && newKey?.id == newLink.hostOverride?.id) {
                    swapLinks(); return START_STICKY
                }
                // Already on this channel with the same key.
                if (chan == old.address && newKey?.id == old.hostOverride?.id) return START_STICKY
                // Parks the channel in pendingChannel for the UI to ask for a password; the old
                // link stays connected meanwhile.
                if (prefs.isEncryptedChannel(chan) && newKey == null) {
                    log("#$chan is encrypted — enter its password")
                    pendingChannel = chan; publishState(); return START_STICKY
                }
                cancelPendingTx()
                pendingChannel = null
                // Reuses the existing main link object and its slot instead of building a new one.
                old.replace(chan, newKey)
            }
            // A missing or unparseable channel yields null, which stops listening.
            ACTION_SET_MONITOR -> setMonitor(channelFromIntent(intent))
            ACTION_RENAME -> {
                val newNick = intent.getStringExtra("nick") ?: return START_STICKY
                for (l in links) {
                    // Every open link gets the same "rename:<nick>" command.
                    l?.sendCommand("rename:$newNick")
                }
            }
        }
        return START_STICKY
    }

    /**
     * A missing extra is passed to the parser as an empty string.
     */
    private fun channelFromIntent(intent: Intent): String? = AddressUtil.parseAddress(intent.getStringExtra("channel") ?: "", "us", false)

    /**
     * Bring the monitor slot in line with [chan] (null = stop listening). Never
     * monitors the channel you're talking on, and never starts a link for an
     * encrypted channel we don't have the password for yet.
     */
    fun setMonitor(chan: String?) {
        // The monitor slot is always the one opposite the main slot.
        val slot = 1 - mainIndex
        val existing = links[slot]
        if (chan == null) {
            // Nothing to stop, but the saved monitor channel and secondaryChannel are still
            // cleared.
            if (existing == null) { secondaryChannel = null; prefs.setMonitorChannel(""); return }
            log("Stopped listening to #${existing.address}")
            existing.close(); links[slot] = null
            streams[slot]?.stop(); streams[slot] = null
            prefs.setMonitorChannel("")
            publishState()
            return
        }
        // Asking to monitor the talk channel is ignored.
        if (chan == currentLink()?.address) return
        val key = loadKey(chan)
        if (prefs.isEncryptedChannel(chan) && key == null) {
            log("Listening to #$chan needs its password — enter it in Channels"); return
        }
        prefs.setMonitorChannel(chan)
        // An existing monitor link is redirected with replace; only an empty slot gets a new link.
        if (existing == null) startLink(slot, chan, key) else existing.replace(chan, key)
    }

    /**
     * Only encrypted channels consult KeyVault; callers tell "no key needed" from "key missing" by
     * calling isEncryptedChannel again.
     */
    private fun loadKey(chan: String): ChannelKey? =
        if (prefs.isEncryptedChannel(chan)) KeyVault.loadKey(this, chan) else null

    /** (Re)connect the main (TALK) slot to [chan]. */
    private fun connectMain(chan: String) {
        // An encrypted channel without a stored key leaves the main slot untouched and waits in
        // pendingChannel.
        val key = loadKey(chan)
        if (prefs.isEncryptedChannel(chan) && key == null) {
            log("#$chan is encrypted — enter its password")
            pendingChannel = chan; publishState(); return
        }
        pendingChannel = null
        startLink(mainIndex, chan, key)
    }

    /** Channel awaiting an encryption password. */
    @Volatile var pendingChannel: String? = null
        /**
         * Only the service sets it: connectMain and ACTION_SWITCH_CHANNEL set or clear it.
         */
        private set
    /** Saved monitor channel, if it differs from the channel the service started on. */
    @JvmField @Volatile var secondaryChannel: String? = null
    @JvmField @Volatile var pendingFlag = false
    @JvmField @Volatile var idleFlag = false

    companion object {
        /**
         * Matched in onStartCommand; ACTION_STOP is also the notification's Stop action.
         */
        const val ACTION_START = "com.echo.client.START"
        const val ACTION_STOP = "com.echo.client.STOP"
        const val ACTION_LEAVE_MAIN = "com.echo.client.LEAVE_MAIN"
        const val ACTION_SWITCH_CHANNEL = "com.echo.client.SWITCH_CHANNEL"
        const val ACTION_SET_MONITOR = "com.echo.client.SET_MONITOR"
        const val ACTION_RENAME = "com.echo.client.RENAME"

        /** Whether the service has been started. */
        @JvmField @Volatile var started = false

        /** Tone errors reported from the tone threads (ReflectiveCallback kinds 4-7). */
        @JvmStatic fun onToneError(service: PttService, e: Exception) = service.toneError(e)
    }

    /** Makes the listening channel the main one and the main one the listening one. */
    fun swapLinks() {
        // Nothing to swap without a listening link.
        val listening = listeningLink() ?: return
        if (transmitting || busy) return
        cancelPendingTx()
        // After this, currentLink() and listeningLink() are the former listening and main links,
        // both non-null, so the !! below hold.
        mainIndex = listening.slot
        prefs.setChannel(currentLink()!!.address)
        prefs.setMonitorChannel(listeningLink()!!.address)
        log("Swapped: talking in #${prefs.channel}, listening to #${prefs.monitorChannel}")
        // Volumes are reapplied because the main and monitor slots get different levels.
        applyVolumes(); publishState(); updateNotification(statusText())
    }

    fun startTalking() {
        val link = currentLink()
        // Needs a connected main link and no transmission already running.
        if (link != null && link.isConnected() && !transmitting) {
            transmitting = true
            // Set before the thread starts so the loop sees it as active from its first check.
            txActive.set(true)
            log("${currentLink()?.let { linkLabel(it) } ?: "#?"}: you are talking")
            val thread = Thread({ recordLoop() }, "ptt-record")
            recordThread = thread
            thread.start()
        }
    }

    /** The body of the "ptt-record" thread: one talk cycle, TaskRunnable case 15. */
    private fun recordLoop() = tasks.TaskRunnable(15, this).run()

    fun stopTalking() {
        // A second call finds the flag already false and returns without logging.
        if (!txActive.getAndSet(false)) return
        log("${currentLink()?.let { linkLabel(it) } ?: "#?"}: your transmission ended")
        // TX_ENDING is published so the UI shows the end until the record side moves on.
        txState = TxState.TX_ENDING
        publishState()
    }

    fun cancelPendingTx() {
        if (!txPending) return
        txPending = false
        // Only the main link receives tx_cancel.
        currentLink()?.sendCommand("tx_cancel")
    }

    private fun startLink(slot: Int, chan: String, key: ChannelKey?) {
        val player = VoicePlayer(
            ConnectTaskFactory(3, this),
            ConnectTaskFactory(4, this),
            MonitorCondition(slot, this),
            IncomingVoiceHandler(slot, this),
        )
        // Registered before the link exists, so voice can never arrive for a slot without a
        // player.
        streams[slot] = player
        // The player is registered before connect, so the slot has a player by the time the link
        // can deliver voice.
        // The link is in its slot before connect, so its first state is already the main link's.
        links[slot] = ChannelConnection(slot, chan, key, executor, prefs, handler, this)
        // connect runs only after the link is stored in its slot.
        links[slot]!!.connect()
        // Reapplied so the new slot's player follows the current rx and monitor volumes.
        applyVolumes()
    }

    /** Both slots follow the squared rx volume; the monitor slot is also scaled by the squared monitor volume. */
    fun applyVolumes() {
        // E.g. rx_volume 80 gives 0.8 squared = 0.64 for the main slot.
        val m = prefs.prefs.getInt("rx_volume", 80) / 100f; val m2 = m * m
        // monitor_volume 60 gives 0.36, so with rx 80 the monitor slot plays at 0.64 * 0.36 =
        // 0.2304.
        val c = prefs.prefs.getInt("monitor_volume", 60) / 100f; val c2 = c * c
        streams[mainIndex]?.track?.setVolume(m2)
        streams[1 - mainIndex]?.track?.setVolume(m2 * c2)
    }

    fun publishState() {
        val main = currentLink()
        val monitor = listeningLink()
        // Your own transmit states outrank receiving; RECEIVING is shown only when the main link
        // holds a talker name.
        val talkState = when {
            txState == TxState.TRANSMITTING -> TalkState.TRANSMITTING
            txState == TxState.TX_ENDING -> TalkState.TX_ENDING
            // A link's pendingChannel holds the current talker's name, set by event:tx_start and
            // cleared by event:tx_stop.
            main?.pendingChannel != null -> TalkState.RECEIVING
            else -> TalkState.IDLE
        }
        val s = ChannelSnapshot(
            main?.address ?: pendingChannel ?: "",
            main?.state ?: ConnectionState.DISCONNECTED,
            talkState,
            main?.users ?: emptyList<String>(),
            main?.pendingChannel,
            monitor?.let { MonitorSnapshot(it.address, it.state, it.users, it.pendingChannel, it.hostOverride != null) },
            main?.hostOverride != null,
            pendingChannel,
            main?.statusDetail,
            ServerList.getClockSkewMinutes(),
        )
        // state is written before the listener runs, so a listener reading service.state sees the
        // same snapshot.
        state = s
        stateListener?.invoke(s)
    }

    fun statusText(): String {
        // With no main link the text is just "Disconnected", with no listening suffix.
        val main = currentLink() ?: return "Disconnected"
        var text = when (main.state) {
            ConnectionState.DISCONNECTED -> "Disconnected"
            ConnectionState.CONNECTING -> main.statusText
            ConnectionState.CONNECTED -> "Channel: ${main.address}"
            ConnectionState.ERROR ->
                if (main.reason == "update the app") "Server requires a newer app version" else "Connection error"
        }
        // E.g. "Channel: alpha · listening to beta" when both links exist.
        listeningLink()?.let { text = "$text · listening to ${it.address}" }
        return text
    }

    /** Called by a link whenever its connection state changes. */
    fun onLinkChanged(link: ChannelConnection) {
        // A pending transmission cannot survive the main link dropping, so its flag is cleared.
        if (isMainLink(link) && !link.isConnected()) txPending = false
        publishState()
        // Only main-link changes touch the notification, whose text describes the main link.
        if (isMainLink(link)) updateNotification(statusText())
    }

    private fun buildNotification(text: String): Notification {
        // Immutable PendingIntents are required from API 31; tapping opens MainActivity.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        // The Stop button sends ACTION_STOP back to this service.
        val stop = PendingIntent.getService(
            this, 0, Intent(this, PttService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, "echo_service")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("Echo")
            .setContentText(text)
            .setContentIntent(open)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", stop)
            .setOngoing(true)
            .build()
    }

    fun updateNotification(text: String) {
        // Skipped once the service is not started, so a late link callback cannot repost the
        // notification.
        if (!started) return
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(1, buildNotification(text))
    }

    fun vibrate(pattern: Int) {
        // The pulse count goes straight to AppHelpers, e.g. 3 for a talk start and 2 for join or
        // leave.
        AppHelpers.vibratePulses(this, prefs, pattern)
    }

    fun isMainLink(link: ChannelConnection): Boolean {
        // Compares slots, not objects, so after a swap the same link object changes role.
        return link.slot == mainIndex
    }

    fun log(msg: String) {
        val stamp = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        val line = "[$stamp] $msg"
        synchronized(logLock) {
            // Keeps at most 200 lines: when full, the oldest is dropped before the new one is
            // added.
            if (logLines.size >= 200) logLines.removeFirst()
            logLines.addLast(line)
            logListener?.invoke(line)
        }
    }

    fun logDiag(source: String) {
        val now = SystemClock.elapsedRealtime()
        // Throttled per source to one line every 3000 ms; an unseen source counts as time 0, so
        // its first call logs.
        if (now - (lastDiagTimes[source] ?: 0L) < 3000L) return
        lastDiagTimes[source] = now
        log("Diag: oscilloscope ← $source (talk ${state.talkState})")
    }

    /**
     * E.g. "#alpha (main)" or "#beta (listening)".
     */
    fun linkLabel(link: ChannelConnection): String = "#${link.address} (${if (isMainLink(link)) "main" else "listening"})"

    fun handleEvent(l: ChannelConnection, event: String) {
        val isMain = isMainLink(l)

        when {
            event.startsWith("event:tx_start") -> {
                audioRouter?.requestCallStart()
                // "event:tx_start:bob" gives "bob"; "event:tx_start:" gives a blank name, shown as
                // "?".
                val who = event.substringAfter("event:tx_start:").ifBlank { "?" }
                // Storing the talker on the link is what makes publishState report RECEIVING for
                // the main slot.
                l.pendingChannel = who
                publishState()
                announce(
                    isMain = isMain,
                    tones = ToneGenerator.threeToneUp,
                    durationMs = prefs.toneDuration,
                    volumePct = prefs.txToneVolume,
                    announcePref = prefs.prefs.getBoolean("announce_rx_start", true),
                    vibrateMs = if (prefs.prefs.getBoolean("vibrate_tx", true)) 3 else 0,
                )
            }
            event.startsWith("event:tx_stop") -> {
                // A stop without a matching start is ignored, so no stop tone plays twice.
                if (l.pendingChannel == null) return
                streams[l.slot]?.let { player ->
                    val late = player.sequence.also { player.sequence = 0 }
                    if (late > 0) log("${linkLabel(l)}: network delay — ${late * 20} ms of late voice skipped")
                }
                l.pendingChannel = null
                publishState()
                announce(
                    isMain = isMain,
                    tones = ToneGenerator.threeToneDown,
                    durationMs = prefs.toneDuration,
                    volumePct = prefs.txToneVolume,
                    announcePref = prefs.prefs.getBoolean("announce_rx_stop", true),
                    vibrateMs = 0,
                )
            }
            // Join and leave go through handlers that share the per-slot cooldown.
            event.startsWith("event:join") -> {
                handleJoin(l)
            }
            event.startsWith("event:leave") -> {
                handleLeave(l)
            }
        }
    }

    fun handleJoin(l: ChannelConnection) {
        val slot = l.slot
        val now = SystemClock.elapsedRealtime()
        // E.g. a join at 10000 ms followed by a leave at 11500 ms: 1500 < 2000, so the leave is
        // silent.
        if (now - lastEventTimes[slot] < eventCooldownMs) return
        lastEventTimes[slot] = now
        val isMain = isMainLink(l)
        announce(
            isMain = isMain,
            tones = ToneGenerator.twoToneUp,
            durationMs = 90,
            volumePct = prefs.joinToneVolume,
            announcePref = prefs.prefs.getBoolean("announce_join", false),
            vibrateMs = if (prefs.prefs.getBoolean("vibrate_join", false)) 2 else 0,
        )
    }

    fun handleLeave(l: ChannelConnection) {
        val slot = l.slot
        val now = SystemClock.elapsedRealtime()
        if (now - lastEventTimes[slot] < eventCooldownMs) return
        lastEventTimes[slot] = now
        val isMain = isMainLink(l)
        // Uses the join tone volume and the vibrate_join preference, the same as handleJoin.
        announce(
            isMain = isMain,
            tones = ToneGenerator.twoToneDown,
            durationMs = 90,
            volumePct = prefs.joinToneVolume,
            announcePref = prefs.prefs.getBoolean("announce_leave", false),
            vibrateMs = if (prefs.prefs.getBoolean("vibrate_join", false)) 2 else 0,
        )
    }

    private fun announce(
        isMain: Boolean,
        tones: List<*>,
        durationMs: Int,
        volumePct: Int,
        announcePref: Boolean,
        vibrateMs: Int,
    ) {
        // The call start is requested whenever the preference allows the tone, even if monitor
        // tones are later off.
        if (announcePref) audioRouter?.requestCallStart()
        if (isMain) {
            // Tones play off this thread; failures come back through toneError.
            if (announcePref) ToneGenerator.playAsync(tones, durationMs, volumePct, ::toneError)
            if (vibrateMs > 0) vibrate(vibrateMs)
        } else {
            if (announcePref && prefs.prefs.getBoolean("monitor_tones", true)) {
                // Integer scaling, e.g. volume 80 with monitor_volume 60 gives 80 * 60 / 100 = 48.
                val v = volumePct * prefs.prefs.getInt("monitor_volume", 60) / 100
                ToneGenerator.playAsync(tones, durationMs, v, ::toneError)
            }
            // Monitor-slot vibration also needs the monitor_vibration preference, which defaults
            // to off.
            if (vibrateMs > 0 && prefs.prefs.getBoolean("monitor_vibration", false)) vibrate(vibrateMs)
        }
    }

    private fun toneError(e: Exception) {
        // Tone failures from playAsync and from onToneError both end up in the scrollback.
        log("Tone error: ${e.message}")
    }
}
