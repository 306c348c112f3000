/*
 * Forgets a channel's key and settings: it removes the key from KeyVault, clears the channel's
 * encrypted and password flags in preferences and reports false to the remember callback. It is
 * invoked as a Kotlin Function0 and returns Unit.
 */
package app.ui;

import com.echo.client.MainActivity;

import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ChannelResetTask implements Function0 {
    public final MainActivity activity;
    public final String channel;
    public final RememberCallback callback;

    public ChannelResetTask(MainActivity mainActivity, String channelName, RememberCallback rememberCallback) {
        this.activity = mainActivity;
        this.channel = channelName;
        this.callback = rememberCallback;
    }

    @Override
    public final Object invoke() {
        int zero = MainActivity.ZERO;
        ConcurrentHashMap keys = KeyVault.cache;
        MainActivity mainActivity = this.activity;
        String channelName = this.channel;
        RememberCallback rememberCallback = this.callback;
        // The key is removed first, so it is already gone when an uninitialised prefs property
        // throws below.
        KeyVault.removeKey(mainActivity, channelName);
        AppPreferences preferences = mainActivity.prefs;
        if (preferences != null) {
            preferences.setEncryptedChannel(false, channelName);
            AppPreferences preferences2 = mainActivity.prefs;
            if (preferences2 != null) {
                preferences2.setPasswordChannel(false, channelName);
                // The callback runs only after both flags have been cleared.
                rememberCallback.invoke(false);
                return Unit.INSTANCE;
            }
            Intrinsics.throwUninitializedPropertyAccessException("prefs");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("prefs");
        throw null;
    }
}
