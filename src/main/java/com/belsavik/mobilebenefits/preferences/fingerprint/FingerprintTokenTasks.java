package com.belsavik.mobilebenefits.preferences.fingerprint;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.belsavik.mobilebenefits.preferences.LoginPreferences;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * Keeps the IdP's fingerprint token so that only a fingerprint can read it back: the token is
 * encrypted with a new AES key (AES/CBC/PKCS5Padding), and the AES key with the public half of the
 * Android key store's RSA key "IdpFingerprintKey" (OAEP, SHA-256, MGF1 SHA-1), whose private half
 * is usable only after the user authenticates. The three parts go to
 * LoginPreferences.setFingerprintTokens.
 */
public class FingerprintTokenTasks {
    public static final String KEY_ALIAS = "IdpFingerprintKey";
    private static final String KEY_STORE = "AndroidKeyStore";

    public static class FingerprintParams {
        public Activity activity;
        public String fingerprintToken;
    }

    public static class FingerprintResult {
        private final Throwable error;

        FingerprintResult(Throwable error) {
            this.error = error;
        }

        /**
         * Why the token could not be kept; null when it was.
         */
        public Throwable getError() {
            return error;
        }
    }

    public interface FingerprintCallback {
        void onResult(FingerprintResult result);
    }

    /**
     * Encrypts and stores the token on a background thread, then answers on the main thread.
     */
    public static class FingerprintTask {
        private final FingerprintParams params;
        private final FingerprintCallback callback;

        public FingerprintTask(FingerprintParams params, FingerprintCallback callback) {
            this.params = params;
            this.callback = callback;
        }

        public void execute() {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                Throwable error = null;
                try {
                    encryptAndStore(params);
                } catch (GeneralSecurityException | IOException | RuntimeException e) {
                    error = e;
                }
                FingerprintResult result = new FingerprintResult(error);
                mainHandler.post(() -> callback.onResult(result));
            }).start();
        }
    }

    private static void encryptAndStore(FingerprintParams params) throws GeneralSecurityException, IOException {
        SecretKey aesKey = KeyGenerator.getInstance("AES").generateKey();
        Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aesCipher.init(Cipher.ENCRYPT_MODE, aesKey);
        byte[] encryptedToken = aesCipher.doFinal(params.fingerprintToken.getBytes(StandardCharsets.UTF_8));

        Cipher rsaCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        rsaCipher.init(Cipher.ENCRYPT_MODE, getPublicKey(), new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        byte[] encryptedAesKey = rsaCipher.doFinal(aesKey.getEncoded());

        LoginPreferences.getInstance(params.activity).setFingerprintTokens(encryptedToken, encryptedAesKey, aesCipher.getIV());
    }

    /**
     * The key store's public key, made on first use. It is copied out of the key store, whose own
     * key object takes no OAEP parameters.
     */
    private static PublicKey getPublicKey() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        keyStore.load(null);
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEY_STORE);
            generator.initialize(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .setUserAuthenticationRequired(true)
                    .build());
            generator.generateKeyPair();
        }
        PublicKey publicKey = keyStore.getCertificate(KEY_ALIAS).getPublicKey();
        return KeyFactory.getInstance(publicKey.getAlgorithm()).generatePublic(new X509EncodedKeySpec(publicKey.getEncoded()));
    }
}
