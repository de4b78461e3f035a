/*
 * Splits a symbol's interleaved codeword stream into its error-correction blocks. getDataBlocks
 * creates one block per count of each ECB entry, each sized as its data codewords plus the
 * version's error-correction codeword count. It then deals the raw bytes out round-robin, data
 * bytes first and error-correction bytes after, with a distinct order when the version number is
 * 24. The raw array must be consumed exactly, or an IllegalArgumentException is thrown.
 */
package telvetro;

final class DataBlock {

    /**
     * Data codewords come first, then error-correction codewords; numDataCodewords marks the
     * split.
     */
    private final byte[] codewords;
    private final int numDataCodewords;

    private DataBlock(int numDataCodewords, byte[] codewords) {
        this.numDataCodewords = numDataCodewords;
        this.codewords = codewords;
    }

    static DataBlock[] getDataBlocks(byte[] rawCodewords, Version version) {
        Version.ECBlocks ecBlocks = version.getECBlocks();

        // Now establish DataBlocks of the appropriate size and number of data codewords
        Version.ECB[] ecBlockArray = ecBlocks.getBlocks();
        int totalBlocks = 0;
        for (Version.ECB ecBlock : ecBlockArray) {
            totalBlocks += ecBlock.getCount();
        }
        DataBlock[] result = new DataBlock[totalBlocks];
        int numResultBlocks = 0;
        for (Version.ECB ecBlock : ecBlockArray) {
            for (int i = 0; i < ecBlock.getCount(); i++) {
                int numDataCodewords = ecBlock.getDataCodewords();

                int numBlockCodewords = ecBlocks.getECCodewords() + numDataCodewords;
                result[numResultBlocks++] = new DataBlock(numDataCodewords, new byte[numBlockCodewords]);
            }
        }

        // The length of result[0] serves as the short-block size here and as maxLen below.
        int shorterBlocksTotalCodewords = result[0].codewords.length;

        int shorterBlocksNumDataCodewords = shorterBlocksTotalCodewords - ecBlocks.getECCodewords();
        int rawCodewordsOffset = 0;
        boolean version24 = version.getVersionNumber() == 24;
        for (int i = 0; i < shorterBlocksNumDataCodewords - 1; i++) {
            for (int j = 0; j < numResultBlocks; j++) {
                result[j].codewords[i] = rawCodewords[rawCodewordsOffset++];
            }
        }
        // In version 24 only the first 8 blocks receive a byte at the last short data index. The
        // other blocks then write their error-correction bytes one index earlier. For example,
        // with 10 blocks, each error-correction round starts at block 8, then 9, then wraps to 0
        // through 7.
        int stopI = version24 ? 8 : numResultBlocks;
        for (int i = 0; i < stopI; i++) {
            result[i].codewords[shorterBlocksNumDataCodewords - 1] = rawCodewords[rawCodewordsOffset++];
        }

        int maxLen = result[0].codewords.length;
        for (int i = shorterBlocksNumDataCodewords; i < maxLen; i++) {
            for (int j = 0; j < numResultBlocks; j++) {
                int realBlock = version24 ? ((j + 8) % numResultBlocks) : j;
                int jOffset = version24 ? (realBlock > 7 ? i - 1 : i) : i;
                result[realBlock].codewords[jOffset] = rawCodewords[rawCodewordsOffset++];
            }
        }

        // Every raw byte must be used; a stream longer than the version's layout fails here.
        if (rawCodewordsOffset != rawCodewords.length) {
            throw new IllegalArgumentException();
        }

        return result;
    }

    byte[] getCodewords() {
        return codewords;
    }

    int getNumDataCodewords() {
        return numDataCodewords;
    }
}
