package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.echo.client.MainActivity;

import kotlin.jvm.internal.Ref;
import okhttp3.Call;

/* Dialog buttons of the main screen; kind selects the action. */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    /**
     * Its type depends on the kind. Kinds 0 to 2 need a MainActivity, and the default needs a
     * Ref.ObjectRef.
     */
    public final Object target;

    public DialogClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0:
                MainActivity activity = (MainActivity) this.target;
                // The flag is set before the launch, so it stays set even if starting the settings
                // screen throws.
                activity.batteryPromptShown = true;
                // Back from the settings screen, onResume goes on with the connection.
                activity.resumePending = true;
                Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                // The package: URI names this app as the one asking to ignore battery
                // optimizations.
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(intent);
                break;
            // Kinds 1 and 2 both start the connection.
            case 1:
                int i3 = MainActivity.ZERO;
                MainActivity activity2 = (MainActivity) this.target;
                activity2.startConnection();
                break;
            case 2:
                int i4 = MainActivity.ZERO;
                MainActivity activity3 = (MainActivity) this.target;
                activity3.startConnection();
                break;
            default:
                Ref.ObjectRef callRef = (Ref.ObjectRef) this.target;
                Call call = (Call) callRef.element;
                // If the field is null, the click does nothing.
                if (call != null) {
                    call.cancel();
                    break;
                }
                break;
        }
    }
}
