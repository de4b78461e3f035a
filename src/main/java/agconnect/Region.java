/*
 * Closed set of five region constants that wrap the int codes 0 to 4. The private constructor
 * blocks any other instances, and equals and hashCode compare only the code, so regions behave
 * correctly as map keys.
 */
package agconnect;

import java.util.Arrays;

public final class Region {

    public static final Region DEFAULT = new Region(0);

    public static final Region CHINA = new Region(1);

    public static final Region EUROPE = new Region(2);

    public static final Region ASIA = new Region(3);

    public static final Region RUSSIA = new Region(4);

    private final int value;

    private Region(int value) {
        this.value = value;
    }

    /**
     * Arrays.hashCode over one boxed int gives 31 + value, so CHINA hashes to 32.
     */
    private int hash(Object... values) {
        return Arrays.hashCode(values);
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null) {
            if (Region.class == o.getClass()) {
                Region other = (Region)o;
                return this.value == other.value;
            }
        }
        return false;
    }

    public int hashCode() {
        return this.hash(this.value);
    }
}
