/*
 * Compares two references, treating nulls as equal values.
 */
package com.soldetro.bazziminenewsongs;

public final class EqualsHelper {
    private EqualsHelper() {
    }

    // null-safe equality: two nulls are equal, a null never equals a value
    public static boolean areEqual(Object a, Object b) {
        // Checking a == b first makes two nulls equal and also skips equals for the same object.
        return a == b || (null != a && a.equals(b));
    }
}
