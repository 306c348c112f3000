/*
 * Handles buttons of the update dialogs, and kind picks the action. Kinds 0 and 2 open the client
 * package download in a browser, using the host from the downloads.host system property or its
 * default. Kind 1 checks whether the app may request package installs. If it may not, it shows an
 * explanation whose buttons build kind-2 and kind-3 listeners; otherwise it starts the in-app
 * download with progress. Kind 3 and above mark the update as pending and open this package's
 * unknown-sources settings screen.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import util.DialogUtils;

public final class UpdateDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Activity activity;

    public UpdateDialogClickListener(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Activity host = this.activity;
        switch (this.kind) {
            case 0:
                // The downloads.host system property overrides the default host; the path always
                // ends in /client.apk.
                host.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(System.getProperty("downloads.host", "https://downloads.example") + "/client.apk")));
                return;
            case 1:
                if (!host.getPackageManager().canRequestPackageInstalls()) {
                    AlertDialog.Builder builder = DialogUtils.createDialog(host, "Allow updates", DialogUtils.createText(host, "To install updates by itself, Echo needs Android's permission to install apps. Turn on \"Allow from this source\" on the next screen, then come back."));
                    // The explanation dialog offers two ways on: the browser download (kind 2) or
                    // the permission settings screen (kind 3).
                    builder.setNegativeButton("Use browser", new UpdateDialogClickListener(host, 2));
                    builder.setPositiveButton("Open settings", new UpdateDialogClickListener(host, 3));
                    DialogUtils.show(builder);
                } else {
                    UpdateChecker.showDownloadProgress(host);
                }
                return;
            case 2:
                host.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(System.getProperty("downloads.host", "https://downloads.example") + "/client.apk")));
                return;
            default:
                // The pending flag is set before the settings screen is launched, so it is already
                // true while that screen is in front.
                UpdateChecker.updatePending = true;
                host.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + host.getPackageName())));
                return;
        }
    }
}
