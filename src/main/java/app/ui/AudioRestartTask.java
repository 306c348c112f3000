package app.ui;

// Runs a task for AudioRouter: kind 0 starts the call unless the
// router's supplier says no; any other kind starts call mode (startCall), which routes the audio.
public final class AudioRestartTask implements Runnable {
    public final int kind;
    public final AudioRouter owner;

    public AudioRestartTask(AudioRouter owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override public final void run() {
        switch (kind) {
            case 0:
                AudioRouter router = this.owner;
                // The call starts only when the supplier returns false. The cast throws unless the
                // supplier returns a Boolean.
                if (!((Boolean) router.fallbackSupplier.invoke()).booleanValue()) {
                    router.requestCallStart();
                }
                break;
            default:
                AudioRouter router2 = this.owner;
                router2.startCall();
                break;
        }
    }
}
