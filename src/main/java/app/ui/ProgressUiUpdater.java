/*
 * Applies one download progress update on the UI thread, setting the bar and the status line. The
 * percentage is fixed when the update is created, but the byte count is read from the shared
 * LongRef when it runs. The kilobytes shown can therefore be ahead of the bar.
 */
package app.ui;

import android.widget.ProgressBar;
import android.widget.TextView;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref.LongRef;
import kotlin.Unit;

public final class ProgressUiUpdater implements Function0 {
   public final ProgressBar progressBar;
   public final int percent;
   public final TextView statusText;
   public final ReleaseInfo release;
   public final LongRef counter;

   public ProgressUiUpdater(ProgressBar progressBar, int percent, TextView statusText, ReleaseInfo release, LongRef counter) {
      super();
      this.progressBar = progressBar;
      this.percent = percent;
      this.statusText = statusText;
      this.release = release;
      this.counter = counter;
   }

   @Override
   public final Object invoke() {
      int percent = this.percent;
      ProgressBar progressBar = this.progressBar;
      // a negative percentage means the total size is unknown
      progressBar.setIndeterminate(percent < 0);
      if (percent >= 0) {
         // Only applied when known, so a determinate bar keeps its last value otherwise.
         progressBar.setProgress(percent);
      }

      // Integer division rounds down: 1,500,000 bytes shows as 1464 KB.
      String status = "Downloading Echo " + this.release.version + "… " + this.counter.element / 1024 + " KB";
      this.statusText.setText(status);
      return Unit.INSTANCE;
   }
}
