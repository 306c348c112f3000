/*
 * Stores a confirmed channel key and marks the channel as encrypted and password-protected. It is
 * the counterpart of the reset task, which clears the same two flags. ChannelJoinTask builds it in
 * its confirmation phase, and it runs as a Function0 returning Unit.
 */
package app.ui;

import com.echo.client.MainActivity;

import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ConnectCallback implements Function0 {
    public final MainActivity activity;
    public final String channel;
    public final RememberCallback convertCallback;
    public final boolean remember;
    public final ChannelKey session;

    public ConnectCallback(MainActivity mainActivity, String channelName, ChannelKey channel, boolean remember, RememberCallback rememberCallback) {
        this.activity = mainActivity;
        this.channel = channelName;
        this.session = channel;
        this.remember = remember;
        this.convertCallback = rememberCallback;
    }

    @Override
    public final Object invoke() {
        int zero = MainActivity.ZERO;
        ConcurrentHashMap keys = KeyVault.cache;
        MainActivity mainActivity = this.activity;
        String channelName = this.channel;
        ChannelKey channel = this.session;
        boolean remember = this.remember;
        RememberCallback rememberCallback = this.convertCallback;
        // The remember flag is passed through to KeyVault.storeKey unchanged; the key is stored
        // before prefs are touched, so it stays stored even if an uninitialised prefs property
        // throws below.
        KeyVault.storeKey(mainActivity, channelName, channel, remember);
        AppPreferences preferences = mainActivity.prefs;
        if (preferences != null) {
            preferences.setEncryptedChannel(true, channelName);
            AppPreferences preferences2 = mainActivity.prefs;
            if (preferences2 != null) {
                preferences2.setPasswordChannel(true, channelName);
                // The callback receives false on this path too, whatever the remember flag holds.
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
