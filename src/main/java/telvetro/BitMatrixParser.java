/*
 * Turns a sampled matrix symbol into its raw codeword bytes. The constructor checks the height,
 * looks up the Version for the matrix size and, through remapBits, copies only the data-region
 * modules into readMatrix, dropping each region's frame. readCodewords then walks the Data Matrix
 * diagonal placement over readMatrix. It builds each byte from eight modules via readModuleBlock
 * or one of four corner readers, all going through readModule. readModule marks every visited
 * module in mirrorMatrix so no module is consumed twice. The byte count must equal the version's
 * total codewords, or a FormatException is thrown.
 */
package telvetro;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.FormatException;

final class BitMatrixParser {

    /**
     * Marks modules already consumed; readCodewords skips a block whose anchor is marked. It is
     * never reset, so a second readCodewords call starts with every visited module already marked.
     */
    private final BitMatrix mirrorMatrix;
    /**
     * Holds the data-region modules only, packed without frames; its height and width are the
     * reHeight and reWidth used by all the readers.
     */
    private final BitMatrix readMatrix;
    private final Version version;

    BitMatrixParser(BitMatrix bitMatrix) throws FormatException {
        int dimension = bitMatrix.getHeight();
        // Rejects heights outside 8 to 144 or odd ones: for example, 10 and 144 pass, while 9 and
        // 146 fail.
        if (dimension < 8 || dimension > 144 || (dimension & 0x01) != 0) {
            throw FormatException.getFormatInstance();
        }
        this.version = parseVersion(bitMatrix);

        this.readMatrix = remapBits(bitMatrix);
        // Same size as readMatrix, so readModule's coordinates index both matrices.
        this.mirrorMatrix = new BitMatrix(readMatrix.getWidth(), readMatrix.getHeight());
    }

    /**
     * Removes the one-module border on every side of each data region. Region (r, c) of size R by
     * C starts in the symbol at row r*(R+2)+1 and column c*(C+2)+1. For example, with 20-row
     * regions, region row 1 starts at symbol row 1*22+1 = 23 and lands at raw row 20.
     */
    private BitMatrix remapBits(BitMatrix bitMatrix) {
        int reHeight = this.version.getSymbolSizeRows();
        int reWidth = this.version.getSymbolSizeColumns();
        // Only the height is compared with the version here.
        if (bitMatrix.getHeight() != reHeight) {
            throw new IllegalArgumentException("Dimension of bitMarix must match the version size");
        }

        int dataRegionSize = this.version.getDataRegionSizeRows();
        int dataBlockSize = this.version.getDataRegionSizeColumns();
        int numDataRegionsRow = reHeight / dataRegionSize;
        int numDataRegionsCol = reWidth / dataBlockSize;
        int sizeDataRegionRow = numDataRegionsRow * dataRegionSize;
        int sizeDataRegionCol = numDataRegionsCol * dataBlockSize;

        BitMatrix rawMatrix = new BitMatrix(sizeDataRegionCol, sizeDataRegionRow);
        for (int dataRegionRow = 0; dataRegionRow < numDataRegionsRow; ++dataRegionRow) {
            int rawRegionRow = dataRegionRow * dataRegionSize;
            for (int dataRegionCol = 0; dataRegionCol < numDataRegionsCol; ++dataRegionCol) {
                int rawRegionCol = dataRegionCol * dataBlockSize;

                for (int i = 0; i < dataRegionSize; ++i) {
                    int readRowOffset = dataRegionRow * (dataRegionSize + 2) + 1 + i;
                    int writeRowOffset = rawRegionRow + i;

                    for (int j = 0; j < dataBlockSize; ++j) {
                        int readColOffset = dataRegionCol * (dataBlockSize + 2) + 1 + j;
                        if (bitMatrix.get(readColOffset, readRowOffset)) {
                            int writeColOffset = rawRegionCol + j;
                            rawMatrix.set(writeColOffset, writeRowOffset);
                        }
                    }
                }
            }
        }

        return rawMatrix;
    }

