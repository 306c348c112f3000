/*
 * Handles the confirm button of the channel dialog. It parses the typed name into a channel
 * address in the home region, runs the caller's validator, and derives an access mode from the
 * dialog's checkboxes. It then stores or generates a key, starts a password join on a new thread,
 * or asks to replace the channel. Every success path reports back through RememberCallback, which
 * passes the channel name and a Boolean to the caller's callback.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.Toast;

import com.echo.client.MainActivity;
import com.google.android.material.textfield.TextInputEditText;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;

public final class ChannelSaveListener implements DialogInterface.OnClickListener {
   public final TextInputEditText nameInput;
   public final MainActivity activity;
   /**
    * Returns an error message for an unacceptable channel, or null to accept it.
    */
   public final Function1 validator;
   public final boolean isNew;
   public final AppCompatRadioButton listenBox;
   public final AppCompatRadioButton openBox;
   public final TextInputEditText passwordInput;
   public final AppCompatCheckBox rememberBox;
   public final Function2 callback;

   public ChannelSaveListener(TextInputEditText nameInput, MainActivity activity, Function1 validator, boolean isNew, AppCompatRadioButton listenBox, AppCompatRadioButton openBox, TextInputEditText passwordInput, AppCompatCheckBox rememberBox, Function2 callback) {
      super();
      this.nameInput = nameInput;
      this.activity = activity;
      this.validator = validator;
      this.isNew = isNew;
      this.listenBox = listenBox;
      this.openBox = openBox;
      this.passwordInput = passwordInput;
      this.rememberBox = rememberBox;
      this.callback = callback;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      String name = String.valueOf(this.nameInput.getText());
      MainActivity activity = this.activity;
      AppPreferences prefs = activity.prefs;
      if (prefs == null) {
         Intrinsics.throwUninitializedPropertyAccessException("prefs");
         throw null;
      }

      // A null result means the name is not valid, and the toast below explains the accepted form.
      String channel = AddressUtil.parseAddress(name, ServerList.getHomeRegion(prefs), false);
      if (channel == null) {
         Toast.makeText(activity, "Invalid channel name. Letters, digits, space, ' - and _ (up to 32); add @ru or @us for another region", Toast.LENGTH_LONG).show();
      } else {
         String error = (String) this.validator.invoke(channel);
         if (error != null) {
            Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
         } else {
            ChannelAccess password = ChannelAccess.PASSWORD;
            ChannelAccess access;
            // A new channel, or the listen box being checked, gives PASSWORD. Otherwise the open
            // box decides between OPEN and PRIVATE.
            if (!this.isNew && !this.listenBox.isChecked()) {
               if (this.openBox.isChecked()) {
                  access = ChannelAccess.OPEN;
               } else {
                  access = ChannelAccess.PRIVATE;
               }
            } else {
               access = password;
            }

            String passwordText = String.valueOf(this.passwordInput.getText());
            // an empty password is only accepted when a key for the channel is already stored
            if (access == password && passwordText.length() == 0 && (this.isNew || KeyVault.loadKey(activity, channel) == null)) {
               Toast.makeText(activity, "Enter the channel password", Toast.LENGTH_SHORT).show();
               if (this.isNew) {
                  activity.passwordPromptChannel = null;
                  // Posted to the root view so it runs after this click handling has finished.
                  activity.binding.root.post(new ActivityAction(activity, 0));
               }
            } else {
               boolean remember = this.rememberBox.isChecked();
               RememberCallback done = new RememberCallback(this.callback, channel);
               // Branches on the enum's ordinal, so reordering the ChannelAccess constants changes
               // which branch each mode runs.
               switch (access.ordinal()) {
                  case 0: {
                     ChannelKey key = KeyVault.loadKey(activity, channel);
                     AppPreferences prefs2 = activity.prefs;
                     if (prefs2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("prefs");
                        throw null;
                     }

                     if (!prefs2.isEncryptedChannel(channel)) {
                        // A stored key is reused only for a channel already marked encrypted.
                        // Otherwise a fresh one from generateChannelLink is stored.
                        key = null;
                     }

                     KeyVault.storeKey(activity, channel, key == null ? ChannelLinkParser.generateChannelLink() : key, true);
                     AppPreferences prefs3 = activity.prefs;
                     if (prefs3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("prefs");
                        throw null;
                     }

                     prefs3.setEncryptedChannel(true, channel);
                     AppPreferences prefs4 = activity.prefs;
                     if (prefs4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("prefs");
                        throw null;
                     }

                     prefs4.setPasswordChannel(false, channel);
                     // Reports true only when a new key was generated.
                     done.invoke(key == null);
                     break;
                  }
                  case 1:
                     if (passwordText.length() == 0) {
                        if (!remember) {
                           // Without remember, the entry stored under the plain channel name in
                           // the echo_vault preferences is removed.
                           activity.getSharedPreferences("echo_vault", 0).edit().remove(channel).apply();
                        }

                        AppPreferences prefs2 = activity.prefs;
                        if (prefs2 == null) {
                           Intrinsics.throwUninitializedPropertyAccessException("prefs");
                           throw null;
                        }

                        prefs2.setEncryptedChannel(true, channel);
                        done.invoke(Boolean.FALSE);
                     } else {
                        if (passwordText.length() < 8) {
                           // Only a warning: short passwords still go on to the join.
                           Toast.makeText(activity, "Short password: it can be guessed from recorded traffic", Toast.LENGTH_LONG).show();
                        }

                        (new Thread(new ChannelJoinTask(channel, passwordText, activity, remember, done))).start();
                     }
                     break;
                  case 2:
                     activity.confirmReplaceChannel(channel, null, new ChannelResetTask(activity, channel, done));
                     break;
                  default:
                     // Reached only if ChannelAccess gains a constant this switch does not cover.
                     throw new NoWhenBranchMatchedException();
               }
            }
         }
      }
   }
}
