package app.ui;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

// Builds HTTP clients with different timeouts, picked by index.
public final class ClientConfigFactory implements Function0 {
    public final int index;

    public ClientConfigFactory(int index) {
        this.index = index;
    }

    /**
     * Each call builds a new client. Index 2 builds none and returns Unit.INSTANCE.
     */
    @Override public final Object invoke() {
        switch (index) {
            case 0: {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                TimeUnit unit2 = TimeUnit.SECONDS;
                // Index 0 sets the ping interval to 20 s and the connect timeout to 10 s; the read
                // timeout keeps the builder's own value.
                builder.pingInterval(20L, unit2);
                builder.connectTimeout(10L, unit2);
                return builder.build();
            }
            case 1: {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                TimeUnit unit = TimeUnit.SECONDS;
                // Index 1 uses 3 s for both the connect and the read timeout. Any index above 2 uses
                // 5 s and 20 s.
                builder.connectTimeout(3L, unit);
                builder.readTimeout(3L, unit);
                return builder.build();
            }
            case 2: {
                return Unit.INSTANCE;
            }
            default: {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                TimeUnit unit = TimeUnit.SECONDS;
                builder.connectTimeout(5L, unit);
                builder.readTimeout(20L, unit);
                return builder.build();
            }
        }
    }
}
