/*
 * Handles voice frames received on one link slot: a frame is logged and passed to the service's
 * audio sink only while that slot is the service's main one.
 */
package app.ui;

import com.echo.client.PttService;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class IncomingVoiceHandler {
    public final int slot;

    public final PttService service;

    public IncomingVoiceHandler(int slot, PttService service) {
        this.slot = slot;
        this.service = service;
    }

    /**
     * The input must be a non-null byte[], or the cast or the check fails. The method always
     * returns Unit.INSTANCE, so frames from other slots are dropped silently.
     */
    public final Object deliver(Object input) {
        byte[] frame = (byte[]) input;
        boolean started = PttService.started;
        int slot = this.slot;
        PttService service = this.service;
        Intrinsics.checkNotNullParameter(frame, "it");
        if (slot == service.mainIndex) {
            ChannelConnection link = service.links[slot];
            // A null link in the slot is logged the same way as a missing pendingChannel; the
            // frame is still forwarded.
            if ((link != null ? link.pendingChannel : null) == null) {
                service.logDiag("incoming voice with NO speaker");
            } else {
                service.logDiag("incoming voice");
            }
            DataHandler dataHandler = service.audioSink;
            if (dataHandler != null) {
                dataHandler.invoke(frame);
            }
        }

        return Unit.INSTANCE;
    }
}
