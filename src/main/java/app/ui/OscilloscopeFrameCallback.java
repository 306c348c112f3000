package app.ui;

import android.view.Choreographer;

import com.echo.client.OscilloscopeView;

// Redraws the oscilloscope view on every frame. Invalidating
// the view asks Android to paint this view again soon. While
// attached, this callback asks for the next animation frame.
public final class OscilloscopeFrameCallback implements Choreographer.FrameCallback {
    public final OscilloscopeView view;

    public OscilloscopeFrameCallback(OscilloscopeView view) {
        this.view = view;
    }

    @Override public final void doFrame(long frameTimeNanos) {
        OscilloscopeView view = this.view;
        view.invalidate();
        // Once detached, no further frame is requested, so the loop ends after one last
        // invalidate.
        if (!view.attached) return;
        view.choreographer.postFrameCallback(view.frameCallback);
    }
}
