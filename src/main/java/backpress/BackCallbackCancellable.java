package backpress;

import androidx.activity.OnBackPressedCallback;

import androidx.activity.OnBackPressedDispatcher;

import kotlin.jvm.internal.Intrinsics;

public final class BackCallbackCancellable {

    public final OnBackPressedDispatcher dispatcher;
    public final OnBackPressedCallback callback;

    public BackCallbackCancellable(OnBackPressedDispatcher backDispatcher, OnBackPressedCallback backCallback) {
        Intrinsics.checkNotNullParameter(backCallback, "onBackPressedCallback");
        this.dispatcher = backDispatcher;
        this.callback = backCallback;
    }

    // androidx.activity.Cancellable, the dispatcher's deque and the callback's cancellables are not public in activity 1.2.4.
    public final void cancel() {
        // remove() cancels the registration the dispatcher made, which takes the callback out of its deque.
        this.callback.remove();
    }
}
