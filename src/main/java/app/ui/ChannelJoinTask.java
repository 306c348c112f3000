/*
 * Turns a channel password into a channel key and id, then hands them to the activity for
 * confirmation, in two phases of the same Runnable. Phase 0 derives 64 bytes with PBKDF2 and
 * splits them into a channel key and an HMAC key. The HMAC of a fixed label, base32-encoded, gives
 * a short id that anyone with the same password and name part arrives at. Phase 0 then posts phase
 * 1 to the UI thread. Phase 1 asks the activity to confirm replacing the channel and passes a
 * ConnectCallback that stores the key.
 */
package app.ui;

import com.echo.client.MainActivity;

import java.nio.charset.Charset;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class ChannelJoinTask implements Runnable {
    /**
     * Selects the phase: 0 when built from a password, 1 when built from a derived ChannelKey.
     */
    public final int variant;
    public final MainActivity activity;
    public final String channel;
    /**
     * Holds the password String in phase 0 and the ChannelKey in phase 1; run casts it according
     * to variant.
     */
    public final Object origChannel;
    public final boolean remember;
    public final RememberCallback rememberedCallback;

    /**
     * Builds phase 1, the confirmation step; it is created by phase 0.
     */
    public ChannelJoinTask(MainActivity mainActivity, String channelName, ChannelKey channelKey, boolean remember, RememberCallback rememberCallback) {
        this.variant = 1;
        this.activity = mainActivity;
        this.channel = channelName;
        this.origChannel = channelKey;
        this.remember = remember;
        this.rememberedCallback = rememberCallback;
    }

    /**
     * Builds phase 0 from the raw password text.
     */
    public ChannelJoinTask(String channelName, String password, MainActivity mainActivity, boolean remember, RememberCallback rememberCallback) {
        this.variant = 0;
        this.channel = channelName;
        this.origChannel = password;
        this.activity = mainActivity;
        this.remember = remember;
        this.rememberedCallback = rememberCallback;
    }

    @Override
    public final void run() {
        try {
            switch (this.variant) {
                case 0:
                    MainActivity mainActivity = this.activity;
                    String channelName = this.channel;
                    String password = (String) this.origChannel;
                    boolean remember = this.remember;
                    RememberCallback rememberCallback = this.rememberedCallback;
                    int zero = MainActivity.ZERO;
                    SecureRandom secureRandom = PacketParser.random;
                    // Only the part of the channel name before '@' goes into the salt
                    int atIndex = StringsKt.indexOf(channelName, '@', 0, false);
                    String name = channelName;
                    // Example: "ops@team" is salted as "echo-v1|ops", while a name without '@' is
                    // used whole.
                    if (atIndex != -1) {
                        name = channelName.substring(0, atIndex);
                        Intrinsics.checkNotNullExpressionValue(name, "this as java.lang.String…ing(startIndex, endIndex)");
                    }
                    Charset charset = Charsets.UTF_8;
                    byte[] bytes = ("echo-v1|" + name).getBytes(charset);
                    Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
                    char[] passwordChars = password.toCharArray();
                    Intrinsics.checkNotNullExpressionValue(passwordChars, "toCharArray(...)");
                    // 200000 iterations and a 512-bit output give 64 bytes, exactly the two
                    // 32-byte halves split below; changing either number changes every derived key
                    // and id.
                    PBEKeySpec pBEKeySpec = new PBEKeySpec(passwordChars, bytes, 200000, 512);
                    byte[] encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(pBEKeySpec).getEncoded();
                    // Clears the spec's copy of the password as soon as the secret has been
                    // generated.
                    pBEKeySpec.clearPassword();
                    Intrinsics.checkNotNull(encoded);
                    // Bytes 0 to 31 become the key stored in ChannelKey; bytes 32 to 63 are used
                    // only to key the HMAC that produces the id.
                    byte[] channelKey = ArraysKt.copyOfRange(encoded, 0, 32);
                    byte[] macKey = ArraysKt.copyOfRange(encoded, 32, 64);
                    Mac mac = Mac.getInstance("HmacSHA256");
                    mac.init(new SecretKeySpec(macKey, "HmacSHA256"));
                    byte[] label = "channel-id".getBytes(charset);
                    Intrinsics.checkNotNullExpressionValue(label, "this as java.lang.String).getBytes(charset)");
                    // HMAC-SHA256 yields 32 bytes, identical for the same password and name part,
                    // so every member derives one id.
                    byte[] doFinal = mac.doFinal(label);
                    Intrinsics.checkNotNullExpressionValue(doFinal, "mac.doFinal(\"channel-id\".toByteArray())");
                    // Lowercase base32 encoding of the HMAC
                    StringBuilder sb = new StringBuilder();
                    int length = doFinal.length;
                    int bits = 0;
                    int buffer = 0;
                    int index = 0;
                    while (index < length) {
                        // Each byte shifts 8 more bits into buffer, and every full 5 bits emit one
                        // letter; older bits drop off the top of the int, but at most the lowest
                        // 12 are ever read. For 32 bytes, 256 bits give 51 letters and leave 1 bit
                        // over.
                        buffer = (buffer << 8) | (doFinal[index] & 255);
                        index++;
                        for (bits += 8; bits >= 5; bits -= 5) {
                            sb.append("abcdefghijklmnopqrstuvwxyz234567".charAt((buffer >> (bits - 5)) & 31));
                        }
                    }
                    // The leftover bits are padded with zeros on the right to make a final letter,
                    // so 32 bytes give 52 letters.
                    if (bits > 0) {
                        sb.append("abcdefghijklmnopqrstuvwxyz234567".charAt((buffer << (5 - bits)) & 31));
                    }
                    String encodedId = sb.toString();
                    Intrinsics.checkNotNullExpressionValue(encodedId, "sb.toString()");
                    // Keeps the first 26 letters (130 bits) behind a '~', giving a 27-character
                    // id.
                    String channelId = "~".concat(StringsKt.take(encodedId, 26));
                    ChannelKey channel = new ChannelKey(channelId, channelKey);
                    // Posts phase 1 with the same activity, name, remember flag and callback, so
                    // the confirmation runs on the UI thread.
                    mainActivity.runOnUiThread(new ChannelJoinTask(mainActivity, channelName, channel, remember, rememberCallback));
                    return;
                default:
                    MainActivity mainActivity2 = this.activity;
                    String channelName2 = this.channel;
                    ChannelKey channel2 = (ChannelKey) this.origChannel;
                    boolean remember2 = this.remember;
                    RememberCallback rememberCallback2 = this.rememberedCallback;
                    int zero2 = MainActivity.ZERO;
                    // The callback stores the key and sets the channel flags when invoked; it goes
                    // to confirmReplaceChannel together with the derived id.
                    ConnectCallback connectCallback = new ConnectCallback(mainActivity2, channelName2, channel2, remember2, rememberCallback2);
                    mainActivity2.confirmReplaceChannel(channelName2, channel2.id, connectCallback);
                    return;
            }
        } catch (Throwable thrown) {
            // Any failure, including the checked exceptions from the crypto lookups, leaves run
            // unwrapped.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions unchanged without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
