package com.lorralio.najwakaram;

/**
 * Comparisons that accept null.
 */
final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * True when both are null or a equals b.
     */
    static boolean equal(Object a, Object b) {
        return a == b || a != null && a.equals(b);
    }
}
