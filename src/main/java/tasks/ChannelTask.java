/*
 * A Runnable that passes the channel stored at construction to service.setMonitor. A later change
 * to the saved monitor channel does not reach a task that has already been posted.
 */
package tasks;

import com.echo.client.PttService;

/**
 * Posted to the service's main handler once the main link is open (kind 2): starts the saved
 * monitor channel, which waited so that the main channel connects first.
 */
public final class ChannelTask implements Runnable {
    public final PttService service;
    public final int kind;
    public final String channel;

    public ChannelTask(PttService service, int kind, String channel) {
        this.service = service;
        this.kind = kind;
        this.channel = channel;
    }

    @Override
    public final void run() {
        this.service.setMonitor(this.channel);
    }
}