    /**
     * Corner byte used when the walk reaches row == reHeight at col 0. It reads three modules from
     * the left end of the bottom row, then two from the top row's right end and three below them
     * in the last column, most significant bit first.
     */
    private int readCornerOne(int reHeight, int reWidth) {
        int currentByte = 0;
        currentByte <<= 1;
        if (readModule(reHeight - 1, 0, reHeight, reWidth)) {
            ++currentByte;
        }
        currentByte <<= 1;
        if (readModule(reHeight - 1, 1, reHeight, reWidth)) {
            ++currentByte;
        }
        currentByte <<= 1;
        if (readModule(reHeight - 1, 2, reHeight, reWidth)) {
            ++currentByte;
        }
        currentByte <<= 1;
        if (readModule(0, reWidth - 2, reHeight, reWidth)) {
            ++currentByte;
        }
        currentByte <<= 1;
        if (readModule(0, reWidth - 1, reHeight, reWidth)) {
            ++currentByte;
        }
        currentByte <<= 1;
        if (readModule(1, reWidth - 1, reHeight, reWidth)) {
            ++currentByte;
        }
        currentByte <<= 1;
        if (readModule(2, reWidth - 1, reHeight, reWidth)) {
            ++currentByte;
        }
        currentByte <<= 1;
        if (readModule(3, reWidth - 1, reHeight, reWidth)) {
            ++currentByte;
        }
        return currentByte;
    }


    /**
     * Corner byte used when the walk reaches row == reHeight - 2 at col 0 and the width is not a
     * multiple of 4. It reads the bottom three modules of the first column, four at the right end
     * of the top row and one below them.
     */
    private int readCornerTwo(int reHeight, int reWidth) {
        int currentByte = 0;
        currentByte <<= 1;
        if (readModule(reHeight - 3, 0, reHeight, reWidth)) {
            ++currentByte;
        }
        currentByte <<= 1;
        if (readModule(reHeight - 2, 0, reHeight, reWidth)) {
            ++currentByte;
        }
        currentByte <<= 1;
        if (readModule(reHeight - 1, 0, reHeight, reWidth)) {
            ++currentByte;
        }
        currentByte <<= 1;
        if (readModule(0, reWidth - 4, reHeight, reWidth)) {
            ++currentByte;
        }
        currentByte <<= 1;
        if (readModule(0, reWidth - 3, reHeight, reWidth)) {
            ++currentByte;
        }
        currentByte <<= 1;
        if (readModule(0, reWidth - 2, reHeight, reWidth)) {
            ++currentByte;
        }
        currentByte <<= 1;
        if (readModule(0, reWidth - 1, reHeight, reWidth)) {
            ++currentByte;
        }
        currentByte <<= 1;
        if (readModule(1, reWidth - 1, reHeight, reWidth)) {
            ++currentByte;
        }
        return currentByte;
    }


    /**
     * Corner byte used when the walk reaches row == reHeight + 4 at col 2 and the width is a
     * multiple of 8. It reads the bottom-left and bottom-right modules, then a 2 by 3 block in the
     * top-right corner.
     */
    private int readCornerThree(int reHeight, int reWidth) {
        int currentByte = 0;
        currentByte <<= 1;
        if (readModule(reHeight - 1, 0, reHeight, reWidth)) {
            ++currentByte;
        }
        currentByte <<= 1;
        if (readModule(reHeight - 1, reWidth - 1, reHeight, reWidth)) {
            ++currentByte;
        }
        currentByte <<= 1;
        if (readModule(0, reWidth - 3, reHeight, reWidth)) {
            ++currentByte;
        }
        currentByte <<= 1;
        if (readModule(0, reWidth - 2, reHeight, reWidth)) {
            ++currentByte;
        }
        currentByte <<= 1;
        if (readModule(0, reWidth - 1, reHeight, reWidth)) {
            ++currentByte;
        }
        currentByte <<= 1;
        if (readModule(1, reWidth - 3, reHeight, reWidth)) {
            ++currentByte;
        }
        currentByte <<= 1;
        if (readModule(1, reWidth - 2, reHeight, reWidth)) {
            ++currentByte;
        }
        currentByte <<= 1;
        if (readModule(1, reWidth - 1, reHeight, reWidth)) {
            ++currentByte;
        }
        return currentByte;
    }


