/*
 * Handles a button in the invite dialog, chosen by kind: 0 copies ch to the clipboard, 1 sends it
 * through the system share chooser, and any other value rotates the channel's key. Rotation saves
 * the current key under a backup slot, stores a newly generated link as the key and marks the
 * channel encrypted. It then announces the change through the service, selects the channel and
 * reopens the invite dialog for ch.
 */
package app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.widget.Toast
import com.echo.client.MainActivity

class InviteDialogListener(val activity: MainActivity, val ch: String, val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            0 -> {
                val manager = activity.getSystemService("clipboard") as ClipboardManager
                val label = "Echo invite"
                val clip = ClipData.newPlainText(label, ch)
                manager.setPrimaryClip(clip)
                Toast.makeText(activity, "Invite copied", Toast.LENGTH_SHORT).show()
            }
            1 -> {
                val intent = Intent("android.intent.action.SEND").setType("text/plain")
                var chooser = intent.putExtra("android.intent.extra.TEXT", ch)
                val title = "Share invite"
                chooser = Intent.createChooser(chooser, title)
                activity.startActivity(chooser)
            }
            else -> {
                // keep the old key as a backup before replacing it
                val oldKey = KeyVault.loadKey(activity, ch)
                if		(oldKey != null) {
                    val backupSlot = "backup/" + ch
                    KeyVault.saveKey(activity, backupSlot, oldKey)
                }
                val link = ChannelLinkParser.generateChannelLink()
                KeyVault.storeKey(activity, ch, link, true)
                activity.prefs.setEncryptedChannel(true, ch)
                activity.forwardToService("#" + ch + ": new key (old invites no longer work)")
                activity.selectChannel(ch)
                // Runs only after the new key is stored, so any invite that this dialog builds
                // from storage reflects the new key.
                activity.showInviteDialog(ch)
            }
        }
    }
}
