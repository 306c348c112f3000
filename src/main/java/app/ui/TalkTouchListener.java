/*
 * Turns touch events on the talk button into PttService calls. A press either starts talking or,
 * while receiving, sends one talk request. Lifting or cancelling clears busy, withdraws any
 * pending request and stops talking. activity.service is read again on every event, so a service
 * bound or unbound between press and release is picked up.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

import com.echo.client.MainActivity;
import com.echo.client.PttService;

/**
 * Push-to-talk on the talk button: talking lasts while the button is held. busy tells the service
 * that the button is still down, so a press held through the end of a talk cycle, or made while
 * someone else talks, goes on as the record cycle (TaskRunnable case 15) reads it.
 */
public final class TalkTouchListener implements View.OnTouchListener {
    public final MainActivity activity;

    public TalkTouchListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        PttService svc = activity.service;
        // Without a bound service there is nothing to talk through.
        if (svc == null) {
            // Returning false on the down event leaves the gesture unconsumed, so the view
            // receives no further events of that gesture.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // The pressed state is set by hand because consuming the event here keeps the
                // button's own touch handling from running.
                view.setPressed(true);
                // busy is set before either branch, so the service already sees the button as down
                // when startTalking or the request runs.
                svc.busy = true;
                if (svc.state.talkState == TalkState.RECEIVING) {
                    // Someone else talks: the press is sent once as a talk request (tx_start),
                    // which stays pending until it is answered or withdrawn on release.
                    ChannelConnection link = svc.currentLink();
                    // txPending keeps repeated presses during one reception from sending tx_start
                    // again. With no link, or a link that is not connected, the press only sets
                    // busy.
                    if (link != null && link.isConnected() && !svc.txPending) {
                        svc.txPending = true;
                        link.sendCommand("tx_start");
                    }
                } else {
                    svc.startTalking();
                }
                return true;
            }
            // A cancel ends the talk exactly like a lift.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                view.setPressed(false);
                svc.busy = false;
                // A request that is still pending is withdrawn, as the service does on a switch.
                svc.cancelPendingTx();
                // Both calls run on every release, whether or not this press started talking or
                // sent a request.
                svc.stopTalking();
                return true;
            }
            default:
                // Moves and other actions are consumed without any effect, so the button keeps
                // receiving the rest of the gesture.
                return true;
        }
    }
}
