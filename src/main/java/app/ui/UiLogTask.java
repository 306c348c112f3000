/*
 * Carries a text to the main screen's UI thread and acts on it by kind. Kind 0 hands the text to
 * UpdateChecker to prompt for an update. Any other kind appends it to the activity's bounded log
 * deque, sets the whole log text again, and posts an ActivityAction of kind 1 to the log scroll
 * view.
 */
package app.ui;

import com.echo.client.MainActivity;

import databinding.MainBinding;
import kotlin.Lazy;
import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/* Main-thread work for the main screen: kind 0 shows the update dialog, others append a log line. */
public final class UiLogTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String text;

    public UiLogTask(MainActivity mainActivity, String text, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.text = text;
    }

    @Override
    public final void run() {
        String text = this.text;
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                int i2 = MainActivity.ZERO;
                Lazy httpClient = UpdateChecker.httpClient;
                // The text is passed on unchanged, and promptUpdate receives the activity as its
                // context.
                UpdateChecker.promptUpdate(activity, text);
                return;
            default:
                ArrayDeque list = activity.slots;
                // Keep at most 200 log lines.
                if (list.size() >= 200) {
                    // Removing one oldest entry before each add holds the size at 200 once full:
                    // with 200 lines, the first goes and the new one brings the count back to 200.
                    list.removeFirst();
                }
                list.addLast(text);
                MainBinding mainBinding = activity.binding;
                if (mainBinding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                // The whole deque is joined with newlines on every append. A limit of -1 means no
                // truncation, so the "..." marker never appears.
                mainBinding.logText.setText(CollectionsKt.joinToString(activity.slots, "\n", "", "", -1, "...", null));
                MainBinding mainBinding2 = activity.binding;
                if (mainBinding2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                // Posting queues the ActivityAction to run after this task, once the new text is
                // in place.
                mainBinding2.logScroll.post(new ActivityAction(activity, 1));
                return;
        }
    }
}
