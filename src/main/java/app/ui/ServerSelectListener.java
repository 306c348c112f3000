/*
 * Stores the server picked from a settings list under the server preference, then asks the
 * settings screen to refresh its selection.
 */
package app.ui;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import com.echo.client.SettingsActivity;
import kotlin.jvm.internal.Intrinsics;

public final class ServerSelectListener implements AdapterView.OnItemClickListener {

    public final SettingsActivity activity;

    public ServerSelectListener(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        SettingsActivity activity = this.activity;
        AppPreferences appPreferences = activity.prefs;
        if (appPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("prefs");
            throw null;
        }
        // The clicked position indexes a freshly built list of pairs, and only the first element
        // of that pair is saved. The position must lie inside that list, or get throws
        // IndexOutOfBoundsException.
        String region = (String) ((kotlin.Pair) SettingsActivity.buildServerOptions().get(position)).getFirst();
        Intrinsics.checkNotNullParameter(region, "v");
        ((SharedPreferences) appPreferences.prefs).edit().putString("server", region).apply();
        activity.refreshServerSelection();
    }
}
