/*
 * Starts by evaluating the received polynomial at field.exp(1) through field.exp(twoS) to form
 * syndromes; if all are zero, there is nothing to fix. Otherwise runEuclideanAlgorithm divides
 * against x^twoS to produce a normalized error locator and an error evaluator. findErrorLocations
 * then tries every nonzero field element as a root of the locator, and findErrorMagnitudes applies
 * the Forney formula. decode finally maps each location to an array index and subtracts its
 * magnitude there.
 */
package app.reedsolomon;

import com.google.zxing.ChecksumException;

/**
 * Corrects a received codeword in place using twoS check values; any decoding failure surfaces as
 * ChecksumException.
 */
public final class ReedSolomonDecoder {
    /**
     * All polynomials and field arithmetic in this class use this one fixed field.
     */
    private final ModulusGF field = ModulusGF.PDF417_GF;

    /**
     * Index 0 of received holds the highest-degree coefficient. Returns the number of corrected
     * entries, or 0 when every syndrome is zero.
     */
    public int decode(int[] received, int twoS, int[] erasures) throws ChecksumException {
        ModulusPoly modulusPoly = new ModulusPoly(this.field, received);
        int[] syndromeCoefficients = new int[twoS];
        boolean noError = true;
        // Counting i down stores the value at exp(twoS) first, making it the highest-degree
        // syndrome coefficient. With twoS = 4, exp(4) goes to index 0 and exp(1) goes to index 3.
        for (int i = twoS; i > 0; i--) {
            int eval = modulusPoly.evaluateAt(this.field.exp(i));
            syndromeCoefficients[twoS - i] = eval;
            if (eval != 0) {
                noError = false;
            }
        }
        if (noError) {
            return 0;
        }
        // the erasure locator is built here but not used below
        ModulusPoly knownErasures = this.field.getOne();
        // Each erasure index contributes the factor subtract(0, b)·x + 1, where b =
        // exp(received.length - 1 - index).
        if (erasures != null) {
            for (int i2 : erasures) {
                int b = this.field.exp((received.length - 1) - i2);
                knownErasures = knownErasures.multiply(new ModulusPoly(this.field, new int[]{this.field.subtract(0, b), 1}));
            }
        }
        ModulusPoly syndrome = new ModulusPoly(this.field, syndromeCoefficients);
        // The remainder sequence starts from x^twoS and the syndrome, and R = twoS sets the degree
        // at which it stops.
        ModulusPoly[] sigmaOmega = runEuclideanAlgorithm(this.field.buildMonomial(twoS, 1), syndrome, twoS);
        ModulusPoly sigma = sigmaOmega[0];
        ModulusPoly omega = sigmaOmega[1];
        int[] errorLocations = findErrorLocations(sigma);
        int[] errorMagnitudes = findErrorMagnitudes(omega, sigma, errorLocations);
        for (int i3 = 0; i3 < errorLocations.length; i3++) {
            // A location's log is the power of x it marks. Because index 0 holds the highest
            // power, power p sits at index length - 1 - p; with length 10 and log 2, that is index
            // 7. A negative index means the location lies outside the received array.
            int position = (received.length - 1) - this.field.log(errorLocations[i3]);
            if (position < 0) {
                throw ChecksumException.getChecksumInstance();
            }
            received[position] = this.field.subtract(received[position], errorMagnitudes[i3]);
        }
        return errorLocations.length;
    }

