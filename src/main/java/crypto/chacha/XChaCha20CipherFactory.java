/*
 * Supplies XChaCha20Cipher objects to ChaChaCipherFactory. The constructor passes the input key
 * material to the base class, and newCipher builds a 24-byte-nonce cipher from a starting block
 * counter and a 32-byte key.
 */
package crypto.chacha;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

/**
 * A {@link ChaChaCipherFactory} that creates {@link XChaCha20Cipher} instances.
 */
public final class XChaCha20CipherFactory extends ChaChaCipherFactory {

  public XChaCha20CipherFactory(final byte[] ikm) throws GeneralSecurityException {
    super(ikm);
  }

  @Override
  public final ChaChaCipherBase newCipher(int counter, final byte[] keySequence) throws InvalidKeyException {
    // ChaChaCipherBase throws InvalidKeyException unless keySequence is exactly 32 bytes.
    return new XChaCha20Cipher(counter, keySequence);
  }
}
