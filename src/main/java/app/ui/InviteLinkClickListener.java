/*
 * Reads the text field as an invite link when the dialog button is pressed. A recognised link
 * makes the activity join the channel with its key; anything else only shows a toast. The two
 * variants differ only in the flag passed to joinChannel: false for variant 0 and true for any
 * other value.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.Toast;

import com.echo.client.MainActivity;
import com.google.android.material.textfield.TextInputEditText;

import kotlin.Pair;

public final class InviteLinkClickListener implements DialogInterface.OnClickListener {
   public final int variant;
   public final MainActivity activity;
   public final TextInputEditText linkInput;

   public InviteLinkClickListener(MainActivity activity, TextInputEditText linkInput, int variant) {
      super();
      this.variant = variant;
      this.activity = activity;
      this.linkInput = linkInput;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      MainActivity activity = this.activity;
      TextInputEditText linkInput = this.linkInput;
      switch (this.variant) {
         case 0: {
            String link = String.valueOf(linkInput.getText());
            // Null means the text is not a recognised invite. Otherwise first is the channel name
            // and second is its ChannelKey.
            Pair invite = ChannelLinkParser.parseInvite(link);
            if (invite == null) {
               Toast.makeText(activity, "That's not an Echo invite link", Toast.LENGTH_LONG).show();
            } else {
               activity.joinChannel((String) invite.getFirst(), (ChannelKey) invite.getSecond(), false);
            }
            return;
         }
         default: {
            String link = String.valueOf(linkInput.getText());
            Pair invite = ChannelLinkParser.parseInvite(link);
            if (invite == null) {
               Toast.makeText(activity, "That's not an Echo invite link", Toast.LENGTH_LONG).show();
            } else {
               activity.joinChannel((String) invite.getFirst(), (ChannelKey) invite.getSecond(), true);
            }
            return;
         }
      }
   }
}