    /**
     * Runs the extended Euclidean algorithm until the remainder's degree falls below R / 2, which
     * is below 2 for R = 4. Each round long-divides the previous remainder by the current one,
     * collecting the quotient q, and updates t = -(q·tLast - tLastLast). The final t and remainder
     * are both scaled by the inverse of t(0), so the locator's constant term becomes 1.
     */
    private ModulusPoly[] runEuclideanAlgorithm(ModulusPoly a, ModulusPoly b, int R) throws ChecksumException {
        if (a.getDegree() < b.getDegree()) {
            ModulusPoly temp = a;
            a = b;
            b = temp;
        }
        ModulusPoly rLast = a;
        ModulusPoly r = b;
        ModulusPoly tLast = this.field.getZero();
        ModulusPoly t = this.field.getOne();
        while (r.getDegree() >= R / 2) {
            ModulusPoly rLastLast = rLast;
            ModulusPoly tLastLast = tLast;
            rLast = r;
            tLast = t;
            // Dividing by a zero remainder is impossible, so the input cannot be decoded.
            if (rLast.isZero()) {
                throw ChecksumException.getChecksumInstance();
            }
            r = rLastLast;
            ModulusPoly q = this.field.getZero();
            int denominatorLeadingTerm = rLast.getCoefficient(rLast.getDegree());
            int dltInverse = this.field.inverse(denominatorLeadingTerm);
            // Each step cancels the leading term of r using a scaled, shifted rLast. So r's degree
            // strictly drops until it is below rLast's degree or r becomes zero.
            while (r.getDegree() >= rLast.getDegree() && !r.isZero()) {
                int degreeDiff = r.getDegree() - rLast.getDegree();
                int scale = this.field.multiply(r.getCoefficient(r.getDegree()), dltInverse);
                q = q.addOrSubtract(this.field.buildMonomial(degreeDiff, scale));
                r = r.subtract(rLast.multiplyByMonomial(degreeDiff, scale));
            }
            t = q.multiply(tLast).subtract(tLastLast).negate();
        }
        // Normalizing needs t(0) to be invertible, so a zero constant term leaves the locator
        // unusable.
        int sigmaTildeAtZero = t.getCoefficient(0);
        if (sigmaTildeAtZero == 0) {
            throw ChecksumException.getChecksumInstance();
        }
        int inverse = this.field.inverse(sigmaTildeAtZero);
        ModulusPoly sigma = t.scale(inverse);
        ModulusPoly omega = r.scale(inverse);
        return new ModulusPoly[]{sigma, omega};
    }

    private int[] findErrorLocations(ModulusPoly errorLocator) throws ChecksumException {
        // Exactly degree-many roots must be found; a shortfall means the locator does not fit the
        // errors, and decoding fails. It is called only with nonzero syndromes, so a constant
        // locator (no roots) fails too.
        int numErrors = errorLocator.getDegree();
        int[] result = new int[numErrors];
        int e = 0;
        // A root i marks the error location inverse(i). The search stops early once numErrors
        // roots have been found.
        for (int i = 1; i < this.field.getSize() && e < numErrors; i++) {
            if (errorLocator.evaluateAt(i) == 0) {
                result[e] = this.field.inverse(i);
                e++;
            }
        }
        if (e != numErrors || numErrors == 0) {
            throw ChecksumException.getChecksumInstance();
        }
        return result;
    }

    /**
     * Computes the formal derivative of the locator. For each location X it then computes the
     * magnitude as -omega(X^-1) divided by sigma'(X^-1).
     */
    private int[] findErrorMagnitudes(ModulusPoly errorEvaluator, ModulusPoly errorLocator, int[] errorLocations) {
        int errorLocatorDegree = errorLocator.getDegree();
        int[] formalDerivativeCoefficients = new int[errorLocatorDegree];
        // The degree-i term i·sigma_i becomes degree i - 1, stored at index errorLocatorDegree - i
        // in highest-first order. For degree 2, i = 1 lands at index 1 and i = 2 at index 0. The
        // integer i is used directly as a field element.
        for (int i = 1; i <= errorLocatorDegree; i++) {
            formalDerivativeCoefficients[errorLocatorDegree - i] = this.field.multiply(i, errorLocator.getCoefficient(i));
        }
        ModulusPoly formalDerivative = new ModulusPoly(this.field, formalDerivativeCoefficients);
        int s = errorLocations.length;
        int[] result = new int[s];
        for (int i2 = 0; i2 < s; i2++) {
            int xiInverse = this.field.inverse(errorLocations[i2]);
            int numerator = this.field.subtract(0, errorEvaluator.evaluateAt(xiInverse));
            int denominator = this.field.inverse(formalDerivative.evaluateAt(xiInverse));
            result[i2] = this.field.multiply(numerator, denominator);
        }
        return result;
    }
}
