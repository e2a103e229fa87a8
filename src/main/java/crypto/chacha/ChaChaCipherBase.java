package crypto.chacha;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

import com.google.crypto.tink.subtle.Bytes;

/** ChaCha cipher that can incrementally process input of an arbitrary length. */
public abstract class ChaChaCipherBase {

  /** ChaCha key as int[] */
  public final int[] state;
  /** Starting block counter */
  public final int counter;

  /**
   * The key must be exactly 32 bytes. Subclasses copy its first 8 words into every block state.
   */
  public ChaChaCipherBase(int counter, final byte[] keySequence) throws InvalidKeyException {
    if (keySequence.length != 32) {
      throw new InvalidKeyException("The key length in bytes must be 32.");
    }
    this.state = ChaChaCore.bytesToWords(keySequence);
    this.counter = counter;
  }

  /** @return The length of the nonce. */
  public abstract int nonceLength();

  /** Initializes the ChaCha state. */
  public abstract int[] createState(int[] nonceWords, int counter);

  /**
   * Builds the 64-byte keystream block for one counter value. It permutes a copy, adds the
   * untouched initial state word by word, then writes the 16 words little-endian.
   */
  public final ByteBuffer keystreamBlock(int blockCounter, final byte[] nonce) {
    int[] initialState = createState(ChaChaCore.bytesToWords(nonce), blockCounter);
    // The clone keeps the initial state intact for the addition after permute.
    int[] state = initialState.clone();
    ChaChaCore.permute(state);
    for (int i = 0; i < initialState.length; i++) {
      state[i] += initialState[i];
    }
    ByteBuffer keyBlock = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
    keyBlock.asIntBuffer().put(state, /* offset= */ 0, 16);
    return keyBlock;
  }

  /** Performs the stream XOR operation and stores the result into the output buffer. */
  public final void xorStream(final byte[] nonce, ByteBuffer output, ByteBuffer input)
      throws GeneralSecurityException {
    // The length is checked before any output is written.
    if (nonce.length != this.nonceLength()) {
      throw new GeneralSecurityException(
          "The nonce length (in bytes) must be " + this.nonceLength());
    }

    /* Input buffer blockwise and output XOR onto buffer. */
    int inputBytes = input.remaining();
    // The loop runs one extra pass for the tail. 130 bytes gives blockCount 2: full blocks at
    // counter and counter+1, then 2 bytes from counter+2. A multiple of 64 ends with a 0-byte
    // pass.
    int blockCount = inputBytes / 64;
    for (int i = 0; i <= blockCount; i++) {
      ByteBuffer block = keystreamBlock(counter + i, nonce);
      if (i == blockCount) {
        Bytes.xor(output, input, block, inputBytes % 64);
      } else {
        Bytes.xor(output, input, block, 64);
      }
    }
  }
}
