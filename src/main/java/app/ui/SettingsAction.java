/*
 * Runs a no-argument action on the owning activity, picked by kind. Kind 0 applies the nickname on
 * the settings screen, kind 1 posts a TaskRunnable of kind 17 to that screen's UI thread, and any
 * other kind reports the activity as fully drawn.
 */
package app.ui;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import com.echo.client.SettingsActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/* No-argument callbacks; kind selects the action. */
public final class SettingsAction implements Function0 {
    public final int kind;
    public final AppCompatActivity owner;

    public SettingsAction(AppCompatActivity activity, int kind) {
        this.kind = kind;
        this.owner = activity;
    }

    @Override
    public final Object invoke() {
        kotlin.Unit unit = Unit.INSTANCE;
        Activity activity = this.owner;
        switch (this.kind) {
            case 0:
                int i2 = SettingsActivity.DEFAULT_STREAM;
                ((SettingsActivity) activity).applyNickname();
                return unit;
            case 1:
                int i3 = SettingsActivity.DEFAULT_STREAM;
                SettingsActivity settingsActivity = (SettingsActivity) activity;
                settingsActivity.runOnUiThread(new tasks.TaskRunnable(17, settingsActivity));
                return unit;
            default:
                // Unlike the other kinds, this path returns null rather than Unit, and it works
                // with any Activity because no cast is made.
                activity.reportFullyDrawn();
                return null;
        }
    }
}