    /**
     * Corner byte whose first three modules match readCornerTwo and last five match readCornerOne;
     * used at row == reHeight - 2, col 0 when width mod 8 is 4.
     */
    private int readCornerFour(int reHeight, int reWidth) {
        int currentByte = 0;
        currentByte <<= 1;
        if (readModule(reHeight - 3, 0, reHeight, reWidth)) {
            ++currentByte;
        }
        currentByte <<= 1;
        if (readModule(reHeight - 2, 0, reHeight, reWidth)) {
            ++currentByte;
        }
        currentByte <<= 1;
        if (readModule(reHeight - 1, 0, reHeight, reWidth)) {
            ++currentByte;
        }
        currentByte <<= 1;
        if (readModule(0, reWidth - 2, reHeight, reWidth)) {
            ++currentByte;
        }
        currentByte <<= 1;
        if (readModule(0, reWidth - 1, reHeight, reWidth)) {
            ++currentByte;
        }
        currentByte <<= 1;
        if (readModule(1, reWidth - 1, reHeight, reWidth)) {
            ++currentByte;
        }
        currentByte <<= 1;
        if (readModule(2, reWidth - 1, reHeight, reWidth)) {
            ++currentByte;
        }
        currentByte <<= 1;
        if (readModule(3, reWidth - 1, reHeight, reWidth)) {
            ++currentByte;
        }
        return currentByte;
    }


    /**
     * Marks the module in mirrorMatrix before reading it. Negative coordinates, from blocks
     * hanging over the top or left edge, wrap to the opposite edge and shift the other axis by 4 -
     * ((size + 4) & 7). For example, with reHeight 14, row -1 becomes 13 and the column shifts by
     * 4 - 2 = 2.
     */
    private boolean readModule(int row, int column, int reHeight, int reWidth) {
        if (row < 0) {
            row += reHeight;
            column += 4 - ((reHeight + 4) & 0x07);
        }
        if (column < 0) {
            column += reWidth;
            row += 4 - ((reWidth + 4) & 0x07);
        }
        mirrorMatrix.set(column, row);
        return readMatrix.get(column, row);
    }


    /**
     * Builds one byte from an eight-module shape whose bottom-right module is (row, col): two
     * modules from row-2, three from row-1 and three from row, most significant first. For
     * example, anchor (4, 0) uses columns -2 and -1, which readModule wraps to the right edge.
     */
    private int readModuleBlock(int row, int col, int reHeight, int reWidth) {
        int byteBlock = 0;
        byteBlock <<= 1;
        if (readModule(row - 2, col - 2, reHeight, reWidth)) {
            ++byteBlock;
        }
        byteBlock <<= 1;
        if (readModule(row - 2, col - 1, reHeight, reWidth)) {
            ++byteBlock;
        }
        byteBlock <<= 1;
        if (readModule(row - 1, col - 2, reHeight, reWidth)) {
            ++byteBlock;
        }
        byteBlock <<= 1;
        if (readModule(row - 1, col - 1, reHeight, reWidth)) {
            ++byteBlock;
        }
        byteBlock <<= 1;
        if (readModule(row - 1, col, reHeight, reWidth)) {
            ++byteBlock;
        }
        byteBlock <<= 1;
        if (readModule(row, col - 2, reHeight, reWidth)) {
            ++byteBlock;
        }
        byteBlock <<= 1;
        if (readModule(row, col - 1, reHeight, reWidth)) {
            ++byteBlock;
        }
        byteBlock <<= 1;
        if (readModule(row, col, reHeight, reWidth)) {
            ++byteBlock;
        }
        return byteBlock;
    }


