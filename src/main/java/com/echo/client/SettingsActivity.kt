/*
 * Builds and drives the settings screen: it loads stored preferences into the views, then attaches
 * listener objects that carry this activity and an integer code, so each later edit is routed back
 * to be saved. Work happens in a fixed order: tab restore, loading stored values, listener wiring,
 * then an asynchronous ping measurement that refreshes the server dropdown. Lifecycle hooks keep
 * the battery-optimisation status, the spinning view and the preview MediaPlayer in step with the
 * screen. Shared state is the preferences wrapper, the view binding, the populating flag and the
 * single preview player.
 */
package com.echo.client

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Paint
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.PowerManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import app.ui.AddressUtil
import app.ui.AppPreferences
import app.ui.AudioDevice
import app.ui.AudioDeviceListener
import app.ui.AudioRouter
import app.ui.ChannelNameWatcher
import app.ui.EditorDoneListener
import app.ui.ServerList
import app.ui.MappingFunction
import app.ui.PlaybackCompleteListener
import app.ui.RangeTextWatcher
import app.ui.ServerSelectListener
import app.ui.SettingsAction
import app.ui.SettingsActionListener
import app.ui.SettingsCallbackAdapter
import app.ui.SettingsChangeListener
import app.ui.SettingsCheckListener
import app.ui.UpdateChecker
import app.ui.VolumeSeekBarListener
import common.TalkListener
import databinding.SettingsBinding

class SettingsActivity : AppCompatActivity() {

    lateinit var prefs: AppPreferences
    lateinit var binding: SettingsBinding
    @JvmField var selectedTab = 0
    /**
     * Public field set to true only while loadSettingsIntoViews writes stored values into the
     * views, so listener objects built with this activity can read it.
     */
    @JvmField var isPopulating = false

    /**
     * At most one preview player exists at a time; it is released before each new preview and in
     * onDestroy.
     */
    @JvmField var mediaPlayer: MediaPlayer? = null
    @JvmField var lastUpdateTime = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflated without a parent and not attached, then bound; setContentView below attaches
        // the root.
        binding = SettingsBinding.bind(
            layoutInflater.inflate(R.layout.activity_settings, null, false)
        )
        setContentView(binding.root)

        prefs = AppPreferences(this)

        // While this screen is in front, the hardware volume keys adjust the voice-call stream.
        setVolumeControlStream(DEFAULT_STREAM)

        // restore tab so rotation doesn't reset to first tab
        val tab = savedInstanceState?.getInt("tab") ?: 0

        // tab selection
        binding.tabs.addOnTabSelectedListener(SettingsCallbackAdapter(this))
        // With no saved state the tab is 0. Selecting a tab that is already selected reports a
        // reselect rather than a select, so showTab is also called directly to make the panels
        // match.
        binding.tabs.getTabAt(tab)?.select()
        showTab(tab)

        // Runs before any listener is attached, so this first fill of the views cannot trigger the
        // save callbacks.
        loadSettingsIntoViews()

