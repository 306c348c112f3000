/*
 * Drives the main push-to-talk screen: it binds to PttService, turns each ChannelSnapshot into the
 * status line, monitor row, user list, connect badge and talk button, and sends start, stop,
 * switch, leave and monitor requests to the service as intents. The channels sheet, join and
 * password dialog, invite dialog, replace-key confirmation and first-run welcome dialog are all
 * built in code and hand their choices to separate listener classes. The view fields, prefs and
 * the service reference are shared by every method, so onCreate must fill binding and prefs before
 * any render or dialog runs. Connecting follows a fixed order: permissions, then the battery
 * prompt, then a channel check, then a foreground service start and bind.
 */
package com.echo.client;

import kotlin.Pair;

import kotlin.collections.ArrayDeque;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.TooltipCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.ui.ActivityAction;
import app.ui.ActivityActionListener;
import app.ui.AddressUtil;
import app.ui.AppPreferences;
import app.ui.ChannelConnection;
import app.ui.ChannelKey;
import app.ui.ChannelLinkParser;
import app.ui.ChannelMenuClickListener;
import app.ui.ChannelSaveListener;
import app.ui.ChannelSnapshot;
import app.ui.ClientConfigFactory;
import app.ui.ConfirmClickListener;
import app.ui.ConnectRunnable;
import app.ui.ConnectionState;
import app.ui.DialogClickListener;
import app.ui.SheetClickListener;
import app.ui.ForgetChannelClickListener;
import app.ui.IgnoreResult;
import app.ui.InviteDialogListener;
import app.ui.InviteJoinAction;
import app.ui.JoinChannelClickListener;
import app.ui.KeyVault;
import app.ui.LogLongClickListener;
import app.ui.MainActions;
import app.ui.MainClickHandler;
import app.ui.MainMenuHandler;
import app.ui.MainServiceConnection;
import app.ui.MonitorSnapshot;
import app.ui.NameGenerator;
import app.ui.NickChannel;
import app.ui.RadioCheckListener;
import app.ui.ServerList;
import app.ui.TalkState;
import app.ui.TalkTouchListener;
import app.ui.Theme;
import app.ui.UpdateChecker;

import databinding.MainBinding;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import util.DialogUtils;
import util.RandomUtils;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import util.AppHelpers;
import android.view.Gravity;
import android.text.InputType;
import android.content.DialogInterface;

public final class MainActivity extends AppCompatActivity {

    /**
     * Not read anywhere in this class.
     */
    public static final int ZERO = 0;

    /**
     * Service reference read for live link status and state; each reader checks it for null and
     * then falls back to local defaults.
     */
    public PttService service;

    /**
     * Guards each unbindService call, so the connection is unbound only while it is marked bound;
     * it is cleared here right after each unbind.
     */
    public boolean bound;

    /**
     * When set, the next onResume clears it and calls startConnection instead of running the
     * update check.
     */
    public boolean resumePending;

    /**
     * Set once the battery optimization prompt has been shown. Skip starts the connection again,
     * which then goes on without asking a second time.
     */
    public boolean batteryPromptShown;

    /**
     * Latches once the server reports that the app must be updated, so renderState shows the
     * blocking update dialog only once.
     */
    public boolean updateRequired;

    // invite received before the first-run dialog was completed
    public Pair pendingInvite;

    /**
     * Channel for which the "nobody else here" toast was last shown; renderState compares against
     * it so the toast appears once per channel, not on every render.
     */
    public String lastNotifiedChannel;

    /**
     * Channel whose password dialog is already open; renderState opens a new one only when the
     * snapshot names a different channel, and clears this field when no password is needed.
     */
    public String passwordPromptChannel;

    public MainBinding binding;

    public AppPreferences prefs;

    /**
     * Deque created with an initial capacity of 200 entries.
     */
    public final ArrayDeque slots;

    /**
     * Latest snapshot the screen works from; disconnect replaces it with an empty ChannelSnapshot,
     * and other methods read its talk state, channel and monitor before acting.
     */
    public ChannelSnapshot channelState;

    public final MainServiceConnection serviceConnection;

    /**
     * Registered in the constructor because activity result launchers have to be registered before
     * the activity reaches the started state; the permission result goes to a MainMenuHandler.
     */
    public final ActivityResultLauncher<String[]> permissionLauncher;

    /**
     * Oval drawn behind the connect button; renderState recolors it for each connection state and
     * onCreate wraps it in an inset inside a ripple.
     */
    public final GradientDrawable circleBackground;

    /**
     * Created lazily by MainActions, so the animator is built only on first use; renderState
     * starts it while connecting and cancels it otherwise.
     */
    public final Lazy pulseAnimator;