    /**
     * The lookup uses height, then width; its FormatException propagates out of the constructor.
     */
    private static Version parseVersion(BitMatrix bitMatrix) throws FormatException {
        int dimension = bitMatrix.getHeight();
        return Version.getVersionForDimensions(dimension, bitMatrix.getWidth());
    }

    Version getVersion() {
        return version;
    }

    /**
     * Walks diagonals starting at row 4, col 0. Each round runs an up-right pass, steps to start a
     * down-left pass, then steps to the next up-right start. Every in-range, unmarked anchor is
     * read as one byte. The walk stops only once row and col are both past the matrix edges.
     */
    byte[] readCodewords() throws FormatException {

        // Sized from the version, so a walk producing extra bytes throws
        // ArrayIndexOutOfBoundsException before the count check at the end.
        byte[] result = new byte[version.getTotalCodewords()];
        int resultOffset = 0;

        int row = 4;
        int col = 0;

        int reHeight = readMatrix.getHeight();
        int reWidth = readMatrix.getWidth();

        boolean readCornerOne = false;
        boolean readCornerTwo = false;
        boolean readCornerThree = false;
        boolean readCornerFour = false;

        do {
            // Each corner fires at most once, guarded by its flag, and then advances one diagonal
            // step just as a normal read does.
            if ((row == reHeight) && (col == 0) && !readCornerOne) {
                result[resultOffset++] = (byte) readCornerOne(reHeight, reWidth);
                row -= 2;
                col += 2;
                readCornerOne = true;
            } else if ((row == reHeight - 2) && (col == 0) && ((reWidth & 0x03) != 0) && !readCornerTwo) {
                result[resultOffset++] = (byte) readCornerTwo(reHeight, reWidth);
                row -= 2;
                col += 2;
                readCornerTwo = true;
            } else if ((row == reHeight + 4) && (col == 2) && ((reWidth & 0x07) == 0) && !readCornerThree) {
                result[resultOffset++] = (byte) readCornerThree(reHeight, reWidth);
                row -= 2;
                col += 2;
                readCornerThree = true;
            } else if ((row == reHeight - 2) && (col == 0) && ((reWidth & 0x07) == 4) && !readCornerFour) {
                result[resultOffset++] = (byte) readCornerFour(reHeight, reWidth);
                row -= 2;
                col += 2;
                readCornerFour = true;
            } else {

                do {
                    // The anchor must lie on the matrix and be unmarked; blocks partly off the top
                    // or left are still read through readModule's wrapping.
                    if ((row < reHeight) && (col >= 0) && !mirrorMatrix.get(col, row)) {
                        result[resultOffset++] = (byte) readModuleBlock(row, col, reHeight, reWidth);
                    }
                    row -= 2;
                    col += 2;
                } while ((row >= 0) && (col < reWidth));

                // For example, starting from (4, 0), the up-right pass reads (4, 0), (2, 2) and
                // (0, 4) and stops at (-2, 6). This step moves to (-1, 9), whose anchor is
                // skipped, and the down-left pass continues at (1, 7).
                row += 1;
                col += 3;
                do {
                    if ((row >= 0) && (col < reWidth) && !mirrorMatrix.get(col, row)) {
                        result[resultOffset++] = (byte) readModuleBlock(row, col, reHeight, reWidth);
                    }
                    row += 2;
                    col -= 2;
                } while ((row < reHeight) && (col >= 0));

                // Moves three rows down and one column right of where the down-left pass stopped,
                // which is where the next up-right pass starts.
                row += 3;
                col += 1;

            }

        } while ((row < reHeight) || (col < reWidth));

        // A walk that fills fewer positions than the version expects means the symbol doesn't
        // match its version.
        if (resultOffset != version.getTotalCodewords()) {
            throw FormatException.getFormatInstance();
        }

        return result;
    }
}
