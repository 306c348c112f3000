/*
 * Checks for an update off the UI thread and reports the result as the new version string, or null
 * when there is nothing newer, along with a failure flag. Any exception during the fetch is caught
 * as a Failure. Only a check that completed without an exception stores checkedAt as the last
 * check time.
 */
package app.ui;

import android.content.SharedPreferences;

import kotlin.jvm.functions.Function2;
import kotlin.Result.Failure;

public final class UpdateCheckTask implements Runnable {
   public final AppPreferences prefsHolder;
   public final long checkedAt;
   public final Function2 resultCallback;

   public UpdateCheckTask(AppPreferences prefsHolder, long checkedAt, Function2 resultCallback) {
      super();
      this.prefsHolder = prefsHolder;
      this.checkedAt = checkedAt;
      this.resultCallback = resultCallback;
   }

   @Override
   public final void run() {
      Object result;
      try {
         ReleaseInfo release = UpdateChecker.fetchLatestRelease();
         if (release != null) {
            // only builds newer than this one count as an update
            if (release.build <= 128) {
               release = null;
            }

            if (release != null) {
               result = release.version;
            } else {
               result = null;
            }
         } else {
            result = null;
         }
      } catch (Throwable e) {
         result = new Failure(e);
      }

      boolean failed = result instanceof Failure;
      // A failed check leaves the stored time unchanged, so it only advances after a completed
      // check.
      if (!failed) {
         ((SharedPreferences) this.prefsHolder.prefs).edit().putLong("last_update_check", this.checkedAt).apply();
      }

      // On failure the callback receives a null version with failed set to true. On success it
      // receives the version or null with false.
      Object version = !failed ? result : null;
      this.resultCallback.invoke(version, failed);
   }
}
