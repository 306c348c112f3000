/*
 * Keeps channel keys in a process-wide cache backed by the "echo_vault" preferences, keyed by
 * channel. loadKey checks the cache and falls back to readKey, which decrypts the stored entry.
 * storeKey and saveKey update the cache first, then write through writeKey or delete the stored
 * entry; removeKey clears both. The AES key is created in the Android Keystore on first use and
 * found again under the same alias afterwards.
 */
package app.ui;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Stores channel keys encrypted at rest.
 *
 * <p>Each {@link ChannelKey} is serialized to {@code id|base64key}, then AES-GCM encrypted with a
 * key kept in the Android Keystore. Only that ciphertext (base64(iv):base64(ciphertext)) is written
 * to the preferences. Loaded keys are cached in memory.
 */
public abstract class KeyVault {
    /**
     * Maps channel to ChannelKey; ConcurrentHashMap allows access from several threads without
     * extra locking and does not accept null keys or values.
     */
    public static final ConcurrentHashMap cache = new ConcurrentHashMap();

    /**
     * Loads the keystore and returns the AES key under the alias, or generates a 256-bit
     * GCM/NoPadding key if none is there; purpose 3 is encrypt (1) plus decrypt (2).
     */
    public static SecretKey getOrCreateKeystoreKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // An entry under the alias that is not a SecretKey counts as absent and leads to
        // generating a new key.
        Key existing = keyStore.getKey("echo-channel-keys", null);
        SecretKey existingKey = null;
        if (existing instanceof SecretKey) {
            existingKey = (SecretKey)existing;
        }

        if (existingKey != null) {
            return existingKey;
        } else {
            KeyGenerator gen = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            // Generating through the AndroidKeyStore provider also stores the key under the alias,
            // so later calls find it.
            KeyGenParameterSpec spec = (new KeyGenParameterSpec.Builder("echo-channel-keys", 3)).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build();
            gen.init(spec);
            SecretKey key = gen.generateKey();
            Intrinsics.checkNotNullExpressionValue(key, "generateKey(...)");
            return key;
        }
    }

    public static ChannelKey loadKey(Context context, String channel) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(channel, "channel");
        ConcurrentHashMap keyCache = cache;
        // On a cache miss the entry is read and decrypted; only a non-null result is cached, so a
        // missing or unreadable entry is read again on every call.
        ChannelKey key = (ChannelKey)keyCache.get(channel);
        if (key == null) {
            key = readKey(context, channel);
            if (key != null) {
                keyCache.put(channel, key);
            } else {
                key = null;
            }
        }

        return key;
    }

    public static void removeKey(Context context, String channel) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(channel, "channel");
        // apply() saves the preference change asynchronously, while the cache entry is gone at
        // once.
        cache.remove(channel);
        context.getSharedPreferences("echo_vault", 0).edit().remove(channel).apply();
    }

    public static ChannelKey readKey(Context context, String channel) {
        String stored = context.getSharedPreferences("echo_vault", 0).getString(channel, (String)null);
        if (stored == null) {
            return null;
        } else {
            try {
                // The stored form is base64(iv):base64(ciphertext). A missing field, bad base64,
                // or a GCM tag that does not verify throws into the catch and yields null.
                List<String> fields = StringsKt.split(stored, new String[]{":"}, false, 0);
                ArrayList<byte[]> parts = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(fields, 10));
                for (String field : fields) {
                    parts.add(Base64.getDecoder().decode(field));
                }

                byte[] iv = parts.get(0);
                byte[] cipherBytes = parts.get(1);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // 128 is the GCM tag length in bits; the IV is the one saved beside the ciphertext
                // when it was written.
                cipher.init(Cipher.DECRYPT_MODE, getOrCreateKeystoreKey(), new GCMParameterSpec(128, iv));
                byte[] plainBytes = cipher.doFinal(cipherBytes);
                Intrinsics.checkNotNullExpressionValue(plainBytes, "doFinal(...)");
                Charset charset = Charsets.UTF_8;
                List<String> decrypted = StringsKt.split(new String(plainBytes, charset), new String[]{"|"}, false, 0);
                // The plaintext must split into exactly two pieces on '|'; any other result
                // returns null.
                if (decrypted.size() == 2) {
                    String id = decrypted.get(0);
                    byte[] keyBytes = Base64.getDecoder().decode(decrypted.get(1));
                    Intrinsics.checkNotNullExpressionValue(keyBytes, "decode(...)");
                    return new ChannelKey(id, keyBytes);
                }
            } catch (Exception ignored) {
            }

            return null;
        }
    }

    public static void writeKey(Context context, String channel, ChannelKey key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher generates a fresh one for each write; getIV() below
            // returns it for storage.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKeystoreKey());
            Base64.Encoder encoder = Base64.getEncoder();
            String encodedKey = encoder.encodeToString(key.keyBytes);
            // id|base64(key) is the form readKey splits apart again.
            String plaintext = "" + key.id + '|' + encodedKey;
            byte[] plainBytes = plaintext.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(plainBytes, "getBytes(...)");
            byte[] ciphertext = cipher.doFinal(plainBytes);
            encoder = Base64.getEncoder();
            // The entry under the channel name replaces any earlier one.
            context.getSharedPreferences("echo_vault", 0).edit().putString(channel, "" + encoder.encodeToString(cipher.getIV()) + ':' + encoder.encodeToString(ciphertext)).apply();
        } catch (Exception e) {
            // Unlike readKey, which returns null, a keystore or cipher failure here reaches the
            // caller as an unchecked throw.
            throw rethrow(e);
        }
    }

    // Caches the key; it is stored encrypted only when persist is set, otherwise any stored copy is removed.
    public static void storeKey(Context context, String channel, ChannelKey key, boolean persist) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(channel, "channel");
        Intrinsics.checkNotNullParameter(key, "key");
        // The cache is updated before any write, so a failure in writeKey still leaves the new key
        // cached for this process.
        cache.put(channel, key);
        if (persist) {
            writeKey(context, channel, key);
        } else {
            context.getSharedPreferences("echo_vault", 0).edit().remove(channel).apply();
        }
    }

    // Backup slots ("backup/" + channel) are read from disk, so they are always stored.
    public static void saveKey(Context context, String channel, ChannelKey key) {
        storeKey(context, channel, key, true);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
