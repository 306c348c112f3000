/*
 * Copies the full text of the log view to the clipboard on a long press and confirms with a toast.
 */
package app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.view.View
import android.widget.Toast
import com.echo.client.MainActivity

class LogLongClickListener(val activity: MainActivity) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        val manager = activity.getSystemService("clipboard") as ClipboardManager
        val label = "log"
        val text = activity.binding.logText.getText()
        val clip = ClipData.newPlainText(label, text)
        manager.setPrimaryClip(clip)
        Toast.makeText(activity, "Log copied", Toast.LENGTH_SHORT).show()
        // Returning true consumes the long press, so no ordinary click follows it.
        return true
    }
}
