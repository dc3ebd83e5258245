/*
 * Reads the signing certificates of this package through the wrapped context's PackageManager and
 * turns each into an SMS Retriever hash.
 */
package ru.quavinia.android.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Computes the 11-character app hash that SMS Retriever messages end with: the SHA-256 of
 * "package signature", its first 9 bytes in base64.
 */
public class AppSignatureHelper extends ContextWrapper {

    public AppSignatureHelper(Context context) {
        super(context);
    }

    /** One hash for each signing certificate of the package. */
    public ArrayList<String> getAppSignatures() {
        ArrayList<String> appCodes = new ArrayList<>();
        try {
            // If the package lookup or SHA-256 fails, the loop stops and the hashes already added
            // are returned, possibly none.
            Signature[] signatures = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            for (Signature signature : signatures) {
                String appInfo = getPackageName() + " " + signature.toCharsString();
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(appInfo.getBytes(StandardCharsets.UTF_8));
                // Nine bytes are 72 bits, which encode to 12 base64 characters without padding (9
                // / 3 × 4), and substring keeps the first 11.
                String hash = Base64.encodeToString(Arrays.copyOfRange(digest, 0, 9), Base64.NO_PADDING | Base64.NO_WRAP);
                appCodes.add(hash.substring(0, 11));
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            // The error is only logged, so the caller gets a list that is shorter or empty instead
            // of an exception.
            Log.e("AppSignatureHelper", "Unable to get app hash", e);
        }
        return appCodes;
    }
}