    public MainActivity() {
        // Initial capacity only: the deque starts empty.
        ArrayDeque pool = new ArrayDeque(200);
        slots = pool;
        channelState = new ChannelSnapshot();
        serviceConnection = new MainServiceConnection(this);
        // Permission results from startConnection come back through this launcher.
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), new MainMenuHandler(this));
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circleBackground = circle;
        // Lazy delegate; getValue builds the animator on first call and returns the same instance
        // afterward.
        pulseAnimator = LazyKt.lazy(new MainActions(this, 3));
    }

    // bits of "defaults" mark the parameters left at their default value
    public static void showJoinDialog(MainActivity activity, String title, String channel, String buttonText,
            boolean passwordOnly, Function2 onJoin, int defaults) {
        // Bit 8 set means the caller left passwordOnly at its default, which is false.
        if ((defaults & 8) != 0) {
            passwordOnly = false;
        }
        IgnoreResult ignore = IgnoreResult.INSTANCE;
        // Converts 16 dp to pixels, e.g. a density of 2.0 gives 32 px; the dialog padding below is
        // derived from this value.
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        // A key already stored for the channel changes the password hint and whether "Remember
        // password" starts checked.
        boolean hasSavedKey = KeyVault.loadKey(activity, channel) != null;
        TextInputEditText nameField = new TextInputEditText(activity, null);
        // An empty channel gives an empty field; otherwise the name is shown with the home region
        // removed by formatChannelName.
        nameField.setText(channel.length() == 0 ? "" : activity.formatChannelName(channel));
        nameField.setHint("channel or channel@region");
        // In password-only mode the channel is fixed, so the name can't be edited.
        nameField.setEnabled(!passwordOnly);
        nameField.setInputType(InputType.TYPE_CLASS_TEXT);
        nameField.setTextColor(-1);
        nameField.setHintTextColor(-10066296);
        CompoundButton privateOption = createRadioOption(activity, "\ud83d\udd12 Private \u2014 invite only");
        AppCompatRadioButton passwordOption = createRadioOption(activity, "\ud83d\udd12 With password");
        AppCompatRadioButton openOption = createRadioOption(activity, "Open \u2014 anyone with the name");
        RadioGroup group = new RadioGroup(activity);
        group.addView(privateOption);
        group.addView(passwordOption);
        group.addView(openOption);
        // The open, private and password choices are hidden when only a password is asked for.
        group.setVisibility(passwordOnly ? View.GONE : View.VISIBLE);
        TextInputEditText passwordField = new TextInputEditText(activity, null);
        // With a saved key the user may leave the field empty to keep that key; in password-only
        // mode the plain hint is used.
        passwordField.setHint(hasSavedKey && !passwordOnly ? "password (saved \u2014 leave empty)" : "password");
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField.setTextColor(-1);
        passwordField.setHintTextColor(-10066296);
        TextInputLayout passwordLayout = new TextInputLayout(activity, null);
        passwordLayout.setHintEnabled(false);
        passwordLayout.setBoxBackgroundMode(0);
        passwordLayout.setEndIconMode(1);
        passwordLayout.setEndIconTintList(ColorStateList.valueOf(-5592372));
        passwordLayout.addView(passwordField);
        AppCompatCheckBox rememberBox = new AppCompatCheckBox(activity, null);
        rememberBox.setText("Remember password");
        // Checked only when a key loads and the "echo_vault" preferences also hold an entry under
        // the channel name.
        rememberBox.setChecked(hasSavedKey && activity.getSharedPreferences("echo_vault", 0).contains(channel));
        rememberBox.setTextColor(-5592372);
        // Keeps the password field and checkbox in step with later radio changes.
        group.setOnCheckedChangeListener(new RadioCheckListener(passwordOnly, passwordOption, passwordLayout, rememberBox));
        // Picks the starting option: password-only forces "With password"; an encrypted channel
        // with a saved key gets "Private"; an encrypted one without a key gets "With password"; a
        // channel that is already the main or monitor channel gets "Open"; any other channel
        // defaults to "Private".
        if (passwordOnly) {
            passwordOption.setChecked(true);
        } else if (activity.prefs.isEncryptedChannel(channel) && hasSavedKey) {
            privateOption.setChecked(true);
        } else if (activity.prefs.isEncryptedChannel(channel)) {
            passwordOption.setChecked(true);
        } else if (channel.equals(activity.channelState.channel)) {
            openOption.setChecked(true);
        } else {
            MonitorSnapshot monitor = activity.channelState.monitor;
            if (channel.equals(monitor != null ? monitor.channel : null)) {
                openOption.setChecked(true);
            } else {
                privateOption.setChecked(true);
            }
        }
        // Applies the password row visibility for the starting choice directly, so the first
        // layout matches the checked option.
        updatePasswordVisibility(passwordOnly, passwordOption, passwordLayout, rememberBox);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, (int) (pad * 0.75), pad, pad / 2);
        content.addView(nameField);
        content.addView(group);
        content.addView(passwordLayout);
        content.addView(rememberBox);
        AlertDialog.Builder builder = DialogUtils.createDialog(activity, title, content);
        builder.setNegativeButton("Cancel", null);
        // ChannelSaveListener reads every field at click time and reports the result through
        // onJoin.
        builder.setPositiveButton(buttonText, new ChannelSaveListener(nameField, activity, ignore, passwordOnly, passwordOption,
                openOption, passwordField, rememberBox, onJoin));
        // No neutral button is set here, so the result is checked for null before it is colored.
        TextView neutralButton = DialogUtils.show(builder).getButton(DialogInterface.BUTTON_NEUTRAL);
        if (neutralButton != null) {
            neutralButton.setTextColor(-1543382);
        }
        // Focus goes to the password in password-only mode; otherwise a posted task runs against
        // the name field after the dialog's views are attached.
        if (passwordOnly) {
            passwordField.requestFocus();
        } else {
            nameField.post(new tasks.TaskRunnable(13, nameField));
        }
    }

    /**
     * Each option gets a generated view id because RadioGroup tracks the checked button by id.
     */
    public static final AppCompatRadioButton createRadioOption(MainActivity activity, String text) {
        AppCompatRadioButton option = new AppCompatRadioButton(activity);
        option.setId(View.generateViewId());
        option.setText(text);
        option.setTextColor(-3355410);
        return option;
    }

    public static final void updatePasswordVisibility(boolean passwordOnly, AppCompatRadioButton passwordOption,
            TextInputLayout passwordLayout, AppCompatCheckBox rememberBox) {
        // The password field and checkbox are shown in password-only mode or while "With password"
        // is checked, and removed from the layout otherwise.
        boolean show = passwordOnly || passwordOption.isChecked();
        passwordLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        rememberBox.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public static String formatUserCount(int count) {
        // Count 0 shows " (…)" as still unknown, 1 shows " (only you)", and 5 shows " (5 users)".
        return count != 0 ? count != 1 ? " (" + count + " users)" : " (only you)" : " (\u2026)";
    }

    public static SpannableStringBuilder make_channel_label(MainActivity activity, TextView view, String channel,
            boolean locked, String suffix, boolean dimmed, boolean withIcon, String extra, int defaults) {
        // Bit 0x20 forces withIcon off and bit 0x40 clears extra: 96 sets both, 64 keeps the icon
        // and drops extra, 32 drops the icon and keeps extra.
        if ((defaults & 0x20) != 0) {
            withIcon = false;
        }
        if ((defaults & 0x40) != 0) {
            extra = "";
        }
        // ImageSpan alignment 2 centers the icon and exists from API 29; older versions use 1,
        // baseline alignment.
        int alignment = Build.VERSION.SDK_INT >= 29 ? 2 : 1;
        // Icons are 85% of the text size, e.g. 20 px text gives 17 px icons.
        int iconSize = (int) (view.getTextSize() * 0.85F);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (withIcon) {
            int textColor = view.getCurrentTextColor();
            // mutate gives this span its own drawable state, so tinting it does not recolor other
            // users of the same resource.
            Drawable icon = activity.getDrawable(2131165343).mutate();
            icon.setTint(textColor);
            icon.setBounds(0, 0, iconSize, iconSize);
            // The single space is replaced on screen by the icon span; the second space separates
            // it from the name.
            builder.append(" ", new ImageSpan(icon, alignment), 0);
            builder.append(" ");
        }
        if (locked) {
            // The lock icon and channel name share one color, with a separate value for dimmed
            // labels such as the monitor row.
            int lockColor = dimmed ? -1723356337 : -12080305;
            Drawable lock = activity.getDrawable(2131165338).mutate();
            lock.setTint(lockColor);
            lock.setBounds(0, 0, iconSize, iconSize);
            builder.append(" ", new ImageSpan(lock, alignment), 0);
            builder.append(" ");
            // Produces "#name" plus the suffix, e.g. "#news (3 users)", tinted with the lock
            // color.
            builder.append("#" + channel + suffix, new ForegroundColorSpan(lockColor), 0);
        } else {
            builder.append("#" + channel + suffix);
        }
        // Extra text is appended uncolored after the name, for example the current monitor
        // speaker.
        builder.append(extra);
        return builder;
    }

    public final void leaveMainChannel() {
        ChannelSnapshot state = channelState;
        TalkState talkState = state.talkState;
        // Leaving is refused while transmitting or while the transmission is ending.
        if (talkState != TalkState.TRANSMITTING && talkState != TalkState.TX_ENDING) {
            // Without a monitor channel, leaving the main channel ends everything: the saved
            // channel is cleared, the service stopped and the screen redrawn from the fresh empty
            // snapshot.
            if (state.monitor == null) {
                prefs.setChannel("");
                disconnect();
                renderState(channelState);
                return;
            }
            // With a monitor present the service is asked to drop only the main channel.
            startService(new Intent(this, PttService.class).setAction("com.echo.client.LEAVE_MAIN"));
            return;
        }
        Toast.makeText(this, "Finish talking first", Toast.LENGTH_SHORT).show();
    }

    public final void selectChannel(String channel) {
        // Main channel goes through switchChannel and monitor channel through setMonitor; a name
        // that is neither does nothing.
        if (Objects.equals(channel, channelState.channel)) {
            switchChannel(channel);
        } else {
            MonitorSnapshot monitor = channelState.monitor;
            if (Objects.equals(channel, monitor != null ? monitor.channel : null)) {
                setMonitor(channel);
            }
        }
    }

    public final void renderState(ChannelSnapshot state) {
        // The update check stops running once updateRequired is set, so the blocking dialog opens
        // only once.
        if (!updateRequired) {
            PttService svc = service;
            ChannelConnection link;
            String reason;
            // currentLink may be null while the service holds no connection; the reason is then
            // treated as absent.
            if (svc != null && (link = svc.currentLink()) != null) {
                reason = link.reason;
            } else {
                reason = null;
            }
            if (Objects.equals(reason, "update the app")) {
                updateRequired = true;
                UpdateChecker.showBlockingDialog(this, "Update required",
                        "This version of Echo (1.0.0128) is no longer supported by the server.");
            }
        }

        // Larger status text (21 sp) only while connected without an error; 15 sp otherwise so
        // longer messages fit.
        binding.statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, state.isConnected() && state.error == null ? 21.0F : 15.0F);

        String lockedCh = state.passwordChannel;
        if (lockedCh != null) {
            // Opens the password dialog only when the locked channel changes; flags 48 keep
            // passwordOnly true and leave the channel name read-only.
            if (!Objects.equals(passwordPromptChannel, lockedCh)) {
                passwordPromptChannel = lockedCh;
                showJoinDialog(this, "Password for #".concat(lockedCh), lockedCh, "Join", true,
                        new ActivityActionListener(this, 1), 48);
            }
        } else {
            passwordPromptChannel = null;
        }

        // hint shown once per channel when nobody else is in a private channel
        if (state.isConnected() && state.locked && state.users.size() == 1) {
            String channel = state.channel;
            if (!Objects.equals(lastNotifiedChannel, channel)) {
                lastNotifiedChannel = channel;
                Toast.makeText(this,
                        "Nobody else in #" + formatChannelName(channel)
                                + " yet. Invite people from the menu, or check the password: a different password leads to a different channel.",
                        Toast.LENGTH_LONG).show();
            }
        }

        CharSequence status;
        // Ordinal 0 shows the password prompt label or a disconnected text, ordinal 2 the channel
        // label or its error, and every other state the connecting text.
        switch (state.state.ordinal()) {
            case 0:
                if (lockedCh != null) {
                    // Flags 96 drop both the icon and the extra text, leaving a lock and "#name
                    // (password needed)".
                    status = make_channel_label(this, binding.statusText, formatChannelName(lockedCh), true,
                            " (password needed)", false, false, null, 96);
                } else {
                    // The text differs by whether any channel is saved, which points the user to
                    // the Channels sheet when none is.
                    status = prefs.getChannel().length() == 0
                            ? "No channel \u2014 choose one in Channels"
                            : "Disconnected";
                }
                break;
            case 2:
                if (state.error != null) {
                    status = "#" + formatChannelName(state.channel) + ": " + state.error;
                } else {
                    // Flags 64 keep the leading icon and clear extra; the suffix is the user count
                    // from formatUserCount.
                    status = make_channel_label(this, binding.statusText, formatChannelName(state.channel),
                            state.locked, formatUserCount(state.users.size()), false, true, null, 64);
                }
                break;
            default: {
                // Falls back to "Connecting…" when the service or link has no status text of its
                // own.
                String baseStatus = "Connecting\u2026";
                PttService svc = service;
                if (svc != null) {
                    ChannelConnection link = svc.currentLink();
                    if (link != null && link.statusText != null) {
                        baseStatus = link.statusText;
                    }
                }
                String reason = null;
                PttService svc2 = service;
                if (svc2 != null) {
                    ChannelConnection link = svc2.currentLink();
                    reason = link != null ? link.reason : null;
                }
                // The reason is appended only when the status text names a channel with '#', e.g.
                // "Joining #news" plus reason "full" gives "Joining #news: full".
                if (reason != null && StringsKt.contains(baseStatus, '#', false)) {
                    status = baseStatus + ": " + reason;
                } else {
                    status = baseStatus;
                }
                break;
            }
        }
        binding.statusText.setText(status);

        MonitorSnapshot mon = state.monitor;
        // The monitor row is shown only while the main channel is connected and a monitor exists.
        if (mon == null || !state.isConnected()) {
            mon = null;
        }
        binding.monitorRow.setVisibility(mon == null ? View.GONE : View.VISIBLE);

        if (mon != null) {
            // Users are counted only once the monitor is connected; before that the suffix reads "
            // (connecting…)".
            String userCount = mon.state == ConnectionState.CONNECTED
                    ? formatUserCount(((List) mon.users).size())
                    : " (connecting\u2026)";

            String speaker = mon.speaker;
            String speakerText = "";
            // Shows the active monitor speaker after a marker, only while the monitor is
            // connected.
            if (speaker != null && mon.state == ConnectionState.CONNECTED) {
                speakerText = "  \u25b8 ".concat(speaker);
            }
            TextView monitorText = binding.monitorChannelText;
            // Flags 32 drop the icon but keep the speaker text as extra; dimmed is true so the
            // lock uses the dimmed color.
            monitorText.setText(make_channel_label(this, monitorText, formatChannelName(mon.channel), mon.locked,
                    userCount, true, false, speakerText, 32));
        }

        updateUserList(state);

        boolean connecting = state.state == ConnectionState.CONNECTING;
        // Three circle colors: one when connected, one while connecting, and a third for any other
        // state.
        circleBackground.setColor(state.isConnected() ? -12268442 : connecting ? -1525456 : -3394765);
        // Clears any image so the region badge text shows through the circle.
        binding.connectButton.setImageDrawable(null);
        String badgeSrc = state.channel;
        // Before the first connection the snapshot channel is empty, so the saved channel supplies
        // the badge.
        if (badgeSrc.length() == 0) {
            badgeSrc = prefs.getChannel();
        }
        // Region badge is the text after the last '@', upper-cased: "news@eu" gives "EU", and a
        // name without '@' gives "US".
        String badgeRegion = (StringsKt.contains(badgeSrc, '@', false) ? StringsKt.substringAfterLast(badgeSrc, '@', badgeSrc) : "us").toUpperCase(Locale.ROOT);
        binding.connectLangText.setText(badgeRegion);
        // Starts the pulse only if it is not already running, so each render does not restart it;
        // cancelling also restores full opacity on the button.
        if (connecting && !((ObjectAnimator) pulseAnimator.getValue()).isStarted()) {
            ((ObjectAnimator) pulseAnimator.getValue()).start();
        } else if (!connecting && ((ObjectAnimator) pulseAnimator.getValue()).isStarted()) {
            ((ObjectAnimator) pulseAnimator.getValue()).cancel();
            binding.connectButton.setAlpha(1.0F);
        }
        // Only a disconnected state offers "Connect"; connecting and connected states both offer
        // "Disconnect".
        String stateDescription = state.state == ConnectionState.DISCONNECTED ? "Connect" : "Disconnect";
        binding.connectButton.setContentDescription(stateDescription);
        TooltipCompat.setTooltipText(binding.connectButton, stateDescription);

        // Talking is allowed only on a connected main channel.
        binding.talkButton.setEnabled(state.isConnected());

        // While receiving, the talk icon is removed, the button is tinted and the speaker's name
        // shown ("???" when unknown); otherwise the icon comes back, the tint is cleared and the
        // label is hidden but keeps its space.
        if (state.talkState == TalkState.RECEIVING) {
            binding.talkButton.setImageDrawable(null);
            binding.talkButton.setBackgroundTintList(ColorStateList.valueOf(-5219814));
            String speakerName = state.speaker;
            binding.speakerLabel.setText(speakerName == null ? "???" : speakerName);
            binding.speakerLabel.setVisibility(View.VISIBLE);
        } else {
            binding.talkButton.setImageResource(2131165350);
            binding.talkButton.setBackgroundTintList(null);
            binding.speakerLabel.setVisibility(View.INVISIBLE);
        }

        // With exactly one user the label reads "LONELY" in a warning color instead of "TALK".
        String talkText = state.users.size() == 1 ? "LONELY" : "TALK";
        int talkColor = state.users.size() == 1 ? -22016 : -12080305;

        // Both talk labels get the same text and color and are visible only while transmitting.
        for (Object item : CollectionsKt.listOf(new TextView[]{binding.talkLabel, binding.talkLabelAlt})) {
            TextView label = (TextView) item;
            label.setText(talkText);
            label.setTextColor(talkColor);
            label.setVisibility(state.talkState == TalkState.TRANSMITTING ? View.VISIBLE : View.INVISIBLE);
        }

        // The extra hint appears only while transmitting alone in the channel.
        binding.lonelyHint.setVisibility(state.talkState == TalkState.TRANSMITTING
                && state.users.size() == 1 ? View.VISIBLE : View.INVISIBLE);
    }

    public final void updateUserList(ChannelSnapshot state) {
        // The list shows only when "show_users" is on (default on), the log is off, the channel is
        // connected and at least one user is present; otherwise it is hidden and left unchanged.
        boolean show = ((SharedPreferences) prefs.prefs).getBoolean("show_users", true)
                && !((SharedPreferences) prefs.prefs).getBoolean("show_log", false)
                && state.isConnected() && !state.users.isEmpty();
        binding.usersScroll.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) return;
        SpannableStringBuilder sb = new SpannableStringBuilder();
        int i = 0;
        Iterator it = state.users.iterator();
        while (it.hasNext()) {
            String user = (String) it.next();
            // One user per line, with a newline only between entries.
            if (i > 0) sb.append('\n');
            int start = sb.length();
            sb.append(user);
            // The current speaker's line gets its own foreground color span.
            if (Objects.equals(user, state.speaker)) {
                sb.setSpan(new ForegroundColorSpan(-22016), start, sb.length(), 0);
            }
            i++;
        }
        binding.usersText.setText(sb);
    }

    public final void setMonitor(String channel) {
        // The monitor change is sent to the service as an intent; the screen updates once the
        // service reports a new state.
        Intent intent = new Intent(this, PttService.class);
        intent.setAction("com.echo.client.SET_MONITOR");
        intent.putExtra("channel", channel);
        startService(intent);
    }

    public final void showChannelsDialog() {
        BottomSheetDialog dialog = new BottomSheetDialog(this);

        // 16 dp in pixels, e.g. 48 px at density 3.0; rows use three quarters and the header half
        // of it.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        String currentChannel = channelState.channel;
        // Empty snapshot channel falls back to the saved channel, and a missing monitor to the
        // saved monitor channel; these two values decide the row labels.
        if (currentChannel.length() == 0) {
            currentChannel = prefs.getChannel();
        }
        MonitorSnapshot monitor = channelState.monitor;
        String monitorChannel;
        if (monitor == null || (monitorChannel = monitor.channel) == null) {
            monitorChannel = prefs.getMonitorChannel();
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int halfPad = pad / 2;
        root.setPadding(0, halfPad, 0, halfPad);
        root.setBackgroundColor(-15326914);

        TextView title = DialogUtils.createText(this, "Channels");
        title.setTextSize(18.0F);
        title.setTextColor(-1);
        title.setPadding(pad, halfPad, pad, halfPad);
        root.addView(title);

        String currentChannel3 = channelState.channel;
        if (currentChannel3.length() == 0) {
            currentChannel3 = prefs.getChannel();
        }
        MonitorSnapshot monitor2 = channelState.monitor;
        String monitorChannel4;
        if (monitor2 == null || (monitorChannel4 = monitor2.channel) == null) {
            monitorChannel4 = prefs.getMonitorChannel();
        }

        // saved channels, then channels with a stored key (backups excluded)
        ArrayList savedChannels = prefs.getKnownChannels();
        // Each key of the "echo_vault" preferences is a channel name; entries starting with
        // "backup/" are skipped.
        ArrayList vaultChannels = new ArrayList<>();
        for (Object key : getSharedPreferences("echo_vault", 0).getAll().keySet()) {
            if (!StringsKt.startsWith((String) key, "backup/", false)) {
                vaultChannels.add(key);
            }
        }
        List known = CollectionsKt.plus(savedChannels, vaultChannels);
        // Order is main, monitor, saved channels, then vault channels; empty names are dropped and
        // LinkedHashSet keeps only the first copy of each, so main and monitor stay at the top.
        List candidates = CollectionsKt.plus(CollectionsKt.listOf(new String[]{currentChannel3, monitorChannel4}), known);
        ArrayList nonEmpty = new ArrayList<>();
        for (Object candidate : candidates) {
            if (((String) candidate).length() > 0) {
                nonEmpty.add(candidate);
            }
        }

        for (String channel : (List<String>) CollectionsKt.toList(new LinkedHashSet<>(nonEmpty))) {
            String lbl;
            // Labels rows "main" or "monitor"; the monitor label is shown to the user as
            // "listening".
            if (Objects.equals(channel, currentChannel)) {
                lbl = "main";
            } else if (Objects.equals(channel, monitorChannel)) {
                lbl = "monitor";
            } else {
                lbl = "";
            }
            // Locked channels get a lock prefix and a distinct name color.
            boolean locked = prefs.isEncryptedChannel(channel);

            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int padding = pad * 3 / 4;
            row.setPadding(pad, padding, pad, padding);
            row.setBackground(getDrawable(android.R.drawable.list_selector_background));
            row.setClickable(true);

            TextView nameTv = new TextView(this);
            String labelSquare = locked ? "\ud83d\udd12 " : "";
            nameTv.setText(labelSquare + "#" + formatChannelName(channel));
            nameTv.setTextSize(17.0F);
            nameTv.setTextColor(locked ? -12080305 : -1);

            TextView labelTv = new TextView(this);
            labelTv.setText(lbl.equals("monitor") ? "listening" : lbl);
            labelTv.setTextSize(13.0F);
            labelTv.setTextColor(-7829334);

            // Width 0 with weight 1 lets the name fill the row and pushes the label to the right
            // edge.
            row.addView(nameTv, new LinearLayout.LayoutParams(0, -2, 1.0F));
            row.addView(labelTv);
            // The row's label is passed along so the click handler knows whether this is the main,
            // monitor or another channel.
            row.setOnClickListener(new ChannelMenuClickListener(this, channel, lbl, row, dialog, 1));

            root.addView(row);
        }

        ViewGroup buttons = root;

        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setPadding(halfPad, halfPad, halfPad, 0);

        MainActions newChannelAction = new MainActions(this, 1);
        MaterialButton newChannelBtn = new MaterialButton(this, null, R.attr.borderlessButtonStyle);
        newChannelBtn.setText("+ New channel");
        newChannelBtn.setTextColor(-5587986);
        // SheetClickListener receives the dialog and the action, the same way as the channel rows.
        newChannelBtn.setOnClickListener(new SheetClickListener(dialog, newChannelAction, 1));
        btnRow.addView(newChannelBtn);

        MainActions joinAction = new MainActions(this, 2);
        MaterialButton joinAliasBtn = new MaterialButton(this, null, R.attr.borderlessButtonStyle);
        joinAliasBtn.setText("Join by invite");
        joinAliasBtn.setTextColor(-5587986);
        joinAliasBtn.setOnClickListener(new SheetClickListener(dialog, joinAction, 1));
        btnRow.addView(joinAliasBtn);
        buttons.addView(btnRow);

        ScrollView scroll = new ScrollView(this);
        // The whole sheet goes into a ScrollView so long channel lists stay reachable.
        scroll.addView(buttons);

        dialog.setContentView(scroll);
        dialog.show();
    }

    public final void showInviteDialog(String channel) {
        // A stored key counts only for channels marked encrypted; for an open channel it is
        // ignored and the invite stays open.
        ChannelKey key = KeyVault.loadKey(this, channel);
        if (key != null && !prefs.isEncryptedChannel(channel)) {
            key = null;
        }
        // An encrypted channel without a stored key cannot be shared, because the link has to
        // carry the key.
        if (prefs.isEncryptedChannel(channel) && key == null) {
            Toast.makeText(this, "Enter the channel password first", Toast.LENGTH_LONG).show();
            return;
        }
        String encoded;
        try {
            // UTF-8 is always available, so the checked exception is rethrown unchecked.
            encoded = URLEncoder.encode(channel, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
        // URL encoding turns spaces into "+", which becomes "%20", and "%40" goes back to "@",
        // e.g. "my chan@eu" becomes "my%20chan@eu".
        String baseLink = "https://talkapp.example/join#".concat(
                StringsKt.replace(StringsKt.replace(encoded, "+", "%20", false), "%40", "@", false));
        // private invites carry the key in the link fragment
        String link = key != null
                ? baseLink + "/" + StringsKt.removePrefix(key.id, "~") + "."
                + Base64.getUrlEncoder().withoutPadding().encodeToString(key.keyBytes)
                : baseLink;
        // The lock mark is added to the share text and the dialog title only for private invites.
        String lockMark = key != null ? "\ud83d\udd12" : "";
        String shareText = "Join my Echo channel " + lockMark + "#" + channel + ":\n" + link;
        TextView message = DialogUtils.createText(this,
                (key != null
                        ? "Anyone with this link can join and listen to \ud83d\udd12\u2060#" + formatChannelName(channel)
                        + ". Share it only with people you trust, in a private chat \u2014 not in a group or a public post: the link itself is the key."
                        : "#" + formatChannelName(channel) + " is open: the link brings people to the same channel and server.")
                        + "\n\n" + link);
        // Selectable so the link can be copied straight from the message.
        message.setTextIsSelectable(true);
        // QR code is 220 dp square, centered, with a top margin of one twentieth of its size.
        int qrSize = (int) (220 * getResources().getDisplayMetrics().density);
        ImageView qrView = new ImageView(this);
        qrView.setImageBitmap(RandomUtils.createQrCode(this, link, qrSize, Theme.DARK));
        qrView.setContentDescription("QR code of the invite");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(qrSize, qrSize);
        params.gravity = 1;
        params.topMargin = qrSize / 20;
        qrView.setLayoutParams(params);
        // Tapping the QR code hands the link, share text, lock mark and channel to the menu click
        // handler.
        qrView.setOnClickListener(new ChannelMenuClickListener(this, link, shareText, lockMark, channel, 0));
        ScrollView scroll = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(qrView);
        content.addView(message);
        scroll.addView(content);
        AlertDialog.Builder builder = DialogUtils.createDialog(this, "Invite to " + lockMark + "\u2060#" + formatChannelName(channel), scroll);
        // Copy and Share both use the same share text; the last argument picks which action runs.
        builder.setNegativeButton("Copy", new InviteDialogListener(this, shareText, 0));
        builder.setPositiveButton("Share", new InviteDialogListener(this, shareText, 1));
        DialogUtils.show(builder);
    }

    public final void disconnect() {
        // The stop request goes to the service before unbinding, so the service still receives it
        // when no binding is left.
        startService(new Intent(this, PttService.class).setAction("com.echo.client.STOP"));

        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }

        // Hides and clears the oscilloscope right away instead of waiting for a state callback.
        updatePanels(true);

        // The local state is reset so later checks of talk state and channel see an empty
        // snapshot.
        channelState = new ChannelSnapshot();

        binding.root.post(new ActivityAction(this, 0));
    }

    /**
     * Text is dropped when no service is bound.
     */
    public final void forwardToService(String text) {
        PttService svc = service;
        if (svc != null) {
            svc.log(text);
        }
    }

    public final void switchChannel(String channel) {
        TalkState talkState = channelState.talkState;
        // Switching is refused while transmitting or ending a transmission.
        if (talkState != TalkState.TRANSMITTING && talkState != TalkState.TX_ENDING) {
            // The channel is saved first because startConnection reads the channel from prefs.
            prefs.setChannel(channel);
            // Without a binding the full start path runs, including permission and battery checks;
            // when bound the running service is told to switch.
            if (!bound) {
                startConnection();
                return;
            }
            Intent switchIntent = new Intent(this, PttService.class);
            switchIntent.setAction("com.echo.client.SWITCH_CHANNEL");
            switchIntent.putExtra("channel", channel);
            startService(switchIntent);
            return;
        }
        Toast.makeText(this, "Finish talking first", Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = getLayoutInflater().inflate(2131427356, null, false);
        // missingId is set before each lookup, so if a view is absent the exception below names
        // that view.
        int missingId = 2131230825;
        ImageButton connectButton = (ImageButton) AppHelpers.findChildViewById(view, 2131230825);
        if (connectButton != null) {
            missingId = 2131230826;
            ImageButton menuButton = (ImageButton) AppHelpers.findChildViewById(view, 2131230826);
            if (menuButton != null) {
                missingId = 2131230827;
                ImageButton talkButton = (ImageButton) AppHelpers.findChildViewById(view, 2131230827);
                if (talkButton != null) {
                    missingId = 2131230843;
                    LinearLayout channelBar = (LinearLayout) AppHelpers.findChildViewById(view, 2131230843);
                    if (channelBar != null) {
                        missingId = 2131230949;
                        // Only checked to exist; the guideline is not passed into the binding.
                        if ((Guideline) AppHelpers.findChildViewById(view, 2131230949) != null) {
                            missingId = 2131231022;
                            LinearLayout monitorRow = (LinearLayout) AppHelpers.findChildViewById(view,
                                    2131231022);
                            if (monitorRow != null) {
                                missingId = 2131231089;
                                OscilloscopeView oscilloscope = (OscilloscopeView) AppHelpers.findChildViewById(view,
                                        2131231089);
                                if (oscilloscope != null) {
                                    missingId = 2131231133;
                                    ScrollView mainScroll = (ScrollView) AppHelpers.findChildViewById(view,
                                            2131231133);
                                    if (mainScroll != null) {
                                        missingId = 2131231134;
                                        HorizontalScrollView logScroll = (HorizontalScrollView) AppHelpers.findChildViewById(view,
                                                2131231134);
                                        if (logScroll != null) {
                                            missingId = 2131231135;
                                            ScrollView usersScroll = (ScrollView) AppHelpers.findChildViewById(view,
                                                    2131231135);
                                            if (usersScroll != null) {
                                                missingId = 2131231264;
                                                TextView talkLabel = (TextView) AppHelpers.findChildViewById(view,
                                                        2131231264);
                                                if (talkLabel != null) {
                                                    missingId = 2131231265;
                                                    TextView speakerLabel = (TextView) AppHelpers.findChildViewById(view,
                                                            2131231265);
                                                    if (speakerLabel != null) {
                                                        missingId = 2131231266;
                                                        TextView talkLabelAlt = (TextView) AppHelpers.findChildViewById(view,
                                                                2131231266);
                                                        if (talkLabelAlt != null) {
                                                            missingId = 2131231267;
                                                            TextView statusText = (TextView) AppHelpers.findChildViewById(view,
                                                                    2131231267);
                                                            if (statusText != null) {
                                                                missingId = 2131231271;
                                                                TextView logText = (TextView) AppHelpers.findChildViewById(view,
                                                                        2131231271);
                                                                if (logText != null) {
                                                                    missingId = 2131231272;
                                                                    TextView lonelyHint = (TextView) AppHelpers.findChildViewById(view,
                                                                            2131231272);
                                                                    if (lonelyHint != null) {
                                                                        missingId = 2131231273;
                                                                        TextView monitorChannelText = (TextView) AppHelpers.findChildViewById(view,
                                                                                2131231273);
                                                                        if (monitorChannelText != null) {
                                                                            missingId = 2131231275;
                                                                            TextView connectLangText = (TextView) AppHelpers.findChildViewById(view,
                                                                                    2131231275);
                                                                            if (connectLangText != null) {
                                                                                missingId = 2131231280;
                                                                                TextView usersText = (TextView) AppHelpers.findChildViewById(view,
                                                                                        2131231280);
                                                                                if (usersText != null) {
                                                                                    ConstraintLayout root = (ConstraintLayout) view;
                                                                                    binding = new MainBinding(root, connectButton, menuButton,
                                                                                            talkButton, channelBar, monitorRow, oscilloscope,
                                                                                            mainScroll, logScroll, usersScroll, talkLabel,
                                                                                            speakerLabel, talkLabelAlt, statusText, logText,
                                                                                            lonelyHint, monitorChannelText, connectLangText,
                                                                                            usersText);
                                                                                    // prefs is created only after the layout check, so
                                                                                    // no method that reads prefs may run before this
                                                                                    // point.
                                                                                    setContentView(root);
                                                                                    prefs = new AppPreferences(this);
                                                                                    // Stream 0 is the voice-call stream, so the hardware
                                                                                    // volume keys adjust call volume on this screen.
                                                                                    setVolumeControlStream(0);

                                                                                    binding.menuButton.setOnClickListener(new MainClickHandler(this, 0));

                                                                                    // Puts the log panel above its siblings in drawing
                                                                                    // and touch order.
                                                                                    binding.logScroll.bringToFront();

                                                                                    binding.logText.setOnLongClickListener(new LogLongClickListener(this));

                                                                                    binding.talkButton.setOnTouchListener(new TalkTouchListener(this));

                                                                                    // The circle is inset by 12 dp inside the ripple, so
                                                                                    // the colored disc is smaller than the button's
                                                                                    // touch area.
                                                                                    int inset = (int) (12 * getResources()
                                                                                            .getDisplayMetrics().density);
                                                                                    binding.connectButton.setBackground(new RippleDrawable(
                                                                                            ColorStateList.valueOf(1090519039),
                                                                                            new InsetDrawable(circleBackground, inset), null));
                                                                                    binding.connectButton.setOnClickListener(new MainClickHandler(this, 1));

                                                                                    binding.channelBar.setOnClickListener(new MainClickHandler(this, 2));

                                                                                    // The first render uses an empty snapshot, so the
                                                                                    // screen starts in the disconnected layout before
                                                                                    // any service callback.
                                                                                    renderState(new ChannelSnapshot());

                                                                                    // An invite link in the launch intent is handled
                                                                                    // now, or kept for later while the "first_run" flag
                                                                                    // is set.
                                                                                    handleInviteIntent(getIntent());

                                                                                    // While the "first_run" flag is set the welcome
                                                                                    // dialog is shown instead of connecting; otherwise
                                                                                    // the connection starts at once.
                                                                                    if (((SharedPreferences) prefs.prefs)
                                                                                            .getBoolean("first_run", false)) {
                                                                                        ServerList.measurePings(prefs, new ClientConfigFactory(2));
                                                                                        int pad = (int) (16 * getResources()
                                                                                                .getDisplayMetrics().density);
                                                                                        // Suggested nickname and channel prefilled in the
                                                                                        // welcome fields; the shuffle button replaces both.
                                                                                        NickChannel initial = NameGenerator.generate();

                                                                                        TextInputEditText nickField = new TextInputEditText(this,
                                                                                                null);
                                                                                        nickField.setHint("nickname");
                                                                                        nickField.setText(initial.nick);
                                                                                        nickField.setInputType(InputType.TYPE_CLASS_TEXT);
                                                                                        nickField.setTextColor(-1);
                                                                                        nickField.setHintTextColor(-10066296);
                                                                                        nickField.setTextSize(20.0F);
                                                                                        // Nicknames go through the app's channel filter and
                                                                                        // are capped at 32 characters.
                                                                                        InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(32);
                                                                                        nickField.setFilters(new InputFilter[]{
                                                                                                AppPreferences.channelFilter, lengthFilter});

                                                                                        String wlabel = "#" + initial.channel;
                                                                                        TextInputEditText channelField = new TextInputEditText(this,
                                                                                                null);
                                                                                        channelField.setHint("#channel");
                                                                                        channelField.setText(wlabel);
                                                                                        channelField.setInputType(InputType.TYPE_CLASS_TEXT);
                                                                                        channelField.setTextColor(-1);
                                                                                        channelField.setHintTextColor(-10066296);
                                                                                        channelField.setTextSize(15.0F);

                                                                                        ImageButton shuffleBtn = new ImageButton(this);
                                                                                        shuffleBtn.setImageResource(2131165329);
                                                                                        shuffleBtn.setColorFilter(-8943412);
                                                                                        shuffleBtn.setBackground(null);
                                                                                        shuffleBtn.setContentDescription("Another nickname and channel");
                                                                                        shuffleBtn.setOnClickListener(new SheetClickListener(nickField,
                                                                                                channelField, 0));

                                                                                        LinearLayout nickRow = new LinearLayout(this);
                                                                                        nickRow.setGravity(Gravity.CENTER_VERTICAL);
                                                                                        nickRow.addView(nickField,
                                                                                                new LinearLayout.LayoutParams(0, -2, 1.0F));
                                                                                        nickRow.addView(shuffleBtn);

                                                                                        LinearLayout welcomeRoot = new LinearLayout(this);
                                                                                        welcomeRoot.setOrientation(LinearLayout.VERTICAL);
                                                                                        welcomeRoot.setPadding(pad, (int) (pad * 0.5), pad,
                                                                                                pad / 2);

                                                                                        TextView hdr = DialogUtils.createText(this,
                                                                                                "Choose your nickname");
                                                                                        hdr.setTextSize(18.0F);
                                                                                        hdr.setTextColor(-1);
                                                                                        hdr.setPadding(0, 0, 0, 0);
                                                                                        welcomeRoot.addView(hdr);

                                                                                        TextView hint = DialogUtils.createText(this,
                                                                                                "or keep the suggested one \u2014 others see it when you talk");
                                                                                        hint.setTextSize(13.0F);
                                                                                        hint.setTextColor(-6710853);
                                                                                        hint.setPadding(0, 2, 0, 0);
                                                                                        welcomeRoot.addView(hint);

                                                                                        welcomeRoot.addView(nickRow);

                                                                                        TextView joiningLabel = DialogUtils.createText(this,
                                                                                                "Channel \u2014 private, only people you invite can join");
                                                                                        joiningLabel.setTextSize(12.0F);
                                                                                        joiningLabel.setTextColor(-7829334);
                                                                                        joiningLabel.setPadding(0, pad, 0, 0);
                                                                                        welcomeRoot.addView(joiningLabel);

                                                                                        welcomeRoot.addView(channelField);

                                                                                        AlertDialog.Builder builder = DialogUtils.createDialog(this, "Welcome to Echo",
                                                                                                welcomeRoot);
                                                                                        builder.setCancelable(false);
                                                                                        // The button is given its listener after show, so
                                                                                        // the dialog stays open on click and
                                                                                        // JoinChannelClickListener decides when to dismiss
                                                                                        // it.
                                                                                        builder.setPositiveButton("Start", null);
                                                                                        AlertDialog dlg = DialogUtils.show(builder);
                                                                                        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new JoinChannelClickListener(nickField,
                                                                                                this, channelField, dlg));
                                                                                    } else {
                                                                                        startConnection();
                                                                                    }
                                                                                    return;
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only if a required view is missing; the message names it by resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A link delivered to the running activity goes through the same invite path.
        handleInviteIntent(intent);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // With no service running, no state callback comes: the screen shows the disconnected state.
        if (!PttService.started) new ConnectRunnable(this, new ChannelSnapshot(), 0).run();
        PttService svc = service;
        ChannelSnapshot current;
        // Panels are idle unless the bound service reports a connected state.
        boolean connected = svc != null && (current = svc.state) != null && current.isConnected();
        updatePanels(!connected);

        UpdateChecker.startUpdateDownload(this);

        // A pending resume starts the connection and skips the update check this time; the update
        // check is also skipped while the "first_run" flag is set.
        if (resumePending) {
            resumePending = false;
            startConnection();
        } else if (!((SharedPreferences) prefs.prefs).getBoolean("first_run", false)) {
            UpdateChecker.checkForUpdates(prefs, false, new ActivityActionListener(this, 0));
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Flag 0 does not create the service, so the bind succeeds only when the service is
        // already running.
        bindService(new Intent(this, PttService.class), serviceConnection, 0);
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Unbinds on stop so a background activity holds no binding to the service.
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    // idle: hide and clear the oscilloscope
    public final void updatePanels(boolean idle) {
        // The log panel follows only the "show_log" preference, whatever the idle flag is.
        boolean showLog = ((SharedPreferences) prefs.prefs).getBoolean("show_log", false);
        binding.oscilloscope.setVisibility(!idle ? View.VISIBLE : View.GONE);
        binding.logScroll.setVisibility(showLog ? View.VISIBLE : View.GONE);
        if (idle) {
            OscilloscopeView vu = binding.oscilloscope;
            // Clears the samples, write index and pending flag under the view's lock, so the reset
            // is not mixed with other code that holds the same lock.
            synchronized (vu.lock) {
                ArraysKt.fill(vu.samples, (short) 0, 0, vu.samples.length);
                vu.writeIndex = 0;
                vu.dataPending = false;
            }
            // Set outside the lock, then invalidate redraws the emptied view.
            vu.attached = false;
            vu.invalidate();
        }
        // Refreshes the user list from the service's state, because the list's visibility depends
        // on the same "show_log" preference.
        PttService svc = service;
        if (svc != null) {
            ChannelSnapshot current = svc.state;
            if (current != null) {
                updateUserList(current);
            }
        }
    }

    // asks before a join would replace a different saved key of a private channel
    public final void confirmReplaceChannel(String channel, String newKeyId, kotlin.jvm.functions.Function0 onConfirmed) {
        ChannelKey savedKey = KeyVault.loadKey(this, channel);
        // A stored key counts only while the channel is marked encrypted, just as in
        // showInviteDialog.
        if (savedKey != null && !prefs.isEncryptedChannel(channel)) {
            savedKey = null;
        }

        // A prompt appears only when the saved key id differs from the new one, e.g. saved "a1"
        // and a new null id, which reads "an open channel with the same name"; same id or no saved
        // key runs onConfirmed at once.
        if (savedKey != null && !Objects.equals(savedKey.id, newKeyId)) {
            String name = formatChannelName(channel);
            String successor = newKeyId == null
                    ? "an open channel with the same name"
                    : "the new channel";
            AlertDialog.Builder replaceDialogBuilder = DialogUtils.createDialog(this,
                    "Replace \ud83d\udd12\u2060#" + name + "?",
                    DialogUtils.createText(this,
                            "You already have a different private #" + name + ". It will be replaced by " + successor
                                    + ".\n\nYour current key is kept: menu \u2192 Restore previous #" + name + " brings it back."));
            replaceDialogBuilder.setNegativeButton("Cancel", null);
            // Replace hands the channel and the pending action to ForgetChannelClickListener.
            replaceDialogBuilder.setPositiveButton("Replace", new ForgetChannelClickListener(this, channel, onConfirmed));
            DialogUtils.show(replaceDialogBuilder);
            return;
        }
        onConfirmed.invoke();
    }

    public final void startConnection() {
        ArrayList<String> perms = new ArrayList<>();
        perms.add("android.permission.RECORD_AUDIO");
        // Notification permission is requested only on API 33 and later.
        if (Build.VERSION.SDK_INT >= 33) {
            perms.add("android.permission.POST_NOTIFICATIONS");
        }
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : perms) {
            // A nonzero result means not granted, since granted is 0.
            if (RandomUtils.checkPermission(this, permission) != 0) {
                missing.add(permission);
            }
        }
        // Missing permissions are requested and this call stops here, so nothing below runs until
        // they are handled.
        if (!missing.isEmpty()) {
            Object[] input = missing.toArray(new String[0]);
            permissionLauncher.launch((String[]) input);
            return;
        }
        // Asks only when the app is not yet exempt from battery optimization. The dialog can't be
        // dismissed without choosing.
        // It is shown once; after Skip the connection goes on without it.
        if (!batteryPromptShown && !getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(getPackageName())) {
            batteryPromptShown = true;
            AlertDialog.Builder batteryDialog = DialogUtils.createDialog(this, "Work on locked screen",
                    DialogUtils.createText(this,
                            "Disable battery optimization so Echo keeps working in the background and on the locked screen."));
            batteryDialog.setPositiveButton("Disable", new DialogClickListener(0, this));
            batteryDialog.setNegativeButton("Skip", new DialogClickListener(1, this));
            batteryDialog.setCancelable(false);
            DialogUtils.show(batteryDialog);
            return;
        }

        // With no saved channel the channels sheet opens instead of starting the service.
        if (prefs.getChannel().length() == 0) {
            showChannelsDialog();
            return;
        }

        Intent intent = new Intent(this, PttService.class);
        intent.setAction("com.echo.client.START");
        intent.putExtra("channel", prefs.getChannel());
        // Started as a foreground service with the saved channel, then bound so state callbacks
        // reach this activity.
        startForegroundService(intent);
        bindService(new Intent(this, PttService.class), serviceConnection, 0);
    }

    // invite deep link; during first run it is kept until setup is finished
    public final void handleInviteIntent(Intent intent) {
        if (intent != null) {
            String dataString = intent.getDataString();
            if (dataString != null) {
                // parseInvite returns the channel and an optional key, or null when the link is
                // not an invite.
                Pair invite = ChannelLinkParser.parseInvite(dataString);
                if (invite != null) {
                    // Clearing the data stops the same link from being handled again if this
                    // intent is processed a second time.
                    intent.setData(null);
                    if (((SharedPreferences) prefs.prefs).getBoolean("first_run", false)) {
                        pendingInvite = invite;
                        return;
                    }
                    String channel = (String) invite.getFirst();
                    ChannelKey key = (ChannelKey) invite.getSecond();
                    // A key in the invite makes it a private channel join; its title gets a lock
                    // mark.
                    String kind = key != null ? "private channel" : "channel";
                    AlertDialog.Builder confirmJoinDialog = DialogUtils.createDialog(this,
                            "Join " + (key != null ? "\ud83d\udd12" : "") + "#" + formatChannelName(channel) + "?",
                            DialogUtils.createText(this,
                                    "You were invited to the " + kind + " #" + formatChannelName(channel) + "."));
                    confirmJoinDialog.setNegativeButton("Cancel", null);
                    // Talk and Listen pass the same channel and key; the mode value tells the
                    // listener which way to join.
                    confirmJoinDialog.setPositiveButton("Talk", new ConfirmClickListener(this, channel, key, 0));
                    ConfirmClickListener listenListener = new ConfirmClickListener(this, channel, key, 3);
                    confirmJoinDialog.setNeutralButton("Listen", listenListener);
                    DialogUtils.decorate(DialogUtils.show(confirmJoinDialog));
                }
            }
        }
    }

    public final void joinChannel(String channel, ChannelKey key, boolean listenOnly) {
        // The join runs through confirmReplaceChannel with the invite key's id, or null for an
        // open invite, so a different saved private key is not replaced silently.
        confirmReplaceChannel(channel, key != null ? key.id : null,
                new InviteJoinAction(this, channel, key, listenOnly));
    }

    public final String formatChannelName(String rawChannel) {
        // The home region is read from prefs on each call, so names are shown without the region
        // suffix that matches it.
        return AddressUtil.stripRegion(rawChannel, ServerList.getHomeRegion(prefs));
    }
}
