package com.dralatec.DralatecApp;

/**
 * Constants holder; permission names are nested under the inner class.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.example.sampleapp.permission.C2D_MESSAGE";
    }
}
