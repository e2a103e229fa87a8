package crypto.chacha;

import java.security.InvalidKeyException;
import java.util.Arrays;

/**
 * Implementation of the XChaCha20 stream cipher, working on blocks of 64 bytes.
 *
 * <p>XChaCha20 is a variant of ChaCha20 that uses a 192-bit nonce, rather than a 96-bit nonce.
 */
public final class XChaCha20Cipher extends ChaChaCipherBase {

  public XChaCha20Cipher(int counter, final byte[] key) throws InvalidKeyException {
    super(counter, key);
  }

  @Override
  public final int nonceLength() {
    return 24;
  }

  @Override
  public final int[] createState(int[] nonceWords, int counter) {
    if (nonceWords.length != 6) {
      throw new IllegalArgumentException(
          String.format(
              "XChaCha20 uses 192-bit nonces, but got a %d-bit nonce", 32 * nonceWords.length));
    }

    int[] state = new int[16];

    // Set up state consisting of constant || key || nonceWords[0:4]
    System.arraycopy(/* src= */ ChaChaCore.CONSTANTS, /* srcInt= */ 0,
                     /* dst= */ state, /* dstInt= */ 0, ChaChaCore.CONSTANTS.length);
    System.arraycopy(/* src= */ this.state, /* srcInt= */ 0,
                     /* dst= */ state, /* dstInt= */ ChaChaCore.CONSTANTS.length, 8);
    // The first 16 nonce bytes fill words 12-15. No counter goes into this first state.
    System.arraycopy(/* src= */ nonceWords, /* srcInt= */ 0,
                     /* dst= */ state, /* dstInt= */ 12, /* length= */ 4);

    // Permute the state.
    ChaChaCore.permute(state);

    // The subkey is words 0-3 followed by words 12-15 of the permuted state.
    state[4] = state[12];
    // Unlike keystreamBlock, no initial state is added back after this permute. Moving words 12-15
    // into 4-7 lets copyOf take the subkey as one 8-word run.
    state[5] = state[13];
    state[6] = state[14];
    state[7] = state[15];
    int[] subKey = Arrays.copyOf(state, 8);

    // Now set up a new state for ChaCha with a 96-bit nonce where [0, 0, 0, 0] || nonce[16:24]
    int[] newState = new int[16];
    // Begin with same constants.
    System.arraycopy(/* src= */ ChaChaCore.CONSTANTS, /* srcInt= */ 0,
                     /* dst= */ newState, /* dstInt= */ 0, ChaChaCore.CONSTANTS.length);
    // Copy the subkey.
    System.arraycopy(/* src= */ subKey, /* srcInt= */ 0,
                     /* dst= */ newState, /* dstInt= */ ChaChaCore.CONSTANTS.length, 8);

    // Next 8 bytes of new state uses the counter, then 8 bytes from the end of the new nonce.
    newState[12] = counter;
    // Word 13 is zero, so the inner 96-bit nonce is four zero bytes followed by the last 8 nonce
    // bytes (words 4-5).
    newState[13] = 0;
    newState[14] = nonceWords[4];
    newState[15] = nonceWords[5];

    // Nonce words 0-3 reach the returned state only through the subkey. The counter sits in word
    // 12 as in ChaCha20.
    return newState;
  }
}
