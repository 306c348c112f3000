/*
 * Looks up every settings view once, when bind is called, and keeps each in a final field; the
 * private constructor is reached only through bind. Every lookup goes through find, so bind either
 * returns a binding with every field non-null or throws on the first absent id. Field types come
 * from the assignment target through find's generic type. A view of the wrong class therefore
 * fails with ClassCastException at that assignment, not inside find.
 */
package databinding;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.echo.client.Icon3DView;
import com.echo.client.R;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/** View binding of the settings screen (layout activity_settings): one field per view the settings code uses. */
public final class SettingsBinding {
    /**
     * The view given to bind, handed back unchanged by getRoot.
     */
    private final View rootView;
    public final TabLayout tabs;
    public final ScrollView scrollView;
    public final LinearLayout panelA;
    public final LinearLayout panelB;
    public final LinearLayout panelC;
    public final TextInputLayout nicknameLayout;
    public final TextInputEditText nicknameField;
    /**
     * The server summary, dropdown and both server fields are all required at once. find checks
     * only that each view is present, not whether it is visible.
     */
    public final TextView serverSummary;
    public final AutoCompleteTextView serverDropdown;
    public final EditText serverField;
    public final EditText altServerField;
    public final SwitchCompat autoReconnectSwitch;
    public final EditText jitterBufferField;
    public final EditText maxDelayField;
    public final RadioGroup audioDeviceGroup;
    /**
     * Each SeekBar here and its label TextView (rxVolumeLabel, txVolumeLabel and so on) are
     * separate fields; the binding does not link a bar to its label.
     */
    public final SeekBar rxVolumeBar;
    public final TextView rxVolumeLabel;
    public final SwitchCompat announceRxStartSwitch;
    public final SwitchCompat announceRxStopSwitch;
    public final SeekBar txVolumeBar;
    public final TextView txVolumeLabel;
    public final EditText toneDurationField;
    public final SwitchCompat announceJoinSwitch;
    public final SwitchCompat announceLeaveSwitch;
    public final SeekBar joinToneBar;
    public final TextView joinToneHint;
    public final TextView joinVolumeLabel;
    public final SwitchCompat vibrateJoinSwitch;
    public final SwitchCompat vibrateTxSwitch;
    public final SeekBar vibratePulseBar;
    public final TextView vibratePulseLabel;
    public final EditText vibratePauseField;
    public final SwitchCompat releaseAudioIdleSwitch;
    public final SwitchCompat monitorPrioritySwitch;
    public final SeekBar monitorVolumeBar;
    public final TextView monitorVolumeLabel;
    public final SwitchCompat monitorTonesSwitch;
    public final SwitchCompat monitorVibrationSwitch;
    public final Button buttonD;
    public final TextView versionLabel;
    public final Icon3DView spinView;
    public final TextView batteryStatus;
    public final Button batteryButton;
    public final Button checkUpdateButton;
    public final Button buttonB;
    public final TextView helpButton;
    public final TextView linkButton;

    /**
     * Assignments run top to bottom, so the first missing view stops construction and the ids
     * after it are never checked.
     */
    private SettingsBinding(View rootView) {
        this.rootView = rootView;
        this.tabs = find(rootView, R.id.tabs);
        this.scrollView = find(rootView, R.id.scroll_view);
        this.panelA = find(rootView, R.id.panel_a);
        this.panelB = find(rootView, R.id.panel_b);
        this.panelC = find(rootView, R.id.panel_c);
        this.nicknameLayout = find(rootView, R.id.nickname_layout);
        this.nicknameField = find(rootView, R.id.nickname_field);
        this.serverSummary = find(rootView, R.id.server_summary);
        this.serverDropdown = find(rootView, R.id.server_dropdown);
        this.serverField = find(rootView, R.id.server_field);
        this.altServerField = find(rootView, R.id.alt_server_field);
        this.autoReconnectSwitch = find(rootView, R.id.auto_reconnect_switch);
        this.jitterBufferField = find(rootView, R.id.jitter_buffer_field);
        this.maxDelayField = find(rootView, R.id.max_delay_field);
        this.audioDeviceGroup = find(rootView, R.id.audio_device_group);
        this.rxVolumeBar = find(rootView, R.id.rx_volume_bar);
        this.rxVolumeLabel = find(rootView, R.id.rx_volume_label);
        this.announceRxStartSwitch = find(rootView, R.id.announce_rx_start_switch);
        this.announceRxStopSwitch = find(rootView, R.id.announce_rx_stop_switch);
        this.txVolumeBar = find(rootView, R.id.tx_volume_bar);
        this.txVolumeLabel = find(rootView, R.id.tx_volume_label);
        this.toneDurationField = find(rootView, R.id.tone_duration_field);
        this.announceJoinSwitch = find(rootView, R.id.announce_join_switch);
        this.announceLeaveSwitch = find(rootView, R.id.announce_leave_switch);
        this.joinToneBar = find(rootView, R.id.join_tone_bar);
        this.joinToneHint = find(rootView, R.id.join_tone_hint);
        this.joinVolumeLabel = find(rootView, R.id.join_volume_label);
        this.vibrateJoinSwitch = find(rootView, R.id.vibrate_join_switch);
        this.vibrateTxSwitch = find(rootView, R.id.vibrate_tx_switch);
        this.vibratePulseBar = find(rootView, R.id.vibrate_pulse_bar);
        this.vibratePulseLabel = find(rootView, R.id.vibrate_pulse_label);
        this.vibratePauseField = find(rootView, R.id.vibrate_pause_field);
        this.releaseAudioIdleSwitch = find(rootView, R.id.release_audio_idle_switch);
        this.monitorPrioritySwitch = find(rootView, R.id.monitor_priority_switch);
        this.monitorVolumeBar = find(rootView, R.id.monitor_volume_bar);
        this.monitorVolumeLabel = find(rootView, R.id.monitor_volume_label);
        this.monitorTonesSwitch = find(rootView, R.id.monitor_tones_switch);
        this.monitorVibrationSwitch = find(rootView, R.id.monitor_vibration_switch);
        this.buttonD = find(rootView, R.id.button_d);
        this.versionLabel = find(rootView, R.id.version_label);
        this.spinView = find(rootView, R.id.spin_view);
        this.batteryStatus = find(rootView, R.id.battery_status);
        this.batteryButton = find(rootView, R.id.battery_button);
        this.checkUpdateButton = find(rootView, R.id.check_update_button);
        this.buttonB = find(rootView, R.id.button_b);
        this.helpButton = find(rootView, R.id.help_button);
        this.linkButton = find(rootView, R.id.link_button);
    }

    /**
     * Returns the same view that was passed to bind.
     */
    public View getRoot() {
        return this.rootView;
    }

    /**
     * bind does no inflation: rootView must already contain the settings layout, or find throws on
     * the first id.
     */
    public static SettingsBinding bind(View rootView) {
        return new SettingsBinding(rootView);
    }

    // Like a generated binding, a view missing from the layout fails at once with its id name.
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View rootView, int id) {
        // findViewById searches rootView and all its descendants, so a view may sit at any depth.
        // If an id appears twice, the first match in depth-first order wins.
        View view = rootView.findViewById(id);
        if (view == null) {
            // getResourceName gives the id in its "package:id/name" form for the message; an id
            // that is not a resource makes it throw Resources.NotFoundException instead.
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        // The cast to T is unchecked here because of erasure; the real type check happens at the
        // caller's field assignment.
        return (T) view;
    }
}
