/*
 * Connects the main activity to its bound service and wires the service's callbacks back into it.
 * On connection it stores the service, registers state and log listeners as function references,
 * copies the service's log backlog into the on-screen log, installs the oscilloscope audio sink
 * and replays the current state on the UI thread. On disconnection it clears only the service
 * reference and the bound flag.
 */
package app.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.echo.client.MainActivity;
import com.echo.client.PttService;

import java.util.List;

import databinding.MainBinding;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

public final class MainServiceConnection implements ServiceConnection {
    public final MainActivity activity;

    public MainServiceConnection(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Intrinsics.checkNotNullParameter(componentName, "name");
        Intrinsics.checkNotNullParameter(iBinder, "binder");
        MainActivity mainActivity = this.activity;
        // The binder must be the app's own ServiceBinder; any other IBinder makes this cast throw.
        PttService pttService = ((ServiceBinder) iBinder).service;
        mainActivity.service = pttService;
        mainActivity.bound = true;
        if (pttService != null) {
            // State changes reach onServiceStateChanged through ReflectiveCallback variant 0,
            // which posts them to the main looper.
            pttService.setStateListener(new ReflectiveCallback(1, mainActivity, MainActivity.class, "onServiceStateChanged", "onServiceStateChanged(Lcom/echo/client/PttService$Snapshot;)V", 0));
        }
        if (pttService != null) {
            ReflectiveCallback logCallback = new ReflectiveCallback(1, mainActivity, MainActivity.class, "onServiceLog", "onServiceLog(Ljava/lang/String;)V", 1);
            List lines;
            // The listener registration and the snapshot of logLines are both taken under the
            // service's log lock, so they happen as one step.
            synchronized (pttService.logLock) {
                pttService.setLogListener(logCallback);
                lines = CollectionsKt.toList(pttService.logLines);
            }
            // The backlog replaces the current lines rather than being appended, so binding again
            // doesn't duplicate them.
            mainActivity.slots.clear();
            mainActivity.slots.addAll(lines);
            MainBinding mainBinding = mainActivity.binding;
            if (mainBinding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            // The limit of -1 means no truncation, so the "..." text is never used.
            mainBinding.logText.setText(CollectionsKt.joinToString(mainActivity.slots, "\n", "", "", -1, "...", null));
            MainBinding mainBinding2 = mainActivity.binding;
            if (mainBinding2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            mainBinding2.logScroll.post(new ActivityAction(mainActivity, 2));
        }
        PttService pttService2 = mainActivity.service;
        if (pttService2 != null) {
            // PCM handed to audioSink now goes to DataHandler variant 0, the oscilloscope feed.
            pttService2.audioSink = new DataHandler(0, mainActivity);
        }
        if (pttService2 != null) {
            ChannelSnapshot state = pttService2.state;
            // A null state means nothing is replayed; otherwise the snapshot takes the same
            // ConnectRunnable path as live state changes.
            if (state != null) {
                mainActivity.getClass();
                mainActivity.runOnUiThread(new ConnectRunnable(mainActivity, state, 0));
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        Intrinsics.checkNotNullParameter(componentName, "name");
        MainActivity mainActivity = this.activity;
        mainActivity.service = null;
        mainActivity.bound = false;
    }
}
