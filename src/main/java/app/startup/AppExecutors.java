package app.startup;

import java.util.concurrent.Executors;

public final class AppExecutors {
    public static volatile AppExecutors instance;

    // Kind 1 holds a plain lock object; the default kind wraps a kind-1 instance.
    public final Object delegate;

    public AppExecutors(int kind) {
        switch (kind) {
            case 1:
                delegate = new Object();
                // The pool is created but not kept
                Executors.newFixedThreadPool(4, Executors.defaultThreadFactory());
                return;
            default:
                // The default kind builds a kind-1 instance as its delegate, so the shared
                // instance always wraps a second AppExecutors.
                delegate = new AppExecutors(1);
                return;
        }
    }

    /**
     * The volatile read lets callers skip the lock once the instance exists. The second null check
     * under the lock stops two racing callers from each building one.
     */
    public static AppExecutors getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (AppExecutors.class) {
            if (instance == null) {
                instance = new AppExecutors(0);
            }
        }
        return instance;
    }
}
