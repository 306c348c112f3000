/*
 * Handles clicks in a channel's popup menu in one of two modes, fixed by which constructor built
 * the listener. In mode 0, extra is a Dialog that is dismissed first, and the item's title text
 * picks an action. The actions are invite, listen, talk, leave, forget, change password, rotating
 * the key, or restoring the backed-up key. In mode 1, extra is a String, and the item id picks
 * between sharing an invite QR code as a PNG and showing it in a dialog. Any throwable, including
 * checked I/O errors from writing the PNG, is rethrown unchecked through sneakyThrow.
 */
package app.ui;

import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.echo.client.MainActivity;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener;

import kotlin.jvm.internal.Intrinsics;
import text.StringUtils;
import util.DialogUtils;
import util.RandomUtils;

import java.io.File;
import java.io.FileOutputStream;
import kotlin.io.CloseableKt;

public final class ChannelMenuListener implements OnMenuItemClickListener {
   /**
    * The Dialog constructor sets 0 and the String constructor sets 1. The switch treats every
    * value other than 0 as the item-id mode.
    */
   public final int menuType;
   /**
    * Holds a Dialog in mode 0 and the name shown in the QR dialog's title in mode 1.
    */
   public final Object extra;
   public final MainActivity activity;
   public final String target;
   /**
    * In mode 0 it is handed to ForgetChannelClickListener; in mode 1 it is the text shared along
    * with the QR image.
    */
   public final String text;

   public ChannelMenuListener(Dialog extra, MainActivity activity, String target, String text) {
      super();
      this.menuType = 0;
      this.extra = extra;
      this.activity = activity;
      this.target = target;
      this.text = text;
   }

   public ChannelMenuListener(MainActivity activity, String target, String text, String extra) {
      super();
      this.menuType = 1;
      this.activity = activity;
      this.target = target;
      this.text = text;
      this.extra = extra;
   }

