package app.ui;

import android.text.InputFilter;
import android.text.Spanned;
import kotlin.text.StringsKt;

// Removes '#', '@' and '|' from typed channel names; '@' separates
// a channel name from its region in stored addresses.
public final class ChannelNameFilter implements InputFilter {

    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Only the newly typed range is filtered, so "a#b" becomes "ab". A result of the same
        // length means nothing was removed.
        CharSequence typed = source.subSequence(start, end);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < typed.length(); i++) {
            char ch = typed.charAt(i);
            if (!StringsKt.contains("#@|", ch, false)) {
                sb.append(ch);
            }
        }
        // null keeps the input unchanged
        return sb.length() == end - start ? null : sb;
    }
}
