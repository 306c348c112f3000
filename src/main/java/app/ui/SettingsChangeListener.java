/*
 * Turns a changed settings control value into a stored preference, with the kind picking both the
 * preference key and how the value is read: kinds 0 to 11 expect an Integer, the rest a Boolean.
 * Most kinds write the value through CommonCalls. Some also play a preview tone through
 * ToneGenerator or a vibration through AppHelpers. Kinds 1, 5 and 7 only preview and save nothing.
 * Every kind needs the activity's prefs to be initialized, or it throws
 * UninitializedPropertyAccessException, and every path returns Unit.INSTANCE.
 */
package app.ui;

import android.content.SharedPreferences;

import com.echo.client.SettingsActivity;

import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import util.AppHelpers;
import util.CommonCalls;

/* Saves a changed settings control value; kind selects the preference, some kinds also play a preview. */
public final class SettingsChangeListener implements Function1<Object, kotlin.Unit> {

    /**
     * Selects the branch in invoke. Any kind outside 0 to 21 falls to the default and saves
     * monitor_vibration, so the kind must match the value type its control sends.
     */
    public final int kind;

    public final SettingsActivity activity;

    public SettingsChangeListener(SettingsActivity settingsActivity, int kind) {
        this.kind = kind;
        this.activity = settingsActivity;
    }

