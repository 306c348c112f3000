/*
 * One click listener shared by several settings buttons; the action code given at construction
 * selects the branch in onClick. The branches cover a restore-defaults confirmation, a
 * battery-optimisation exemption request, a licence text dialog, nickname generation and applying,
 * a double-tap icon spin, two external links and an update check. Each branch reads or changes
 * state on the activity, such as its binding, preferences and tap-timing fields. Any Throwable,
 * including checked I/O errors from reading the asset, is rethrown unchanged through sneakyThrow.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.echo.client.Icon3DView;
import com.echo.client.SettingsActivity;
import com.google.android.material.textfield.TextInputEditText;

import databinding.SettingsBinding;
import util.DialogUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import kotlin.Lazy;
import kotlin.jvm.internal.Intrinsics;
import kotlin.random.Random;
import kotlin.text.Charsets;
import kotlin.io.CloseableKt;

public final class SettingsActionListener implements View.OnClickListener {
    /**
     * Codes 0 to 7 have their own branches; any other value opens the default link.
     */
    public final int action;
    public final SettingsActivity activity;

    public SettingsActionListener(SettingsActivity settingsActivity, int i) {
        this.action = i;
        this.activity = settingsActivity;
    }

    @Override
    public final void onClick(View view) {
        try {
            switch (this.action) {
                case 0: {
                    SettingsActivity settingsActivity = this.activity;
                    int defaultStream = SettingsActivity.DEFAULT_STREAM;
                    // Cancel only dismisses; Restore hands off to SettingsDialogClickListener with
                    // code 0.
                    AlertDialog.Builder dialog = DialogUtils.createDialog(settingsActivity, "Restore sound defaults?", DialogUtils.createText(settingsActivity, "Audio device, volumes, tones, vibration and listen-only channel sound on this tab will be reset. Connection settings stay as they are."));
                    dialog.setNegativeButton("Cancel", null);
                    dialog.setPositiveButton("Restore", new SettingsDialogClickListener(settingsActivity, 0));
                    DialogUtils.show(dialog);
                    return;
                }
                case 1: {
                    SettingsActivity settingsActivity = this.activity;
                    int defaultStream = SettingsActivity.DEFAULT_STREAM;
                    // The data URI must name this app's own package for the system exemption
                    // prompt.
                    Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                    intent.setData(Uri.parse("package:" + settingsActivity.getPackageName()));
                    settingsActivity.startActivity(intent);
                    return;
                }
                case 2: {
                    SettingsActivity settingsActivity = this.activity;
                    int defaultStream = SettingsActivity.DEFAULT_STREAM;
                    // Reads the whole asset as UTF-8 in 8192-char chunks; read returns -1 at the
                    // end, which stops the loop.
                    InputStream open = settingsActivity.getAssets().open("licenses.txt");
                    Intrinsics.checkNotNullExpressionValue(open, "open(...)");
                    InputStreamReader inputStreamReader = new InputStreamReader(open, Charsets.UTF_8);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);
                    String licenses;
                    try {
                        StringWriter stringWriter = new StringWriter();
                        char[] chunk = new char[8192];
                        for (int read = bufferedReader.read(chunk); read >= 0; read = bufferedReader.read(chunk)) {
                            stringWriter.write(chunk, 0, read);
                        }
                        licenses = stringWriter.toString();
                        Intrinsics.checkNotNullExpressionValue(licenses, "toString(...)");
                    } catch (Throwable failure) {
                        try {
                            throw failure;
                        } finally {
                            CloseableKt.closeFinally(bufferedReader, failure);
                        }
                    }
                    CloseableKt.closeFinally(bufferedReader, null);
                    // Wrapped in a scroll view so long licence text fits, and made selectable so
                    // it can be copied.
                    ScrollView scrollView = new ScrollView(settingsActivity);
                    TextView textView = DialogUtils.createText(settingsActivity, licenses);
                    textView.setTextSize(12.0f);
                    textView.setTextIsSelectable(true);
                    scrollView.addView(textView);
                    AlertDialog.Builder dialog = DialogUtils.createDialog(settingsActivity, "Open source licenses", scrollView);
                    dialog.setPositiveButton("OK", null);
                    DialogUtils.show(dialog);
                    return;
                }
                case 3: {
                    SettingsActivity settingsActivity = this.activity;
                    SettingsBinding settingsBinding = settingsActivity.binding;
                    if (settingsBinding == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    // Only the nickname part of the generated pair is used; the cursor then moves
                    // to the end of the new text.
                    NickChannel nickChannel = NameGenerator.generate();
                    settingsBinding.nicknameField.setText(nickChannel.nick);
                    SettingsBinding currentBinding = settingsActivity.binding;
                    if (currentBinding == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    TextInputEditText textInputEditText = currentBinding.nicknameField;
                    textInputEditText.setSelection(textInputEditText.length());
                    return;
                }
                case 4: {
                    SettingsActivity settingsActivity = this.activity;
                    int defaultStream = SettingsActivity.DEFAULT_STREAM;
                    settingsActivity.applyNickname();
                    return;
                }
                case 5: {
                    SettingsActivity settingsActivity = this.activity;
                    int defaultStream = SettingsActivity.DEFAULT_STREAM;
                    // A double tap within 600 ms spins the icon
                    long uptimeMillis = SystemClock.uptimeMillis();
                    // selectedTab and lastUpdateTime serve here as a tap counter and last-tap
                    // time. Example: a tap at 1000 ms with the last tap long ago sets the counter
                    // to 1; a tap at 1400 ms (400 < 600) makes it 2, which triggers the spin and
                    // resets it to 0.
                    settingsActivity.selectedTab = uptimeMillis - settingsActivity.lastUpdateTime < 600 ? settingsActivity.selectedTab + 1 : 1;
                    settingsActivity.lastUpdateTime = uptimeMillis;
                    if (settingsActivity.selectedTab >= 2) {
                        settingsActivity.selectedTab = 0;
                        SettingsBinding settingsBinding = settingsActivity.binding;
                        if (settingsBinding == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                            throw null;
                        }
                        Icon3DView iconView = settingsBinding.spinView;
                        // A tap during a running spin is ignored, so animations never stack.
                        if (!iconView.getSpinning()) {
                            float spinX = Icon3DView.randomSpinDegrees(1, 2);
                            float spinY = Icon3DView.randomSpinDegrees(1, 3);
                            float spinZ = Icon3DView.randomSpinDegrees(0, 1);
                            Random randomSource = Random.Default;
                            // Each axis speed falls in [0.6, 1.4).
                            float speedX = (randomSource.nextFloat() * 0.8f) + 0.6f;
                            float speedY = (randomSource.nextFloat() * 0.8f) + 0.6f;
                            float speedZ = (randomSource.nextFloat() * 0.8f) + 0.6f;
                            ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
                            // Duration is from 1200 ms up to, but not including, 2400 ms.
                            animator.setDuration(randomSource.nextLong(1200L, 2400L));
                            animator.setInterpolator(new AccelerateDecelerateInterpolator());
                            animator.addUpdateListener(new IconAnimatorUpdateListener(iconView, spinX, speedX, spinY, speedY, spinZ, speedZ));
                            animator.start();
                            // Kept on the view, whose getSpinning result gates the next double
                            // tap.
                            iconView.spinAnimator = animator;
                            return;
                        }
                        return;
                    }
                    return;
                }
                case 6: {
                    SettingsActivity settingsActivity = this.activity;
                    int defaultStream = SettingsActivity.DEFAULT_STREAM;
                    settingsActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://project-site.example")));
                    return;
                }
                case 7: {
                    SettingsActivity settingsActivity = this.activity;
                    SettingsBinding settingsBinding = settingsActivity.binding;
                    if (settingsBinding == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    // Disabled before the check starts; this listener never enables it again.
                    settingsBinding.checkUpdateButton.setEnabled(false);
                    Lazy dispatcher = UpdateChecker.httpClient;
                    AppPreferences appPreferences = settingsActivity.prefs;
                    if (appPreferences != null) {
                        // Passes true to checkForUpdates and reports back through
                        // ActivityActionListener code 4. Null prefs throws before any check.
                        UpdateChecker.checkForUpdates(appPreferences, true, new ActivityActionListener(settingsActivity, 4));
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("prefs");
                        throw null;
                    }
                }
                default: {
                    SettingsActivity settingsActivity = this.activity;
                    int defaultStream = SettingsActivity.DEFAULT_STREAM;
                    settingsActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://t.me/example_dev")));
                    return;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable without wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (asset I/O) unchanged without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
