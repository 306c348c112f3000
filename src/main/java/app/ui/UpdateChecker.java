/*
 * Finds, offers and downloads app updates. checkForUpdates limits itself to one background check
 * per 24 hours unless forced, and hands the work to UpdateCheckTask. fetchLatestRelease performs a
 * blocking HTTP GET of version.json and turns the reply into a ReleaseInfo or null. The dialogs
 * offer a Download button. startUpdateDownload consumes the updatePending flag once, and if
 * installs are permitted it shows a progress dialog that runs ApkDownloadTask on its own thread.
 */
package app.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.appcompat.app.AlertDialog;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import util.DialogUtils;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

public abstract class UpdateChecker {
    /**
     * startUpdateDownload acts only while this is true and clears it on first use, so repeated
     * calls start at most one download.
     */
    public static boolean updatePending;
    /**
     * ClientConfigFactory variant 3 builds the client on first use, and it is then reused by each
     * fetch.
     */
    public static final Lazy httpClient = LazyKt.lazy(new ClientConfigFactory(3));

    public static void promptUpdate(Activity activity, String version) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(version, "version");
        showUpdateDialog(activity, "Update available", "Echo " + version + " is available (you have 1.0.0128).");
    }

    public static void showUpdateDialog(Activity activity, String title, String message) {
        // Nothing is shown for an activity that is finishing or destroyed, since a dialog can't be
        // attached to it.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        AlertDialog.Builder builder = DialogUtils.createDialog(activity, title, DialogUtils.createText(activity, message + "\n\nIt installs over this one — channels and settings stay."));
        // Later has no listener, so it only dismisses the dialog.
        builder.setNegativeButton("Later", null);
        builder.setPositiveButton("Download", new UpdateDialogClickListener(activity, 1));
        DialogUtils.show(builder);
    }

    /**
     * The server refuses this build: the dialog offers only the download and can't be dismissed.
     * The caller opens it once (MainActivity.updateRequired).
     */
    public static void showBlockingDialog(Activity activity, String title, String message) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        AlertDialog.Builder builder = DialogUtils.createDialog(activity, title, DialogUtils.createText(activity, message + "\n\nIt installs over this one — channels and settings stay."));
        builder.setPositiveButton("Download", new UpdateDialogClickListener(activity, 1));
        builder.setCancelable(false);
        DialogUtils.show(builder);
    }

    public static void showDownloadProgress(Activity activity) {
        // Horizontal bar with a maximum of 100, but it starts indeterminate.
        ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setIndeterminate(true);
        TextView textView = DialogUtils.createText(activity, "Downloading…");
        // 16 dp in pixels: at density 2.0 this gives 32 px on the sides and 16 px at the top.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(padding, padding / 2, padding, 0);
        linearLayout.addView(progressBar);
        linearLayout.addView(textView);
        // The same reference goes to both the Cancel listener and the download task, which gives
        // them one shared slot.
        Ref.ObjectRef cancelFlag = new Ref.ObjectRef();
        AlertDialog.Builder builder = DialogUtils.createDialog(activity, "Updating Echo", linearLayout);
        builder.setNegativeButton("Cancel", new DialogClickListener(3, cancelFlag));
        // Back and outside taps don't dismiss the dialog; Cancel is the button offered.
        builder.setCancelable(false);
        AlertDialog dialog = DialogUtils.show(builder);
        // The download runs on a new thread and gets the bar, label and dialog it reports into.
        Thread thread = new Thread(new ApkDownloadTask(activity, cancelFlag, progressBar, textView, dialog));
        thread.start();
    }

    public static void checkForUpdates(AppPreferences appPreferences, boolean force, Function2 onResult) {
        Intrinsics.checkNotNullParameter(appPreferences, "prefs");
        long now = System.currentTimeMillis();
        boolean shouldCheck = true;
        // Skips the check when the stored check time is less than 86400000 ms (24 h) ago: a check
        // 3 h ago starts no thread and never calls onResult unless force is set. With no stored
        // value the default 0 makes a check always due.
        if (!force && now - ((SharedPreferences) appPreferences.prefs).getLong("last_update_check", 0L) < 86400000) {
            shouldCheck = false;
        }
        if (shouldCheck) {
            // now is handed to the task together with the prefs and the result callback.
            Thread thread = new Thread(new UpdateCheckTask(appPreferences, now, onResult));
            thread.start();
        }
    }

    public static ReleaseInfo fetchLatestRelease() throws IOException, JSONException {
        Request.Builder requestBuilder = new Request.Builder();
        // The updates.host system property, when set, replaces the default host.
        requestBuilder.url(System.getProperty("updates.host", "https://updates.example") + "/version.json");
        // Asks caches along the way not to answer with a stored copy.
        requestBuilder.header("Cache-Control", "no-cache");
        Request request = requestBuilder.build();
        OkHttpClient client = (OkHttpClient) httpClient.getValue();
        client.getClass();
        Call call = client.newCall(request);
        // A blocking call that throws IOException on network failure, so callers run it on a
        // background thread.
        Response response = call.execute();
        JSONObject jSONObject = null;
        try {
            int code = response.code();
            // A non-2xx status or a missing body leaves jSONObject null, and the method returns
            // null rather than throwing.
            if (200 <= code && code < 300) {
                ResponseBody body = response.body();
                if (body != null) {
                    jSONObject = new JSONObject(body.string());
                }
            }
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                // The response is closed on both paths: here together with the pending exception,
                // and below with null.
                CloseableKt.closeFinally(response, th);
            }
        }
        CloseableKt.closeFinally(response, null);
        if (jSONObject == null) {
            return null;
        }
        String versionName = jSONObject.optString("version");
        Intrinsics.checkNotNull(versionName);
        // The build is the text after the last '.', or the whole string when there is no dot:
        // "a.b.131" gives 131, "42" gives 42, and a missing key ("") or "a.x" gives null.
        Integer num = StringsKt.toIntOrNull(StringsKt.substringAfterLast(versionName, '.', versionName));
        if (num == null) {
            return null;
        }
        int buildNumber = num.intValue();
        String string = jSONObject.optString("sha256");
        Intrinsics.checkNotNullExpressionValue(string, "optString(...)");
        // Locale.ROOT keeps the lower-casing independent of the device language; a missing key
        // yields an empty hash.
        String lowerCase = string.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        return new ReleaseInfo(versionName, buildNumber, lowerCase);
    }

    public static void startUpdateDownload(Activity activity) {
        if (!updatePending) {
            return;
        }
        updatePending = false;
        // Without the permission to install packages only a toast appears, and updatePending has
        // already been cleared.
        if (activity.getPackageManager().canRequestPackageInstalls()) {
            showDownloadProgress(activity);
        } else {
            Toast.makeText(activity, "Not allowed — the update can be downloaded in the browser", Toast.LENGTH_LONG).show();
        }
    }
}