        bindSwitch(binding.autoReconnectSwitch, SettingsChangeListener(this, 20))
        binding.audioDeviceGroup.setOnCheckedChangeListener(AudioDeviceListener(this))
        bindSwitch(binding.announceRxStartSwitch, SettingsChangeListener(this, 12))
        bindSwitch(binding.announceRxStopSwitch, SettingsChangeListener(this, 13))
        bindSwitch(binding.announceJoinSwitch, SettingsChangeListener(this, 14))
        bindSwitch(binding.announceLeaveSwitch, SettingsChangeListener(this, 15))
        bindSwitch(binding.vibrateJoinSwitch, SettingsChangeListener(this, 16))
        bindSwitch(binding.vibrateTxSwitch, SettingsChangeListener(this, 17))
        bindSwitch(binding.releaseAudioIdleSwitch, SettingsChangeListener(this, 18))
        bindSwitch(binding.monitorPrioritySwitch, SettingsChangeListener(this, 19))
        bindSwitch(binding.monitorTonesSwitch, SettingsChangeListener(this, 21))
        bindSwitch(binding.monitorVibrationSwitch, SettingsChangeListener(this, 22))
        // Each seek bar gets two callbacks; on the receive bar the second one plays the preview
        // sample instead of saving a second setting.
        binding.monitorVolumeBar.setOnSeekBarChangeListener(VolumeSeekBarListener(
            this, SettingsChangeListener(this, 0),
            SettingsChangeListener(this, 1)))
        binding.rxVolumeBar.setOnSeekBarChangeListener(VolumeSeekBarListener(
            this, SettingsChangeListener(this, 2),
            ::playRxPreview))
        binding.joinToneBar.setOnSeekBarChangeListener(VolumeSeekBarListener(
            this, SettingsChangeListener(this, 3),
            MappingFunction(1)))
        binding.txVolumeBar.setOnSeekBarChangeListener(VolumeSeekBarListener(
            this, SettingsChangeListener(this, 4),
            SettingsChangeListener(this, 5)))
        binding.vibratePulseBar.setOnSeekBarChangeListener(VolumeSeekBarListener(
            this, SettingsChangeListener(this, 6),
            SettingsChangeListener(this, 7)))
        binding.serverField.addTextChangedListener(ChannelNameWatcher(this, 1))
        binding.altServerField.addTextChangedListener(ChannelNameWatcher(this, 2))
        // Each numeric field has its own allowed range, and the watcher is also given the field it
        // watches.
        binding.jitterBufferField.addTextChangedListener(
            RangeTextWatcher(this, 20..300,
                SettingsChangeListener(this, 8),
                binding.jitterBufferField)
        )
        binding.maxDelayField.addTextChangedListener(
            RangeTextWatcher(this, 100..2000,
                SettingsChangeListener(this, 9),
                binding.maxDelayField)
        )
        binding.toneDurationField.addTextChangedListener(
            RangeTextWatcher(this, 10..500,
                SettingsChangeListener(this, 10),
                binding.toneDurationField)
        )
        binding.vibratePauseField.addTextChangedListener(
            RangeTextWatcher(this, 10..1000,
                SettingsChangeListener(this, 11),
                binding.vibratePauseField)
        )

        // nickname
        binding.nicknameLayout.setStartIconOnClickListener(SettingsActionListener(this, 3))
        binding.nicknameLayout.setEndIconOnClickListener(SettingsActionListener(this, 4))
        binding.nicknameField.apply {
            // Appends to the filters already on the field instead of replacing them, so any limits
            // declared in the layout stay in force.
            filters = filters + AppPreferences.channelFilter
            addTextChangedListener(ChannelNameWatcher(this@SettingsActivity, 0))
            setOnEditorActionListener(EditorDoneListener {
                applyNickname()
            })
        }

        // server selector
        binding.serverDropdown.setOnItemClickListener(ServerSelectListener(this))
        // Called again here, after the dropdown listener is attached; loadSettingsIntoViews ran it
        // once before.
        refreshServerSelection()
        // measure ping times and update the dropdown
        ServerList.measurePings(prefs, SettingsAction(this, 1))

        binding.buttonD.setOnClickListener(SettingsActionListener(this, 0))
        binding.batteryButton.setOnClickListener(SettingsActionListener(this, 1))
        binding.checkUpdateButton.setOnClickListener(SettingsActionListener(this, 7))
        binding.spinView.setOnClickListener(SettingsActionListener(this, 5))
        binding.versionLabel.text = "version 1.0 (build 0128)"
        binding.helpButton.apply {
            // underline the text
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            setOnClickListener(SettingsActionListener(this@SettingsActivity, 6))
        }
        binding.buttonB.setOnClickListener(SettingsActionListener(this, 2))
        binding.linkButton.setOnClickListener(SettingsActionListener(this, 8))

