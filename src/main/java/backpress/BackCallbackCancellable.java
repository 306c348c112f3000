package backpress;

import X.B_2;

import Y0.h_2;

import backpress.c_2;
import backpress.u_2;

import g1.a_2;

import h1.d_2;

import h1.e;

public final class BackCallbackCancellable implements c_2 {

    public final u_2 dispatcher;
    public final B_2 callback;

    public BackCallbackCancellable(u_2 backDispatcher, B_2 backCallback) {
        e.e(backCallback, "onBackPressedCallback");
        this.dispatcher = backDispatcher;
        this.callback = backCallback;
    }

    @Override // b.c_2
    public final void cancel() {
        u_2 backDispatcher = this.dispatcher;
        h_2 callbackDeque = backDispatcher.b_3;
        B_2 backCallback = this.callback;
        callbackDeque.remove(backCallback);
        if (e.a(backDispatcher.c, backCallback)) {
            backCallback.getClass();
            // Clears the dispatcher's current callback only when it is this one.
            backDispatcher.c = null;
        }
        backCallback.b.remove(this);
        d_2 functionReference = backCallback.c;
        if (functionReference != null) {
            ((a_2) functionReference).a();
        }
        // Cleared after running, so the refresh fires at most once per registration.
        backCallback.c = null;
    }
}
