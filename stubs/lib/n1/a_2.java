package n1;

import java.nio.charset.Charset;

// Stands for kotlin.text.Charsets.
public final class a_2 {
    public static final Charset a = kotlin.text.Charsets.UTF_8; // UTF_8
}
