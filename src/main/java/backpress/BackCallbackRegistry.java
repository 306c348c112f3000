package backpress;

import X.B_2;

import backpress.c_2;
import backpress.u_2;

import h1.e;

/**
 * Ties a back callback to a lifecycle. It is added to the dispatcher on each start and removed on
 * stop. On destroy it is detached for good.
 */
public final class BackCallbackRegistry implements androidx.lifecycle.o_2, c_2 {

    public final u_2 dispatcher;
    public final androidx.lifecycle.s_2 lifecycle;
    public final B_2 callback;
    public BackCallbackCancellable registration;

    public BackCallbackRegistry(u_2 backDispatcher, androidx.lifecycle.s_2 lifecycle, B_2 backCallback) {
        e.e(backCallback, "onBackPressedCallback");
        this.dispatcher = backDispatcher;
        this.lifecycle = lifecycle;
        this.callback = backCallback;
        // Registers as an observer during construction, so later events on this lifecycle reach
        // a().
        lifecycle.a(this);
    }

    @Override
    public final void a(androidx.lifecycle.q_2 source, androidx.lifecycle.k_2 event) {
        if (event == androidx.lifecycle.k_2.ON_START) {
            u_2 backDispatcher = this.dispatcher;
            backDispatcher.getClass();
            B_2 backCallback = this.callback;
            e.e(backCallback, "onBackPressedCallback");
            // Appended last, so the newest registration sits at the end of the deque.
            backDispatcher.b_3.addLast(backCallback);
            BackCallbackCancellable backCallbackCancellable = new BackCallbackCancellable(backDispatcher, backCallback);
            backCallback.b.add(backCallbackCancellable);
            backDispatcher.d();
            // Set after registration, so a later cancel of the registration refreshes the
            // dispatcher's enabled callbacks once more.
            backCallback.c = new UpdateCallbacksReference(0, backDispatcher, u_2.class, "updateEnabledCallbacks", "updateEnabledCallbacks()V", 1);
            this.registration = backCallbackCancellable;
            return;
        }
        if (event == androidx.lifecycle.k_2.ON_STOP) {
            BackCallbackCancellable backCallbackCancellable2 = this.registration;
            if (backCallbackCancellable2 != null) {
                // The stale registration is kept until the next start replaces it.
                backCallbackCancellable2.cancel();
                return;
            }
            return;
        }
        if (event == androidx.lifecycle.k_2.ON_DESTROY) {
            cancel();
        }
    }

    @Override // b.c_2
    public final void cancel() {
        // Stops observing first, so no later start can add the callback again.
        this.lifecycle.f(this);
        this.callback.b.remove(this);
        BackCallbackCancellable backCallbackCancellable = this.registration;
        if (backCallbackCancellable != null) {
            backCallbackCancellable.cancel();
        }
        this.registration = null;
    }
}
