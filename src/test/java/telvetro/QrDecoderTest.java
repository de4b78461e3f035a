/*
 * Checks QrDecoder on Data Matrix symbols made by ZXing's DataMatrixWriter. Each symbol is encoded
 * at one pixel per module and decoded, and its text is compared with the input. The first codeword
 * of the raw bytes is checked to confirm the encodation mode. A second test flips modules to show
 * that errors within the symbol's correction capacity are mended and heavier damage raises
 * ChecksumException.
 */
package telvetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ChecksumException;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

import org.junit.Test;

import java.util.EnumMap;
import java.util.Map;

public class QrDecoderTest {

    private static BitMatrix symbol(String text, SymbolShapeHint shape) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // The shape hint forces either a square or a rectangular symbol for the same text.
        hints.put(EncodeHintType.DATA_MATRIX_SHAPE, shape);
        // Size 0 gives one pixel per module and no quiet zone.
        return new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 0, 0, hints);
    }

    @Test
    public void decodesSymbolsOfEachModeAndSize() throws Exception {
        QrDecoder decoder = new QrDecoder();
        assertEquals("Hello, World 2024", decoder.decode(symbol("Hello, World 2024", SymbolShapeHint.FORCE_SQUARE)).getText());
        assertEquals("Hello, World 2024", decoder.decode(symbol("Hello, World 2024", SymbolShapeHint.FORCE_RECTANGLE)).getText());

        // The first data codeword latches: 230 to C40, 231 to Base 256.
        String upper = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        // Text made only of capitals and digits is what makes the encoder choose C40.
        DecoderResult c40 = decoder.decode(symbol(upper, SymbolShapeHint.FORCE_SQUARE));
        assertEquals(230, c40.getRawBytes()[0] & 0xFF);
        assertEquals(upper, c40.getText());
        StringBuilder binary = new StringBuilder();
        // Builds characters 0x80 to 0xF5 in steps of 3, all above ASCII, which makes the encoder
        // choose Base 256.
        for (int i = 0; i < 40; i++) {
            binary.append((char) (0x80 + i * 3));
        }
        DecoderResult base256 = decoder.decode(symbol(binary.toString(), SymbolShapeHint.FORCE_SQUARE));
        assertEquals(231, base256.getRawBytes()[0] & 0xFF);
        assertEquals(binary.toString(), base256.getText());

        // 120x120: six interleaved blocks.
        StringBuilder large = new StringBuilder();
        for (int i = 0; i < 1500; i++) {
            // The characters cycle through lowercase letters in steps of 7 modulo 26. 1500 of them
            // are enough to need the largest square size, as the height assertion confirms.
            large.append((char) ('a' + (i * 7) % 26));
        }
        BitMatrix largest = symbol(large.toString(), SymbolShapeHint.FORCE_SQUARE);
        assertEquals(120, largest.getHeight());
        assertEquals(large.toString(), decoder.decode(largest).getText());
    }

    @Test
    public void correctsDamageWithinCapacityAndFailsBeyond() throws Exception {
        String text = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        BitMatrix bits = symbol(text, SymbolShapeHint.FORCE_SQUARE);
        // 22x22: 20 error correction codewords mend up to 10 wrong codewords.
        assertEquals(22, bits.getHeight());
        BitMatrix fewErrors = bits.clone();
        // Each flipped module spoils at most one codeword, so these three flips leave at most
        // three wrong codewords, well within the ten that can be mended.
        fewErrors.flip(5, 5);
        fewErrors.flip(12, 9);
        fewErrors.flip(17, 16);
        assertEquals(text, new QrDecoder().decode(fewErrors).getText());

        BitMatrix damaged = bits.clone();
        // Flips the 20 x 11 modules at x 1 to 20 and y 1 to 11, about half of the 22 x 22 symbol's
        // inner area, which corrupts far more than ten codewords.
        for (int y = 1; y < 12; y++) {
            for (int x = 1; x < 21; x++) {
                damaged.flip(x, y);
            }
        }
        try {
            new QrDecoder().decode(damaged);
            fail("decoded a symbol damaged beyond correction");
        } catch (ChecksumException expected) {
            // one block could not be corrected
        }
    }
}
