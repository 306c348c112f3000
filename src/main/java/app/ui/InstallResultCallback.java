/*
 * Runs on the UI thread once a download attempt ends, receiving Unit or a Failure from
 * ApkDownloadTask. It first dismisses the progress dialog. On success it asks the system to
 * install the file through a FileProvider URI, and opens the download address in a browser if no
 * activity accepts that intent. On failure it deletes the file and, unless the call was cancelled,
 * offers to download in the browser instead.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

import androidx.appcompat.app.AlertDialog;
import okhttp3.Call;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref.ObjectRef;
import kotlin.Result.Failure;
import kotlin.Unit;
import util.DialogUtils;

public final class InstallResultCallback implements Function0 {
   public final AlertDialog dialogHolder;
   public final Object outcome;
   public final Activity activity;
   public final File apkFile;
   public final ObjectRef callHolder;

   public InstallResultCallback(AlertDialog dialogHolder, Object outcome, Activity activity, File apkFile, ObjectRef callHolder) {
      super();
      this.dialogHolder = dialogHolder;
      this.outcome = outcome;
      this.activity = activity;
      this.apkFile = apkFile;
      this.callHolder = callHolder;
   }

   @Override
   public final Object invoke() {
      Object outcome = this.outcome;
      Activity activity = this.activity;
      File apkFile = this.apkFile;
      ObjectRef callHolder = this.callHolder;
      this.dialogHolder.dismiss();
      boolean failed = outcome instanceof Failure;
      Unit unit = Unit.INSTANCE;
      if (!failed) {
         Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", apkFile);
         Intent intent = new Intent("android.intent.action.VIEW")
               .setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
         Object launch;
         try {
            activity.startActivity(intent);
            launch = unit;
         } catch (Throwable e) {
            launch = new Failure(e);
         }

         // without an installer the download page is opened in the browser
         if ((launch instanceof Failure ? ((Failure) launch).exception : null) != null) {
            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(System.getProperty("downloads.host", "https://downloads.example") + "/update.apk")));
         }
      }

      Throwable error;
      if (failed) {
         error = ((Failure) outcome).exception;
      } else {
         error = null;
      }

      if (error != null) {
         // A partial or mismatched file is removed so it cannot be installed later.
         apkFile.delete();
         Call call = (Call) callHolder.element;
         // a cancelled download is not reported as a failure
         if (call == null || !call.isCanceled()) {
            String message = error.getMessage();
            AlertDialog.Builder builder = DialogUtils.createDialog(activity, "Update failed",
                  DialogUtils.createText(activity,
                  (message == null ? error.getClass().getSimpleName() : message)
                  .concat(".\n\nDownload it in the browser instead?")));
            builder.setNegativeButton("Cancel", null);
            builder.setPositiveButton("Browser", new UpdateDialogClickListener(activity, 0));
            DialogUtils.show(builder);
         }
      }

      return unit;
   }
}
