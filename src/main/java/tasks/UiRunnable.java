/*
 * run only invokes work, on whichever thread calls it. Running on the UI thread comes from posting
 * the runnable with runOnUiThread, not from this class.
 */
package tasks;

import android.app.Activity;

import kotlin.jvm.functions.Function0;

/**
 * Posted with runOnUiThread: runs the given work on the UI thread of the activity.
 */
public final class UiRunnable implements Runnable {
    public final Activity activity;
    public final int kind;
    public final Function0 work;

    public UiRunnable(Activity activity, int kind, Function0 work) {
        this.activity = activity;
        this.kind = kind;
        this.work = work;
    }

    @Override
    public final void run() {
        this.work.invoke();
    }
}
