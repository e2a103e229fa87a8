package crypto.chacha;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * ChaCha20 building blocks (RFC 8439) used by the ciphers of this package: the four constant
 * words, little-endian word decoding and the 20-round permutation.
 */
final class ChaChaCore {

  /** "expand 32-byte k" as four little-endian words. */
  static final int[] CONSTANTS = {0x61707865, 0x3320646e, 0x79622d32, 0x6b206574};

  private ChaChaCore() {}

  /** Reads the bytes as little-endian 32-bit words; the length must be a multiple of 4. */
  static int[] bytesToWords(final byte[] input) {
    IntBuffer words = ByteBuffer.wrap(input).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
    int[] result = new int[words.remaining()];
    words.get(result);
    return result;
  }

  /** Applies the 20 ChaCha rounds (10 column + diagonal double rounds) to the 16 words in place. */
  static void permute(final int[] state) {
    for (int i = 0; i < 10; i++) {
      quarterRound(state, 0, 4, 8, 12);
      quarterRound(state, 1, 5, 9, 13);
      quarterRound(state, 2, 6, 10, 14);
      quarterRound(state, 3, 7, 11, 15);
      quarterRound(state, 0, 5, 10, 15);
      quarterRound(state, 1, 6, 11, 12);
      quarterRound(state, 2, 7, 8, 13);
      quarterRound(state, 3, 4, 9, 14);
    }
  }

  private static void quarterRound(int[] x, int a, int b, int c, int d) {
    x[a] += x[b];
    x[d] = Integer.rotateLeft(x[d] ^ x[a], 16);
    x[c] += x[d];
    x[b] = Integer.rotateLeft(x[b] ^ x[c], 12);
    x[a] += x[b];
    x[d] = Integer.rotateLeft(x[d] ^ x[a], 8);
    x[c] += x[d];
    x[b] = Integer.rotateLeft(x[b] ^ x[c], 7);
  }
}
