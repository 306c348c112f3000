/*
 * Reacts to edits in settings text fields, and kind picks the action. Kind 0 only refreshes the
 * nickname state. Kind 1 parses the talk channel and stores it when valid. Other kinds parse the
 * monitor channel: empty text clears it, and a value equal to the talk channel is rejected.
 * Invalid input gets an error on the field and leaves the stored value unchanged. Kinds 1 and up
 * do nothing while the activity is populating fields itself, so filling the form doesn't write
 * back to preferences.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.echo.client.SettingsActivity;

import databinding.SettingsBinding;
import app.ui.AddressUtil;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ChannelNameWatcher implements TextWatcher {
    /**
     * 0 is nickname, 1 is talk channel, and any other value is monitor channel.
     */
    public final int kind;
    public final SettingsActivity activity;

    public ChannelNameWatcher(SettingsActivity settingsActivity, int kind) {
        this.kind = kind;
        this.activity = settingsActivity;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        SettingsActivity settingsActivity = this.activity;
        switch (this.kind) {
            case 0:
                settingsActivity.updateNicknameState();
                return;
            case 1:
                if (settingsActivity.isPopulating) {
                    return;
                }
                // The raw text goes to parseAddress untrimmed, with the home region from the
                // stored preferences; a null result means the text was rejected.
                String channel = AddressUtil.parseAddress(String.valueOf(s), ServerList.getHomeRegion(settingsActivity.prefs), false);
                if (channel == null) {
                    SettingsBinding settingsBinding = settingsActivity.binding;
                    if (settingsBinding != null) {
                        settingsBinding.serverField.setError("Letters, digits, space, ' - and _ (up to 32); add @ru or @us for another region");
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                }
                // This runs only after a successful parse, so the stored channel is always a
                // parsed value.
                settingsActivity.prefs.setChannel(channel);
                return;
            default:
                if (settingsActivity.isPopulating) {
                    return;
                }
                // The monitor text is trimmed first, so whitespace alone counts as empty and
                // clears the monitor channel rather than showing an error.
                String text = StringsKt.trim(String.valueOf(s)).toString();
                if (text.length() == 0) {
                    settingsActivity.prefs.setMonitorChannel("");
                    return;
                }
                String monitor = AddressUtil.parseAddress(text, ServerList.getHomeRegion(settingsActivity.prefs), false);
                if (monitor == null) {
                    SettingsBinding settingsBinding2 = settingsActivity.binding;
                    if (settingsBinding2 != null) {
                        settingsBinding2.altServerField.setError("Letters, digits, space, ' - and _ (up to 32); add @ru or @us for another region");
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                }
                // This compares the parsed monitor against the stored talk channel. For example,
                // with talk channel "lobby", typing "lobby" here shows this error and stores
                // nothing.
                if (monitor.equals(settingsActivity.prefs.getChannel())) {
                    SettingsBinding settingsBinding3 = settingsActivity.binding;
                    if (settingsBinding3 != null) {
                        settingsBinding3.altServerField.setError("Already the talk channel");
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                }
                settingsActivity.prefs.setMonitorChannel(monitor);
                return;
        }
    }

    /**
     * Only afterTextChanged acts; this and onTextChanged are required by TextWatcher and stay
     * empty.
     */
    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
