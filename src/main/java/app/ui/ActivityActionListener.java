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
     * Kinds 0 to 3 require the owner to be a MainActivity. Every other kind requires a
     * SettingsActivity. A mismatch throws ClassCastException when the callback fires.
     */
    public final int kind;
    public final AppCompatActivity owner;

    public ActivityActionListener(AppCompatActivity iVar, int i2) {
        this.kind = i2;
        this.owner = iVar;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        kotlin.Unit unit = Unit.INSTANCE;
        AppCompatActivity iVar = this.owner;
        String str = (String) obj;
        Boolean bool = (Boolean) obj2;
        switch (this.kind) {
            case 0:
                bool.getClass();
                int i2 = MainActivity.ZERO;
                // A null message is dropped without any action. The dialog itself is shown on the
                // UI thread, because this callback may arrive on another thread.
                if (str != null) {
                    ((MainActivity) iVar).runOnUiThread(new UiLogTask((MainActivity) iVar, str, 0));
                    return unit;
                }
                return unit;
            case 1:
                bool.booleanValue();
                int i3 = MainActivity.ZERO;
                Intrinsics.checkNotNullParameter(str, "ch");
                ((MainActivity) iVar).switchChannel(str);
                return unit;
            case 2:
                boolean booleanValue = bool.booleanValue();
                int i4 = MainActivity.ZERO;
                Intrinsics.checkNotNullParameter(str, "channel");
                ((MainActivity) iVar).switchChannel(str);
                // The channel is joined first, and only then is the invite dialog shown for it
                // if the flag is set.
                if (booleanValue) {
                    ((MainActivity) iVar).showInviteDialog(str);
                    return unit;
                }
                return unit;
            case 3:
                bool.booleanValue();
                int i5 = MainActivity.ZERO;
                Intrinsics.checkNotNullParameter(str, "ch");
                ((MainActivity) iVar).switchChannel(str);
                return unit;
            default:
                boolean booleanValue2 = bool.booleanValue();
                int i6 = SettingsActivity.DEFAULT_STREAM;
                ((SettingsActivity) iVar).runOnUiThread(new UpdateResultRunnable((SettingsActivity) iVar, str, booleanValue2));
                return unit;
        }
    }
}
