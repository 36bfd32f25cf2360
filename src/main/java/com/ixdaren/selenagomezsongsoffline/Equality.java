package com.ixdaren.selenagomezsongsoffline;

/**
 * Null-safe equality for the field-by-field playlist comparison.
 */
final class Equality {
    private Equality() {
    }

    static boolean equal(Object a, Object b) {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
