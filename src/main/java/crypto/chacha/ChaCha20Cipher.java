package crypto.chacha;

import java.security.InvalidKeyException;

/**
 * Implementation of the ChaCha20 stream cipher, working on blocks of 64 bytes.
 */
public final class ChaCha20Cipher extends ChaChaCipherBase {

  /**
   * Constructor
   *
   * @param counter the logical counter to assign to the first block
   * @param key 256-bit key to use for the ChaCha20 state
   */
  public ChaCha20Cipher(int counter, final byte[] key) throws InvalidKeyException {
    super(counter, key);
  }

  /**
   * Layout is words 0-3 constants, 4-11 key, 12 block counter and 13-15 nonce. Three nonce words
   * match the 12 bytes from nonceLength.
   */
  @Override
  public final int[] createState(int[] nonceWords, int counter) {
    if (nonceWords.length != 3) {
      throw new IllegalArgumentException(
          String.format(
              "ChaCha20 uses 96-bit nonces, but got a %d-bit nonce", 32 * nonceWords.length));
    }
    int[] state = new int[16];

    // State consists of constant || key || counter || nonce.
    System.arraycopy(/* src= */ ChaChaCore.CONSTANTS, /* srcIndex= */ 0,
                     /* dst= */ state, /* dstIndex= */ 0, ChaChaCore.CONSTANTS.length);
    // this.state is the key held by the base class, not the local block state. 8 words give the
    // 256-bit key.
    System.arraycopy(/* src= */ this.state, /* srcIndex= */0,
                     /* dst= */ state, /* dstIndex= */ ChaChaCore.CONSTANTS.length, 8);
    state[12] = counter;
    System.arraycopy(/* src= */ nonceWords, /* srcIndex= */0, /* dst= */ state, /* dstIndex= */ 13,
                     nonceWords.length);
    return state;
  }

  @Override
  public final int nonceLength() {
    return 12;
  }
}
