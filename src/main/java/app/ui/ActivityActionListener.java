/*
 * Adapts a two-argument callback, a String and a Boolean, to an action on the owning activity,
 * with the kind fixed at construction picking the branch. Kinds 0 to 3 cast the owner to
 * MainActivity. Kind 0 posts a UiLogTask of kind 0, the update prompt, to the UI thread. Kinds 1
 * to 3 switch channel, and kind 2 can also open the invite dialog. Any other kind casts the owner
 * to SettingsActivity and posts an UpdateResultRunnable. Every path returns Unit.INSTANCE.
 */
package app.ui;

import androidx.appcompat.app.AppCompatActivity;

import com.echo.client.MainActivity;
import com.echo.client.SettingsActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/* Two-argument callbacks for the main and settings screens; kind selects the action. */
public final class ActivityActionListener implements Function2 {
    /**
     * Set once in the constructor, it also fixes which activity type owner must be: a mismatch
     * fails the cast in invoke with ClassCastException.
     */
    public final int kind;
    public final AppCompatActivity owner;

    public ActivityActionListener(AppCompatActivity activity, int kind) {
        this.kind = kind;
        this.owner = activity;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        kotlin.Unit unit = Unit.INSTANCE;
        AppCompatActivity owner = this.owner;
        // Both arguments are cast without a check, so a non-String first or a non-Boolean second
        // argument throws ClassCastException before any branch runs.
        String text = (String) first;
        Boolean bool = (Boolean) second;
        switch (this.kind) {
            case 0:
                bool.getClass();
                int i2 = MainActivity.ZERO;
                // In kind 0 a null text is passed over without error, and the update prompt is
                // posted only when a text is present.
                if (text != null) {
                    ((MainActivity) owner).runOnUiThread(new UiLogTask((MainActivity) owner, text, 0));
                    return unit;
                }
                return unit;
            case 1:
                bool.booleanValue();
                int i3 = MainActivity.ZERO;
                // This throws when text is null, so kinds 1 to 3 need a channel name.
                Intrinsics.checkNotNullParameter(text, "ch");
                ((MainActivity) owner).switchChannel(text);
                return unit;
            case 2:
                boolean booleanValue = bool.booleanValue();
                int i4 = MainActivity.ZERO;
                Intrinsics.checkNotNullParameter(text, "channel");
                ((MainActivity) owner).switchChannel(text);
                // The channel is joined first, and only then is the invite dialog shown for it
                // if the flag is set.
                if (booleanValue) {
                    ((MainActivity) owner).showInviteDialog(text);
                    return unit;
                }
                return unit;
            case 3:
                bool.booleanValue();
                int i5 = MainActivity.ZERO;
                Intrinsics.checkNotNullParameter(text, "ch");
                ((MainActivity) owner).switchChannel(text);
                return unit;
            default:
                // Unboxing throws NullPointerException when the flag is null; the flag and the
                // text go on to the settings screen's runnable on the UI thread.
                boolean booleanValue2 = bool.booleanValue();
                int i6 = SettingsActivity.DEFAULT_STREAM;
                ((SettingsActivity) owner).runOnUiThread(new UpdateResultRunnable((SettingsActivity) owner, text, booleanValue2));
                return unit;
        }
    }
}
