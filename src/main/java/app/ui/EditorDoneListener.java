/*
 * Runs the stored action when the keyboard reports the done action, and returns true to consume
 * the event; any other action returns false, so default handling continues.
 */
package app.ui;

import android.view.KeyEvent;
import android.widget.TextView;

import kotlin.jvm.functions.Function0;

public final class EditorDoneListener implements TextView.OnEditorActionListener {
    public final Function0 action;

    public EditorDoneListener(Function0 settingsAction) {
        this.action = settingsAction;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // 6 is the IME "done" action
        if (actionId == 6) {
            this.action.invoke();
            return true;
        }
        return false;
    }
}
