/* Stand-in for SuperSLIM (not served by any registry): the id of its linear section layout. */
package com.tonicartos.superslim;

public class LinearSLM {
    public static final int ID = 1;
}
