/*
 * Runs when a confirmation dialog button is pressed and joins the captured channel with the
 * captured key. Kinds 0 and 1 call joinChannel with false as the third argument; kind 2 and every
 * other value pass true.
 */
package app.ui;

import android.content.DialogInterface;

import com.echo.client.MainActivity;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final String channel;
    public final ChannelKey key;

    public ConfirmClickListener(MainActivity mainActivity, String channel, ChannelKey key, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.channel = channel;
        this.key = key;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only the boolean differs between branches, so changing which kinds pass true changes
        // behaviour only for dialogs built with those kinds.
        switch (this.kind) {
            case 0:
                this.activity.joinChannel(this.channel, this.key, false);
                return;
            case 1:
                this.activity.joinChannel(this.channel, this.key, false);
                return;
            case 2:
                this.activity.joinChannel(this.channel, this.key, true);
                return;
            default:
                this.activity.joinChannel(this.channel, this.key, true);
                return;
        }
    }
}
