package app.ui;

import java.util.concurrent.TimeUnit;

// Builds HTTP clients with different timeouts, picked by index.
public final class ClientConfigFactory implements g1.a_2 {
    public final int index;

    public ClientConfigFactory(int index) {
        this.index = index;
    }

    /**
     * Each call builds a new client. Index 2 builds none and returns X0.f_2.a.
     */
    @Override public final Object a() {
        switch (index) {
            case 0: {
                r1.o_2 builder = new r1.o_2();
                TimeUnit unit2 = TimeUnit.SECONDS;
                // Index 0 sets y to 20 s and v to 10 s; w keeps the builder's own value.
                builder.y = s1.b_2.b("interval", 20L, unit2);
                builder.v = s1.b_2.b("timeout", 10L, unit2);
                return new r1.p_2(builder);
            }
            case 1: {
                r1.o_2 builder = new r1.o_2();
                TimeUnit unit = TimeUnit.SECONDS;
                // Index 1 uses 3 s for both v and w. Any index above 2 uses 5 s and 20 s.
                builder.v = s1.b_2.b("timeout", 3L, unit);
                builder.w = s1.b_2.b("timeout", 3L, unit);
                return new r1.p_2(builder);
            }
            case 2: {
                return X0.f_2.a;
            }
            default: {
                r1.o_2 builder = new r1.o_2();
                TimeUnit unit = TimeUnit.SECONDS;
                builder.v = s1.b_2.b("timeout", 5L, unit);
                builder.w = s1.b_2.b("timeout", 20L, unit);
                return new r1.p_2(builder);
            }
        }
    }
}
