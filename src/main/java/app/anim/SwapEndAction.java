/*
 * Puts both swapped rows back to translation 0 and alpha 1, then runs the swap action. The fields
 * hold the action and the two rows it resets. run has no guard, so each call repeats the resets
 * and invokes the action again.
 */
package app.anim;

import android.view.View;

import kotlin.jvm.functions.Function0;

/**
 * End action of the channel-row swap: both rows go back to their places at full opacity, then the
 * swap itself runs (the rows are then redrawn with the swapped channels).
 */
public final class SwapEndAction implements Runnable {
    public final Function0 action;
    public final View top;
    public final View bottom;
    public final int kind;

    public SwapEndAction(Function0 action, View top, View bottom, int kind) {
        this.action = action;
        this.top = top;
        this.bottom = bottom;
        this.kind = kind;
    }

    @Override
    public final void run() {
        this.top.setTranslationY(0.0f);
        this.top.setAlpha(1.0f);
        this.bottom.setTranslationY(0.0f);
        this.bottom.setAlpha(1.0f);
        // The action runs last, so any redraw it starts finds both rows already back at their
        // layout positions and fully opaque.
        this.action.invoke();
    }
}
