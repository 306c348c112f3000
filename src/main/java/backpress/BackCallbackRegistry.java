/*
 * Ties a back-press callback to a lifecycle. The constructor subscribes to the lifecycle, and each
 * ON_START adds the callback to the dispatcher and keeps a fresh BackCallbackCancellable. ON_STOP
 * removes the callback again, while ON_DESTROY or a direct cancel() unsubscribes and removes it
 * for good. The callback is therefore only registered while the lifecycle is between started and
 * stopped.
 */
package backpress;

import androidx.activity.OnBackPressedCallback;

import androidx.activity.OnBackPressedDispatcher;

import kotlin.jvm.internal.Intrinsics;

public final class BackCallbackRegistry implements androidx.lifecycle.LifecycleEventObserver {

    public final OnBackPressedDispatcher dispatcher;
    public final androidx.lifecycle.Lifecycle lifecycle;
    public final OnBackPressedCallback callback;
    /**
     * Replaced on every ON_START; after ON_STOP it still points at the removed registration, and
     * only cancel() resets it to null.
     */
    public BackCallbackCancellable registration;

    public BackCallbackRegistry(OnBackPressedDispatcher backDispatcher, androidx.lifecycle.Lifecycle lifecycle, OnBackPressedCallback backCallback) {
        Intrinsics.checkNotNullParameter(backCallback, "onBackPressedCallback");
        this.dispatcher = backDispatcher;
        this.lifecycle = lifecycle;
        this.callback = backCallback;
        lifecycle.addObserver(this);
    }

    @Override
    public final void onStateChanged(androidx.lifecycle.LifecycleOwner source, androidx.lifecycle.Lifecycle.Event event) {
        if (event == androidx.lifecycle.Lifecycle.Event.ON_START) {
            OnBackPressedDispatcher backDispatcher = this.dispatcher;
            // getClass() throws if the dispatcher is null, so a missing dispatcher fails here
            // before addCallback.
            backDispatcher.getClass();
            OnBackPressedCallback backCallback = this.callback;
            Intrinsics.checkNotNullParameter(backCallback, "onBackPressedCallback");
            backDispatcher.addCallback(backCallback);
            BackCallbackCancellable backCallbackCancellable = new BackCallbackCancellable(backDispatcher, backCallback);
            this.registration = backCallbackCancellable;
            return;
        }
        if (event == androidx.lifecycle.Lifecycle.Event.ON_STOP) {
            BackCallbackCancellable backCallbackCancellable2 = this.registration;
            if (backCallbackCancellable2 != null) {
                backCallbackCancellable2.cancel();
                return;
            }
            return;
        }
        if (event == androidx.lifecycle.Lifecycle.Event.ON_DESTROY) {
            cancel();
        }
    }

    // androidx.activity.Cancellable is not public in activity 1.2.4.
    public final void cancel() {
        // Unsubscribing first means no later ON_START can add the callback back after it is
        // removed below.
        this.lifecycle.removeObserver(this);
        BackCallbackCancellable backCallbackCancellable = this.registration;
        if (backCallbackCancellable != null) {
            backCallbackCancellable.cancel();
        }
        this.registration = null;
    }
}
