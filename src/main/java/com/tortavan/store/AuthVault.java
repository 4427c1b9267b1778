/*
 * Keeps one session JSON object encrypted with AES-GCM under an Android Keystore key, stored as a
 * base64 iv/data envelope in private SharedPreferences. save encrypts and commits synchronously,
 * and read decrypts and wipes anything it cannot decrypt. clear removes the entry or, if that
 * fails, deletes the key so the entry becomes unreadable. A second Keystore key, created on first
 * use, produces HMAC fingerprints of tokens, and every non-private method is synchronized on the
 * instance.
 */
package com.tortavan.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class AuthVault {
    private final SharedPreferences preferences;
    private final String alias;

    AuthVault(Context context) {
        preferences = context.getSharedPreferences("irich-live-session", Context.MODE_PRIVATE);
        // The alias is derived from the package name, so each application ID gets its own Keystore
        // key.
        alias = context.getPackageName() + ".live-session-v1";
    }

    synchronized JSONObject read() {
        String stored = preferences.getString("encrypted", "");
        // When no session is stored, read returns an empty object rather than null.
        if (stored.isEmpty()) return new JSONObject();
        try {
            JSONObject envelope = new JSONObject(stored);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // GCM is used with a 128-bit tag, so an altered envelope or a replaced key fails in
            // doFinal.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(envelope.getString("iv"), Base64.NO_WRAP)));
            byte[] clear = cipher.doFinal(Base64.decode(envelope.getString("data"), Base64.NO_WRAP));
            return new JSONObject(new String(clear, StandardCharsets.UTF_8));
        } catch (Exception error) {
            clear();
            return new JSONObject();
        }
    }

    synchronized void save(JSONObject value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied here. The cipher generates one, and getIV stores it beside the
        // ciphertext for read.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        JSONObject envelope = new JSONObject()
                .put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .put("data", Base64.encodeToString(cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
        // commit is synchronous, so a failed write surfaces as an exception instead of silently
        // losing the session.
        if (!preferences.edit().putString("encrypted", envelope.toString()).commit()) {
            throw new IllegalStateException("Secure session storage is unavailable.");
        }
    }

    synchronized boolean clear() {
        boolean preferencesCleared = preferences.edit().remove("encrypted").commit();
        // Returns true when either the entry or its decryption key is gone, and false only when
        // both steps fail.
        if (preferencesCleared) return true;
        // The stored session could not be removed, so drop the key that decrypts it.
        boolean keyCleared = false;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias(alias)) keyStore.deleteEntry(alias);
            keyCleared = true;
        } catch (Exception ignored) {
        }
        return keyCleared;
    }

    // HMAC of the token under a Keystore key kept apart from the session-encryption key.
    synchronized String fingerprint(String token) {
        // The key is looked up, or generated, on each call. The URL-safe base64 of the 32-byte
        // digest is 44 characters including padding.
        try {
            String aliasName = alias + ".request-fingerprint";
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            SecretKey deviceKey;
            if (keyStore.containsAlias(aliasName)) {
                deviceKey = ((KeyStore.SecretKeyEntry) keyStore.getEntry(aliasName, null)).getSecretKey();
            } else {
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore");
                generator.init(new KeyGenParameterSpec.Builder(aliasName, KeyProperties.PURPOSE_SIGN)
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .build());
                deviceKey = generator.generateKey();
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(deviceKey);
            byte[] digest = mac.doFinal(token.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (Exception error) {
            // Every failure, including Keystore errors, becomes one IllegalStateException with a
            // user-facing message.
            throw new IllegalStateException("Secure recovery storage is unavailable. Restart the app before making another change.");
        }
    }

    /**
     * Creates a 256-bit AES-GCM key without padding on first use. After clear deletes the key, the
     * next save generates a new one.
     */
    private SecretKey key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(alias)) {
            return ((KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null)).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }
}
