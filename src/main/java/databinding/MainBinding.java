/*
 * Holds the main screen's views in final fields so screen code reaches them without repeated
 * lookups. The constructor only assigns: it does no lookups or null checks, so whatever the caller
 * passes, including null, is stored as is. The parameters are positional and many share a type.
 * Swapping two TextViews or two ScrollViews at the call site therefore still compiles but wires
 * the wrong views.
 */
package databinding;

import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.echo.client.OscilloscopeView;

/**
 * View binding of the main screen (layout 0x7f0b001c). MainActivity.onCreate looks the views up and
 * hands them over in this order.
 */
public final class MainBinding {
    public final ConstraintLayout root;
    public final ImageButton connectButton;
    public final ImageButton menuButton;
    public final ImageButton talkButton;
    /**
     * ChannelsTest clicks this bar to swap the talk and monitor channels.
     */
    public final LinearLayout channelBar;
    /**
     * ChannelsTest expects this row to be VISIBLE once a monitor channel is connected.
     */
    public final LinearLayout monitorRow;
    public final OscilloscopeView oscilloscope;
    public final ScrollView mainScroll;
    /**
     * logScroll and usersScroll take turns: with Show log turned off, ChannelsTest expects
     * usersScroll VISIBLE and logScroll GONE.
     */
    public final HorizontalScrollView logScroll;
    public final ScrollView usersScroll;
    public final TextView talkLabel;
    public final TextView speakerLabel;
    public final TextView talkLabelAlt;
    /**
     * Status line ending in the channel and its user count, such as "#talk3 (only you)" in
     * ChannelsTest.
     */
    public final TextView statusText;
    /**
     * A long click on the log text copies its whole content to the clipboard.
     */
    public final TextView logText;
    public final TextView lonelyHint;
    /**
     * Shows the monitor channel with its user count, such as "#hear3 (2 users)", and its current
     * speaker.
     */
    public final TextView monitorChannelText;
    public final TextView connectLangText;
    /**
     * One nick per line; the current speaker's name carries the only ForegroundColorSpan.
     */
    public final TextView usersText;

    public MainBinding(ConstraintLayout root, ImageButton connectButton, ImageButton menuButton,
            ImageButton talkButton, LinearLayout channelBar, LinearLayout monitorRow, OscilloscopeView oscilloscope,
            ScrollView mainScroll, HorizontalScrollView logScroll, ScrollView usersScroll, TextView talkLabel,
            TextView speakerLabel, TextView talkLabelAlt, TextView statusText, TextView logText,
            TextView lonelyHint, TextView monitorChannelText, TextView connectLangText, TextView usersText) {
        this.root = root;
        this.connectButton = connectButton;
        this.menuButton = menuButton;
        this.talkButton = talkButton;
        this.channelBar = channelBar;
        this.monitorRow = monitorRow;
        this.oscilloscope = oscilloscope;
        this.mainScroll = mainScroll;
        this.logScroll = logScroll;
        this.usersScroll = usersScroll;
        this.talkLabel = talkLabel;
        this.speakerLabel = speakerLabel;
        this.talkLabelAlt = talkLabelAlt;
        this.statusText = statusText;
        this.logText = logText;
        this.lonelyHint = lonelyHint;
        this.monitorChannelText = monitorChannelText;
        this.connectLangText = connectLangText;
        this.usersText = usersText;
    }
}