        onBackPressedDispatcher.addCallback(this, TalkListener(this))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Set to null afterwards so no later code touches the released player.
        mediaPlayer?.release()
        mediaPlayer = null
    }

    override fun onPause() {
        binding.spinView.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Read on every resume instead of once, so the status line and button follow changes made
        // while the screen was in the background.
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        val ignoring = pm.isIgnoringBatteryOptimizations(packageName)
        binding.batteryStatus.text = if (ignoring) "\u2713 Battery optimization disabled" else "\u2717 Battery optimization enabled \u2014 service may be stopped"
        // ARGB literals above 0x7FFFFFFF are Long in Kotlin, so toInt is needed to get the colour
        // int.
        binding.batteryStatus.setTextColor(if (ignoring) 0xFF4CAF50.toInt() else 0xFFFF9800.toInt()) // green if disabled, orange if enabled
        // disable button if battery optimization is already disabled
        binding.batteryButton.isEnabled = !ignoring
        binding.batteryButton.alpha = if (ignoring) 0.4f else 1.0f
        binding.spinView.onResume()
        UpdateChecker.startUpdateDownload(this)
    }

    // save tab so rotation keeps your place
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The key must match the one read in onCreate, or rotation falls back to the first tab.
        outState.putInt("tab", binding.tabs.selectedTabPosition)
    }

    // handlers

    fun applyNickname(): Boolean {
        val text = getNicknameInput()
        if (text.isEmpty()) {
            binding.nicknameLayout.error = "Enter a nickname"
            return false
        }
        if (text != prefs.nickname) {
            prefs.nickname = text
            // The rename is sent only to a service that is already running; otherwise the new name
            // is just stored.
            if (PttService.started) {
                startService(Intent(this, PttService::class.java).apply {
                    action = "com.echo.client.RENAME"
                    putExtra("nick", text)
                })
            }
            Toast.makeText(this, "Nickname applied", Toast.LENGTH_SHORT).show()
        }
        updateNicknameState()
        binding.nicknameField.clearFocus()
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(binding.nicknameField.windowToken, 0)
        return true
    }

    /**
     * Trims before truncating, e.g. "  Bob  " becomes "Bob", and a 40-character name keeps its
     * first 32 characters.
     */
    fun getNicknameInput(): String =
        binding.nicknameField.text.toString().trim().take(32)

    // helpers

    fun loadSettingsIntoViews() {
        isPopulating = true
        binding.nicknameField.setText(prefs.nickname)
        refreshServerSelection()
        binding.serverField.setText(AddressUtil.stripRegion(prefs.channel, ServerList.getHomeRegion(prefs)))
        // An empty monitor channel shows as an empty field without region stripping; otherwise the
        // home region is removed the same way as for the main channel.
        binding.altServerField.setText(prefs.monitorChannel.takeIf { it.isNotEmpty() }?.let { AddressUtil.stripRegion(it, ServerList.getHomeRegion(prefs)) } ?: "")
        // prefs.prefs is the SharedPreferences store, declared as Object: one cast on a local copy of
        // prefs lets the reads below use it.
        val prefs = prefs
        prefs.prefs as SharedPreferences
        binding.autoReconnectSwitch.isChecked = prefs.prefs.getBoolean("auto_reconnect", true)
        binding.jitterBufferField.setText(prefs.prefs.getInt("jitter_buffer_ms", 80).toString())
        binding.maxDelayField.setText(prefs.prefs.getInt("max_delay_ms", 1000).toString())
        binding.rxVolumeBar.progress = prefs.prefs.getInt("rx_volume", 80)
        // The when has no else, so adding a constant to AudioDevice stops this from compiling
        // until a radio button is mapped.
        binding.audioDeviceGroup.check(
            when (prefs.audioDevice) {
                AudioDevice.PHONE -> R.id.radio_phone
                AudioDevice.WIRED -> R.id.radio_wired
                AudioDevice.ANY -> R.id.radio_any
            }
        )
        binding.announceRxStartSwitch.isChecked = prefs.prefs.getBoolean("announce_rx_start", true)
        binding.announceRxStopSwitch.isChecked = prefs.prefs.getBoolean("announce_rx_stop", true)
        binding.announceJoinSwitch.isChecked = prefs.prefs.getBoolean("announce_join", false)
        binding.announceLeaveSwitch.isChecked = prefs.prefs.getBoolean("announce_leave", false)
        binding.joinToneBar.progress = prefs.joinToneVolume
        binding.txVolumeBar.progress = prefs.txToneVolume
        binding.toneDurationField.setText(prefs.toneDuration.toString())
        binding.vibrateJoinSwitch.isChecked = prefs.prefs.getBoolean("vibrate_join", false)
        binding.vibrateTxSwitch.isChecked = prefs.prefs.getBoolean("vibrate_tx", true)
        binding.releaseAudioIdleSwitch.isChecked = prefs.prefs.getBoolean("release_audio_idle", true)
        binding.vibratePulseBar.progress = prefs.prefs.getInt("vibrate_pulse", 100)
        binding.vibratePauseField.setText(prefs.prefs.getInt("vibrate_pause", 50).toString())
        binding.monitorPrioritySwitch.isChecked = prefs.prefs.getBoolean("monitor_priority", true)
        binding.monitorVolumeBar.progress = prefs.prefs.getInt("monitor_volume", 60)
        binding.monitorTonesSwitch.isChecked = prefs.prefs.getBoolean("monitor_tones", true)
        binding.monitorVibrationSwitch.isChecked = prefs.prefs.getBoolean("monitor_vibration", false)
        // Cleared before the label and dependent-state updates, which only change view properties.
        isPopulating = false
        updatePercentLabels()
        updateAnnounceDependents()
        updateNicknameState()
    }

    // switch binding
    fun bindSwitch(toggle: SwitchCompat, listener: (Boolean) -> Unit) {
        // The plain lambda is wrapped so that the activity is passed along with it to the check
        // listener.
        toggle.setOnCheckedChangeListener(SettingsCheckListener(this, listener))
    }

    // plays the preview sample at the chosen receive volume
    private fun playRxPreview(volume: Int) {
        // A new player per preview, released on completion. The previous one is released first
        // so previews never overlap.
        mediaPlayer?.release()
        // MediaPlayer.create returns null if the player cannot be prepared; the preview is then
        // skipped silently.
        mediaPlayer = MediaPlayer.create(this, R.raw.rx_preview, AudioRouter.speechAttributes, 0)
        val player = mediaPlayer ?: return
        player.setOnCompletionListener(PlaybackCompleteListener(this))
        // Progress maps to the squared player gain, e.g. 50 gives 0.25 on both channels.
        val level = (volume / 100f) * (volume / 100f)
        player.setVolume(level, level)
        player.seekTo(0)
        player.start()
    }

    fun showTab(index: Int) {
        val panels = arrayOf(binding.panelB, binding.panelC, binding.panelA)
        // Tab positions map to panels out of letter order: 0 shows panelB, 1 shows panelC and 2
        // shows panelA. Any other index hides all three.
        panels.forEachIndexed { i, p -> p.visibility = if (i == index) View.VISIBLE else View.GONE }
        binding.scrollView.scrollTo(0, 0)
    }

    fun refreshServerSelection() {
        // The summary title comes from the stored server, but the URL comes from the home region,
        // which may be resolved differently.
        val homeName = ServerList.servers.find { it.region == prefs.server }?.title ?: "Auto"
        binding.serverSummary.text = "Server: $homeName (${ServerList.getServerUrl(ServerList.getHomeRegion(prefs))})"

        val options = buildServerOptions()
        val labels = options.map { it.second }
        binding.serverDropdown.setAdapter(ArrayAdapter(this, R.layout.server_dropdown_item, labels))
        // A saved value that matches no entry selects Auto, the first entry, as the summary does.
        val current = options.firstOrNull { it.first == prefs.server } ?: options.first()
        // Passing false sets the text without filtering, so the dropdown list does not open or
        // narrow itself.
        binding.serverDropdown.setText(current.second, false)
    }

    fun updateNicknameState() {
        val current = getNicknameInput()
        // show the apply (end) icon only when the nickname changed
        binding.nicknameLayout.isEndIconVisible = current != prefs.nickname
        // Any earlier empty-nickname error is cleared whenever the state is refreshed.
        binding.nicknameLayout.error = null
    }

    fun updateAnnounceDependents() {
        // The join tone volume applies to both join and leave announcements, so it is enabled when
        // either is on. With both off, the bar is disabled and its hint and label dim to 0.4.
        val enabled = binding.announceJoinSwitch.isChecked || binding.announceLeaveSwitch.isChecked
        binding.joinToneBar.isEnabled = enabled
        binding.joinToneHint.alpha = if (enabled) 1.0f else 0.4f
        binding.joinVolumeLabel.alpha = if (enabled) 1.0f else 0.4f
    }

    fun updatePercentLabels() {
        // Bar progress is shown as a percentage as it stands, e.g. progress 60 reads "60%".
        binding.monitorVolumeLabel.text = "${binding.monitorVolumeBar.progress}%"
        binding.joinVolumeLabel.text = "${binding.joinToneBar.progress}%"
        binding.txVolumeLabel.text = "${binding.txVolumeBar.progress}%"
        binding.vibratePulseLabel.text = "${binding.vibratePulseBar.progress}%"
        binding.rxVolumeLabel.text = "${binding.rxVolumeBar.progress}%"
    }

    companion object {
        const val DEFAULT_STREAM = AudioManager.STREAM_VOICE_CALL

        // helpers

        @JvmStatic fun buildServerOptions(): List<Pair<String, String>> {
            val auto = ServerList.fastestServer()
            val autoPing = formatLatency(auto.region)
            val autoLabel = if (autoPing != null) "Auto (${auto.title}, $autoPing)" else "Auto"
            return listOf("auto" to autoLabel) +
                ServerList.servers.map { server ->
                    val ping = formatLatency(server.region)
                    val name = server.title
                    val label = if (ping != null) "$name ($ping)" else name
                    server.region to label
                }
        }

        /** format ping time as short string, e.g. "42 ms", or null if unknown */
        fun formatLatency(region: String): String? {
            // A region with no recorded ping returns null, and the caller then leaves the time out
            // of the label.
            val ms = ServerList.pingTimes[region] ?: return null
            return "$ms ms"
        }
    }
}
