/*
 * Builds and shows AlertDialogs in separate steps. Only show(AlertDialog) calls decorate, so a
 * dialog shown through show(Builder) keeps the default colour on its neutral button. To get the
 * recolour, create the dialog with build and then pass it to show(AlertDialog).
 */
package util;

import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * Dialog helpers shared by the screens: a titled builder around a content view, a message text, and
 * showing with the accent colour on the third (neutral) button.
 */
public final class DialogUtils {

    private DialogUtils() {
    }

    /** A builder with the title and the content view; the dialog takes the app's dark theme. */
    public static AlertDialog.Builder createDialog(Context context, CharSequence title, View content) {
        return new AlertDialog.Builder(context).setTitle(title).setView(content);
    }

    /** A dialog message: 15 sp light text with the dialog's 24 dp side padding. Callers may override both. */
    public static TextView createText(Context context, CharSequence text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
        view.setTextColor(-3355444);
        // 24 dp is converted to pixels by display density and truncated. At density 2.75 this
        // gives 66 px, so the view gets 66 px on the left and right and 33 px on top.
        int pad = (int) (24 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad / 2, pad, 0);
        return view;
    }

    /** Creates and shows the dialog, so its buttons exist for getButton afterwards. */
    public static AlertDialog show(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /** Creates the dialog without showing it. */
    public static AlertDialog build(AlertDialog.Builder builder) {
        return builder.create();
    }

    /** Shows a created dialog and colours its third button. */
    public static AlertDialog show(AlertDialog dialog) {
        // decorate has to come after show, because getButton returns null until the dialog has
        // been shown and its buttons created.
        dialog.show();
        decorate(dialog);
        return dialog;
    }

    /** The neutral button (the third choice, such as "Listen") gets the accent colour. */
    public static void decorate(AlertDialog dialog) {
        Button neutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        // A dialog without a neutral button returns null here and is left unchanged.
        if (neutral != null) {
            neutral.setTextColor(-1543382);
        }
    }
}
