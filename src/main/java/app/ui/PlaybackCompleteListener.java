/*
 * Frees a finished MediaPlayer and clears the settings activity's reference to it.
 */
package app.ui;

import android.media.MediaPlayer;

import com.echo.client.SettingsActivity;

/** Releases the MediaPlayer once playback completes. */
public final class PlaybackCompleteListener
        implements MediaPlayer.OnCompletionListener {

    public final SettingsActivity activity;

    public PlaybackCompleteListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        mp.release();
        // Clearing the field after release leaves the activity without a pointer to a released
        // player.
        this.activity.mediaPlayer = null;
    }
}
