package secure.resources;

/**
 * The text form of bytes used in the hidden resources' names. Only encoding is provided:
 * the hidden resource values are not decoded in this build.
 */
final class ByteCodec {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private ByteCodec() {
    }

    /** Lower-case hexadecimal, two digits per byte. */
    static String encode(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = HEX[(bytes[i] >> 4) & 0x0F];
            out[2 * i + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(out);
    }

    /** Not provided: always refuses, so callers fall back to their defaults. */
    static byte[] decode(String text) {
        throw new IllegalArgumentException("encoded resources are not read");
    }
}
