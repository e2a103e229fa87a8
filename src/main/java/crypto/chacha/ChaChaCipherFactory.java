package crypto.chacha;

import com.google.crypto.tink.config.internal.TinkFipsUtil;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

/**
 * Base of the ChaCha20-Poly1305 cipher factories: a cipher for the payload uses block counter 1,
 * the one whose first block gives the Poly1305 key counter 0.
 */
public abstract class ChaChaCipherFactory {

  public ChaChaCipherFactory(final byte[] key) throws GeneralSecurityException {
    // ChaCha20 is not a FIPS algorithm, so it is refused when only FIPS algorithms are allowed.
    if (!TinkFipsUtil.AlgorithmFipsCompatibility.ALGORITHM_NOT_FIPS.isCompatible()) {
      throw new GeneralSecurityException("Can not use ChaCha20Poly1305 in FIPS-mode.");
    }
  }

  /** Makes a cipher whose first block uses the given counter; the key must be 32 bytes. */
  public abstract ChaChaCipherBase newCipher(int counter, final byte[] key)
      throws InvalidKeyException;
}
