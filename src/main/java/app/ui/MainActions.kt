/*
 * Runs one of the main screen's actions, chosen by kind: 0 asks the service to swap links, 1 opens
 * a create-channel dialog with a generated name, 2 opens a join-by-invite dialog, and any other
 * value builds the connect button's pulsing animator. Only that last case returns a useful value;
 * every other path returns Unit.
 */
package app.ui

import android.animation.ObjectAnimator
import android.content.ClipboardManager
import android.view.View
import android.widget.LinearLayout
import com.echo.client.MainActivity
import com.google.android.material.textfield.TextInputEditText
import util.DialogUtils

class MainActions(val activity: MainActivity, val kind: Int) : () -> Any {
    override fun invoke(): Any {
        when (kind) {
            0 -> {
                val service = activity.service
                // Does nothing while activity.service is null.
                if (service != null) {
                    service.swapLinks()
                }
            }
            1 -> {
                val identity = NameGenerator.generate()
                val channelName = identity.channel
                val prefs = activity.prefs
                val region = ServerList.getHomeRegion(prefs)
                // The prefill joins the generated channel and the home region with an at sign, so
                // channel "x" in region "y" gives "x@y"; the Create button's listener is action
                // kind 2.
                val invitePrefill = channelName + "@" + region
                MainActivity.showJoinDialog(
                    activity,
                    "New channel",
                    invitePrefill,
                    "Create",
                    false,
                    ActivityActionListener(activity, 2),
                    0
                )
            }
            2 -> {
                // 16 dp converted to pixels: at density 2.0 this is 32, which gives padding of 32
                // on the left and right, 24 on top and 16 below.
                val padPx: Int = (16 * activity.getResources().getDisplayMetrics().density).toInt()
                // prefill with the clipboard text when it holds a valid invite
                var clipText: String = ""
                val clipboard = activity.getSystemService("clipboard") as ClipboardManager
                val clip = clipboard.getPrimaryClip()
                if		((	clip != null	&&
                             clip.getItemCount() > 0	)) {
                    clipText = clip.getItemAt(0)?.coerceToText(activity)?.toString() ?: ""
                }
                val linkInput = TextInputEditText(activity, null)
                linkInput.setHint("paste the invite link")
                // Clipboard text that does not parse as an invite is ignored, and an empty
                // clipboard leaves the field blank.
                if		(ChannelLinkParser.parseInvite(clipText) != null) {
                    linkInput.setText(clipText)
                }
                linkInput.setTextColor(-1)
                linkInput.setHintTextColor(-10066296)
                val box = LinearLayout(activity)
                box.setOrientation(LinearLayout.VERTICAL)
                box.setPadding(padPx, (padPx.toDouble() * 0.75).toInt(), padPx, padPx / 2)
                box.addView(linkInput)
                val builder = DialogUtils.createDialog(activity, "Join by invite", box)
                builder.setNegativeButton("Cancel", null)
                // Talk and Listen read the same input field and differ only in the listener's kind
                // argument, 0 and 1.
                val talkListener = InviteLinkClickListener(activity, linkInput, 0)
                builder.setPositiveButton("Talk", talkListener)
                val listenListener = InviteLinkClickListener(activity, linkInput, 1)
                builder.setNeutralButton("Listen", listenListener)
                val dialog = DialogUtils.show(builder)
                DialogUtils.decorate(dialog)
            }
            else -> {
                // endless fade in and out
                val animator = ObjectAnimator.ofFloat(activity.binding.connectButton, View.ALPHA, 1.0f, 0.35f)
                animator.setDuration(600L)
                animator.setRepeatMode(2)
                animator.setRepeatCount(-1)
                // The animator is returned unstarted, so the caller must start it and, because its
                // repeat count makes it run forever, also cancel it.
                return animator
            }
        }
        return Unit
    }
}
