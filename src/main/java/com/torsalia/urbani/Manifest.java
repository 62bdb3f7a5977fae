/*
 * Holds the custom permission name that broadcast registration requires.
 */
package com.torsalia.urbani;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "com.torsalia.urbani.dev.permission.C2D_MESSAGE";
    }
}
