/*
 * Packages one main-activity UI step as a Runnable, chosen by an integer code fixed at
 * construction; the activity's state and binding are read only when run, not when built.
 */
package app.ui;

import android.view.View;

import com.echo.client.MainActivity;
import databinding.MainBinding;
import kotlin.jvm.internal.Intrinsics;

/**
 * Runnables for the main activity: action 0 renders the current
 * {@code channelState}; any other action scrolls the scroll view
 * to the bottom.
 */
public final class ActivityAction implements Runnable {

    public final int action;
    public final MainActivity activity;

    public ActivityAction(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                // The state is read at run time, so a change made after construction but before
                // running is what gets rendered.
                this.activity.renderState(this.activity.channelState);
                return;
            case 1:
                MainBinding binding = this.activity.binding;
                // If binding has not been set yet, running throws
                // UninitializedPropertyAccessException instead of scrolling.
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                // FOCUS_DOWN moves the scroll view to the bottom of its content.
                binding.mainScroll.fullScroll(View.FOCUS_DOWN);
                return;
            // Codes other than 0 and 1, such as 2 or -1, take the same scroll path as 1.
            default:
                MainBinding binding2 = this.activity.binding;
                if (binding2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                binding2.mainScroll.fullScroll(View.FOCUS_DOWN);
        }
    }
}
