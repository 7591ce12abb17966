package com.belsavik.mobilebenefits.dialog;

import android.app.Dialog;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belsavik.mobilebenefits.pfa.R;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

/**
 * Asks for a finger while it is shown. A recognised finger closes it and hands the authenticated
 * cipher to the callback; a finger that is not recognised only says so, and cancel closes it with
 * nothing done. The callback can't be saved, so the caller sets it on each new prompt.
 */
public class FingerprintPromptFragment extends DialogFragment {

    public interface CipherAuthCallback {
        void onCipherAuthenticated(Cipher cipher);
    }

    private CipherAuthCallback callback;
    private CancellationSignal cancellationSignal;

    public void setCallback(CipherAuthCallback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated (after a rotation, say), the prompt has lost its callback: it closes.
        if (callback == null)
            dismissAllowingStateLoss();
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.fingerprint_prompttitle)
                .setMessage(R.string.fingerprint_promptmessage)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (callback == null)
            return;
        cancellationSignal = new CancellationSignal();
        FingerprintManager manager = requireContext().getSystemService(FingerprintManager.class);
        manager.authenticate(new FingerprintManager.CryptoObject(createCipher()), cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                dismiss();
                callback.onCipherAuthenticated(result.getCryptoObject().getCipher());
            }

            @Override
            public void onAuthenticationFailed() {
                ((AlertDialog) getDialog()).setMessage(getString(R.string.fingerprint_notrecognized));
            }
        }, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops listening while the prompt is away; onResume asks again.
        if (cancellationSignal != null)
            cancellationSignal.cancel();
    }

    /**
     * An AES cipher set to encrypt with a new key made in software.
     */
    private static Cipher createCipher() {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(256);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keyGenerator.generateKey());
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
