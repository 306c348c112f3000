/*
 * Dispatches one Function1 call to a target picked by variant. Variant 0 posts a state snapshot to
 * the main looper, variant 1 posts a log line to the UI thread, variants 2 and 3 log in the
 * service, and variants 4 to 7 report tone errors. Any higher variant plays a volume preview in
 * the settings screen. The FunctionReferenceImpl base keeps the receiver, and invoke casts it
 * according to the variant, so a mismatched receiver or argument fails with ClassCastException
 * when called.
 */
package app.ui;

import android.media.MediaPlayer;

import com.echo.client.MainActivity;
import com.echo.client.PttService;
import com.echo.client.SettingsActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.FunctionReferenceImpl;

// Function reference to a MainActivity, PttService or SettingsActivity callback, chosen by variant
public final class ReflectiveCallback extends FunctionReferenceImpl implements Function1 {
    /**
     * Has to agree with the receiver and argument types given, since invoke casts both without
     * checking.
     */
    public final int variant;

    public ReflectiveCallback(int arity, Object receiver, Class owner, String name, String signature, int variant) {
        super(arity, receiver, owner, name, signature, 0);
        this.variant = variant;
    }

    @Override
    public final Object invoke(Object arg) {
        Unit unit = Unit.INSTANCE;
        Object receiver = this.receiver;
        switch (this.variant) {
            case 0: {
                ChannelSnapshot channelSnapshot = (ChannelSnapshot) arg;
                Intrinsics.checkNotNullParameter(channelSnapshot, "p0");
                MainActivity mainActivity = (MainActivity) receiver;
                int zero = MainActivity.ZERO;
                mainActivity.getClass();
                // A new main-looper Handler is created for each call; the snapshot is applied by
                // ConnectRunnable variant 0, the same path used when the service connects.
                new android.os.Handler(android.os.Looper.getMainLooper()).post(new ConnectRunnable(mainActivity, channelSnapshot, 0));
                return unit;
            }
            case 1: {
                String message = (String) arg;
                Intrinsics.checkNotNullParameter(message, "p0");
                MainActivity mainActivity = (MainActivity) receiver;
                int zero = MainActivity.ZERO;
                mainActivity.getClass();
                // Log lines reach the UI thread through UiLogTask variant 1.
                mainActivity.runOnUiThread(new UiLogTask(mainActivity, message, 1));
                return unit;
            }
            case 2: {
                String message = (String) arg;
                Intrinsics.checkNotNullParameter(message, "p0");
                ((PttService) receiver).log(message);
                return unit;
            }
            case 3: {
                String message = (String) arg;
                Intrinsics.checkNotNullParameter(message, "p0");
                ((PttService) receiver).log(message);
                return unit;
            }
            case 4: {
                Exception exception = (Exception) arg;
                Intrinsics.checkNotNullParameter(exception, "p0");
                // Variants 4 to 7 all end in onToneError with the same receiver and exception.
                PttService.onToneError((PttService) receiver, exception);
                return unit;
            }
            case 5: {
                Exception exception = (Exception) arg;
                Intrinsics.checkNotNullParameter(exception, "p0");
                PttService.onToneError((PttService) receiver, exception);
                return unit;
            }
            case 6: {
                Exception exception = (Exception) arg;
                Intrinsics.checkNotNullParameter(exception, "p0");
                PttService.onToneError((PttService) receiver, exception);
                return unit;
            }
            case 7: {
                Exception exception = (Exception) arg;
                Intrinsics.checkNotNullParameter(exception, "p0");
                PttService.onToneError((PttService) receiver, exception);
                return unit;
            }
            default: {
                int percent = ((Number) arg).intValue();
                SettingsActivity settingsActivity = (SettingsActivity) receiver;
                // The percentage is squared: 50 gives 0.5 and then 0.25 volume, 10 gives 0.01, and
                // 100 gives full volume 1.0.
                float fraction = percent / 100.0f;
                float volume = fraction * fraction;
                MediaPlayer mediaPlayer = settingsActivity.mediaPlayer;
                if (mediaPlayer != null) {
                    // The previous preview is released before a new one is created, so the field
                    // never holds two players.
                    mediaPlayer.release();
                }
                // MediaPlayer.create returns null when the resource can't be prepared; the field
                // then ends up null and nothing plays.
                MediaPlayer preview = MediaPlayer.create(settingsActivity, 2131755008, AudioRouter.speechAttributes, 0);
                if (preview != null) {
                    preview.setVolume(volume, volume);
                    preview.setOnCompletionListener(new PlaybackCompleteListener(settingsActivity));
                    preview.start();
                } else {
                    preview = null;
                }
                settingsActivity.mediaPlayer = preview;
                return unit;
            }
        }
    }
}
