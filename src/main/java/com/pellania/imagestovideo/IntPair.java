/*
 * Holds two mutable ints, set by the package-private constructor.
 */
package com.pellania.imagestovideo;

public final class IntPair {

    public int first;
    public int second;

    IntPair(int item1, int item2) {
        first = item1;
        second = item2;
    }
}
