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

    public SettingsAction(AppCompatActivity iVar, int i2) {
        this.kind = i2;
        this.owner = iVar;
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
                SettingsActivity this$0 = (SettingsActivity) activity;
                // Queued on the UI thread instead of run inline.
                this$0.runOnUiThread(new C.TaskRunnable(17, this$0));
                return unit;
            default:
                // The owner must be an Activity. For this kind, any Activity will do.
                activity.reportFullyDrawn();
                return null;
        }
    }
}
