/*
 * Represents a polynomial over a ModulusGF field as an int array ordered from highest to lowest
 * degree. Leading zeros are stripped, so the zero polynomial is exactly {0}. Each arithmetic
 * method requires or shares the same field and hands coefficient math to it. Each returns either a
 * new instance built through the same normalizing constructor or, in shortcut cases, an operand
 * itself. ReedSolomonDecoder combines these operations for syndrome evaluation, polynomial
 * division and root search.
 */
package app.reedsolomon;

final class ModulusPoly {
    /**
     * Index 0 holds the leading coefficient. After construction it is nonzero for every polynomial
     * except the single-element zero polynomial.
     */
    private final int[] coefficients;
    private final ModulusGF field;

    /**
     * Rejects an empty array. Example: {0, 0, 3, 5} becomes {3, 5}, meaning 3x + 5, and {0, 0}
     * becomes {0}.
     */
    ModulusPoly(ModulusGF field, int[] coefficients) {
        if (coefficients.length == 0) {
            throw new IllegalArgumentException();
        }
        this.field = field;
        int coefficientsLength = coefficients.length;
        if (coefficientsLength > 1 && coefficients[0] == 0) {
            int firstNonZero = 1;
            while (firstNonZero < coefficientsLength && coefficients[firstNonZero] == 0) {
                firstNonZero++;
            }
            if (firstNonZero == coefficientsLength) {
                this.coefficients = new int[]{0};
                return;
            }
            int[] trimmed = new int[coefficientsLength - firstNonZero];
            this.coefficients = trimmed;
            System.arraycopy(coefficients, firstNonZero, trimmed, 0, trimmed.length);
            return;
        }
        // With no leading zero to strip, the caller's array is kept without copying, so changing
        // it later changes this polynomial.
        this.coefficients = coefficients;
    }

    /**
     * Degree d is stored at index length - 1 - d, so for {3, 5} degree 0 reads index 1 and gives
     * 5. A degree above getDegree produces a negative index and throws.
     */
    int getCoefficient(int degree) {
        return this.coefficients[(this.coefficients.length - 1) - degree];
    }

    /**
     * This check works only because the constructor guarantees a nonzero leading coefficient for
     * every other polynomial.
     */
    boolean isZero() {
        return this.coefficients[0] == 0;
    }

    int getDegree() {
        return this.coefficients.length - 1;
    }

    /**
     * A point of zero gives the constant term, and a point of one gives the field sum of all
     * coefficients. Any other point uses Horner's rule, so {3, 5} at a computes add(multiply(a,
     * 3), 5).
     */
    int evaluateAt(int a) {
        if (a == 0) {
            return getCoefficient(0);
        }
        int size = this.coefficients.length;
        if (a == 1) {
            int result = 0;
            for (int coefficient : this.coefficients) {
                result = this.field.add(result, coefficient);
            }
            return result;
        }
        int result2 = this.coefficients[0];
        for (int i = 1; i < size; i++) {
            result2 = this.field.add(this.field.multiply(a, result2), this.coefficients[i]);
        }
        return result2;
    }

    /**
     * Aligns the constant ends of the two arrays. The extra high-order entries of the longer array
     * are copied, and the rest are added pairwise through the field. For {1, 2, 3} and {4, 5},
     * lengthDiff is 1, giving {1, add(4, 2), add(5, 3)}. The constructor then trims any cancelled
     * leading terms.
     */
    ModulusPoly addOrSubtract(ModulusPoly other) {
        if (!this.field.equals(other.field)) {
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        }
        if (isZero()) {
            return other;
        }
        if (other.isZero()) {
            return this;
        }
        int[] smallerCoefficients = this.coefficients;
        int[] largerCoefficients = other.coefficients;
        if (smallerCoefficients.length > largerCoefficients.length) {
            int[] temp = smallerCoefficients;
            smallerCoefficients = largerCoefficients;
            largerCoefficients = temp;
        }
        int[] sumDiff = new int[largerCoefficients.length];
        int lengthDiff = largerCoefficients.length - smallerCoefficients.length;
        System.arraycopy(largerCoefficients, 0, sumDiff, 0, lengthDiff);
        for (int i = lengthDiff; i < largerCoefficients.length; i++) {
            sumDiff[i] = this.field.add(smallerCoefficients[i - lengthDiff], largerCoefficients[i]);
        }
        return new ModulusPoly(this.field, sumDiff);
    }

