/*
 * Picks random ints and list elements from one shared Random.
 */
package com.drabelor.util;

import java.util.List;
import java.util.Random;

public class RandomUtils {

    private static Random sRand = new Random();

    private RandomUtils() {}

    /**
     * Lower bound is inclusive and upper exclusive, and upper must exceed lower. getRand(3, 6)
     * returns 3, 4 or 5.
     */
    public static int getRand(int lower, int upper) {
        return RandomUtils.sRand.nextInt(upper - lower) + lower;
    }

    public static int getRand(int max) {
        return RandomUtils.sRand.nextInt(max);
    }

    public static <T> T getRand(List<T> items) {
        // Returns null for a null or empty list.
        return items == null || items.isEmpty() ? null : items.get(getRand(items.size()));
    }
}
