/*
 * Handles the confirm tap of the join dialog by checking the nickname and channel and saving both
 * with a newly stored channel key. It then either starts the connection or offers one invite. The
 * invite is the activity's pending one, or failing that, one parsed from the clipboard.
 */
package app.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.echo.client.MainActivity
import com.google.android.material.textfield.TextInputEditText
import util.DialogUtils

class JoinChannelClickListener(
    val nicknameField: TextInputEditText,
    val activity: MainActivity,
    val channelField: TextInputEditText,
    val joinDialog: AlertDialog
) : View.OnClickListener {

    override fun onClick(v: View) {
        // --- validate nick ---
        val nickStr = nicknameField.text.toString().trim().take(32)
        if (nickStr.isEmpty()) {
            Toast.makeText(
                activity,
                "Enter a nickname",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // --- validate channel ---
        val rawCh = channelField.text.toString().trim().trimStart('#')
        val normalizedCh = NickValidator.normalizeNick(rawCh)
        if (normalizedCh == null) {
            Toast.makeText(
                activity,
                "Invalid channel name. Letters, digits, space, ' - and _ (up to 32)",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        activity.prefs.nickname = nickStr
        // The stored channel is the normalized name, then "@", then the home region from the
        // preferences.
        val channelStr = normalizedCh + "@" + ServerList.getHomeRegion(activity.prefs)

        // --- save the channel with a freshly generated key ---
        activity.prefs.channel = channelStr
        // The channel is saved before its key is stored and it is marked encrypted.
        KeyVault.storeKey(activity, channelStr, ChannelLinkParser.generateChannelLink(), true)
        activity.prefs.setEncryptedChannel(true, channelStr)
        (activity.prefs.prefs as SharedPreferences).edit().remove("first_run").commit()
        joinDialog.dismiss()

        // --- was there a pending invite? ---
        val pending = activity.pendingInvite
        // The pending invite is cleared here, so it is offered at most once, even if the user then
        // skips it.
        activity.pendingInvite = null

        // Without a pending invite, look for one on the clipboard
        val invite = pending ?: run {
            val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = cm.primaryClip
            // Only the first clipboard item is read; when parseInvite returns null, the text
            // counts as no invite.
            if (clip != null && clip.itemCount > 0) {
                clip.getItemAt(0)?.coerceToText(activity)?.toString()?.let {
                    ChannelLinkParser.parseInvite(it)
                }
            } else {
                null
            }
        }

        // With no invite, the app connects straight to the channel it just saved.
        if (invite == null) {
            activity.startConnection()
        } else {
            val inviteName = invite.first as String
            val keyedLink = invite.second as ChannelKey?
            val lockPrefix = if (keyedLink != null) "\uD83D\uDD12" else ""
            val invitedHow =
                (if (pending != null) "You were invited" else "Your clipboard holds an invite")
            val title = "Join " + lockPrefix + "\u2060#" + activity.formatChannelName(inviteName) + "?"
            val copyMsg =
                invitedHow + " to the channel " + lockPrefix + "\u2060#" +
                        activity.formatChannelName(inviteName) + ".\n\nYou can always come back to #" +
                        activity.formatChannelName(activity.prefs.channel) + "."

            val recoverDialog: AlertDialog.Builder = DialogUtils.createDialog(
                activity,
                title,
                DialogUtils.createText(activity, copyMsg)
            )
            // The dialog cannot be cancelled, so the user must tap Skip, Talk or Listen.
            recoverDialog.setCancelable(false)
            recoverDialog.setNegativeButton("Skip", DialogClickListener(2, activity))
            recoverDialog.setPositiveButton(
                "Talk",
                ConfirmClickListener(activity, inviteName, keyedLink, 1)
            )
            // Listen uses the same listener class as Talk and differs only in the last argument, 2
            // instead of 1.
            val listenListener = ConfirmClickListener(activity, inviteName, keyedLink, 2)
            // Third button: join the invited channel as a listener
            recoverDialog.setNeutralButton("Listen", listenListener)
            DialogUtils.show(DialogUtils.build(recoverDialog))
        }
    }
}