   @Override
   public final boolean onMenuItemClick(MenuItem item) {
      // Wraps the whole handler so checked exceptions, such as from FileOutputStream, can leave
      // through sneakyThrow.
      try {
         String text = this.text;
         Object extra = this.extra;
         WindowManager.LayoutParams params = null;
         switch (this.menuType) {
            case 0: {
               ((Dialog) extra).dismiss();
               // A null title becomes the string "null", which matches no case and falls through
               // to default.
               String title = String.valueOf(item.getTitle());
               String target = this.target;
               MainActivity activity = this.activity;
               // Actions are matched by the visible title text, so renaming a menu item's title
               // silently disconnects its action.
               switch (title) {
                  case "Invite":
                     activity.showInviteDialog(target);
                     break;
                  case "Listen":
                     activity.setMonitor(target);
                     break;
                  case "New key": {
                     AlertDialog.Builder builder = DialogUtils.createDialog(activity, StringUtils.concat("New key for \ud83d\udd12\u2060#", activity.formatChannelName(target), "?"),
                           DialogUtils.createText(activity,
                           "Everyone you invited loses access: old invite links stop working. Send new invites to the people who should stay.\n\nThe current key is kept: Restore previous brings it back."));
                     builder.setNegativeButton("Cancel", null);
                     builder.setPositiveButton("New key", new InviteDialogListener(activity, target, 2));
                     DialogUtils.show(builder);
                     break;
                  }
                  case "Talk":
                     activity.switchChannel(target);
                     break;
                  case "Leave":
                     activity.leaveMainChannel();
                     break;
                  case "Stop listening":
                     // An empty channel name is passed to stop listening.
                     activity.setMonitor("");
                     break;
                  case "Change password":
                     MainActivity.showJoinDialog(activity, "New password for #".concat(activity.formatChannelName(target)), target, "Change", true, new ActivityActionListener(activity, 3), 48);
                     break;
                  case "Forget": {
                     AppPreferences prefs = activity.prefs;
                     // prefs is a lateinit property: null means it was never set, and the call
                     // throws UninitializedPropertyAccessException. The throw null after it is
                     // never reached.
                     if (prefs == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("prefs");
                        throw null;
                     }

                     String message;
                     // Three messages: encrypted with a password channel ends with "or the
                     // password.", encrypted alone ends with ".", and any other channel only says
                     // it is removed from the list.
                     if (prefs.isEncryptedChannel(target)) {
                        AppPreferences prefs2 = activity.prefs;
                        if (prefs2 == null) {
                           Intrinsics.throwUninitializedPropertyAccessException("prefs");
                           throw null;
                        }

                        message = "Its key is erased from this phone: you can come back only with a new invite"
                              .concat(prefs2.isPasswordChannel(target) ? " or the password." : ".");
                     } else {
                        message = "It is removed from the list.";
                     }

                     AlertDialog.Builder builder = DialogUtils.createDialog(activity, StringUtils.concat("Forget #", activity.formatChannelName(target), "?"), DialogUtils.createText(activity, message));
                     builder.setNegativeButton("Cancel", null);
                     builder.setPositiveButton("Forget", new ForgetChannelClickListener(text, activity, target));
                     DialogUtils.show(builder);
                     break;
                  }
                  case "Restore previous": {
                     // Backups live under "backup/" plus the channel name. With no backup stored
                     // the item does nothing but still reports the click as handled.
                     ChannelKey previous = KeyVault.readKey(activity, "backup/".concat(target));
                     if (previous == null) {
                        break;
                     }

                     // the current key becomes the new backup, so the swap can be undone
                     ChannelKey current = KeyVault.loadKey(activity, target);
                     if (current != null) {
                        KeyVault.saveKey(activity, "backup/".concat(target), current);
                     } else {
                        // With no current key, the old backup entry is removed, so after the swap
                        // the restored key does not also remain as its own backup.
                        activity.getSharedPreferences("echo_vault", 0).edit().remove("backup/".concat(target)).apply();
                     }

                     KeyVault.storeKey(activity, target, previous, true);
                     AppPreferences prefs = activity.prefs;
                     if (prefs == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("prefs");
                        throw null;
                     }

                     // The channel is marked encrypted because a key is now stored for it.
                     prefs.setEncryptedChannel(true, target);
                     activity.forwardToService("#" + target + ": previous key restored");
                     Toast.makeText(activity, "Restored your previous \ud83d\udd12\u2060#".concat(activity.formatChannelName(target)), Toast.LENGTH_SHORT).show();
                     activity.selectChannel(target);
                     break;
                  }
                  default:
                     break;
               }
               return true;
            }
            default: {
               // Id 1 shares the QR code as a file and id 2 shows it on screen. Any other id does
               // nothing but still returns true.
               int itemId = item.getItemId();
               String target = this.target;
               Theme theme = Theme.LIGHT;
               MainActivity activity = this.activity;
               if (itemId != 1) {
                  if (itemId == 2) {
                     // 86% of the shorter screen side. For example, a 1080×2400 screen gives 1080
                     // × 0.86 = 928.8, truncated to 928 px.
                     int size = (int) (Math.min(activity.getResources().getDisplayMetrics().widthPixels,
                           activity.getResources().getDisplayMetrics().heightPixels) * 0.86F);
                     ImageView view = new ImageView(activity);
                     view.setImageBitmap(RandomUtils.createQrCode(activity, target, size, theme));
                     // A border of 1/24 of the size, so 928 / 24 = 38 px on each side.
                     int padding = size / 24;
                     view.setPadding(padding, padding, padding, padding);
                     AlertDialog.Builder builder = DialogUtils.createDialog(activity, "Invite to " + (String) extra, view);
                     builder.setPositiveButton("Close", null);
                     Dialog dialog = DialogUtils.show(builder);
                     Window window = dialog.getWindow();
                     if (window != null) {
                        // full brightness makes the code easier to scan
                        Window attributesWindow = dialog.getWindow();
                        if (attributesWindow != null) {
                           // The window's attributes are changed and written back, because
                           // changing the returned object alone does not update the window.
                           WindowManager.LayoutParams attributes = attributesWindow.getAttributes();
                           if (attributes != null) {
                              attributes.screenBrightness = 1.0F;
                              params = attributes;
                           }
                        }
                        window.setAttributes(params);
                     }
                  }
               } else {
                  // A fixed name in a cache subfolder, so each share overwrites the previous
                  // image.
                  File qrDir = new File(activity.getCacheDir(), "qr");
                  qrDir.mkdirs();
                  File imageFile = new File(qrDir, "echo-invite.png");
                  // A fixed 1024 px for sharing, independent of the screen size.
                  Bitmap bitmap = RandomUtils.createQrCode(activity, target, 1024, theme);
                  FileOutputStream stream = new FileOutputStream(imageFile);
                  try {
                     // PNG is lossless, so the quality argument of 100 is ignored by
                     // Bitmap.compress.
                     bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                  } catch (Throwable compressError) {
                     CloseableKt.closeFinally(stream, compressError);
                     throw compressError;
                  }
                  CloseableKt.closeFinally(stream, null);
                  // The bitmap is only needed for the file, so its pixel memory is released right
                  // after writing.
                  bitmap.recycle();
                  // The authority, the package name plus ".files", must match the app's
                  // FileProvider declaration, or getUriForFile throws.
                  Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", imageFile);
                  Intent intent = new Intent("android.intent.action.SEND").setType("image/png")
                        .putExtra("android.intent.extra.STREAM", uri)
                        .putExtra("android.intent.extra.TEXT", text).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                  // The read grant covers URIs in the intent's data and ClipData, so the stream
                  // URI is also put in the ClipData for the receiving app to read it.
                  intent.setClipData(ClipData.newRawUri("Echo invite", uri));
                  activity.startActivity(Intent.createChooser(intent, "Share QR code"));
               }
               return true;
            }
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // rethrows checked exceptions without declaring them
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // T is erased, so the cast is never checked at runtime and the original throwable propagates
      // as is. The method never returns normally.
      throw (T) thrown;
   }
}