    @Override
    public final kotlin.Unit invoke(Object obj) {
        kotlin.Unit unit = Unit.INSTANCE;
        SettingsActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                // A wrong boxed type, such as a Boolean for an integer kind, fails this cast with
                // ClassCastException, and a null fails on unboxing.
                int intValue = ((Integer) obj).intValue();
                AppPreferences appPreferences = activity.prefs;
                if (appPreferences == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                // Stores the integer as given; no range check is made here.
                CommonCalls.putInt((SharedPreferences) appPreferences.prefs, "monitor_volume", intValue);
                return unit;
            case 1:
                // Kind 1 previews without saving, at a volume derived from the stored join tone
                // volume and this value taken as a percentage.
                int intValue2 = ((Integer) obj).intValue();
                int i2 = SettingsActivity.DEFAULT_STREAM;
                List iterable = ToneGenerator.twoToneUp;
                AppPreferences appPreferences2 = activity.prefs;
                if (appPreferences2 != null) {
                    // Integer arithmetic rounds down: a join volume of 60 and a value of 50 give
                    // 60*50/100 = 30, while 60 and 1 give 0. The constant 90 fills the slot that
                    // kind 5 fills with the stored tone duration, as in kinds 14 and 15.
                    ToneGenerator.playAsyncDefault(iterable, 90, (appPreferences2.getJoinToneVolume() * intValue2) / 100);
                    return unit;
                }
                Intrinsics.throwUninitializedPropertyAccessException("prefs");
                throw null;
            case 2:
                int intValue3 = ((Integer) obj).intValue();
                AppPreferences appPreferences3 = activity.prefs;
                if (appPreferences3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                CommonCalls.putInt((SharedPreferences) appPreferences3.prefs, "rx_volume", intValue3);
                return unit;
            case 3:
                int intValue4 = ((Integer) obj).intValue();
                AppPreferences appPreferences4 = activity.prefs;
                if (appPreferences4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                CommonCalls.putInt((SharedPreferences) appPreferences4.prefs, "join_tone_vol", intValue4);
                return unit;
            case 4:
                int intValue5 = ((Integer) obj).intValue();
                AppPreferences appPreferences5 = activity.prefs;
                if (appPreferences5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                CommonCalls.putInt((SharedPreferences) appPreferences5.prefs, "tx_tone_vol", intValue5);
                return unit;
            case 5:
                // Kind 5 plays the rising three-tone sequence with this value as the volume and
                // the stored tone duration, and saves nothing itself.
                int intValue6 = ((Integer) obj).intValue();
                int i3 = SettingsActivity.DEFAULT_STREAM;
                List iterable2 = ToneGenerator.threeToneUp;
                AppPreferences appPreferences6 = activity.prefs;
                if (appPreferences6 != null) {
                    ToneGenerator.playAsyncDefault(iterable2, appPreferences6.getToneDuration(), intValue6);
                    return unit;
                }
                Intrinsics.throwUninitializedPropertyAccessException("prefs");
                throw null;
            case 6:
                // Kind 6 is a plain integer save with no preview.
                int intValue7 = ((Integer) obj).intValue();
                AppPreferences appPreferences7 = activity.prefs;
                if (appPreferences7 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                CommonCalls.putInt((SharedPreferences) appPreferences7.prefs, "vibrate_pulse", intValue7);
                return unit;
            case 7:
                ((Integer) obj).getClass();
                // Kind 7 only null-checks its value and never passes it on; vibratePulses gets the
                // prefs and 2, the same as kind 16, so the preview reflects what is already
                // stored.
                AppPreferences appPreferences8 = activity.prefs;
                if (appPreferences8 != null) {
                    AppHelpers.vibratePulses(activity, appPreferences8, 2);
                    return unit;
                }
                Intrinsics.throwUninitializedPropertyAccessException("prefs");
                throw null;
            case 8:
                // Kinds 8 to 11 are plain integer saves with no preview.
                int intValue8 = ((Integer) obj).intValue();
                AppPreferences appPreferences9 = activity.prefs;
                if (appPreferences9 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                CommonCalls.putInt((SharedPreferences) appPreferences9.prefs, "jitter_buffer_ms", intValue8);
                return unit;
            case 9:
                int intValue9 = ((Integer) obj).intValue();
                AppPreferences appPreferences10 = activity.prefs;
                if (appPreferences10 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                CommonCalls.putInt((SharedPreferences) appPreferences10.prefs, "max_delay_ms", intValue9);
                return unit;
            case 10:
                int intValue10 = ((Integer) obj).intValue();
                AppPreferences appPreferences11 = activity.prefs;
                if (appPreferences11 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                CommonCalls.putInt((SharedPreferences) appPreferences11.prefs, "tone_duration", intValue10);
                return unit;
            case 11:
                int intValue11 = ((Integer) obj).intValue();
                AppPreferences appPreferences12 = activity.prefs;
                if (appPreferences12 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                CommonCalls.putInt((SharedPreferences) appPreferences12.prefs, "vibrate_pause", intValue11);
                return unit;
            case 12:
                // Kinds 12 to 17 take a Boolean, save it first, and preview only when it is
                // switched on, so turning an option off is silent.
                boolean booleanValue = ((Boolean) obj).booleanValue();
                AppPreferences appPreferences13 = activity.prefs;
                if (appPreferences13 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                CommonCalls.putBoolean((SharedPreferences) appPreferences13.prefs, "announce_rx_start", booleanValue);
                if (booleanValue) {
                    List iterable3 = ToneGenerator.threeToneUp;
                    AppPreferences appPreferences14 = activity.prefs;
                    if (appPreferences14 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("prefs");
                        throw null;
                    }
                    // The preview reads the tone duration and the tx tone volume back from prefs,
                    // checking again that prefs is set before each read.
                    int toneDuration = appPreferences14.getToneDuration();
                    AppPreferences appPreferences15 = activity.prefs;
                    if (appPreferences15 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("prefs");
                        throw null;
                    }
                    ToneGenerator.playAsyncDefault(iterable3, toneDuration, appPreferences15.getTxToneVolume());
                    return unit;
                }
                return unit;
            case 13:
                // Kind 13 is the same as kind 12, with the falling three-tone sequence for the
                // stop announcement.
                boolean booleanValue2 = ((Boolean) obj).booleanValue();
                AppPreferences appPreferences16 = activity.prefs;
                if (appPreferences16 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                CommonCalls.putBoolean((SharedPreferences) appPreferences16.prefs, "announce_rx_stop", booleanValue2);
                if (booleanValue2) {
                    List iterable4 = ToneGenerator.threeToneDown;
                    AppPreferences appPreferences17 = activity.prefs;
                    if (appPreferences17 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("prefs");
                        throw null;
                    }
                    int toneDuration2 = appPreferences17.getToneDuration();
                    AppPreferences appPreferences18 = activity.prefs;
                    if (appPreferences18 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("prefs");
                        throw null;
                    }
                    ToneGenerator.playAsyncDefault(iterable4, toneDuration2, appPreferences18.getTxToneVolume());
                    return unit;
                }
                return unit;
            case 14:
                boolean booleanValue3 = ((Boolean) obj).booleanValue();
                AppPreferences appPreferences19 = activity.prefs;
                if (appPreferences19 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                // The join and leave previews use the two-tone sequences at the stored join tone
                // volume without scaling, unlike kind 1, and with the same constant 90.
                CommonCalls.putBoolean((SharedPreferences) appPreferences19.prefs, "announce_join", booleanValue3);
                if (booleanValue3) {
                    List iterable5 = ToneGenerator.twoToneUp;
                    AppPreferences appPreferences20 = activity.prefs;
                    if (appPreferences20 != null) {
                        ToneGenerator.playAsyncDefault(iterable5, 90, appPreferences20.getJoinToneVolume());
                        return unit;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                return unit;
            case 15:
                boolean booleanValue4 = ((Boolean) obj).booleanValue();
                AppPreferences appPreferences21 = activity.prefs;
                if (appPreferences21 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                CommonCalls.putBoolean((SharedPreferences) appPreferences21.prefs, "announce_leave", booleanValue4);
                if (booleanValue4) {
                    // The leave preview uses the falling two-tone sequence, in contrast with the
                    // rising one for join.
                    List iterable6 = ToneGenerator.twoToneDown;
                    AppPreferences appPreferences22 = activity.prefs;
                    if (appPreferences22 != null) {
                        ToneGenerator.playAsyncDefault(iterable6, 90, appPreferences22.getJoinToneVolume());
                        return unit;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                return unit;
            case 16:
                boolean booleanValue5 = ((Boolean) obj).booleanValue();
                AppPreferences appPreferences23 = activity.prefs;
                if (appPreferences23 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                CommonCalls.putBoolean((SharedPreferences) appPreferences23.prefs, "vibrate_join", booleanValue5);
                if (booleanValue5) {
                    AppPreferences appPreferences24 = activity.prefs;
                    if (appPreferences24 != null) {
                        // Switching vibrate_join on vibrates through vibratePulses with 2 as the
                        // last argument.
                        AppHelpers.vibratePulses(activity, appPreferences24, 2);
                        return unit;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                return unit;
            case 17:
                boolean booleanValue6 = ((Boolean) obj).booleanValue();
                AppPreferences appPreferences25 = activity.prefs;
                if (appPreferences25 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                CommonCalls.putBoolean((SharedPreferences) appPreferences25.prefs, "vibrate_tx", booleanValue6);
                if (booleanValue6) {
                    AppPreferences appPreferences26 = activity.prefs;
                    if (appPreferences26 != null) {
                        // Switching vibrate_tx on passes 3 instead of the 2 that kinds 7 and 16
                        // use.
                        AppHelpers.vibratePulses(activity, appPreferences26, 3);
                        return unit;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                return unit;
            case 18:
                boolean booleanValue7 = ((Boolean) obj).booleanValue();
                AppPreferences appPreferences27 = activity.prefs;
                if (appPreferences27 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                // Kinds 18 to 21 and the default are plain boolean saves with no preview.
                CommonCalls.putBoolean((SharedPreferences) appPreferences27.prefs, "release_audio_idle", booleanValue7);
                return unit;
            case 19:
                boolean booleanValue8 = ((Boolean) obj).booleanValue();
                AppPreferences appPreferences28 = activity.prefs;
                if (appPreferences28 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                CommonCalls.putBoolean((SharedPreferences) appPreferences28.prefs, "monitor_priority", booleanValue8);
                return unit;
            case 20:
                boolean booleanValue9 = ((Boolean) obj).booleanValue();
                AppPreferences appPreferences29 = activity.prefs;
                if (appPreferences29 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                CommonCalls.putBoolean((SharedPreferences) appPreferences29.prefs, "auto_reconnect", booleanValue9);
                return unit;
            case 21:
                boolean booleanValue10 = ((Boolean) obj).booleanValue();
                AppPreferences appPreferences30 = activity.prefs;
                if (appPreferences30 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                CommonCalls.putBoolean((SharedPreferences) appPreferences30.prefs, "monitor_tones", booleanValue10);
                return unit;
            default:
                // Any kind above 21 ends up here and must supply a Boolean.
                boolean booleanValue11 = ((Boolean) obj).booleanValue();
                AppPreferences appPreferences31 = activity.prefs;
                if (appPreferences31 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                CommonCalls.putBoolean((SharedPreferences) appPreferences31.prefs, "monitor_vibration", booleanValue11);
                return unit;
        }
    }
}
