package app.reedsolomon;

/**
 * Arithmetic in the prime field GF(p) that PDF417's error correction works in: p = 929, with 3
 * as the primitive element. Multiplication, inverses, powers and logarithms go through tables
 * of the powers of the generator.
 */
final class ModulusGF {

    /** The PDF417 field. */
    static final ModulusGF PDF417_GF = new ModulusGF(929, 3);

    private final int modulus;
    private final int[] expTable;
    private final int[] logTable;
    private final ModulusPoly zero;
    private final ModulusPoly one;

    private ModulusGF(int modulus, int generator) {
        this.modulus = modulus;
        this.expTable = new int[modulus];
        this.logTable = new int[modulus];
        int x = 1;
        for (int i = 0; i < modulus; i++) {
            expTable[i] = x;
            x = (x * generator) % modulus;
        }
        // The powers 0 .. p-2 take every non-zero value once; log(1) stays 0.
        for (int i = 0; i < modulus - 1; i++) {
            logTable[expTable[i]] = i;
        }
        this.zero = new ModulusPoly(this, new int[]{0});
        this.one = new ModulusPoly(this, new int[]{1});
    }

    /** The zero polynomial. */
    ModulusPoly getZero() {
        return zero;
    }

    /** The constant polynomial 1. */
    ModulusPoly getOne() {
        return one;
    }

    /** coefficient * x^degree. */
    ModulusPoly buildMonomial(int degree, int coefficient) {
        if (degree < 0) {
            throw new IllegalArgumentException();
        }
        if (coefficient == 0) {
            return zero;
        }
        int[] coefficients = new int[degree + 1];
        coefficients[0] = coefficient;
        return new ModulusPoly(this, coefficients);
    }

    /** a + b mod p. */
    int add(int a, int b) {
        return (a + b) % modulus;
    }

    /** a - b mod p. */
    int subtract(int a, int b) {
        return (modulus + a - b) % modulus;
    }

    /** generator^a. */
    int exp(int a) {
        return expTable[a];
    }

    /** The exponent of a as a power of the generator; 0 has none. */
    int log(int a) {
        if (a == 0) {
            throw new IllegalArgumentException();
        }
        return logTable[a];
    }

    /** The multiplicative inverse of a; 0 has none. */
    int inverse(int a) {
        if (a == 0) {
            throw new ArithmeticException();
        }
        return expTable[modulus - logTable[a] - 1];
    }

    /** a * b mod p. */
    int multiply(int a, int b) {
        if (a == 0 || b == 0) {
            return 0;
        }
        return expTable[(logTable[a] + logTable[b]) % (modulus - 1)];
    }

    /** The number of field elements, p. */
    int getSize() {
        return modulus;
    }
}
