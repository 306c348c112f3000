/*
 * One Function1 whose behaviour is chosen by kind. Kind 0 formats a ServerInfo as its upper-cased
 * region plus its measured ping, and kind 1 plays the twoToneUp tone. Kind 2 accepts an Exception
 * and does nothing. Any other kind formats a Byte as two lowercase hex digits.
 */
package app.ui;

import java.util.Arrays;
import java.util.Locale;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class MappingFunction implements Function1 {
    public final int kind;

    public MappingFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        kotlin.Unit unit = Unit.INSTANCE;
        switch(this.kind) {
            case 0: {
                ServerInfo server = (ServerInfo) value;
                Intrinsics.checkNotNullParameter(server, "s");
                Locale rOOT = Locale.ROOT;
                String region = server.region;
                String upper = region.toUpperCase(rOOT);
                Intrinsics.checkNotNullExpressionValue(upper, "toUpperCase(...)");
                // Ping times are keyed by region, and a region with no entry reads "unreachable",
                // e.g. "US 42 ms" or "RU unreachable".
                Number ping = (Long) ServerList.pingTimes.get(region);
                String str;
                if (ping != null) {
                    str = ping.longValue() + " ms";
                } else {
                    str = "unreachable";
                }
                return upper + " " + str;
            }
            case 1: {
                int intValue = (Integer) value;
                // The Integer argument is passed after the fixed 90.
                ToneGenerator.playAsyncDefault(ToneGenerator.twoToneUp, 90, intValue);
                return unit;
            }
            case 2: {
                Intrinsics.checkNotNullParameter((Exception) value, "it");
                return unit;
            }
            default: {
                // A Byte of 10 gives "0a" and -1 gives "ff", since Formatter prints a negative
                // Byte as an unsigned 8-bit value.
                return String.format("%02x", Arrays.copyOf(new Object[]{((Byte) value)}, 1));
            }
        }
    }
}
