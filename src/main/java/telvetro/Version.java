package telvetro;

import com.google.zxing.FormatException;

/**
 * One ECC 200 symbol size of ISO/IEC 16022 (table 7): 24 square sizes, numbered 1 to 24 from
 * 10x10 up to 144x144, then the 6 rectangular ones as 25 to 30. Each knows its module counts,
 * the size of one data region (without its finder/timing frame) and how its codewords are split
 * into Reed-Solomon blocks.
 */
final class Version {

    private static final Version[] SIZES = {
            // rows, cols, region rows, region cols, EC per block, blocks of (count, data each)
            new Version(1, 10, 10, 8, 8, new ECBlocks(5, new ECB(1, 3))),
            new Version(2, 12, 12, 10, 10, new ECBlocks(7, new ECB(1, 5))),
            new Version(3, 14, 14, 12, 12, new ECBlocks(10, new ECB(1, 8))),
            new Version(4, 16, 16, 14, 14, new ECBlocks(12, new ECB(1, 12))),
            new Version(5, 18, 18, 16, 16, new ECBlocks(14, new ECB(1, 18))),
            new Version(6, 20, 20, 18, 18, new ECBlocks(18, new ECB(1, 22))),
            new Version(7, 22, 22, 20, 20, new ECBlocks(20, new ECB(1, 30))),
            new Version(8, 24, 24, 22, 22, new ECBlocks(24, new ECB(1, 36))),
            new Version(9, 26, 26, 24, 24, new ECBlocks(28, new ECB(1, 44))),
            new Version(10, 32, 32, 14, 14, new ECBlocks(36, new ECB(1, 62))),
            new Version(11, 36, 36, 16, 16, new ECBlocks(42, new ECB(1, 86))),
            new Version(12, 40, 40, 18, 18, new ECBlocks(48, new ECB(1, 114))),
            new Version(13, 44, 44, 20, 20, new ECBlocks(56, new ECB(1, 144))),
            new Version(14, 48, 48, 22, 22, new ECBlocks(68, new ECB(1, 174))),
            new Version(15, 52, 52, 24, 24, new ECBlocks(42, new ECB(2, 102))),
            new Version(16, 64, 64, 14, 14, new ECBlocks(56, new ECB(2, 140))),
            new Version(17, 72, 72, 16, 16, new ECBlocks(36, new ECB(4, 92))),
            new Version(18, 80, 80, 18, 18, new ECBlocks(48, new ECB(4, 114))),
            new Version(19, 88, 88, 20, 20, new ECBlocks(56, new ECB(4, 144))),
            new Version(20, 96, 96, 22, 22, new ECBlocks(68, new ECB(4, 174))),
            new Version(21, 104, 104, 24, 24, new ECBlocks(56, new ECB(6, 136))),
            new Version(22, 120, 120, 18, 18, new ECBlocks(68, new ECB(6, 175))),
            new Version(23, 132, 132, 20, 20, new ECBlocks(62, new ECB(8, 163))),
            // The largest size has 8 blocks of 156 data codewords and 2 of 155.
            new Version(24, 144, 144, 22, 22, new ECBlocks(62, new ECB(8, 156), new ECB(2, 155))),
            new Version(25, 8, 18, 6, 16, new ECBlocks(7, new ECB(1, 5))),
            new Version(26, 8, 32, 6, 14, new ECBlocks(11, new ECB(1, 10))),
            new Version(27, 12, 26, 10, 24, new ECBlocks(14, new ECB(1, 16))),
            new Version(28, 12, 36, 10, 16, new ECBlocks(18, new ECB(1, 22))),
            new Version(29, 16, 36, 14, 16, new ECBlocks(24, new ECB(1, 32))),
            new Version(30, 16, 48, 14, 22, new ECBlocks(28, new ECB(1, 49))),
    };

    private final int versionNumber;
    private final int symbolSizeRows;
    private final int symbolSizeColumns;
    private final int dataRegionSizeRows;
    private final int dataRegionSizeColumns;
    private final ECBlocks ecBlocks;
    private final int totalCodewords;

    private Version(int versionNumber, int symbolSizeRows, int symbolSizeColumns,
                    int dataRegionSizeRows, int dataRegionSizeColumns, ECBlocks ecBlocks) {
        this.versionNumber = versionNumber;
        this.symbolSizeRows = symbolSizeRows;
        this.symbolSizeColumns = symbolSizeColumns;
        this.dataRegionSizeRows = dataRegionSizeRows;
        this.dataRegionSizeColumns = dataRegionSizeColumns;
        this.ecBlocks = ecBlocks;
        int total = 0;
        for (ECB block : ecBlocks.getBlocks()) {
            total += block.getCount() * (block.getDataCodewords() + ecBlocks.getECCodewords());
        }
        this.totalCodewords = total;
    }

    int getVersionNumber() {
        return versionNumber;
    }

    int getSymbolSizeRows() {
        return symbolSizeRows;
    }

    int getSymbolSizeColumns() {
        return symbolSizeColumns;
    }

    int getDataRegionSizeRows() {
        return dataRegionSizeRows;
    }

    int getDataRegionSizeColumns() {
        return dataRegionSizeColumns;
    }

    int getTotalCodewords() {
        return totalCodewords;
    }

    ECBlocks getECBlocks() {
        return ecBlocks;
    }

    /**
     * The size whose module rows and columns are exactly these; anything else is not an ECC 200
     * symbol.
     */
    static Version getVersionForDimensions(int numRows, int numColumns) throws FormatException {
        for (Version version : SIZES) {
            if (version.symbolSizeRows == numRows && version.symbolSizeColumns == numColumns) {
                return version;
            }
        }
        throw FormatException.getFormatInstance();
    }

    /**
     * The error correction codewords of every block of a size (the same count for each block)
     * and the groups of blocks sharing a data length.
     */
    static final class ECBlocks {
        private final int ecCodewords;
        private final ECB[] blocks;

        private ECBlocks(int ecCodewords, ECB... blocks) {
            this.ecCodewords = ecCodewords;
            this.blocks = blocks;
        }

        int getECCodewords() {
            return ecCodewords;
        }

        ECB[] getBlocks() {
            return blocks;
        }
    }

    /**
     * A number of blocks that carry the same number of data codewords.
     */
    static final class ECB {
        private final int count;
        private final int dataCodewords;

        private ECB(int count, int dataCodewords) {
            this.count = count;
            this.dataCodewords = dataCodewords;
        }

        int getCount() {
            return count;
        }

        int getDataCodewords() {
            return dataCodewords;
        }
    }
}
