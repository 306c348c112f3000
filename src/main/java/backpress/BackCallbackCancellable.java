package backpress;

import androidx.activity.OnBackPressedCallback;

import Y0.h_2;

import androidx.activity.OnBackPressedDispatcher;

import g1.a_2;

import h1.d_2;

import h1.e;

public final class BackCallbackCancellable {

    public final OnBackPressedDispatcher dispatcher;
    public final OnBackPressedCallback callback;

    public BackCallbackCancellable(OnBackPressedDispatcher backDispatcher, OnBackPressedCallback backCallback) {
        e.e(backCallback, "onBackPressedCallback");
        this.dispatcher = backDispatcher;
        this.callback = backCallback;
    }

    // androidx.activity.Cancellable, the dispatcher's deque and the callback's cancellables are not public in activity 1.2.4.
    public final void cancel() {
        // remove() cancels the registration the dispatcher made, which takes the callback out of its deque.
        this.callback.remove();
    }
}
