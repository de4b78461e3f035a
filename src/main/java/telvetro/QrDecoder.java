package telvetro;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

/**
 * Reads codewords, splits them into blocks, corrects each block with Reed-Solomon, and
 * de-interleaves the data bytes before parsing.
 */
public final class QrDecoder {

    private final ReedSolomonDecoder rsDecoder;

    public QrDecoder() {
        rsDecoder = new ReedSolomonDecoder(GenericGF.DATA_MATRIX_FIELD_256);
    }

    private void correctErrors(byte[] codewordBytes, int numDataCodewords) throws ChecksumException {
        int numCodewords = codewordBytes.length;
        // First read into an array of ints
        int[] codewordsInts = new int[numCodewords];
        for (int i = 0; i < numCodewords; i++) {
            // The mask gives 0 to 255; a plain widening would make bytes above 127 negative.
            codewordsInts[i] = codewordBytes[i] & 0xFF;
        }
        int numECCodewords = codewordBytes.length - numDataCodewords;
        try {
            rsDecoder.decode(codewordsInts, numECCodewords);
        } catch (ReedSolomonException ignored) {
            // One uncorrectable block fails the whole decode as a checksum error.
            throw ChecksumException.getChecksumInstance();
        }
        // Copy back into array of bytes -- only need to worry about the bytes that were data
        // We don't care about errors in the error-correction codewords
        for (int i = 0; i < numDataCodewords; i++) {
            codewordBytes[i] = (byte) codewordsInts[i];
        }
    }


    public DecoderResult decode(BitMatrix bits)
            throws FormatException, ChecksumException {
        // Construct a parser and read version
        BitMatrixParser parser = new BitMatrixParser(bits);
        Version version = parser.getVersion();

        // Read codewords
        byte[] codewords = parser.readCodewords();
        // Separate into data blocks
        DataBlock[] dataBlocks = DataBlock.getDataBlocks(codewords, version);


        int totalBytes = 0;
        for (DataBlock dataBlock : dataBlocks) {
            totalBytes += dataBlock.getNumDataCodewords();
        }
        byte[] resultBytes = new byte[totalBytes];
        int dataBlocksCount = dataBlocks.length;

        // Data codewords of the blocks are interleaved in the result
        for (int j = 0; j < dataBlocksCount; j++) {
            DataBlock dataBlock = dataBlocks[j];
            byte[] codewordBytes = dataBlock.getCodewords();
            int numDataCodewords = dataBlock.getNumDataCodewords();
            // Correction works in place before copying, so only corrected data reaches the result.
            correctErrors(codewordBytes, numDataCodewords);
            for (int i = 0; i < numDataCodewords; i++) {
                // Byte i of block j goes to i*blockCount+j. With 3 blocks, byte 2 of block 1 lands
                // at index 7.
                resultBytes[i * dataBlocksCount + j] = codewordBytes[i];
            }
        }

        return BitStreamParser.decode(resultBytes);
    }
}
