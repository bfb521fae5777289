/*
 * Stores string values encrypted with an AES-256 GCM key held in the Android Keystore, keeping the
 * ciphertext in a private shared-preferences file. set encrypts or removes an entry and get reads
 * and decrypts it. Both obtain the key through key(), which creates it on first use.
 */
package com.norvero.go.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

@CapacitorPlugin(name = "MdSecure")
public class MdSecurePlugin extends Plugin {
    /**
     * Changing PREFS or ALIAS would orphan existing entries: the first loses the stored text, the
     * second the key needed to decrypt it.
     */
    private static final String PREFS = "mdgo_secure";
    private static final String ALIAS = "mdgo_secure_v1";

    /**
     * Loads the keystore and returns the key under ALIAS if present. Otherwise it generates that
     * key once, limited to encrypt and decrypt, GCM mode, no padding and 256 bits.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) {
            return ((KeyStore.SecretKeyEntry) store.getEntry(ALIAS, null)).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return generator.generateKey();
    }

    // الصيغة المخزنة: base64(iv) + "." + base64(ciphertext)
    private String encrypt(String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher generates a fresh one for each encryption, which must be
        // read back and stored alongside the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(iv, Base64.NO_WRAP) + "." + Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    private String decrypt(String value) throws Exception {
        // Limit 2 splits at the first dot only. A value without a dot leaves no second part and
        // throws, which get reports as secure_read_failed.
        String[] parts = value.split("\\.", 2);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // 128 is the GCM tag length in bits; a wrong key or altered ciphertext makes doFinal throw
        // rather than return wrong text.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @PluginMethod
    public void set(PluginCall call) {
        String key = call.getString("key");
        if (key == null) { call.reject("key required"); return; }
        // An explicit JSON null or an absent value becomes null and deletes the entry instead of
        // storing anything. Example: key token with value null removes token.
        String value = call.getData().isNull("value") ? null : call.getString("value");
        try {
            SharedPreferences.Editor editor = prefs().edit();
            if (value == null) editor.remove(key); else editor.putString(key, encrypt(value));
            editor.apply();
            call.resolve();
        } catch (Exception error) {
            call.reject("secure_write_failed", error);
        }
    }

    @PluginMethod
    public void get(PluginCall call) {
        String key = call.getString("key");
        if (key == null) { call.reject("key required"); return; }
        try {
            String value = prefs().getString(key, null);
            JSObject out = new JSObject();
            // A missing entry resolves as value null; only an entry that exists is decrypted.
            out.put("value", value == null ? JSONObject.NULL : decrypt(value));
            call.resolve(out);
        } catch (Exception error) {
            call.reject("secure_read_failed", error);
        }
    }
}
