/*
 * Reads the app's own signing certificates through PackageManager and returns one SHA-256
 * fingerprint string per certificate. On Android P and later it requests GET_SIGNING_CERTIFICATES
 * and reads SigningInfo; older releases read the GET_SIGNATURES array. Each certificate's encoded
 * bytes are digested and turned into text by ArrayText.joinToText with an empty separator and a
 * CaseFunction(2). A null SigningInfo or a null signature array gives an empty list rather than an
 * exception, but a missing package or SHA-256 provider is thrown to the caller.
 */
package app.channels;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import collections.ArrayText;
import kotlin.collections.CollectionsKt;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import transforms.CaseFunction;

/** Utilidad para extraer la huella SHA-256 del certificado de firma de la app. */
public final class AppSignatures {

    /** Devuelve las huellas SHA-256 de los certificados de firma, como texto. */
    public static List getSigningCertificateHashes(Context context)
            throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        PackageManager pm = context.getPackageManager();
        Signature[] sigs;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            android.content.pm.PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES);
            android.content.pm.SigningInfo signingInfo = packageInfo.signingInfo;
            if (signingInfo == null)
                return CollectionsKt.emptyList();
            // With several signers, only the current APK signers are hashed. With a single signer,
            // the certificate history is used, so a rotated key yields one fingerprint per past
            // and present certificate.
            sigs = signingInfo.hasMultipleSigners()
                    ? signingInfo.getApkContentsSigners()
                    : signingInfo.getSigningCertificateHistory();
        } else {
            android.content.pm.PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            sigs = packageInfo.signatures;
        }
        if (sigs != null) {
            // One MessageDigest is shared across the loop. digest() resets it after each call, so
            // each fingerprint covers only its own certificate.
            final MessageDigest sha = MessageDigest.getInstance("SHA-256");
            final List<String> signatures = new ArrayList<>(sigs.length);
            for (final Signature sig : sigs) {
                signatures.add(
                        ArrayText.joinToText(sha.digest(sig.toByteArray()), /* sep= */ "",
                                new CaseFunction(2), 30));
            }
            return signatures;
        }
        return CollectionsKt.emptyList();
    }
}
