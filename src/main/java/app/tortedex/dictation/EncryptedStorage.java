/*
 * Encrypts and decrypts byte arrays with AES-GCM under a named Android Keystore key, binding each
 * result to a caller-given associated-data string. seal creates the key on first use and returns
 * the IV followed by the ciphertext, while open expects that layout with the same alias and
 * associated data, and fails if either differs or any byte was altered.
 */
package app.tortedex.dictation;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class EncryptedStorage {
    /**
     * Length of the IV stored at the front of each sealed payload.
     */
    private static final int IV_BYTES = 12;

    private EncryptedStorage() {
    }

    static byte[] seal(String alias, String aad, byte[] plain)
            throws GeneralSecurityException, IOException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the Keystore cipher picks a fresh one for each seal; its length is
        // checked below.
        cipher.init(Cipher.ENCRYPT_MODE, key(alias, true));
        cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        byte[] iv = cipher.getIV();
        if (iv.length != IV_BYTES) throw new GeneralSecurityException("Invalid IV");
        byte[] encrypted = cipher.doFinal(plain);
        byte[] output = Arrays.copyOf(iv, iv.length + encrypted.length);
        System.arraycopy(encrypted, 0, output, iv.length, encrypted.length);
        return output;
    }

    static byte[] open(String alias, String aad, byte[] encoded)
            throws GeneralSecurityException, IOException {
        // A payload must hold more than the IV; a wrong key, wrong associated data or altered byte
        // makes doFinal throw.
        if (encoded.length <= IV_BYTES) {
            throw new GeneralSecurityException("Invalid payload");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
                Cipher.DECRYPT_MODE,
                key(alias, false),
                new GCMParameterSpec(128, encoded, 0, IV_BYTES));
        cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        return cipher.doFinal(encoded, IV_BYTES, encoded.length - IV_BYTES);
    }

    /**
     * Synchronized so concurrent first seals cannot both generate the key; open never creates one,
     * so opening before any seal fails with Missing encryption key.
     */
    private static synchronized SecretKey key(String alias, boolean create)
            throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        SecretKey key = (SecretKey) keyStore.getKey(alias, null);
        if (key != null || !create) {
            if (key == null) throw new GeneralSecurityException("Missing encryption key");
            return key;
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }
}
