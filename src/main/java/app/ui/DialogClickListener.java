package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.echo.client.MainActivity;

import kotlin.jvm.internal.Ref;
import okhttp3.Call;
import kotlin.text.Regex;

/* Dialog buttons of the main screen; kind selects the action. */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    /**
     * Its type depends on the kind. Kinds 0 to 2 need a MainActivity, and the default needs an
     * Regex.
     */
    public final Object target;

    public DialogClickListener(int i2, Object obj) {
        this.kind = i2;
        this.target = obj;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i2) {
        switch (this.kind) {
            case 0:
                MainActivity this$0 = (MainActivity) this.target;
                // The flag is set before the launch, so it stays set even if starting the settings
                // screen throws.
                this$0.batteryPromptShown = true;
                // Back from the settings screen, onResume goes on with the connection.
                this$0.resumePending = true;
                Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                // The package: URI names this app as the one asking to ignore battery
                // optimizations.
                intent.setData(Uri.parse("package:" + this$0.getPackageName()));
                this$0.startActivity(intent);
                break;
            // Kinds 1 and 2 both start the connection.
            case 1:
                int i3 = MainActivity.ZERO;
                MainActivity this$02 = (MainActivity) this.target;
                this$02.startConnection();
                break;
            case 2:
                int i4 = MainActivity.ZERO;
                MainActivity this$03 = (MainActivity) this.target;
                this$03.startConnection();
                break;
            default:
                Ref.ObjectRef this_apply = (Ref.ObjectRef) this.target;
                Call jVar = (Call) this_apply.element;
                // If the field is null, the click does nothing.
                if (jVar != null) {
                    jVar.cancel();
                    break;
                }
                break;
        }
    }
}