    /**
     * Uses schoolbook convolution: the product of entries i and j is accumulated into index i + j
     * of an array of length aLength + bLength - 1, so degrees add.
     */
    ModulusPoly multiply(ModulusPoly other) {
        if (!this.field.equals(other.field)) {
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        }
        if (isZero() || other.isZero()) {
            return this.field.getZero();
        }
        int[] aCoefficients = this.coefficients;
        int aLength = aCoefficients.length;
        int[] bCoefficients = other.coefficients;
        int bLength = bCoefficients.length;
        int[] product = new int[(aLength + bLength) - 1];
        for (int i = 0; i < aLength; i++) {
            int aCoeff = aCoefficients[i];
            for (int j = 0; j < bLength; j++) {
                int index = i + j;
                product[index] = this.field.add(product[index], this.field.multiply(aCoeff, bCoefficients[j]));
            }
        }
        return new ModulusPoly(this.field, product);
    }

    /**
     * Each coefficient becomes subtract(0, c) in the field, so adding the result to this
     * polynomial gives zero.
     */
    ModulusPoly negate() {
        int size = this.coefficients.length;
        int[] negativeCoefficients = new int[size];
        for (int i = 0; i < size; i++) {
            negativeCoefficients[i] = this.field.subtract(0, this.coefficients[i]);
        }
        return new ModulusPoly(this.field, negativeCoefficients);
    }

    /**
     * Negates the argument and reuses addOrSubtract. A zero argument returns this polynomial
     * unchanged.
     */
    ModulusPoly subtract(ModulusPoly other) {
        if (!this.field.equals(other.field)) {
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        }
        if (other.isZero()) {
            return this;
        }
        return addOrSubtract(other.negate());
    }

    /**
     * Appends degree zero entries after the scaled coefficients, shifting every term up: {3, 5}
     * with degree 2 becomes {multiply(3, c), multiply(5, c), 0, 0}. A zero coefficient
     * short-circuits to the field's zero polynomial, and a negative degree throws.
     */
    ModulusPoly multiplyByMonomial(int degree, int coefficient) {
        if (degree < 0) {
            throw new IllegalArgumentException();
        }
        if (coefficient == 0) {
            return this.field.getZero();
        }
        int size = this.coefficients.length;
        int[] product = new int[degree + size];
        for (int i = 0; i < size; i++) {
            product[i] = this.field.multiply(this.coefficients[i], coefficient);
        }
        return new ModulusPoly(this.field, product);
    }

    /**
     * A scalar of one returns this same instance rather than a copy.
     */
    ModulusPoly scale(int scalar) {
        if (scalar == 0) {
            return this.field.getZero();
        }
        if (scalar == 1) {
            return this;
        }
        int size = this.coefficients.length;
        int[] product = new int[size];
        for (int i = 0; i < size; i++) {
            product[i] = this.field.multiply(this.coefficients[i], scalar);
        }
        return new ModulusPoly(this.field, product);
    }

    @Override
    public String toString() {
        // Terms print from the highest degree down and zero terms are skipped. A coefficient of 1
        // is omitted except on the constant term, so {1, 0, 7} prints as x^2 + 7.
        StringBuilder result = new StringBuilder(getDegree() * 8);
        for (int degree = getDegree(); degree >= 0; degree--) {
            int coefficient = getCoefficient(degree);
            if (coefficient != 0) {
                if (coefficient < 0) {
                    result.append(" - ");
                    coefficient = -coefficient;
                } else if (result.length() > 0) {
                    result.append(" + ");
                }
                if (degree == 0 || coefficient != 1) {
                    result.append(coefficient);
                }
                if (degree != 0) {
                    if (degree == 1) {
                        result.append('x');
                    } else {
                        result.append("x^");
                        result.append(degree);
                    }
                }
            }
        }
        return result.toString();
    }
}
