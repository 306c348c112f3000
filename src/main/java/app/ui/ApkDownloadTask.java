/*
 * Downloads an update package into the app cache while hashing it, then checks the hash against
 * the one published with the latest release. The download uses a blocking OkHttp call, so run is
 * meant for a worker thread, while progress and the final outcome are posted to the UI thread.
 * Each change of percentage posts a ProgressUiUpdater. The outcome, Unit on success or a Failure
 * wrapping the exception, goes to InstallResultCallback. The Call is kept in the shared callHolder
 * so it can be cancelled from outside, and so the callback can tell a cancellation from a failure.
 */
package app.ui;

import android.app.Activity;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import androidx.appcompat.app.AlertDialog;
import kotlin.collections.ArraysKt;
import okhttp3.Call;
import kotlin.jvm.internal.Ref.LongRef;
import kotlin.jvm.internal.Ref.ObjectRef;
import kotlin.Result.Failure;
import kotlin.Unit;
import okhttp3.Request;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import tasks.UiRunnable;
import kotlin.io.CloseableKt;

public final class ApkDownloadTask implements Runnable {
   public final Activity activity;
   /**
    * Its element holds the OkHttp Call once the request is built. InstallResultCallback reads the
    * same holder to check whether the call was cancelled.
    */
   public final ObjectRef callHolder;
   public final ProgressBar progressBar;
   public final TextView statusText;
   /**
    * Dismissed by InstallResultCallback once the outcome is known, whether the download succeeded
    * or failed.
    */
   public final AlertDialog dialogHolder;

   public ApkDownloadTask(Activity activity, ObjectRef callHolder, ProgressBar progressBar, TextView statusText, AlertDialog dialogHolder) {
      super();
      this.activity = activity;
      this.callHolder = callHolder;
      this.progressBar = progressBar;
      this.statusText = statusText;
      this.dialogHolder = dialogHolder;
   }

   @Override
   public final void run() {
      ObjectRef callHolder = this.callHolder;
      ProgressBar progressBar = this.progressBar;
      TextView statusText = this.statusText;
      Activity activity = this.activity;
      File cacheDir = activity.getCacheDir();
      File updateDir = new File(cacheDir, "update");
      // The path is fixed, and FileOutputStream truncates an existing file, so each download
      // overwrites the previous one.
      updateDir.mkdirs();
      File apkFile = new File(updateDir, "echo.apk");
      Object result;
      try {
         // A null release becomes an exception, which ends up in the Failure outcome like any
         // other error.
         ReleaseInfo release = UpdateChecker.fetchLatestRelease();
         if (release == null) {
            throw new IllegalStateException("no version on the site");
         }

         // Read before downloading but only checked after the whole file is written.
         String expectedHash = release.sha256;
         OkHttpClient client = (OkHttpClient) UpdateChecker.httpClient.getValue();
         Request.Builder builder = new Request.Builder();
         builder.url(System.getProperty("downloads.host", "https://downloads.example") + "/update.apk");
         // Asks caches along the way not to serve a stored copy without revalidating it.
         builder.header("Cache-Control", "no-cache");
         Request request = builder.build();
         // kept in the holder so the download can be cancelled from outside
         callHolder.element = client.newCall(request);
         MessageDigest digest = MessageDigest.getInstance("SHA-256");
         // Blocks until the headers arrive. Cancelling the stored call from another thread makes
         // this or the later reads throw, which is caught as a Failure.
         Response response = ((Call) callHolder.element).execute();
         try {
            int code = response.code();
            if (!(200 <= code && code < 300)) {
               throw new IllegalStateException("HTTP " + code);
            }

            ResponseBody body = response.body();
            if (body == null) {
               throw new IllegalStateException("empty answer");
            }

            // OkHttp returns -1 when the length is unknown. That is why percent is guarded by
            // total > 0.
            long total = body.contentLength();
            // A LongRef so each posted ProgressUiUpdater reads the live count when it runs, not a
            // copy.
            LongRef downloaded = new LongRef();
            InputStream input = body.source().inputStream();
            try {
               FileOutputStream output = new FileOutputStream(apkFile);
               try {
                  byte[] buffer = new byte[65536];
                  // While the size is unknown, percent stays -1 and equals this start value, so no
                  // progress update is posted.
                  int lastPercent = -1;
                  while (true) {
                     int read = input.read(buffer);
                     if (read < 0) {
                        break;
                     }

                     output.write(buffer, 0, read);
                     digest.update(buffer, 0, read);
                     downloaded.element = downloaded.element + read;
                     int percent;
                     if (total > 0L) {
                        // Computed in long before the int cast, so the multiplication by 100
                        // cannot overflow int. For example, 3,000,000 of 12,000,000 bytes gives
                        // 300,000,000 / 12,000,000 = 25.
                        percent = (int) (downloaded.element * 100 / total);
                     } else {
                        percent = -1;
                     }

                     // the UI is only touched when the shown percentage changes
                     if (percent != lastPercent) {
                        activity.runOnUiThread(new UiRunnable(activity, 4, new ProgressUiUpdater(progressBar, percent, statusText, release, downloaded)));
                        lastPercent = percent;
                     }
                  }
               } catch (Throwable outputError) {
                  // Closes the stream and attaches any close error to the original one, which is
                  // then rethrown unchanged.
                  CloseableKt.closeFinally(output, outputError);
                  throw outputError;
               }

               CloseableKt.closeFinally(output, null);
            } catch (Throwable inputError) {
               CloseableKt.closeFinally(input, inputError);
               throw inputError;
            }

            CloseableKt.closeFinally(input, null);
         } catch (Throwable responseError) {
            CloseableKt.closeFinally(response, responseError);
            throw responseError;
         }

         // The response is closed before hashing. The digest already covers exactly the bytes
         // written to the file.
         CloseableKt.closeFinally(response, null);
         byte[] hash = digest.digest();
         // Joins the digest bytes, each mapped through MappingFunction, with no separator, prefix
         // or suffix. A limit of -1 means no truncation, so "..." never appears.
         String actualHash = ArraysKt.joinToString(hash, "", "", "", -1, "...", new MappingFunction(3));
         // the file is only installed when it matches the published hash
         if (expectedHash == null || expectedHash.length() == 0) {
            throw new IllegalStateException("no hash published for the file");
         }

         // An exact string comparison, so the published hash must use the same format as the
         // mapping produces.
         if (!actualHash.equals(expectedHash)) {
            throw new IllegalStateException("the file doesn't match the published one");
         }

         result = Unit.INSTANCE;
      } catch (Throwable e) {
         // Any throwable, including a cancellation, becomes a Failure rather than escaping the
         // thread.
         result = new Failure(e);
      }

      AlertDialog dialogHolder = this.dialogHolder;
      // Runs in every case. It gets the file so it can install it on success or delete it on
      // failure.
      InstallResultCallback installCallback = new InstallResultCallback(dialogHolder, result, activity, apkFile, callHolder);
      activity.runOnUiThread(new UiRunnable(activity, 4, installCallback));
   }
}
