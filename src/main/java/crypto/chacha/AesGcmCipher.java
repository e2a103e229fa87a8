package crypto.chacha;

import android.os.Build;

import com.google.crypto.tink.config.internal.TinkFipsUtil;
import com.google.crypto.tink.subtle.EngineFactory;
import com.google.crypto.tink.subtle.Validators;

import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Holds an AES key and a per-thread AES/GCM cipher instance. */
public final class AesGcmCipher {

  /**
   * Cipher objects keep per-operation state and are not safe to share between threads, so each
   * thread lazily gets its own instance.
   */
  public static final ThreadLocal<Cipher> cipherInstance =
      new ThreadLocal<Cipher>() {
        @Override
        public final Cipher initialValue() {
          try {
            return (Cipher) EngineFactory.CIPHER.getInstance("AES/GCM/NoPadding");
          } catch (GeneralSecurityException ex) {
            // A missing provider or transformation becomes an unchecked error on the first get()
            // in that thread.
            throw new IllegalStateException(ex);
          }
        }
      };

  public final SecretKeySpec keySpec;
  public final boolean isBoringCrypto;

  /** Creates a AesGcmCipher object using a key. */
  public AesGcmCipher(final byte[] key) throws GeneralSecurityException {
    // First test whether BoringCrypto is available when in FIPS-mode.
    if (!TinkFipsUtil.AlgorithmFipsCompatibility.ALGORITHM_REQUIRES_BORINGCRYPTO.isCompatible()) {
      // The constructor fails before the key is looked at when the FIPS compatibility check
      // rejects the algorithm.
      throw new GeneralSecurityException(
          "Can not use AES-GCM in FIPS-mode, as BoringCrypto module is not available.");
    }
    // Validates the AES key size.
    Validators.validateAesKeySize(key.length);
    keySpec = new SecretKeySpec(key, "AES");
    isBoringCrypto = true;
  }

  /** Builds the parameter spec for the whole given IV. */
  public static AlgorithmParameterSpec paramsForIv(byte[] iv) {
    int length = iv.length;
    int apiLevel = Build.VERSION.SDK_INT;
    Integer androidLevel;
    // Outside the Android runtime androidLevel stays null, so only Android builds can take the
    // legacy branch.
    if (!Objects.equals(System.getProperty("java.vendor"), "The Android Project")) {
      androidLevel = null;
    } else {
      androidLevel = Build.VERSION.SDK_INT;
    }
    // Android API 19 and older gets a plain IvParameterSpec.
    if (androidLevel != null && androidLevel.intValue() <= 19) {
      return new IvParameterSpec(iv, 0, length);
    }
    // 128 is the GCM tag length in bits. The whole IV is used, so a 12-byte IV gives offset 0 and
    // length 12.
    return new GCMParameterSpec(128, iv, 0, length);
  }
}
