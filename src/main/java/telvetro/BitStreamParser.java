package telvetro;

import com.google.zxing.FormatException;
import com.google.zxing.common.DecoderResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the corrected data codewords of an ECC 200 symbol into text, following the encodation
 * schemes of ISO/IEC 16022: ASCII (with digit pairs and upper shift), C40, Text, ANSI X12,
 * EDIFACT and Base 256. Decoding starts in ASCII and ends at the first pad codeword or at the
 * end of the data. Structured append, reader programming and ECI are not read here.
 */
final class BitStreamParser {

    private static final int PAD = 129;
    private static final int LATCH_C40 = 230;
    private static final int LATCH_BASE256 = 231;
    private static final int FNC1 = 232;
    private static final int UPPER_SHIFT = 235;
    private static final int MACRO_05 = 236;
    private static final int MACRO_06 = 237;
    private static final int LATCH_X12 = 238;
    private static final int LATCH_TEXT = 239;
    private static final int LATCH_EDIFACT = 240;
    private static final int UNLATCH = 254;

    private static final char GROUP_SEPARATOR = 0x1D;
    private static final String MACRO_TRAILER = "\u001E\u0004";

    /** Shift 2 of C40 and Text: the punctuation of ASCII 33-47, 58-64 and 91-95. */
    private static final String SHIFT2_CHARS = "!\"#$%&'()*+,-./:;<=>?@[\\]^_";

    private final byte[] bytes;
    private int pos;
    private final StringBuilder text = new StringBuilder();
    private final List<byte[]> byteSegments = new ArrayList<>();
    private String trailer = "";

    private BitStreamParser(byte[] bytes) {
        this.bytes = bytes;
    }

    static DecoderResult decode(byte[] bytes) throws FormatException {
        BitStreamParser parser = new BitStreamParser(bytes);
        parser.run();
        parser.text.append(parser.trailer);
        return new DecoderResult(bytes, parser.text.toString(),
                parser.byteSegments.isEmpty() ? null : parser.byteSegments, null);
    }

    private boolean hasMore() {
        return pos < bytes.length;
    }

    private int next() {
        return bytes[pos++] & 0xFF;
    }

    private void run() throws FormatException {
        int mode = 0;
        while (hasMore()) {
            switch (mode) {
                case LATCH_C40:
                case LATCH_TEXT:
                case LATCH_X12:
                    readTriples(mode);
                    break;
                case LATCH_EDIFACT:
                    readEdifact();
                    break;
                case LATCH_BASE256:
                    readBase256();
                    break;
                default:
                    break;
            }
            if (!hasMore()) {
                return;
            }
            mode = readAscii();
            if (mode == PAD) {
                return;
            }
        }
    }

    /**
     * Reads ASCII codewords until one latches to another scheme (its value is returned), a pad
     * ends the data (PAD is returned) or the data runs out (0).
     */
    private int readAscii() throws FormatException {
        boolean upperShift = false;
        while (hasMore()) {
            int c = next();
            if (c == 0) {
                throw FormatException.getFormatInstance();
            } else if (c <= 128) {
                // Codeword = ASCII value + 1; after an upper shift the value is raised by 128.
                text.append((char) (upperShift ? c - 1 + 128 : c - 1));
                upperShift = false;
            } else if (c == PAD) {
                return PAD;
            } else if (c <= 229) {
                // Two digits in one codeword: 130 is "00", 229 is "99".
                int pair = c - 130;
                if (pair < 10) {
                    text.append('0');
                }
                text.append(pair);
            } else if (c == LATCH_C40 || c == LATCH_BASE256 || c == LATCH_X12
                    || c == LATCH_TEXT || c == LATCH_EDIFACT) {
                return c;
            } else if (c == FNC1) {
                // As the first codeword it marks GS1 data; inside the data it separates fields.
                if (pos > 1) {
                    text.append(GROUP_SEPARATOR);
                }
            } else if (c == UPPER_SHIFT) {
                upperShift = true;
            } else if (c == MACRO_05 || c == MACRO_06) {
                text.append("[)>\u001E").append(c == MACRO_05 ? "05" : "06").append(GROUP_SEPARATOR);
                trailer = MACRO_TRAILER;
            } else {
                // 233 structured append, 234 reader programming, 241 ECI, 242-255 unused.
                throw FormatException.getFormatInstance();
            }
        }
        return 0;
    }

