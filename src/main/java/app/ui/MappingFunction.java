package app.ui;

import java.util.Arrays;
import java.util.Locale;

/**
 * kind chooses the mapping, which fixes the input type each case casts to.
 */
public final class MappingFunction implements g1.l_2 {
    public final int kind;

    public MappingFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object d(Object value) {
        kotlin.Unit unit = X0.f_2.a;
        switch(this.kind) {
            // Server label, e.g. "US 42 ms", or "RU unreachable" when no ping is recorded for the
            // region.
            case 0: {
                ServerInfo server = (ServerInfo) value;
                h1.e.e(server, "s");
                Locale rOOT = Locale.ROOT;
                String region = server.region;
                String upper = region.toUpperCase(rOOT);
                h1.e.d(upper, "toUpperCase(...)");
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
                ToneGenerator.playAsyncDefault(ToneGenerator.twoToneUp, 90, intValue);
                return unit;
            }
            // The exception is only null-checked, then ignored.
            case 2: {
                h1.e.e((Exception) value, "it");
                return unit;
            }
            default: {
                // One byte as two lowercase hex digits: 10 gives "0a", -1 gives "ff".
                return String.format("%02x", Arrays.copyOf(new Object[]{((Byte) value)}, 1));
            }
        }
    }
}
