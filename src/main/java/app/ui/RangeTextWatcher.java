/*
 * Checks a numeric settings field against an inclusive range on each edit. It passes valid numbers
 * to onValue and shows the range as an error otherwise; nothing happens while the activity is
 * populating fields.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.echo.client.SettingsActivity;

import kotlin.ranges.IntRange;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public final class RangeTextWatcher implements TextWatcher {
    public final SettingsActivity activity;
    public final IntRange range;
    public final Function1 onValue;
    public final EditText editText;

    public RangeTextWatcher(SettingsActivity settingsActivity, IntRange range, Function1 onValue, EditText editText) {
        this.activity = settingsActivity;
        this.range = range;
        this.onValue = onValue;
        this.editText = editText;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        if (this.activity.isPopulating) return;
        Integer value = StringsKt.toIntOrNull(String.valueOf(s));
        int last = this.range.getLast();
        int first = this.range.getFirst();
        // Both ends are accepted. For range 1..60, "60" is passed on, while "75", "" or "abc"
        // (toIntOrNull gives null) show the error "1–60".
        if (value == null || first > value.intValue() || value.intValue() > last) {
            this.editText.setError(first + "–" + last);
        } else {
            // The value is boxed as an Integer, matching the generic Function1.
            this.onValue.invoke(value);
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
