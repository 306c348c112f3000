package app.ui;

import android.widget.Toast;

import com.echo.client.SettingsActivity;
import databinding.SettingsBinding;
import kotlin.jvm.internal.Intrinsics;

/**
 * Update-check result handler.
 *
 * <p>Re-enables the Settings check button before reporting the result.
 * Surfaces an update prompt when one is available; otherwise toasts
 * either "couldn't reach" (when the check failed) or "you have the
 * latest version".
 */
public final class UpdateResultRunnable implements Runnable {

    public final SettingsActivity activity;
    public final String updateUrl;
    public final boolean failed;

    public UpdateResultRunnable(
            SettingsActivity activity,
            String updateUrl,
            boolean failed
    ) {
        this.activity = activity;
        this.updateUrl = updateUrl;
        this.failed = failed;
    }

    @Override
    public final void run() {
        SettingsBinding binding = this.activity.binding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        // The button is re-enabled on every outcome, before any prompt or toast.
        binding.checkUpdateButton.setEnabled(true);
        // An available update takes priority. The failure flag is consulted only when updateUrl is
        // null.
        if (this.updateUrl != null) {
            UpdateChecker.promptUpdate(this.activity, this.updateUrl);
        } else if (this.failed) {
            Toast.makeText(this.activity, "Couldn't reach app-server.example", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this.activity, "You have the latest version", Toast.LENGTH_SHORT).show();
        }
    }
}
