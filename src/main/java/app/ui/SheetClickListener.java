/*
 * One listener class serves two kinds of button, and mode picks which one at construction. target
 * and payload are stored untyped and cast only when a click arrives, so a wrong pairing fails on
 * the first click, not when the listener is built.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;

import kotlin.jvm.functions.Function0;

/**
 * Mode 0 fills the two text fields with a generated nick and channel;
 * any other mode dismisses the dialog and runs the given action.
 */
public final class SheetClickListener implements View.OnClickListener {

    public final int mode;
    public final KeyEvent.Callback target;
    public final Object payload;

    /**
     * The expected types depend on mode. Mode 0 needs two TextInputEditText views. Other modes
     * need a BottomSheetDialog target and a Function0 payload, or the casts throw ClassCastException.
     */
    public SheetClickListener(KeyEvent.Callback target, Object payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        KeyEvent.Callback target = this.target;
        Object payload = this.payload;
        // Mode 0 is the only special value; 1, 2 and any other mode all take the default branch.
        switch (this.mode) {
            case 0:
                {
                    // Each click draws a fresh pair and overwrites both fields. The channel text
                    // gets a leading "#" added, so a generated channel "fox" shows as "#fox".
                    NickChannel result = NameGenerator.generate();
                    ((TextInputEditText) target).setText(result.nick);
                    ((TextInputEditText) payload).setText("#" + result.channel);
                    break;
                }
            // The dialog is dismissed before the payload action runs.
            default:
                {
                    ((BottomSheetDialog) target).dismiss();
                    ((Function0) payload).invoke();
                }
            break;
        }
    }
}