    /**
     * C40, Text and X12 pack three values of 0-39 into two codewords:
     * c1 * 256 + c2 = 1600 * v1 + 40 * v2 + v3 + 1. Codeword 254 returns to ASCII, as does a
     * single codeword left at the end.
     */
    private void readTriples(int mode) throws FormatException {
        int shift = 0;
        boolean upperShift = false;
        while (hasMore()) {
            int c1 = next();
            if (c1 == UNLATCH) {
                return;
            }
            if (!hasMore()) {
                pos--;
                return;
            }
            int c2 = next();
            int packed = c1 * 256 + c2 - 1;
            int[] values = {packed / 1600, (packed / 40) % 40, packed % 40};
            for (int v : values) {
                if (mode == LATCH_X12) {
                    text.append(x12Char(v));
                    continue;
                }
                int ch = -1;
                switch (shift) {
                    case 0:
                        if (v < 3) {
                            shift = v + 1;
                        } else if (v == 3) {
                            ch = ' ';
                        } else if (v < 14) {
                            ch = '0' + v - 4;
                        } else {
                            ch = (mode == LATCH_C40 ? 'A' : 'a') + v - 14;
                        }
                        break;
                    case 1:
                        // Shift 1: the control characters 0-31.
                        ch = v;
                        shift = 0;
                        break;
                    case 2:
                        shift = 0;
                        if (v < SHIFT2_CHARS.length()) {
                            ch = SHIFT2_CHARS.charAt(v);
                        } else if (v == 27) {
                            text.append(GROUP_SEPARATOR);
                        } else if (v == 30) {
                            upperShift = true;
                        } else {
                            throw FormatException.getFormatInstance();
                        }
                        break;
                    default:
                        // Shift 3: ASCII 96-127; Text swaps the letters' case against C40.
                        shift = 0;
                        if (v >= 32) {
                            throw FormatException.getFormatInstance();
                        }
                        ch = 96 + v;
                        if (mode == LATCH_TEXT && v >= 1 && v <= 26) {
                            ch = 'A' + v - 1;
                        }
                        break;
                }
                if (ch >= 0) {
                    text.append((char) (upperShift ? ch + 128 : ch));
                    upperShift = false;
                }
            }
        }
    }

    private static char x12Char(int v) throws FormatException {
        if (v == 0) {
            return '\r';
        } else if (v == 1) {
            return '*';
        } else if (v == 2) {
            return '>';
        } else if (v == 3) {
            return ' ';
        } else if (v < 14) {
            return (char) ('0' + v - 4);
        } else if (v < 40) {
            return (char) ('A' + v - 14);
        }
        throw FormatException.getFormatInstance();
    }

    /**
     * EDIFACT packs four 6-bit values into three codewords; value 31 returns to ASCII at the next
     * codeword, so an unlatch may end a group after one or two codewords. One or two codewords
     * left at the end without an unlatch in them are ASCII.
     */
    private void readEdifact() {
        while (hasMore()) {
            int start = pos;
            int available = Math.min(3, bytes.length - pos);
            int bits = 0;
            for (int i = 0; i < 3; i++) {
                bits = (bits << 8) | (i < available ? next() : 0);
            }
            int values = available * 8 / 6;
            if (available < 3 && !hasUnlatch(bits, values)) {
                pos = start;
                return;
            }
            for (int k = 0; k < values; k++) {
                int v = (bits >> (18 - 6 * k)) & 0x3F;
                if (v == 31) {
                    pos = start + Math.min(3, (6 * (k + 1) + 7) / 8);
                    return;
                }
                // Values 0-30 stand for ASCII 64-94, values 32-63 for ASCII 32-63.
                text.append((char) ((v & 0x20) == 0 ? v | 0x40 : v));
            }
        }
    }

    private static boolean hasUnlatch(int bits, int values) {
        for (int k = 0; k < values; k++) {
            if (((bits >> (18 - 6 * k)) & 0x3F) == 31) {
                return true;
            }
        }
        return false;
    }

    /**
     * Base 256: a length field (0 meaning "to the end of the data", 250-255 starting a two
     * codeword length), then that many bytes. Every codeword here is randomized with the
     * 255-state algorithm, keyed on its 1-based position in the data.
     */
    private void readBase256() throws FormatException {
        int d1 = unrandomize255();
        int count;
        if (d1 == 0) {
            count = bytes.length - pos;
        } else if (d1 < 250) {
            count = d1;
        } else {
            if (!hasMore()) {
                throw FormatException.getFormatInstance();
            }
            count = 250 * (d1 - 249) + unrandomize255();
        }
        if (count > bytes.length - pos) {
            throw FormatException.getFormatInstance();
        }
        byte[] segment = new byte[count];
        for (int i = 0; i < count; i++) {
            segment[i] = (byte) unrandomize255();
            text.append((char) (segment[i] & 0xFF));
        }
        byteSegments.add(segment);
    }

    private int unrandomize255() {
        int position = pos + 1;
        int pseudoRandom = ((149 * position) % 255) + 1;
        int value = next() - pseudoRandom;
        return value >= 0 ? value : value + 256;
    }
}
