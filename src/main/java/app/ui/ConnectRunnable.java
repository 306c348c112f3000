/*
 * Applies a channel snapshot to the main screen on the UI thread. Kind 0 stores the snapshot as
 * the activity's channelState. If the snapshot is not connected, it updates the panels with true
 * and posts a kind-1 runnable to render later. Otherwise it renders at once and updates the panels
 * with false. Kind 1 renders whatever channelState holds when it runs, which may be a newer
 * snapshot than the one it was built with.
 */
package app.ui;

import com.echo.client.MainActivity;

import databinding.MainBinding;
import kotlin.jvm.internal.Intrinsics;

public final class ConnectRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final ChannelSnapshot snapshot;

    public ConnectRunnable(MainActivity mainActivity, ChannelSnapshot channelSnapshot, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.snapshot = channelSnapshot;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                ChannelSnapshot channelSnapshot = this.snapshot;
                mainActivity.channelState = channelSnapshot;
                if (!channelSnapshot.isConnected()) {
                    mainActivity.updatePanels(true);
                    MainBinding mainBinding = mainActivity.binding;
                    if (mainBinding != null) {
                        // Posting to the root view defers rendering until the message queue
                        // reaches it, after the panel update has been queued.
                        mainBinding.root.post(new ConnectRunnable(mainActivity, channelSnapshot, 1));
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                }
                mainActivity.renderState(channelSnapshot);
                mainActivity.updatePanels(false);
                return;
            default:
                // This reads channelState at run time, not the captured snapshot.
                this.activity.renderState(this.activity.channelState);
                return;
        }
    }
}
