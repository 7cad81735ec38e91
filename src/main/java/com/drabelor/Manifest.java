/*
 * Constant names of the app's two custom permissions, grouped in a nested class.
 */
package com.drabelor;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.drabelor.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.drabelor.permission.MAPS_RECEIVE";
    }
}
