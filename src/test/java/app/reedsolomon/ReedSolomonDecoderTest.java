package app.reedsolomon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.zxing.ChecksumException;

import org.junit.Test;

public class ReedSolomonDecoderTest {

    private static final int P = 929;

    /**
     * A PDF417 codeword block: the data followed by k EC codewords, so that the whole block,
     * read as a polynomial, is a multiple of g(x) = (x - 3)(x - 3^2)...(x - 3^k) mod 929.
     */
    private static int[] encode(int[] data, int k) {
        int[] g = {1};
        int root = 1;
        for (int i = 1; i <= k; i++) {
            root = root * 3 % P;
            int[] next = new int[g.length + 1];
            for (int j = 0; j < g.length; j++) {
                next[j] = (next[j] + g[j]) % P;
                next[j + 1] = (next[j + 1] + (P - root) * g[j]) % P;
            }
            g = next;
        }
        int[] block = new int[data.length + k];
        System.arraycopy(data, 0, block, 0, data.length);
        int[] rest = block.clone();
        for (int i = 0; i < data.length; i++) {
            int factor = rest[i];
            for (int j = 0; j < g.length; j++) {
                rest[i + j] = (rest[i + j] + (P - factor) * g[j]) % P;
            }
        }
        for (int i = data.length; i < block.length; i++) {
            block[i] = (P - rest[i]) % P;
        }
        return block;
    }

    @Test
    public void correctsUpToHalfTheEcCodewordsAndFailsBeyond() throws Exception {
        // Length descriptor 6, then text-compaction codewords; EC level 2 gives 8 EC codewords.
        int[] block = encode(new int[]{6, 453, 178, 121, 239, 900}, 8);
        ReedSolomonDecoder decoder = new ReedSolomonDecoder();
        assertEquals(0, decoder.decode(block.clone(), 8, null));

        int[] received = block.clone();
        received[0] = 100;
        received[3] = 0;
        received[7] = 928;
        received[13] = 5;
        assertEquals(4, decoder.decode(received, 8, null));
        assertArrayEquals(block, received);

        int[] tooMany = block.clone();
        for (int i = 0; i < 5; i++) {
            tooMany[i * 3] = (tooMany[i * 3] + 17 * (i + 1)) % P;
        }
        try {
            decoder.decode(tooMany, 8, null);
            fail("corrected five errors with eight EC codewords");
        } catch (ChecksumException expected) {
            // beyond capacity
        }

        // five errors, (x - 3^5)(x - 3^6)(x - 3^7)(x - 3^8) added to the tail: the syndrome
        // polynomial is nonzero but of degree 3, so the error locator stays constant
        int[] lowSyndromes = block.clone();
        int[] errors = {1, 499, 129, 376, 198};
        for (int i = 0; i < errors.length; i++) {
            lowSyndromes[9 + i] = (lowSyndromes[9 + i] + errors[i]) % P;
        }
        try {
            decoder.decode(lowSyndromes, 8, null);
            fail("decoded with a constant error locator");
        } catch (ChecksumException expected) {
            // beyond capacity
        }
    }
}
