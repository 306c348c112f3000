/*
 * Enabled from construction (super(true)), the callback catches every back press while it is
 * registered. It compares the nickname input with the saved nickname to choose between finishing
 * at once and showing the dialog. On the dialog path, leaving is left to the button listeners.
 */
package common;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;

import app.ui.SettingsDialogClickListener;
import com.echo.client.SettingsActivity;
import util.DialogUtils;

/**
 * Back press on the settings screen. An unsaved nickname (the text differs from the saved one, as
 * when the apply icon shows) asks first: Apply saves it and leaves (SettingsDialogClickListener
 * kind 2), Leave drops it (kind 1). Otherwise the screen closes at once.
 */
public final class TalkListener extends OnBackPressedCallback {
    public final SettingsActivity activity;

    public TalkListener(SettingsActivity settingsActivity) {
        super(true);
        this.activity = settingsActivity;
    }

    @Override
    public final void handleOnBackPressed() {
        SettingsActivity settingsActivity = this.activity;
        // The comparison is a plain String.equals on the two values as returned, with no trimming
        // or case folding here.
        if (settingsActivity.getNicknameInput().equals(settingsActivity.prefs.getNickname())) {
            settingsActivity.finish();
            return;
        }
        // The dialog is shown through show(Builder), which does not call decorate. That makes no
        // difference here, since the dialog has only positive and negative buttons.
        AlertDialog.Builder dialog = DialogUtils.createDialog(settingsActivity, "Apply nickname?", DialogUtils.createText(settingsActivity, "The new nickname is not applied yet."));
        dialog.setNegativeButton("Leave", new SettingsDialogClickListener(settingsActivity, 1));
        dialog.setPositiveButton("Apply", new SettingsDialogClickListener(settingsActivity, 2));
        DialogUtils.show(dialog);
    }
}
